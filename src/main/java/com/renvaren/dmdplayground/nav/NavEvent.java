package com.renvaren.dmdplayground.nav;

/** What happened to the navigation session, as NavCore reports it to its listeners. */
public enum NavEvent {
    STARTED,
    STOPPED,
    ROUTE_REPLACED,
    REROUTE_STARTED,
    REROUTE_ENDED
}
