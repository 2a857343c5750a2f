/*
 * Fills one list row per recorded GPX waypoint, showing an icon picked from the waypoint's symbol,
 * its title and its description in parentheses.
 */
package com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderWaypoints;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class GpxRecorderWaypoints extends ArrayAdapter<EntityGpxRecorderWaypoints> {
    private final int mResource;
    public GpxRecorderWaypoints(Context context, int resource, List<EntityGpxRecorderWaypoints> items) {
        super(context, resource, items);
        mResource = resource;
    }



    public View getView(int position, View convertView, ViewGroup parent) {


        View view;
        // Reuses a recycled row when available and inflates the layout only when none is offered.
        if (convertView == null) {
            view = View.inflate(getContext(), mResource, null);
        } else {
            view = convertView;
        }

        ImageView iconWidget=view.findViewById(R.id.track_color_icon);
        TextView titleWidget = view.findViewById(R.id.track_title);
        TextView descriptionWidget = view.findViewById(R.id.track_description);

        // GPXTools maps the stored symbol to a drawable resource, which is loaded through
        // AppCompatResources using the icon view's own context.
        iconWidget.setImageDrawable(AppCompatResources.getDrawable(iconWidget.getContext(),GPXTools.ReturnDrawableWaypoint(getItem(position).getSymbol())));

        titleWidget.setText( getItem(position).getTitle());


        // String concatenation turns a null description into the text (null).
        descriptionWidget.setText("("+getItem(position).getDescription()+")");


        return view;
    }

}
