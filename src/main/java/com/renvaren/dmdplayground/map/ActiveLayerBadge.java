/*
 * Holds one map layer's display data and its switch callback as an immutable value. The
 * constructor normalizes state: a locked badge is never stored as active, and an out-of-range
 * group falls back to the global group. countActive tallies the enabled badges in a list.
 */
package com.renvaren.dmdplayground.map;

import java.util.List;

/** Chip describing one map layer or feature together with its on/off switch. */
public final class ActiveLayerBadge {
    /**
     * Group constants index the sections, and GROUP_COUNT bounds the valid range 0..5.
     */
    public static final int GROUP_GLOBAL = 0;
    public static final int GROUP_WEATHER = 1;
    public static final int GROUP_LOCAL = 2;
    public static final int GROUP_USER_LINKS = 3;
    public static final int GROUP_WARNINGS = 4;
    public static final int GROUP_DOWNLOADED = 5;
    public static final int GROUP_COUNT = 6;

    public interface Toggle {
        void setEnabled(boolean enabled);
    }

    public final String id;
    public final String label;
    /** Short layer source/type shown on the row. */
    public final String source;
    public final int iconKind;
    public final Toggle toggle;
    /** Drives the switch; always false when the badge is locked. */
    public final boolean active;
    public final boolean locked;
    public final int group;

    public ActiveLayerBadge(String id, String label, String source, int iconKind, Toggle toggle,
                            boolean active, boolean locked, int group) {
        this.id = id;
        this.label = label;
        this.source = source;
        this.iconKind = iconKind;
        this.toggle = toggle;
        // Locking overrides the requested state, so active=true with locked=true stores false.
        this.active = active && !locked;
        this.locked = locked;
        // Example: a group of 6 or -1 becomes GROUP_GLOBAL.
        this.group = group < 0 || group >= GROUP_COUNT ? GROUP_GLOBAL : group;
    }

    /**
     * Returns 0 for a null list and skips null entries, counting only badges whose normalized
     * active flag is true.
     */
    public static int countActive(List<ActiveLayerBadge> badges) {
        int count = 0;
        if (badges != null) {
            for (ActiveLayerBadge badge : badges) {
                if (badge != null && badge.active) {
                    count++;
                }
            }
        }
        return count;
    }
}
