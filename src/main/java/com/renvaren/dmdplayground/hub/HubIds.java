package com.renvaren.dmdplayground.hub;

/** The hub's content ids: 24 lowercase hex characters, as the hub names its files and maps. */
public final class HubIds {
    private HubIds() { }

    /** True for a hub content id; null, local and other ids give false. */
    public static boolean isContentId(String id) {
        return id != null && id.matches("[a-f0-9]{24}");
    }
}
