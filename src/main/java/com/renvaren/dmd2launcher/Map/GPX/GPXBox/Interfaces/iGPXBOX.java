package com.renvaren.dmd2launcher.Map.GPX.GPXBox.Interfaces;

import android.content.Context;
import android.view.View;

import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXTrack;

import org.oscim.layers.marker.MarkerItem;

/**
 * What the GPX boxes ask of their host (GPXHelper): close a box, open another box, reorder the
 * map layers.
 */
public interface iGPXBOX {

    void CloseMe(View view);

    void ShowOpenGPX();

    void OrganizeMapLayers();

    void ViewGPXFile(GPXFile gpxFile, boolean returnWayPoints);

    void ViewGPXOptions();

    void WaypointView(GPXFile gpxFile, MarkerItem item, int marker, boolean editing);

    void ViewGPXAdvanced(GPXFile gpxFile, boolean waypoints);

    void TrackView(Context context, GPXFile gpxFile, GPXTrack item, boolean editing);

    void HideDistantWaypoints(GPXFile file, boolean close);
}
