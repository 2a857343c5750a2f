package com.renvaren.dmdplayground.roadbook;

import android.location.Location;

/**
 * Contrato común para las dos fuentes de índice del roadbook:
 * <ul>
 *   <li>{@link RoadbookTracker}: avanza según la posición GPS.</li>
 *   <li>{@link FileRoadbook}: avance solo manual, sin GPS.</li>
 * </ul>
 */
public interface RoadbookNavigator {

    /**
     * Listener que recibe el índice actual cada vez que cambia.
     */
    interface IndexListener {
        /**
         * Called with the new 0-based index after each change, on the thread that caused the
         * change.
         */
        void onIndexChanged(int newIndex);
    }

    /**
     * @return el índice actual del waypoint (0-based).
     */
    int getIndex();

    /**
     * Notifica al navigator de una nueva ubicación GPS.
     * {@link FileRoadbook} la ignora.
     *
     * @param location última ubicación conocida.
     */
    void onLocation(Location location);

    /**
     * Avanza manualmente al siguiente waypoint.
     *
     * @return true si el índice cambió.
     */
    boolean next();

    /**
     * Retrocede manualmente al waypoint anterior.
     *
     * @return true si el índice cambió.
     */
    boolean previous();

    /**
     * Desconecta el listener de índice.
     */
    void close();
}
