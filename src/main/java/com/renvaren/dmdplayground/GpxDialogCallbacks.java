/*
 * Confirms removing a GPX track: only the positive answer acts, removing the track given at
 * construction; the negative and alternate answers do nothing.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.views.DialogManager;

public class GpxDialogCallbacks implements DialogManager.DialogCallback
{
    public final GpxFile track;
    public final MapScreen screen;
    public GpxDialogCallbacks(MapScreen screen, GpxFile track) {
        this.track = track;
        this.screen = screen;
    }

    @Override
    public void onPositive() {
        MapScreen.removeTrack(screen, track);
    }
    @Override
    public void onNegative() { }
    @Override
    public void onAlternate() { }
}
