package com.renvaren.dmdplayground.nav;

import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;

/** Receives NavCore's session changes, events and progress; each callback defaults to nothing. */
public interface NavListener {

    default void onSession(NavSession session) { }

    default void onEvent(NavEvent event) { }

    default void onProgress(GpxProgressTracker.ProgressSnapshot snapshot) { }
}
