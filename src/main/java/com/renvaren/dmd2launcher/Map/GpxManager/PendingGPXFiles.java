/*
 * Immutable holder that pairs a File with its GpxFile.gpxType and a zoomToBounding flag; all three
 * are fixed in the constructor and read back through getters.
 */
package com.renvaren.dmd2launcher.Map.GpxManager;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;

import java.io.File;

public class PendingGPXFiles {
    private final File file;
    private final GpxFile.gpxType type;
    private final boolean zoomToBounding;

    public File getFile() {
        return file;
    }

    public GpxFile.gpxType getType() {
        return type;
    }

    public boolean getZoomToBounding() {
        return zoomToBounding;
    }

    public PendingGPXFiles(File file, GpxFile.gpxType type, boolean zoomToBounding) {
        this.file = file;
        this.type = type;
        this.zoomToBounding = zoomToBounding;
    }
}
