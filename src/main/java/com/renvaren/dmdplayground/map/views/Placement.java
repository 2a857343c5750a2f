/*
 * Defines a selectable map item that exposes an id, a title, a list of options, a selection flag
 * and a show action. The defaults make an item unpinned, visible, enabled and without growth
 * options, with a no-op dismiss hook. PlacementOption pairs a label and a selected flag with a
 * Runnable, and PlacementListener reports a changed item.
 */
package com.renvaren.dmdplayground.map.views;

import java.util.Collections;
import java.util.List;

public interface Placement {

    String getPlacementId();
    String getPlacementTitle();
    List<PlacementOption> getPlacementOptions();
    boolean isPlacementSelected();
    void setPlacementSelected(boolean selected);
    void showPlacement();

    default void onDismissed() {}

    default boolean isPinned() { return false; }

    /**
     * Returns null by default rather than an empty string, so callers must handle a missing label.
     */
    default String getGrowthLabel() { return null; }

    default List<PlacementOption> getGrowthOptions() { return Collections.emptyList(); }

    default boolean isVisibleOnMap() { return true; }

    default boolean isEnabled() { return true; }

    interface PlacementListener {
        void onPlacementChanged(Placement seg);
    }

    class PlacementOption {
        public final String label;
        public final boolean selected;
        public final Runnable action;

        public PlacementOption(String label, boolean selected, Runnable action) {
            this.label = label;
            this.selected = selected;
            this.action = action;
        }
    }
}
