/*
 * An ArrayAdapter that lists the GPX routes it is given, each row showing the route's name and a
 * show/hide icon. Rows are reused through a ViewHolder kept in the view tag. A row turns green
 * when the analysis manager's last point is on this exact route object and its distance to the
 * line is below 500; orientation then picks the open or the closed selector drawable. Tapping the
 * icon toggles the route through its owning GpxFile and swaps the icon at once.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class GpxRoutesAdapter extends ArrayAdapter<GpxRoute> {
    private final List<GpxRoute> items;
    private final int mResource;
    private final MapInstance mapInstance;

    /**
     * The same list goes to ArrayAdapter and to the items field, so both read the same data.
     */
    public GpxRoutesAdapter(@NonNull Context context, int resource, List<GpxRoute> items, MapInstance mapInstance) {
        super(context, resource, items);
        this.mResource = resource;
        this.items = items;
        this.mapInstance = mapInstance;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public GpxRoute getItem(int position) {
        return items.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row;
        final ViewHolder holder;

        // Only a new row is inflated and tagged with a holder; a recycled row gets its holder back
        // from the tag.
        if (null == convertView) {
            holder = new ViewHolder();
            row = View.inflate(getContext(), mResource, null);
            holder.countryName = row.findViewById(R.id.layer_name);
            holder.show_hide = row.findViewById(R.id.layer_icon);
            holder.main_root = row.findViewById(R.id.widget_list_line_linear_layout);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        if(items.get(position).getState()){
            holder.show_hide.setImageDrawable(
                    AppCompatResources.getDrawable(
                            holder.show_hide.getContext(),
                            R.drawable.gpx_show_icon));
        }else {
            holder.show_hide.setImageDrawable(
                    AppCompatResources.getDrawable(
                            holder.show_hide.getContext(),
                            R.drawable.gpx_hide_icon)
            );
        }

        //connected to gpx route overlay, use this to color different connected elements
        if(mapInstance.getGpxManager().getAnalysisManager().getLastPoint()!=null
                && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute()!=null
                && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute()==items.get(position)
                && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getDistanceToLine()<500){
            // Reached only when the last point exists, has a route, that route is this item (==),
            // and the distance is below 500; for example 120 gives green, while 500 gives the
            // plain selector.
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_optn_connect_green);
            } else {
                holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_closed_connect_green);
            }
        }
        else{
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_open_connect);
            } else {
                holder.main_root.setBackgroundResource(R.drawable.global_list_line_selector_closed_connect);
            }
        }

        holder.countryName.setText(items.get(position).getName());

        // A new listener is attached on every getView, replacing the old one, so the icon acts on
        // the position the row was bound to most recently.
        holder.show_hide.setOnClickListener(v -> {
            // The state is read before the toggle; the icon then follows the new value !state.
            boolean state = items.get(position).getState();
            items.get(position).getGpxFile().setRouteState(items.get(position),!state);
            if(!state){
                holder.show_hide.setImageDrawable(
                        AppCompatResources.getDrawable(
                                holder.show_hide.getContext(),
                                R.drawable.gpx_show_icon));
            }else {
                holder.show_hide.setImageDrawable(
                        AppCompatResources.getDrawable(
                                holder.show_hide.getContext(),
                                R.drawable.gpx_hide_icon)
                );
            }
        });

        return row;
    }

    /**
     * Kept in each row's tag so view lookups happen only once per inflated row.
     */
    static class ViewHolder {
        AppCompatTextView countryName;
        AppCompatImageView show_hide;
        LinearLayout main_root;
    }
}
