package com.renvaren.dmdplayground.roadbook;

import java.util.List;

/**
 * One offer to open a roadbook file. The {@link #label} is the main line,
 * {@link #subtitle} the secondary one. {@link #open} runs when the offer is chosen.
 */
public final class RoadbookOffer {
    public final String label;
    public final String subtitle;
    public final Runnable open;

    /**
     * Stored as given with no checks, so a null label, subtitle or open reaches whatever shows or
     * runs the offer.
     */
    public RoadbookOffer(String label, String subtitle, Runnable open) {
        this.label = label; this.subtitle = subtitle; this.open = open;
    }

    /** Supplies the offers for the current state. */
    public interface Provider {
        List<RoadbookOffer> offers();
    }
}
