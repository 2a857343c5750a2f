package com.renvaren.dmdplayground.roadbook;

import android.location.Location;

import java.io.File;

/**
 * Roadbook de archivo: el índice solo cambia manualmente (next/previous/setIndex), sin GPS.
 */
public class FileRoadbook implements RoadbookNavigator {

    /**
     * Nothing reads the file here; it only identifies the roadbook.
     */
    public final File file;
    public int index;
    /**
     * Starts at 0, so next() refuses until setCount is called.
     */
    public int count;
    public IndexListener listener;

    public FileRoadbook(File file) {
        this.file = file;
    }

    @Override
    public int getIndex() {
        return index;
    }


    /**
     * Ignora las ubicaciones GPS; no tiene semántica en modo archivo.
     *
     * @param location ignorado.
     */
    @Override
    public void onLocation(Location location) {
        // No-op: en modo archivo no se usa GPS
    }

    /**
     * Notifies only when the index actually moves. At either end it returns false and does not
     * call the listener.
     */
    @Override
    public boolean next() {
        if (index + 1 >= count) return false;
        index++;
        notifyListener();
        return true;
    }

    @Override
    public boolean previous() {
        if (index <= 0) return false;
        index--;
        notifyListener();
        return true;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void close() {
        listener = null;
    }

    /**
     * Establece el número de waypoints para navegar (limita next/prev/set).
     *
     * @param count número de waypoints del roadbook.
     */
    public void setCount(int count) {
        // Negative counts become 0, which disables next and setIndex. The current index is not
        // adjusted.
        this.count = Math.max(0, count);
    }

    /**
     * Establece una posición directamente.
     *
     * @param newIndex nuevo índice (debe estar dentro del conteo).
     */
    public void setIndex(int newIndex) {
        // The same index is ignored, so the listener does not get a repeated value.
        if (newIndex < 0 || newIndex >= count || newIndex == index) {
            return;
        }
        index = newIndex;
        notifyListener();
    }

    /**
     * Establece el listener de cambio de índice.
     *
     * @param listener receptor, o null para eliminarlo.
     */
    public void setListener(IndexListener listener) {
        this.listener = listener;
    }

    /**
     * Notifica el nuevo índice al listener registrado, si lo hay.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onIndexChanged(index);
        }
    }
}
