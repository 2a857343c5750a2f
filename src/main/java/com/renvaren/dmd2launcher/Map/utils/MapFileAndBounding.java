/*
 * Holds a map File, its BoundingBox and a URL string together as final fields set once in the
 * constructor and exposed only through getters.
 */
package com.renvaren.dmd2launcher.Map.utils;

import java.io.File;

import org.oscim.core.BoundingBox;

public class MapFileAndBounding {
    private final File mapFile;
    private final BoundingBox boundingBox;
    private final String fileURL;

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
    public File getMapFile() {
        return mapFile;
    }
    public String getFileURL() {
        return fileURL;
    }

    public MapFileAndBounding(File mapFile, BoundingBox boundingBox, String fileURL) {
        this.mapFile = mapFile;
        this.boundingBox = boundingBox;
        this.fileURL = fileURL;
    }
}
