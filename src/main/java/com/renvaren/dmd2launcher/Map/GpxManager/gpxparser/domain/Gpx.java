package com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain;

import java.util.ArrayList;
import java.util.List;

/** A parsed GPX file. The lists are mutable: callers convert, reverse and sort them in place. */
public class Gpx {

    private final List<WayPoint> mWayPoints = new ArrayList<>();
    private final List<Route> mRoutes = new ArrayList<>();
    private final List<Track> mTracks = new ArrayList<>();

    public List<WayPoint> getWayPoints() {
        return mWayPoints;
    }

    public List<Route> getRoutes() {
        return mRoutes;
    }

    public List<Track> getTracks() {
        return mTracks;
    }
}
