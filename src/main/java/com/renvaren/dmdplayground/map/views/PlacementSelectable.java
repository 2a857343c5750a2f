package com.renvaren.dmdplayground.map.views;

import java.util.List;

/**
 * A map button or card that the placement card can select, move, resize, reset or remove.
 */
public interface PlacementSelectable {

    String getPlacementId();

    String getPlacementTitle();

    List<PlacementOption> getPlacementOptions();

    void setPlacementSelected(boolean selected);

    void toggleResize();

    boolean isResizing();

    void resetPlacement();

    boolean isRemovable();

    boolean isResettable();

    /** An entry of the placement card's option list, as for a {@link Placement}. */
    class PlacementOption extends Placement.PlacementOption {
        public PlacementOption(String label, boolean selected, Runnable action) {
            super(label, selected, action);
        }
    }
}
