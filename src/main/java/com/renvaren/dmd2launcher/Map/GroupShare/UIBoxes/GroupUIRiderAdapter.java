/*
 * Renders each group member as a list row with name, speed, distance, avatar and a status
 * background, and reuses row views through a ViewHolder kept in the view tag. Speed and distance
 * are shown only when the member shares location, is not idle and has a last location containing a
 * comma; otherwise the row shows N/A. The background colour reflects help requests and how old the
 * last update is, and a row is dimmed when the member is not sharing or has never updated. Units
 * follow the useMiles flag fixed at construction.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.UserInfo;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.List;

public class GroupUIRiderAdapter extends ArrayAdapter<UserInfo> {

    /**
     * getCount and getItem read this list directly rather than the copy held by ArrayAdapter.
     */
    private final List<UserInfo> items;
    private final int mResource;
    private final boolean useMiles;

    public GroupUIRiderAdapter(Context context, int resource, List<UserInfo> items, boolean useMiles) {
        super(context, resource, items);
        mResource = resource;
        this.items = items;
        this.useMiles = useMiles;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    public UserInfo getItem(int i) {
        return items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle. Its child views are looked
        // up once and stored in the tag, so recycled rows skip findViewById.
        if (v == null) {
            holder = new ViewHolder();
            v = View.inflate(getContext(), mResource, null);
            holder.countryName = (AppCompatTextView) v.findViewById(R.id.app_name);
            holder.show_hide = (AppCompatImageView) v.findViewById(R.id.app_icon);
            holder.speed = v.findViewById(R.id.speed);
            holder.distance = v.findViewById(R.id.distance);
            holder.main_root=v.findViewById(R.id.main_root);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        if (items == null || items.isEmpty()) {
            return v;
        }

        holder.countryName.setText(items.get(position).getUserDisplayName());
        // Speed needs the same conditions as distance except the distance check, so a member can
        // show a speed while the distance reads N/A.
        if(items.get(position).getLocationShared() && !items.get(position).isIdle() && items.get(position).getUserLastLocation()!=null && items.get(position).getUserLastLocation().contains(",")) {
            holder.speed.setText(Conversions.speedFromMetersWithLabel((float) items.get(position).getSpeed(),useMiles));
        }else{
            holder.speed.setText("N/A");

        }

        //Calculate the distance between me and them and set it's UI
        if(items.get(position).getLocationShared()) {
            if (!items.get(position).isIdle()) {
                // A value of -1 from getDistanceToMe marks an unknown distance. For example, a
                // sharing, non-idle member with location "51.5,-0.1" and distance -1 shows N/A.
                if (items.get(position).getUserLastLocation() != null && items.get(position).getUserLastLocation().contains(",") && items.get(position).getDistanceToMe()!=-1) {
                    holder.distance.setText(Conversions.distanceFromMetersToString((float) items.get(position).getDistanceToMe(), useMiles,true));
                }else {
                    holder.distance.setText("N/A");
                }
            }else {
                holder.distance.setText("N/A");
            }
        }else {
            holder.distance.setText("N/A");
        }

        //Now if we show them on the list
        if(items.get(position).getLocationShared() && items.get(position).getLastUpdate()!=-1){
            holder.main_root.setAlpha(1.0f);

            //Now check if they need help update the UI background if they do
            if(items.get(position).getNeedsHelp()){
                holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect_red);
            }else{
                // For example, with the last update 45,000 ms ago the age exceeds 30000, giving
                // the orange background, while at 10,000 ms ago the normal background is used.
                if(System.currentTimeMillis()-items.get(position).getLastUpdate()>30000L){
                    holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect_orange);
                }else{
                    holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect);
                }
            }

        }else{
            // The plain background is set again here because a recycled row may still carry a red
            // or orange background from another member.
            holder.main_root.setAlpha(0.5f);
            holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect);

        }

        if(items.get(position)!=null && items.get(position).getAvatarUrl()!=null && !items.get(position).getAvatarUrl().isEmpty()) {
            Glide.with(holder.show_hide)
                    .load(items.get(position).getAvatarUrl())
                    .apply(new RequestOptions().circleCrop().dontAnimate())
                    .into(holder.show_hide);
        } else {
            // Clearing Glide's request and the drawable on a reused view keeps a previous member's
            // avatar from appearing, or loading late, on this row.
            Glide.with(holder.show_hide).clear(holder.show_hide);
            holder.show_hide.setImageDrawable(null);
        }



        return v;
    }

    /**
     * countryName holds the display name and show_hide holds the avatar image.
     */
    static class ViewHolder {
        AppCompatTextView countryName;
        AppCompatImageView show_hide;
        AppCompatTextView speed;
        AppCompatTextView distance;
        LinearLayout main_root;
    }

}
