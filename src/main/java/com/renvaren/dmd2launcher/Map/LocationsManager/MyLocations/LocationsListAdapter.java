/*
 * Binds saved locations (EntityLocations) to rows inflated from a layout the caller chooses. Each
 * row shows the title, a favorite mark when the layout has one, and the distance from
 * mapInstance.location. The map_visible image depends on hubPublic: public hub lists get a
 * category pin, while other lists get a show/hide toggle that updates the location through the
 * map's MyLocationsManager. Child views are cached in a ViewHolder on the row tag.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.MyLocations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.List;

public class LocationsListAdapter extends ArrayAdapter<EntityLocations> {


    /**
     * Layout used for every inflated row. It must contain the ids looked up in getView, though
     * favorite_icon may be absent.
     */
    private final int mResource;
    private final List<EntityLocations> items;
    private final MapInstance mapInstance;
    /**
     * Fixed for the adapter's life, so every row takes the same branch and a recycled view never
     * mixes pin and toggle behavior.
     */
    private final boolean hubPublic;


    public LocationsListAdapter(Context context, int resource, List<EntityLocations> items, MapInstance mapInstance, boolean hubPublic) {
        super(context, resource, items);
        this.mResource = resource;
        this.items = items;
        this.mapInstance = mapInstance;
        this.hubPublic = hubPublic;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(getContext(), mResource, null);
            holder.locationName = convertView.findViewById(R.id.poiName);
            holder.locationIcon = convertView.findViewById(R.id.waypoint_icon);
            holder.distance = convertView.findViewById(R.id.poiDistance);
            holder.map_visible = convertView.findViewById(R.id.map_visible);
            holder.favoriteIcon = convertView.findViewById(R.id.favorite_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag(); // Handle items cache
        }

        // A position past the end returns the view unchanged, which leaves a recycled row showing
        // its old item.
        if (position >= items.size()) {
            return convertView;
        } else {
            holder.locationName.setText(items.get(position).getTitle());
            holder.locationIcon.setVisibility(View.GONE);

            if(hubPublic){
                // When the bitmap is null the image is not set, so map_visible keeps whatever it
                // showed before.
                Bitmap bitmap=getCategoryIconBitmap(items.get(position));
                if (bitmap!=null){
                    holder.map_visible.setImageBitmap(bitmap);
                }
            }else {
                if (items.get(position).getShowOnMap()) {
                    holder.map_visible.setImageResource(R.drawable.gpx_show_icon);
                } else {
                    holder.map_visible.setImageResource(R.drawable.gpx_hide_icon);
                }
            }
            if(!hubPublic){
                // Set again on every bind so that a recycled row's click acts on its current
                // position. It reads the visibility at click time, asks the manager to flip it,
                // then picks the icon from the old value: visible true becomes the hide icon.
                holder.map_visible.setOnClickListener(view -> {
                    boolean visible=items.get(position).getShowOnMap();
                    mapInstance.getLocationsManager().getMyLocationsManager().setMyPlaceVisible(items.get(position),!visible);
                    if(visible){

                        holder.map_visible.setImageResource(R.drawable.gpx_hide_icon);
                    }else {
                        holder.map_visible.setImageResource(R.drawable.gpx_show_icon);
                    }
                });
            }


            // Null when the row layout has no favorite_icon view.
            if (holder.favoriteIcon != null) {
                if (items.get(position).getIs_favorite()) {
                    holder.favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.favoriteIcon.setVisibility(View.GONE);
                }
            }
            // Without a current location fix every row shows "No Loc" instead of a distance.
            if (mapInstance.location == null) {
                holder.distance.setText("No Loc");
            } else {
                // Both altitudes are passed as 0.0, so only latitude and longitude count, and the
                // result is treated as meters for the converter.
                double dist = GpxUtils.Distance(items.get(position).getLatitude(), items.get(position).getLongitude(), 0.0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0.0);

                holder.distance.setText(Conversions.distanceFromMetersToString((float) dist, mapInstance.getPreferencesManagerMap().getUseMiles(), true));
            }
        }


        return convertView;
    }

    /**
     * Picks a drawable from the first comma-separated entry of the category, trimmed. For example,
     * " Peak, Cave" gives "Peak" and the mountains pin. A null entity, a null category or any
     * thrown error gives "", which maps to the default pin.
     */
    private Bitmap getCategoryIconBitmap(EntityLocations poi) {
        String category = "";
        try {
            String catTmp = null;
            if (poi != null) catTmp = poi.getCategory();
            if (catTmp != null) {
                String[] catList = catTmp.split(",");
                if (catList.length > 0) {
                    category = catList[0];
                    if (category != null) category = category.trim();
                }
            }
        } catch (Throwable t) {
            category = "";
        }

        int resId = MyLocationIcons.getIcon(category);
        // Converted to a Bitmap because the caller sets the image with setImageBitmap.
        Drawable catDrawable = AppCompatResources.getDrawable(getContext(), resId);

        return GpxUtils.drawableToBitmap(catDrawable);
    }

    static class ViewHolder {
        AppCompatImageView locationIcon;
        AppCompatTextView locationName;
        AppCompatTextView distance;
        AppCompatImageView map_visible;
        AppCompatImageView favoriteIcon;
    }


}
