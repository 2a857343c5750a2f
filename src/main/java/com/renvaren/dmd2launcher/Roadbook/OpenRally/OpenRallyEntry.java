/*
 * Holds one parsed GPX waypoint: the parser fills it through the setters, and display code reads
 * plain values or asks for decoded images. The two image getters turn the stored Base64 strings
 * into Bitmaps only when first asked. Each result is kept behind a SoftReference, so the garbage
 * collector may free it under memory pressure and the next call decodes it again. Numeric fields
 * keep their Java defaults (0, 0.0, false) when the source element or attribute is absent.
 */
package com.renvaren.dmd2launcher.Roadbook.OpenRally;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.lang.ref.SoftReference;

/**
 * Represents a single waypoint from an OpenRally GPX file.
 */
public class OpenRallyEntry {

    private static final String TAG = "OpenRallyEntry";

    // ---- Core waypoint data (from GPX <wpt> attributes) ----
    private int index;
    /**
     * Decimal degrees from the lat attribute; stays 0.0 when the attribute is missing, and the
     * parser also stores 0.0 when it is not a number.
     */
    private double latitude;
    private double longitude;
    /**
     * From the GPX <ele> element; 0 when absent or when the text is not a number.
     */
    private float elevation;
    /**
     * Stays null when the waypoint has no GPX-namespace <name>.
     */
    private String name;

    // ---- Cumulative distance from openrally:distance ----
    private float cumulativeDistance;
    /** Distance from the previous entry (calculated during parsing) */
    private float partialDistance;

    // ---- Heading / cap ----
    private int cap;

    // ---- Conditions (stored as raw data + metadata) ----
    private String tulipData;
    /**
     * Like tulipData, this holds Base64 text with any PNG/JPEG data URI prefix already removed, or
     * null when there was no usable image.
     */
    private String notesData;

    /**
     * These are transient, so Java serialization leaves them out. The SoftReference lets decoded
     * bitmaps be reclaimed; the getters treat a cleared or recycled bitmap as a cache miss and
     * decode again.
     */
    transient private SoftReference<Bitmap> tulipBitmapCache;
    transient private SoftReference<Bitmap> notesBitmapCache;

    // ---- Danger level from openrally:danger ----
    private int dangerLevel;

    // ---- Speed limit from openrally:speed ----
    private int speedLimit;

    // ---- Waypoint type and metadata ----
    private OpenRallyWaypointType waypointType = OpenRallyWaypointType.NONE;
    /**
     * Read from the open and clear attributes of the type element, such as <openrally:dss
     * open="50" clear="20">; 0 when an attribute is absent or not an integer.
     */
    private int openRadius;
    private int clearRadius;

    // ---- Fuel stop ----
    private boolean hasFuel;

    // ---- Show coordinates marker ----
    private boolean showCoordinates;

    // ==================== Getters / Setters ====================

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getElevation() {
        return elevation;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getCumulativeDistance() {
        return cumulativeDistance;
    }

    /**
     * The parser sets this from openrally:distance and then derives partialDistance as the
     * difference from the previous entry's value.
     */
    public void setCumulativeDistance(float cumulativeDistance) {
        this.cumulativeDistance = cumulativeDistance;
    }

    public float getPartialDistance() {
        return partialDistance;
    }

    public void setPartialDistance(float partialDistance) {
        this.partialDistance = partialDistance;
    }

    public int getCap() {
        return cap;
    }

    public void setCap(int cap) {
        this.cap = cap;
    }

    public String getTulipData() {
        return tulipData;
    }

    public void setTulipData(String tulipData) {
        this.tulipData = tulipData;
    }


    public String getNotesData() {
        return notesData;
    }

    public void setNotesData(String notesData) {
        this.notesData = notesData;
    }

    public int getDangerLevel() {
        return dangerLevel;
    }

    public void setDangerLevel(int dangerLevel) {
        this.dangerLevel = dangerLevel;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public OpenRallyWaypointType getWaypointType() {
        return waypointType;
    }

    public void setWaypointType(OpenRallyWaypointType waypointType) {
        this.waypointType = waypointType;
    }

    public int getOpenRadius() {
        return openRadius;
    }

    public void setOpenRadius(int openRadius) {
        this.openRadius = openRadius;
    }

    public int getClearRadius() {
        return clearRadius;
    }

    public void setClearRadius(int clearRadius) {
        this.clearRadius = clearRadius;
    }

    public boolean hasFuel() {
        return hasFuel;
    }

    public void setHasFuel(boolean hasFuel) {
        this.hasFuel = hasFuel;
    }

    public boolean showCoordinates() {
        return showCoordinates;
    }

    public void setShowCoordinates(boolean showCoordinates) {
        this.showCoordinates = showCoordinates;
    }

    // ==================== Convenience Methods ====================

    /**
     * Returns true if this entry has a tulip image.
     */
    public boolean hasTulip() {
        // An empty string counts the same as null, so this agrees with the early return in
        // getTulipBitmap.
        return tulipData != null && !tulipData.isEmpty();
    }

    /**
     * Returns true if this entry has notes.
     */
    public boolean hasNotes() {
        return notesData != null && !notesData.isEmpty();
    }

    /**
     * Decodes the Base64 tulip image data and returns a Bitmap.
     * The decoded bitmap is cached via SoftReference for performance.
     */
    public Bitmap getTulipBitmap() {
        // Without data there is nothing to decode, and no cache entry is created.
        if (tulipData == null || tulipData.isEmpty()) {
            return null;
        }

        Bitmap cached = this.tulipBitmapCache != null ? this.tulipBitmapCache.get() : null;
        // A recycled Bitmap can no longer be drawn, so it is decoded again rather than returned.
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }

        try {
            // If the text is not valid Base64, Base64.decode throws IllegalArgumentException; the
            // catch below turns that into a null result.
            byte[] imageBytes = Base64.decode(this.tulipData, Base64.DEFAULT);
            // BitmapFactory returns null when the bytes are not a decodable image format. That
            // null is not cached, so every later call decodes again.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap != null) {
                this.tulipBitmapCache = new SoftReference<>(bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "Failed to decode tulip bitmap for entry " + index, e);
            return null;
        }
    }

    /**
     * Decodes the Base64 notes image data and returns a Bitmap.
     * The decoded bitmap is cached via SoftReference for performance.
     */
    public Bitmap getNotesBitmap() {
        if (notesData == null || notesData.isEmpty()) {
            return null;
        }

        // Uses the same cache-then-decode steps as getTulipBitmap, but with the separate notes
        // cache.
        Bitmap cached = this.notesBitmapCache != null ? this.notesBitmapCache.get() : null;
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }

        try {
            byte[] imageBytes = Base64.decode(this.notesData, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap != null) {
                this.notesBitmapCache = new SoftReference<>(bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "Failed to decode notes bitmap for entry " + index, e);
            return null;
        }
    }

    /**
     * Returns a label for the waypoint type, or null when the type is NONE.
     */
    public String getWaypointTypeLabel() {
        // Returning null for NONE lets callers skip the label entirely. Other types return the
        // enum constant name, for example DSS gives "DSS".
        if (waypointType == OpenRallyWaypointType.NONE) {
            return null;
        }
        return waypointType.name();
    }
}
