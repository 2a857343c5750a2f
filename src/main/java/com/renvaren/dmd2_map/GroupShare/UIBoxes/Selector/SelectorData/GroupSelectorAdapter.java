/*
 * Turns a list of GroupInfo into grid cells, each showing the group's icon, name and a
 * Public/Private label, and highlights the group whose id equals selectedGroup. getView reuses
 * recycled cells through a ViewHolder kept in the view's tag, so findViewById runs only when a new
 * cell is inflated.
 */
package com.renvaren.dmd2_map.GroupShare.UIBoxes.Selector.SelectorData;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes.GroupInfo;
import com.renvaren.dmd2_map.R;

import java.util.List;

public class GroupSelectorAdapter extends ArrayAdapter<GroupInfo> {
    private final int mResource;
    /**
     * Id of the group to highlight; -1 turns highlighting off.
     */
    private final int selectedGroup;

    /**
     * The child views of one cell, looked up once and stored in the cell's tag.
     */
    static class ViewHolder {
        LinearLayout background;
        AppCompatImageView group_icon;
        AppCompatTextView group_name;
        AppCompatTextView group_visibility;
    }

    public GroupSelectorAdapter(Context context, int resource, List<GroupInfo> items, int selectedGroup) {
        super(context, resource, items);
        mResource = resource;
        this.selectedGroup = selectedGroup;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            holder = new ViewHolder();

            convertView = View.inflate(getContext(), mResource, null);

            holder.background = convertView.findViewById(R.id.background);
            holder.group_icon = convertView.findViewById(R.id.group_icon);
            holder.group_name = convertView.findViewById(R.id.group_name);
            holder.group_visibility = convertView.findViewById(R.id.group_visibility);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(getItem(position)!=null){

            // With -1 this block is skipped and the cell's background is left as it is. Otherwise
            // a non-matching cell has its background cleared, so a recycled cell that was
            // highlighted loses the accent.
            if(selectedGroup!=-1){
                if(getItem(position).getGroupId()==selectedGroup)
                    holder.background.setBackground(holder.background.getContext().getDrawable(R.drawable.global_box_fill_accent_darker));
                else
                    holder.background.setBackground(null);
            }

            holder.group_name.setText(getItem(position).getGroupName());
            if(getItem(position).getPublicVisibility())
                holder.group_visibility.setText("Public");
            else
                holder.group_visibility.setText("Private");

            // Glide loads the icon URL into the image view and shows the splash icon both while
            // loading and when the load fails.
            Glide.with(holder.group_icon)
                    .load(getItem(position).getGroupImageUrl())
                    .apply(new RequestOptions().placeholder(R.drawable.dmd2_icon_splash).error(R.drawable.dmd2_icon_splash))
                    .into(holder.group_icon);
        }

        return convertView;
    }
}
