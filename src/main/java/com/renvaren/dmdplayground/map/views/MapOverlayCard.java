package com.renvaren.dmdplayground.map.views;

/**
 * The map's overlay cards share one placement mode: while it is on, touches move and resize
 * cards and buttons instead of moving the map. A long press on a card or button asks the
 * registered listener to start placement mode, naming itself as the requester.
 */
public class MapOverlayCard {

    public interface PlacementModeRequestListener {
        void requestPlacementMode();
    }

    /** Told which button or card was selected while placing. */
    public interface SelectionListener {
        void onSelected(Object placement);
    }

    private static volatile boolean placementMode;
    private static volatile PlacementModeRequestListener placementModeRequestListener;
    private static volatile SelectionListener selectionListener;
    private static volatile PlacementSelectable pendingPlacementRequester;

    public static boolean isPlacementMode() {
        return placementMode;
    }

    public static void setPlacementMode(boolean on) {
        placementMode = on;
        // leaving placement mode forgets the requester that started it
        if (!on) pendingPlacementRequester = null;
    }

    public static PlacementModeRequestListener getPlacementModeRequestListener() {
        return placementModeRequestListener;
    }

    public static void setPlacementModeRequestListener(PlacementModeRequestListener listener) {
        placementModeRequestListener = listener;
    }

    public static void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /** The button or card whose long press asked for placement mode, or null. */
    public static PlacementSelectable getPendingPlacementRequester() {
        return pendingPlacementRequester;
    }

    public static void setPendingPlacementRequester(PlacementSelectable requester) {
        pendingPlacementRequester = requester;
    }

    /** A map button was selected while placing. */
    public static void fireSelection(PlacementSelectable selected) {
        notify(selected);
    }

    /** An overlay was selected while placing. */
    public static void notifySelectionListener(Placement selected) {
        notify(selected);
    }

    private static void notify(Object selected) {
        SelectionListener l = selectionListener;
        if (l != null) l.onSelected(selected);
    }
}
