package com.renvaren.dmdplayground.nav;

/** The host a PendingDestination reports to: the position to show, or a reset for a new pending point. */
public interface NavCallback {

    void onLocationChanged(double lat, double lon);

    void onReset();
}
