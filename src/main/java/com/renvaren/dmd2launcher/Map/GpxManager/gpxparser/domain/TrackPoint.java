package com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain;

public class TrackPoint extends Point {

    public TrackPoint(Builder builder) {
        super(builder);
    }

    public static class Builder extends Point.Builder<Builder> {
        @Override
        public TrackPoint build() {
            return new TrackPoint(this);
        }
    }
}
