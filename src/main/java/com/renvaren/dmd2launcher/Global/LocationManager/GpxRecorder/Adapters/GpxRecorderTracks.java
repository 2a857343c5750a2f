/*
 * Fills one list row per recorded GPX track: a color icon tinted with the track's color, the
 * title, the description in parentheses and the distance in whole miles or kilometres. The track
 * the recorder held by FusedLocationService is currently writing gets an [ACTIVE] prefix.
 */
package com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.Adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderTracks;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.Map.MapFragment;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class GpxRecorderTracks extends ArrayAdapter<EntityGpxRecorderTracks> {
    private final int mResource;
    public GpxRecorderTracks(Context context, int resource, List<EntityGpxRecorderTracks> items) {
        super(context, resource, items);
        mResource = resource;
    }



    public View getView(int position, View convertView, ViewGroup parent) {


        View view;
        // Reuses a recycled row when the list offers one and inflates the given layout only
        // otherwise.
        if (convertView == null) {
            view = View.inflate(getContext(), mResource, null);
        } else {
            view = convertView;
        }

        ImageView colorWidget=view.findViewById(R.id.track_color_icon);
        TextView titleWidget = view.findViewById(R.id.track_title);
        TextView descriptionWidget = view.findViewById(R.id.track_description);
        TextView distanceWidget = view.findViewById(R.id.track_distance);

        colorWidget.setColorFilter( GPXTools.GetColorInt(getItem(position).getColor(),1f), PorterDuff.Mode.SRC_IN);

        // Matching is by database id against the recorder's current track.
        if (getItem(position).getId() == FusedLocationService.getGpxRecorder().getCurrentTrackDB().getId())
        {
            titleWidget.setText( "[ACTIVE] "+getItem(position).getTitle());
        }else
        {
            titleWidget.setText(getItem(position).getTitle());
        }


        // distance is stored in meters
        if (MapFragment.usemiles) {
            // The int cast truncates: 12,500 m gives 12500 × 0.000621371192 ≈ 7.77, shown as 7Mi,
            // while the metric branch gives 12.5, shown as 12Km.
            distanceWidget.setText((int) (getItem(position).getDistance() * 0.000621371192) + "Mi");
        }else
        {
            distanceWidget.setText((int) ((getItem(position).getDistance()* 0.001)) + "Km");
        }

        descriptionWidget.setText("("+getItem(position).getDescription()+")");


        return view;
    }

}
