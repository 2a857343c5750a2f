/*
 * Builds one search result row per PoiWrapper. Each row shows the POI name in the wrapper's
 * language, a distance text or "No Loc", and a category label cut from the category's string form.
 * It also shows address, phone and web icons only when matching tags have non-empty values.
 * Recycled rows keep a ViewHolder in their tag.
 */
package com.renvaren.dmd2_map.UiBoxes.PoiSearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Conversions;

import java.util.List;

import org.mapsforge.core.model.Tag;

public class PoiListAdapter extends ArrayAdapter<PoiWrapper> {

    private final List<PoiWrapper> items;
    /**
     * Used only to read the miles preference when formatting distances.
     */
    private final MapInstance mapInstance;

    public PoiListAdapter(Context context, int textviewid, List<PoiWrapper> items, MapInstance mapInstance) {
        super(context, textviewid, items);
        this.items = items;
        this.mapInstance = mapInstance;
    }

    static class ViewHolder {

        AppCompatTextView poiName;
        AppCompatTextView poiDistance;
        AppCompatTextView details;

        AppCompatImageView address;
        AppCompatImageView phone;
        AppCompatImageView web;
    }

    @SuppressLint("SetTextI18n")
    public View getView(final int position, View convertView, ViewGroup parent) {

        final View v;

        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            v = View.inflate(getContext(), R.layout.poisearch_poi_line, null);

            holder.poiName = v.findViewById(R.id.poiName);
            holder.poiDistance = v.findViewById(R.id.poiDistance);
            holder.details = v.findViewById(R.id.details);

            holder.address = v.findViewById(R.id.address_icon);
            holder.phone = v.findViewById(R.id.phone_icon);
            holder.web = v.findViewById(R.id.url_icon);

            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }
        // Cleared first because a recycled row still holds the previous item's text; if items is
        // null the row is returned with blank name and distance.
        holder.poiName.setText("");

        holder.poiDistance.setText("");

        if(items!=null) {
            holder.poiName.setText(items.get(position).getPointOfInterest().getName(items.get(position).getLanguage()));
            // Exactly 0.0 means no location, so a POI at zero distance also shows "No Loc".
            if (items.get(position).getDistance() == 0.0) {
                holder.poiDistance.setText("No Loc");
            } else {
                // The distance is treated as meters and narrowed to float; the unit follows the
                // miles preference.
                holder.poiDistance.setText(Conversions.distanceFromMetersToString((float) items.get(position).getDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(), true));
            }
            holder.details.setText("");

            // Keeps the text before the first slash, then strips the prefix. Example:
            // "DoubleLinked POICategory: ('Cafe/x')" splits to "DoubleLinked POICategory: ('Cafe"
            // and becomes "Cafe". With no slash, the whole string is kept apart from the prefix.
            String category = items.get(position).getPointOfInterest().getCategory().toString().split("/")[0].replace("DoubleLinked POICategory: ('", "");

            holder.details.setText(category);

            String address_ = "";
            String phone_ = "";
            String url_ = "";

            // Keys are matched by substring, so any key containing "phone" counts, and a later
            // matching tag overwrites an earlier value. Double spaces are removed, and the values
            // are used only to decide icon visibility.
            for (Tag t : items.get(position).getPointOfInterest().getTags()) {

                if (t.key.contains("addr:street")) {
                    address_ = t.value.replace("  ", "");
                }

                if (t.key.contains("phone")) {
                    phone_ = t.value.replace("  ", "");
                }

                if (t.key.contains("brand:website")) {
                    url_ = t.value.replace("  ", "");
                }
            }

            // Visibility is set both ways because rows are recycled; a value of only two spaces
            // becomes empty and hides its icon.
            if (address_.equals("")) {
                holder.address.setVisibility(View.GONE);
            } else {
                holder.address.setVisibility(View.VISIBLE);
            }
            if (phone_.equals("")) {
                holder.phone.setVisibility(View.GONE);
            } else {
                holder.phone.setVisibility(View.VISIBLE);
            }
            if (url_.equals("")) {
                holder.web.setVisibility(View.GONE);
            } else {
                holder.web.setVisibility(View.VISIBLE);
            }
        }
        return v;
    }

}
