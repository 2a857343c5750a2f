/*
 * Builds the rows of a group picker list. Each GroupInfo row shows its name, a fixed "Private"
 * label and its image loaded through Glide. The row whose group id equals the selected id gets an
 * accent background. Row views are recycled through a ViewHolder kept in the view tag.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.GroupSelector.SelectorData;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.GroupInfo;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class GroupSelectorAdapter extends ArrayAdapter<GroupInfo> {
    private final int mResource;
    /**
     * Group id to highlight; an empty string turns the highlight comparison off.
     */
    private final String selectedGroup;

    public GroupSelectorAdapter(Context context, int resource, List<GroupInfo> runners, String selectedGroup) {
        super(context, resource, runners);
        mResource = resource;
        this.selectedGroup = selectedGroup;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        View listRowView;
        final ViewHolder layerData;
        // A null convertView means there is nothing to recycle, so the row layout is inflated and
        // its four child views are looked up once; when ArrayAdapter hands the row back later,
        // they come straight from the tag.
        if (convertView == null) {
            layerData = new ViewHolder();
            listRowView = View.inflate(getContext(), mResource, null);


            layerData.background = listRowView.findViewById(R.id.background);

            layerData.group_icon =  listRowView.findViewById(R.id.group_icon);
            layerData.group_name =  listRowView.findViewById(R.id.group_name);
            layerData.group_visibility =  listRowView.findViewById(R.id.group_visibility);

            listRowView.setTag(layerData);
        }else {

            listRowView = convertView;
            layerData = (ViewHolder) listRowView.getTag();
        }


        if (getItem(position)!=null){
            if (!selectedGroup.isEmpty()){
                if (getItem(position).getGroupId().equals(selectedGroup)){
                    layerData.background.setBackground(layerData.background.getContext().getDrawable(R.drawable.global_box_fill_accent_darker));
                }else{
                    // A recycled row may still carry the accent from an earlier position, so rows
                    // that do not match clear their background explicitly.
                    layerData.background.setBackground(null);
                }
            }

            layerData.group_name.setText(getItem(position).getGroupName());
            layerData.group_visibility.setText("Private");

            // Glide ties the request to the image view and shows the splash icon both while
            // loading and when the load fails.
            Glide.with(layerData.group_icon).load(getItem(position).getGroupImageUrl()).apply(new RequestOptions()
                    .placeholder(R.drawable.dmd2_icon_splash)
                    .error(R.drawable.dmd2_icon_splash)).into(layerData.group_icon);

        }

        return listRowView;
    }

    static class ViewHolder {
        LinearLayout background;
        AppCompatImageView group_icon;
        AppCompatTextView group_name;
        AppCompatTextView group_visibility;
    }


}
