/*
 * Binds a list of GPX tracks into rows that show each track's name, a show/hide icon matching its
 * state, and a background picked from the map's analysis state. getView reuses rows through a
 * ViewHolder kept in the view tag. It sets the icon from GpxTrack.getState() and highlights the
 * row green only when the analysis manager's last point belongs to this exact track and lies under
 * 500.0 from its line. Tapping the icon flips the state through the track's GpxFile and swaps only
 * that icon. The is_landscape boolean resource selects the open or closed drawable family.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class GpxTracksAdapter extends ArrayAdapter<GpxTrack> {
    private final int mResource;
    /**
     * The list given to ArrayAdapter, read directly by getCount, getItem and getView by position.
     */
    private final List<GpxTrack> items;
    /**
     * Gives the analysis state and the context used on every bind, so it must not be null.
     */
    private final MapInstance mapInstance;

    public GpxTracksAdapter(@NonNull Context context, int resource, @NonNull List<GpxTrack> objects, MapInstance mapInstance) {
        super(context, resource, objects);
        mResource = resource;
        items = objects;
        this.mapInstance = mapInstance;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public GpxTrack getItem(int position) {
        return this.items.get(position);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and has its children looked up; a recycled row brings its
        // ViewHolder back through the tag, which saves repeated findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(getContext(), mResource, null);
            holder.countryName = convertView.findViewById(R.id.layer_name);
            holder.show_hide = convertView.findViewById(R.id.layer_icon);
            holder.main_root = convertView.findViewById(R.id.widget_list_line_linear_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon is set on every bind because a recycled row may still show the icon of the
        // track it last displayed.
        if (items.get(position).getState()) {
            holder.show_hide.setImageDrawable(AppCompatResources.getDrawable(holder.show_hide.getContext(), R.drawable.gpx_show_icon));
        } else {
            holder.show_hide.setImageDrawable(AppCompatResources.getDrawable(holder.show_hide.getContext(), R.drawable.gpx_hide_icon));
        }

        // The nested checks give the plain background when there is no last point, when the point
        // has no track, when its track is another object (compared by reference), or when its
        // distance is 500.0 or more. Example: a distance of 499.9 gives green, and 500.0 gives the
        // plain background.
        if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null){
            if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack() != null){
                if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack() == items.get(position)){
                    if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getDistanceToLine() < 500.0){
                        // Landscape rows use the open-connect shapes and portrait rows use the
                        // closed-connect shapes, in both the green and the plain case.
                        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                            holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_optn_connect_green);
                        }else{
                            holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_closed_connect_green);
                        }
                    }else{
                        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                            holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect);
                        }else{
                            holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_closed_connect);
                        }
                    }
                }else{
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                        holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect);
                    }else{
                        holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_closed_connect);
                    }
                }
            }else{
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect);
                }else{
                    holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_closed_connect);
                }
            }
        }else {
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect);
            }else{
                holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_closed_connect);
            }
        }

        holder.countryName.setText(items.get(position).getName());

        // The listener is reassigned on every bind, so a recycled row always acts on the track now
        // at this position.
        holder.show_hide.setOnClickListener(view -> {
            boolean state = items.get(position).getState();
            // The new state is the negation of the value read just before, and it is applied
            // through the owning GpxFile rather than on the track itself.
            items.get(position).getGpxFile().setTracksState(items.get(position),!state);
            // The icon follows the value from before the tap: a track that was hidden (false) now
            // gets gpx_show_icon. The adapter is not notified, so other rows are not redrawn.
            if (!state) {
                holder.show_hide.setImageDrawable(AppCompatResources.getDrawable(holder.show_hide.getContext(), R.drawable.gpx_show_icon));
            } else {
                holder.show_hide.setImageDrawable(AppCompatResources.getDrawable(holder.show_hide.getContext(), R.drawable.gpx_hide_icon));
            }

        });

        return convertView;
    }

    /**
     * Holds the three child views of one inflated row so rebinding avoids repeated lookups.
     */
    static class ViewHolder {
        AppCompatImageView show_hide;
        AppCompatTextView countryName;
        LinearLayout main_root;
    }
}
