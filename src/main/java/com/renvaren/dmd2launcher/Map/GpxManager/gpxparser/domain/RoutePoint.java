package com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain;

public class RoutePoint extends Point {

    public RoutePoint(Builder builder) {
        super(builder);
    }

    public static class Builder extends Point.Builder<Builder> {
        @Override
        public RoutePoint build() {
            return new RoutePoint(this);
        }
    }
}
