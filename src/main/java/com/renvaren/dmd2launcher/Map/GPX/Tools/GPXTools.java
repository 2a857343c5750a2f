package com.renvaren.dmd2launcher.Map.GPX.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXTrack;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.R;

import org.oscim.core.BoundingBox;

/**
 * The legacy map's GPX helpers under their older names: colours, pins, bitmaps and distances come
 * from the map's GpxUtils; the merged track of a file is built here.
 */
public class GPXTools {

    public static int GetColorInt(String color, float transparency) {
        return GpxUtils.GetColorInt(color, transparency);
    }

    /** The pin of a waypoint symbol; an unknown or missing symbol gets the generic pin. */
    public static int ReturnDrawableWaypoint(String symbol) {
        return symbol == null ? R.drawable.gpx_pin_other : GpxUtils.ReturnDrawableWaypointUser(symbol);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        return GpxUtils.drawableToBitmap(drawable);
    }

    /** Distance in km between two points (the legacy boxes show it as km or, times 0.62, miles). */
    public static double Distance(double lat1, double lng1, double lat2, double lng2) {
        return GpxUtils.Distance(lat1, lng1, 0, lat2, lng2, 0) / 1000;
    }

    /** A location category's label: the symbol names are the labels shown. */
    public static String TranslateWaypointCat(Context context, String category) {
        return category;
    }

    /**
     * One track standing for a file whose visible tracks are merged: their summed length and joined
     * bounds, in the file's merged colour, named after the file.
     */
    public static GPXTrack MergedTrack(Context context, GPXFile file) {
        GPXTrack merged = new GPXTrack();
        merged.trackname = file.FilePath == null ? context.getString(R.string.track)
                : file.FilePath.substring(file.FilePath.lastIndexOf('/') + 1);
        merged.color = file.MergedTrackColor;
        merged.trackGPXFilePath = file.FilePath;
        for (GPXTrack track : file.GPXTracks) {
            if (!track.state) continue;
            merged.distance += track.distance;
            if (merged.pathLayer == null) merged.pathLayer = track.pathLayer;
            if (track.boundingBox != null) {
                merged.boundingBox = merged.boundingBox == null ? track.boundingBox : merged.boundingBox.extendBoundingBox(track.boundingBox);
            }
        }
        return merged;
    }
}
