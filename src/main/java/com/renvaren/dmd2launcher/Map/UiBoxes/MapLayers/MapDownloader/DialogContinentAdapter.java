/*
 * Grid adapter that shows each continent entry as a name, a continent icon and an update-count
 * badge, reusing recycled views through a holder kept in the view tag.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Map.utils.MapFilesUtils;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class DialogContinentAdapter extends ArrayAdapter<MapDownloaderContinentData> {

    private final int mResource;
    private final List<MapDownloaderContinentData> items;

    /**
     * The adapter keeps the caller's list by reference, so a caller that refills that same list
     * and calls notifyDataSetChanged sees the new entries.
     */
    public DialogContinentAdapter(@NonNull Context mContext, int layoutResource, List<MapDownloaderContinentData> list) {
        super(mContext, layoutResource, list);
        this.mResource = layoutResource;
        this.items = list;
    }


    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        View convertView2 = convertView;

        // A new row inflates the layout and caches its child views in a holder stored as the view
        // tag. A recycled row reads the holder back instead of searching the view tree again.
        if (convertView2 == null) {
            holder = new ViewHolder();
            convertView2 = View.inflate(getContext(), this.mResource, null);

            holder.continentName = (AppCompatTextView) convertView2.findViewById(R.id.application_name);
            holder.continentIcon = (AppCompatImageView) convertView2.findViewById(R.id.application_icon);
            holder.map_updates_count = (AppCompatTextView) convertView2.findViewById(R.id.map_updates_count);
            convertView2.setTag(holder);
        } else {
            holder = (ViewHolder) convertView2.getTag();
        }


        holder.continentName.setText(items.get(position).getName());
        holder.continentIcon.setImageDrawable(MapFilesUtils.getContinentIcon(parent.getContext(),items.get(position).getName()));
        holder.continentIcon.setVisibility(View.VISIBLE);
        // Both branches set the badge visibility, because a recycled row may still show a previous
        // continent's count. INVISIBLE keeps the badge's space in the layout. For example, a count
        // of 3 shows "3", while a count of 0 hides the badge.
        if(items.get(position).getUpdateCount()>0){
            holder.map_updates_count.setVisibility(View.VISIBLE);
            holder.map_updates_count.setText(items.get(position).getUpdateCount()+"");
            }
        else{
            holder.map_updates_count.setVisibility(View.INVISIBLE);
        }

        return convertView2;
    }

    static class ViewHolder {

        AppCompatTextView continentName;
        AppCompatImageView continentIcon;
        AppCompatTextView map_updates_count;
    }

}
