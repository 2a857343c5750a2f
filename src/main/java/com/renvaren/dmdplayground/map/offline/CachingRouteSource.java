package com.renvaren.dmdplayground.map.offline;

import unnamed.RouteResult;
import unnamed.RouteSourceBase;

/**
 * RouteSourceBase that keeps the most recent non-null route in memory.
 * A fresh non-null result overwrites the held value, a null result falls back to it.
 */
public class CachingRouteSource extends RouteSourceBase {

    /**
     * Null until super.getRoute() first yields a route; volatile so every thread reads the latest
     * one.
     */
    public volatile RouteResult cachedRoute;

    @Override
    public RouteResult getRoute() {
        RouteResult computed = super.getRoute();
        if (computed != null) {
            cachedRoute = computed;
            return computed;
        }
        return cachedRoute;
    }
}
