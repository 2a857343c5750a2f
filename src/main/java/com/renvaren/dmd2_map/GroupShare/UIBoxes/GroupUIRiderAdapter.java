/*
 * Binds each UserInfo in the members list to a row showing name, speed, distance, avatar and a
 * status-coloured background. View lookups are cached in a ViewHolder kept in the row's tag, so
 * recycled rows skip findViewById. Speed and distance are formatted in miles or metric according
 * to the flag fixed at construction. Rows are read from the same list handed to the ArrayAdapter
 * constructor, so the owner rebinds them by calling notifyDataSetChanged.
 */
package com.renvaren.dmd2_map.GroupShare.UIBoxes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes.UserInfo;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Conversions;

import java.util.List;

public class GroupUIRiderAdapter extends ArrayAdapter<UserInfo> {

    private final int mResource;
    private final List<UserInfo> items;
    private final boolean useMiles;

    public GroupUIRiderAdapter(Context context,  int resource, List<UserInfo> items, boolean useMiles) {
        super(context, resource, items);
        mResource = resource;
        this.items = items;
        this.useMiles=useMiles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;

        // A new row is inflated only when there is no recycled view. A recycled view already
        // carries its holder in the tag.
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = View.inflate(getContext(),mResource, null);
            holder.countryName = rowView.findViewById(R.id.app_name);
            holder.show_hide = rowView.findViewById(R.id.app_icon);
            holder.speed = rowView.findViewById(R.id.speed);
            holder.distance = rowView.findViewById(R.id.distance);
            holder.main_root = rowView.findViewById(R.id.main_root);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // With a null or empty list the row is returned without binding any data.
        if(items==null||items.isEmpty()){
            return rowView;
        }

        holder.countryName.setText(items.get(position).getUserDisplayName());
        holder.speed.setText(Conversions.speedFromMetersWithLabel((float) items.get(position).getSpeed(),useMiles));
        // Distance is shown only when the last location string contains a comma and the distance
        // is not the -1 sentinel. Otherwise the text is cleared so a recycled row never keeps
        // another member's distance.
        if(items.get(position).getUserLastLocation()!=null&&items.get(position).getUserLastLocation().contains(",")&&items.get(position).getDistanceToMe()!=-1){
            holder.distance.setText(Conversions.distanceFromMetersToString((float)items.get(position).getDistanceToMe(),useMiles,true));
        } else {
            holder.distance.setText("");
        }

        // A help request wins over staleness. For example, a sharing member last updated 90000 ms
        // ago without a help flag gives 90000 > 60000, so the row turns orange. Every branch sets
        // a background, which resets recycled rows.
        if(items.get(position).getLocationShared()&&items.get(position).getLastUpdate()!=-1) {
            if (items.get(position).getNeedsHelp()) {
                holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect_red);
            } else if ((System.currentTimeMillis() - items.get(position).getLastUpdate()) > 60000L) {
                // no update for over a minute
                holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect_orange);
            }else {holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect);
            }

        }else{
            holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect);
        }

        // The small avatar is cropped to a circle and loaded without Glide's transition animation.
        Glide.with(holder.show_hide).load(getItem(position).getAvatarUrlSmall()).apply(new RequestOptions().circleCrop().dontAnimate()).into(holder.show_hide);
        return rowView;
    }

    /**
     * Holds the row views found once at inflation. countryName shows the member name and show_hide
     * shows the avatar.
     */
    static class ViewHolder {
        AppCompatTextView countryName;
        AppCompatTextView distance;
        AppCompatImageView show_hide;
        AppCompatTextView speed;
        LinearLayout main_root;
    }
}
