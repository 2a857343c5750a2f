/*
 * Callbacks GPX boxes use to open a file's tracks, waypoints or routes, open options, close, or
 * return to root; GpxBoxSettings calls backToRoot(0).
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;

public interface GpxBoxInterface {

    public void startTracks(GpxFile item, int position);
    public void startWaypoints(GpxFile item, int position);
    public void startRoutes(GpxFile item, int position);
    public void startGpxOptions();
    public void closeBox();
    public void backToRoot(int filePos);
}
