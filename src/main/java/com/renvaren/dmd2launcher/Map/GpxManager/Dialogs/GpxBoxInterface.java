/*
 * Navigation callbacks for GPX dialog boxes: close or return to the root, close a box, or open a
 * file's tracks, waypoints, routes or options.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;

public interface GpxBoxInterface {

    void closeRoot();
    void backToRoot(int index);
    void closeBox();
    void startTracks(GpxFile gpxFile, int index);
    void startWaypoints(GpxFile gpxFile, int index);
    void startRoutes(GpxFile gpxFile, int index);
    void startGpxOptions();
}
