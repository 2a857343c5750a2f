/*
 * Holds one roadbook waypoint as read from OpenRally GPX, along with the decoding of its tulip and
 * notes images. The images are stored as base64 text, possibly in data URI form. On request each
 * is decoded, passed through a colour transform and held in a soft reference, so memory pressure
 * can drop it and the next request decodes it again. A second, differently transformed copy serves
 * the shortPink case and is cached separately, and setting new tulip or notes text clears both
 * cached bitmaps for that image.
 */
package com.renvaren.dmdplayground.roadbook.openrally;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.lang.ref.SoftReference;

public class Waypoint {
    public double lat, lon, elevation;
    public String name, desc;
    /**
     * Stays WAYPOINT unless an OpenRally type element sets it.
     */
    public WaypointType type = WaypointType.WAYPOINT;
    public int danger;
    public int cap;
    /**
     * Tells a cap of 0 apart from no cap, since cap alone is 0 in both cases; only setCap sets it.
     */
    public boolean hasCap;
    public float open, clear;
    /**
     * Cumulative distance from the start. legDistance is the part since the previous waypoint,
     * which the parser fills in.
     */
    public float distance;
    public float legDistance;
    public int speed;
    public boolean allowNavPoint;
    public boolean checkpoint;
    public boolean showCoordinates;
    public boolean fuel;
    public String tulip;
    public String notes;

    /**
     * Drops a data: prefix up to the first comma and removes all whitespace, leaving bare base64
     * for Base64.decode. Example: "data:image/png;base64,AB CD" gives "ABCD". Text without the
     * data: prefix only loses its whitespace.
     */
    public static String stripDataUri(String value) {
        String result = value.trim();
        if (result.startsWith("data:")) {
            int comma = result.indexOf(',');
            if (comma >= 0) {
                result = result.substring(comma + 1);
            }
        }
        return result.replaceAll("\\s+", "");
    }

    /**
     * Lets decodeBitmap and getFlippedBitmap store a new cache entry into whichever field the
     * caller chooses, since Java cannot pass a field by reference.
     */
    public interface CacheCallback { void accept(SoftReference reference); }

    /**
     * transient keeps these caches out of Java serialization, and soft references let the garbage
     * collector free the bitmaps when memory is short.
     */
    public transient SoftReference tulipBitmapRef;
    public transient SoftReference notesBitmapRef;
    public transient SoftReference tulipBitmapFlippedRef;
    public transient SoftReference notesBitmapFlippedRef;

    /**
     * Copies all pixels into an int array and applies ColorUtils.balanceAll when flip is true, or
     * ColorUtils.saturateAll otherwise. It then builds a new ARGB_8888 bitmap from the result.
     */
    public static Bitmap transformBitmap(Bitmap bitmap, boolean flip) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        if (flip) {
            ColorUtils.balanceAll(pixels);
        } else {
            ColorUtils.saturateAll(pixels);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        // The unflipped path receives a freshly decoded bitmap that nothing else holds, so it is
        // recycled. The flipped path receives the cached base, which must stay usable.
        if (!flip) {
            bitmap.recycle();
        }
        return result;
    }

    /** Decodes a base64 image, runs it through the colour transform and caches the result via the callback. */
    public static Bitmap decodeBitmap(String base64, SoftReference ref, CacheCallback cacheCallback) {
        if (base64 == null || base64.isEmpty()) return null;
        if (ref != null) {
            Bitmap cached = (Bitmap) ref.get();
            // A recycled bitmap can no longer be drawn, so it counts as a cache miss and is
            // decoded again.
            if (cached != null && !cached.isRecycled()) return cached;
        }
        try {
            byte[] bytes = Base64.decode(stripDataUri(base64), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // BitmapFactory returns null for bytes it cannot decode. That null is returned without
            // caching, so each later call tries again; invalid base64 throws and also ends in
            // null.
            if (bitmap != null) {
                bitmap = transformBitmap(bitmap, false);
                cacheCallback.accept(new SoftReference(bitmap));
            }
            return bitmap;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Returns the transformed copy of a base bitmap, caching the copy via the callback. */
    public static Bitmap getFlippedBitmap(Bitmap base, SoftReference ref, CacheCallback cacheCallback) {
        // A null base, coming from absent or undecodable image text, gives null and nothing is
        // cached.
        if (base == null) return null;
        if (ref != null) {
            Bitmap cached = (Bitmap) ref.get();
            if (cached != null && !cached.isRecycled()) return cached;
        }
        Bitmap result = transformBitmap(base, true);
        cacheCallback.accept(new SoftReference(result));
        return result;
    }

    public void setCheckpoint(boolean b) {
        checkpoint = b;
    }

    public void setClear(float v) {
        clear = v;
    }

    public void setDistance(float v) {
        distance = v;
    }

    public void setDanger(int v) {
        danger = v;
    }

    public void setDesc(String v) {
        desc = v;
    }

    public void setElevation(double v) {
        elevation = v;
    }

    public void setFuel(boolean f) {
        fuel = f;
    }

    public void setCap(int cap){
        this.cap=cap;
        hasCap=true;
    }

    public void setLat(double v) {
        lat = v;
    }

    public void setLon(double v) {
        lon = v;
    }

    public void setName(String v) {
        name = v;
    }

    public void setNotes(String v) {
        notes = v;
        // New text invalidates both cached bitmaps; without this the old image would keep being
        // returned.
        notesBitmapRef = null;
        notesBitmapFlippedRef = null;
    }

    public void setOpen(float v) {
        open = v;
    }

    public void setLegDistance(float v) {
        legDistance = v;
    }

    public void setShowCoordinates(boolean b) {
        showCoordinates = b;
    }

    public void setSpeed(int s) {
        speed = s;
    }

    public void setTulip(String v) {
        tulip = v;
        tulipBitmapRef = null;
        tulipBitmapFlippedRef = null;
    }

    public void setType(WaypointType v) {
        type = v;
    }

    public float getClear() { return clear; }
    public float getDistance() { return distance; }
    public int getDanger() { return danger; }
    public String getDesc() { return desc; }

    public int getCap() {
        return cap;
    }

    public double getLat() { return lat; }

    public double getLon() { return lon; }

    public String getName() { return name; }

    public Bitmap getNotesBitmap(boolean shortPink) {
        // The base is decoded or taken from the cache first, because the flipped copy is derived
        // from it.
        Bitmap base = decodeBitmap(notes, notesBitmapRef,
                ref -> notesBitmapRef = ref);
        if (shortPink) {
            return getFlippedBitmap(base, notesBitmapFlippedRef,
                    ref -> notesBitmapFlippedRef = ref);
        }
        return base;
    }

    public float getOpen() { return open; }

    public float getLegDistance() { return legDistance; }

    public int getSpeed() { return speed; }

    public Bitmap getTulipBitmap(boolean shortPink) {
        Bitmap base = decodeBitmap(tulip, tulipBitmapRef,
                ref -> tulipBitmapRef = ref);
        if (shortPink) {
            return getFlippedBitmap(base, tulipBitmapFlippedRef,
                    ref -> tulipBitmapFlippedRef = ref);
        }
        return base;
    }

    public WaypointType getType() { return type; }

    public boolean isCapped() {
        return hasCap;
    }

    public boolean isAllowNavPoint() {
        return allowNavPoint;
    }

    public boolean isCheckpoint() { return checkpoint; }

    public boolean isFuel() { return fuel; }

    public boolean isShowCoordinates() { return showCoordinates; }

    public void setAllowNavPoint(boolean b) {
        allowNavPoint = b;
    }
}
