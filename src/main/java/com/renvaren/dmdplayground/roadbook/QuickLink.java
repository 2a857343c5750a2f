package com.renvaren.dmdplayground.roadbook;

import java.util.List;

/** A link the roadbook screen offers while no roadbook is open (e.g. recent or hub roadbooks). */
public final class QuickLink {

    /** Supplies the links, asked each time the placeholder is shown. */
    public interface ItemSource {
        List<QuickLink> getItems();
    }

    public final String label;
    /** Heading shown above the link; null or empty for none. */
    public final String section;
    public final Runnable action;

    public QuickLink(String label, String section, Runnable action) {
        this.label = label;
        this.section = section;
        this.action = action;
    }
}
