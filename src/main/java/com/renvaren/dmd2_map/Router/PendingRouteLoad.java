/*
 * Holds a GPX file together with a preview flag; both are set once in the constructor and are only
 * read back through the two getters.
 */
package com.renvaren.dmd2_map.Router;

import java.io.File;

public class PendingRouteLoad  {
    private final File gpxFile;
    private final boolean preview;

    public File getGpxFile()
    {
        return  gpxFile;
    }
    public boolean getPreview()
    {
        return preview;
    }

    public PendingRouteLoad(File gpxFile,boolean preview) {
        this.gpxFile = gpxFile;
        this.preview = preview;
    }
}
