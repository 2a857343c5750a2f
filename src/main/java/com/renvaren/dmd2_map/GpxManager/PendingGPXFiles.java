/*
 * Holds a file together with a GPX type and a zoomToBounding flag, all three fixed at construction
 * and read back through getters. Nothing here checks the values or loads the file.
 */
package com.renvaren.dmd2_map.GpxManager;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;

import java.io.File;

public class PendingGPXFiles {

    private final File file;
    private final GpxFile.gpxType type;
    private final boolean zoomToBounding;

    public File getFile(){return file;}
    public GpxFile.gpxType getType(){return type;}

    public boolean getZoomToBounding(){return zoomToBounding;}

    public PendingGPXFiles(File file, GpxFile.gpxType type, boolean zoomToBounding){
        this.file=file;
        this.type=type;
        this.zoomToBounding=zoomToBounding;
    }

}
