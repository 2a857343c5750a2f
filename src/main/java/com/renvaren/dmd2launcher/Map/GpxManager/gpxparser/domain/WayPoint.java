package com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain;

public class WayPoint extends Point {

    public WayPoint(Builder builder) {
        super(builder);
    }

    public static class Builder extends Point.Builder<Builder> {
        @Override
        public WayPoint build() {
            return new WayPoint(this);
        }
    }
}
