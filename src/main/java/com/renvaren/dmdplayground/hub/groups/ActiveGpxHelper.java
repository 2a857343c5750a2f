package com.renvaren.dmdplayground.hub.groups;

import java.util.List;

/** The group's active track as its detail reply gives it. */
public final class ActiveGpxHelper {

    private ActiveGpxHelper() {}

    /** The active GPX URL, else the first of the group's active track files, else null. */
    public static String resolveUrl(String activeGpxUrl, List<String> activeGpx) {
        if (activeGpxUrl != null && !activeGpxUrl.isEmpty()) return activeGpxUrl;
        return activeGpx == null || activeGpx.isEmpty() ? null : activeGpx.get(0);
    }
}
