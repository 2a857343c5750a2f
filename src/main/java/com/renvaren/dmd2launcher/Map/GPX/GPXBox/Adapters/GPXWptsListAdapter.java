/*
 * Lists the waypoints of one GPXFile, each with a symbol icon and a status icon that toggles its
 * visibility. The adapter's row count comes from the MarkerInterface list, but each row reads its
 * WayPoint from a separate list at the same position, so the two lists must line up. Hidden
 * waypoints are tracked in the file's HiddenWayPoints list. A toggle updates that list, changes
 * the icon and calls ShowWaypoint or HideWaypoint with the waypoint's index.
 */
package com.renvaren.dmd2launcher.Map.GPX.GPXBox.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.shashank.sony.fancytoastlib.FancyToast;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

import org.oscim.layers.marker.MarkerInterface;

public class GPXWptsListAdapter extends ArrayAdapter<MarkerInterface> {

    /**
     * Indexed by row position, so it must hold an entry for every row the marker list produces.
     */
    private final List<WayPoint>_markers;
    private final GPXFile GPXFile;
    private final int mResource;

    public GPXWptsListAdapter(Context context, int resource, List<MarkerInterface> markeritems, List<WayPoint>markers,GPXFile gpxfile) {
        super(context, resource, markeritems);
        GPXFile = gpxfile;
        _markers = markers;
        mResource = resource;
    }


    @Override
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
        if(convertView == null){
            convertView = View.inflate(getContext(), mResource, null);
        }

        final ImageView mapIcon=  convertView.findViewById(R.id.map_icon);
        ImageView StatusIcon= convertView.findViewById(R.id.status_icon);
        TextView mapName= convertView.findViewById(R.id.map_name);

        WayPoint item = _markers.get(position);

        // A null HiddenWayPoints means nothing is hidden. Membership uses the WayPoint's equals.
        if(GPXFile.HiddenWayPoints != null && GPXFile.HiddenWayPoints.contains(_markers.get(position)))
            StatusIcon.setImageDrawable(AppCompatResources.getDrawable(StatusIcon.getContext(),R.drawable.ic_hide));
        else
            StatusIcon.setImageDrawable(AppCompatResources.getDrawable(StatusIcon.getContext(),R.drawable.ic_show));

        // The row position at bind time is captured and passed along as the default index for the
        // toggle.
        StatusIcon.setOnClickListener(v -> ToggleWaypointVisibility(StatusIcon.getContext(),StatusIcon,item,position));

        // An empty string is passed when the waypoint has no symbol, so GPXTools picks the
        // drawable for that case.
        String Icon = "";
        if(item.getSym() != null && !item.getSym().equals("")) Icon = item.getSym();

        mapIcon.setImageDrawable(AppCompatResources.getDrawable(mapIcon.getContext(), GPXTools.ReturnDrawableWaypoint(Icon)));

        // As with tracks, an unnamed waypoint shows the "waypoint" string plus its zero-based row
        // position.
        if(item.getName() != null && !item.getName().equals(""))
            mapName.setText(item.getName());
        else
            mapName.setText(mapName.getContext().getResources().getString(R.string.waypoint)+" "+position);

        return convertView;

    }

    private void ToggleWaypointVisibility(Context context,ImageView StatusIcon,WayPoint _WayPoint,int position){
        // When hidden waypoints are deleted from the list, a row position can differ from the
        // waypoint's index in WayPoints, so it is found by equals. For example, if rows show [A,
        // C] while WayPoints holds [A, B, C], tapping C at row 1 gives index 2. If nothing
        // matches, the row position is kept.
        int savedPos = position;
        if(GPXFile.DeleteHiddenWaypoints){
            for (int i = 0; i< GPXFile.WayPoints.size();i++){
                if(GPXFile.WayPoints.get(i).equals(_WayPoint)){
                    savedPos = i;
                    break;
                }
            }
        }
        // The waypoint is removed from the hidden list before ShowWaypoint runs.
        if(GPXFile.HiddenWayPoints != null && GPXFile.HiddenWayPoints.contains(_WayPoint)){
            GPXFile.HiddenWayPoints.remove(_WayPoint);
            GPXFile.ShowWaypoint(context, savedPos);
            StatusIcon.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.ic_show));
        }
        else {
            // A null or empty list is replaced with a fresh one; otherwise the waypoint is
            // appended to the existing list.
            if(GPXFile.HiddenWayPoints == null || GPXFile.HiddenWayPoints.size() <1)
                GPXFile.HiddenWayPoints = new ArrayList<>();
            GPXFile.HiddenWayPoints.add(_WayPoint);
            StatusIcon.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.ic_hide));
            GPXFile.HideWaypoint(context, savedPos);
            // The toast is shown only when hidden waypoints are set to be dropped from the list.
            if(GPXFile.DeleteHiddenWaypoints){
                FancyToast.makeText(context,context.getString(R.string.marker_removed_from_list),FancyToast.LENGTH_SHORT,FancyToast.SUCCESS,false).show();
            }
        }
    }
}
