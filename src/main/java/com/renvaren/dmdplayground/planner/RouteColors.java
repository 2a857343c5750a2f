package com.renvaren.dmdplayground.planner;

/** The colour the planner draws its route and pins in: the routing profile's colour. */
public final class RouteColors {
    private static final RouteColors INSTANCE = new RouteColors();

    public static RouteColors getInstance() {
        return INSTANCE;
    }

    public int getRouteColor() {
        return RoutingProfile.defaultProfile().getColor();
    }
}
