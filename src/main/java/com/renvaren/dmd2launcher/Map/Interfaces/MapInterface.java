/*
 * Callback contract for a map host that receives an int location state, a layer-ordering flag,
 * signals with no arguments, a tapped GPX file and track, and a report string.
 */
package com.renvaren.dmd2launcher.Map.Interfaces;

import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXTrack;

public interface MapInterface {


    public void SetLocationState(int state);

    public void OrganizeMapLayers(boolean organise);

    public void NoMapFound();

    public void GPXLoadSuccess();

    public void GPXLoadError();

    public void TrackTap(GPXFile file, GPXTrack track);

    void BadMapReport(String s);
}
