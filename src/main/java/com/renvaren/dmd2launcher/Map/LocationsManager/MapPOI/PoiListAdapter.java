/*
 * Binds each PoiWrapper to a poisearch_poi_line row. A row shows the POI's name in the wrapper's
 * language, a distance string or "No Loc", and a category title cut from the category's text. It
 * also shows three icons, each only when the POI has a street, phone or brand website tag. Child
 * views are cached in a ViewHolder on the row's tag so recycled rows skip the lookups, and the
 * distance unit follows the map preferences read from mapInstance on each bind.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.MapPOI;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.List;

import org.mapsforge.core.model.Tag;

public class PoiListAdapter extends ArrayAdapter<PoiWrapper> {

    private final List<PoiWrapper> items;
    private final MapInstance mapInstance;

    public PoiListAdapter(Context context, int textViewResourceId, List<PoiWrapper> items, MapInstance mapInstance) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.mapInstance = mapInstance;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(getContext(), R.layout.poisearch_poi_line, null);
            holder.poiName = convertView.findViewById(R.id.poiName);
            holder.poiDistance = convertView.findViewById(R.id.poiDistance);
            holder.details = convertView.findViewById(R.id.details);
            holder.address = convertView.findViewById(R.id.address_icon);
            holder.phone = convertView.findViewById(R.id.phone_icon);
            holder.web = convertView.findViewById(R.id.url_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag(); // Handle items cache
        }
        // Cleared first so that, when items is null, a recycled row does not keep the previous
        // item's name and distance.
        holder.poiName.setText("");
        holder.poiDistance.setText("");
        if (items != null) {
            holder.poiName.setText(items.get(position).getPointOfInterest().getName(items.get(position).getLanguage()));
            // A distance of exactly zero is read as no known location, so a POI at zero meters
            // also shows "No Loc" rather than a distance.
            if (items.get(position).getDistance() == 0) {
                holder.poiDistance.setText("No Loc");
            } else {
                // The double distance is cast to float for the converter, and getUseMiles picks
                // the unit anew at each bind.
                holder.poiDistance.setText(Conversions.distanceFromMetersToString((float) items.get(position).getDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(), true));
            }
            holder.details.setText("");
            // Take the category title out of the category's toString() text
            String ciu = items.get(position).getPointOfInterest().getCategory().toString().split("/")[0].replace("DoubleLinked POICategory: ('", "");
            holder.details.setText(ciu);

            String street = "";
            String phone = "";
            String web = "";
            // Keys match by substring, so "contact:phone" also counts as a phone; when several
            // tags match, the last one wins. Replacing "  " drops each pair of spaces. Only
            // whether each string ends up empty is used below.
            for (Tag oo : items.get(position).getPointOfInterest().getTags()
            ) {
                if (oo.key.contains("addr:street")) {
                    street = oo.value.replace("  ", "");
                }
                if (oo.key.contains("phone")) {
                    phone = oo.value.replace("  ", "");
                }
                if (oo.key.contains("brand:website")) {
                    web = oo.value.replace("  ", "");
                }

            }

            // Both branches set visibility explicitly because a recycled row may still show icons
            // from the item it held before.
            if (street.equals("")) {
                holder.address.setVisibility(View.GONE);
            } else {
                holder.address.setVisibility(View.VISIBLE);
            }
            if (phone.equals("")) {
                holder.phone.setVisibility(View.GONE);
            } else {
                holder.phone.setVisibility(View.VISIBLE);
            }
            if (web.equals("")) {
                holder.web.setVisibility(View.GONE);
            } else {
                holder.web.setVisibility(View.VISIBLE);
            }
        }


        return convertView;
    }


    static class ViewHolder {
        AppCompatTextView poiName;
        AppCompatTextView poiDistance;
        AppCompatTextView details;
        AppCompatImageView address;
        AppCompatImageView phone;
        AppCompatImageView web;
    }
}
