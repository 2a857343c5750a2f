package com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain;

import java.util.ArrayList;
import java.util.List;

public class Route {

    private final String mRouteName;
    private final String mRouteCmt;
    private final String mRouteDesc;
    private final Integer mRouteNumber;
    private final List<RoutePoint> mRoutePoints;
    private final Extensions mExtensions;

    public Route(Builder builder) {
        mRouteName = builder.mRouteName;
        mRouteCmt = builder.mRouteCmt;
        mRouteDesc = builder.mRouteDesc;
        mRouteNumber = builder.mRouteNumber;
        mRoutePoints = builder.mRoutePoints;
        mExtensions = builder.mExtensions;
    }

    public String getRouteName() {
        return mRouteName;
    }

    public String getRouteCmt() {
        return mRouteCmt;
    }

    public String getRouteDesc() {
        return mRouteDesc;
    }

    public Integer getRouteNumber() {
        return mRouteNumber;
    }

    public List<RoutePoint> getRoutePoints() {
        return mRoutePoints;
    }

    public Extensions getExtensions() {
        return mExtensions;
    }

    /** The display colour of the route's extensions, or null when the file gives none. */
    public String getRouteColor() {
        return mExtensions == null ? null : mExtensions.getColor();
    }

    /** The routing profile the route was planned with, or null when the file gives none. */
    public String getRouteProfile() {
        return mExtensions == null ? null : mExtensions.getRouteProfile();
    }

    public static class Builder {
        private String mRouteName;
        private String mRouteCmt;
        private String mRouteDesc;
        private Integer mRouteNumber;
        private List<RoutePoint> mRoutePoints = new ArrayList<>();
        private Extensions mExtensions;

        public Builder setRouteName(String routeName) {
            mRouteName = routeName;
            return this;
        }

        public Builder setRouteCmt(String routeCmt) {
            mRouteCmt = routeCmt;
            return this;
        }

        public Builder setRouteDesc(String routeDesc) {
            mRouteDesc = routeDesc;
            return this;
        }

        public Builder setRouteNumber(Integer routeNumber) {
            mRouteNumber = routeNumber;
            return this;
        }

        public Builder setRoutePoints(List<RoutePoint> routePoints) {
            mRoutePoints = routePoints;
            return this;
        }

        public Builder setExtensions(Extensions extensions) {
            mExtensions = extensions;
            return this;
        }

        public Route build() {
            return new Route(this);
        }
    }
}
