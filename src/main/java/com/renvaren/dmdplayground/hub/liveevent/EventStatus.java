/*
 * Enumerates rider states, each with its wire label, display colour, icon resource and whether it
 * is drawn on the map. fromLabel maps a received label back to a state, and isUrgent marks the
 * states that call for attention.
 */
package com.renvaren.dmdplayground.hub.liveevent;

import com.renvaren.dmdplayground.ResourceIds;

/** Rider states with their wire label, colour and icon. */
public enum EventStatus {
    ACTIVE("active",        0xFF22C55E, ResourceIds.ic_live_status_active, true),
    BREAK ("break",         0xFF38BDF8, ResourceIds.ic_live_status_break, true),
    HAND  ("hand",          0xFFF59E0B, ResourceIds.ic_live_status_hand, true),
    SOS   ("sos",           0xFFE53935, ResourceIds.ic_live_status_sos, true),
    /**
     * LEFT and FINISHED are the only states whose showsOnMap is false.
     */
    LEFT  ("left",          0xFF9E9E9E, ResourceIds.ic_live_status_left, false),
    FINISHED("finished",   0xFF16A34A, ResourceIds.ic_live_status_finished, false);

    public final String  label;
    public final int     color;
    public final int     iconRes;
    public final boolean showsOnMap;

    EventStatus(String label, int color, int iconRes, boolean showsOnMap) {
        this.label = label; this.color = color; this.iconRes = iconRes; this.showsOnMap = showsOnMap;
    }

    /**
     * A null or unknown label maps to ACTIVE instead of failing, so an unrecognised state from the
     * wire shows as active.
     */
    public static EventStatus fromLabel(String label) {
        if (label != null) for (EventStatus s : values())
            if (s.label.equals(label)) return s;
        return ACTIVE;
    }

    /** SOS or HAND: a state that calls for attention. */
    public boolean isUrgent() {
        return this == SOS || this == HAND;
    }

    /** All states, in declaration order. */
    public static EventStatus[] allStatuses() { return new EventStatus[]{ ACTIVE, BREAK, HAND, SOS, LEFT, FINISHED }; }
}
