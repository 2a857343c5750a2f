package com.renvaren.dmdplayground.intake;

import android.media.ExifInterface;
import android.util.Log;

import java.io.File;

/**
 * Reads the GPS coordinates embedded in a photo's EXIF tags.
 *
 * <p>The reader is defensive: photos with no GPS tag, GPS tags pointing
 * to the (0, 0) "null island" default, or unreadable EXIF data all
 * return null without throwing.
 */
public abstract class ExifPhotoReader {

    /**
     * Reads the GPS position and image description from a photo's EXIF
     * tags. Returns null when no usable position was found.
     */
    public static PhotoLocation readPhotoLocation(File photoFile) {
        if (photoFile == null || !photoFile.isFile()) return null;
        try {
            ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
            double[] latLng = readGpsLatLng(exif);
            if (latLng == null) {
                Log.i("Intake", "Photo " + photoFile.getName() + " has no GPS EXIF tag");
                return null;
            }
            // Checked after the hemisphere signs are applied. A real position at exactly (0, 0) is
            // rejected as well.
            if (latLng[0] == 0.0 && latLng[1] == 0.0) {
                Log.i("Intake", "Photo " + photoFile.getName() + " has a null-island GPS tag — ignoring");
                return null;
            }
            String description = exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
            // A blank description is reported as null.
            if (description != null && description.trim().isEmpty()) description = null;
            return new PhotoLocation(latLng[0], latLng[1], description);
        } catch (Exception e) {
            Log.w("Intake", "EXIF read failed for " + photoFile.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns a 2-element [latitude, longitude] array, or null when the
     * GPS tags are missing, unreadable or out of range.
     */
    public static double[] readGpsLatLng(ExifInterface exif) {
        String latStr = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        String lngStr = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        String lngRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        // The reference tags are optional, and a missing one counts as north or east.
        if (latStr == null || lngStr == null) return null;
        double lat = dmsToDecimal(latStr);
        double lng = dmsToDecimal(lngStr);
        if (Double.isNaN(lat) || Double.isNaN(lng)) return null;
        if ("S".equalsIgnoreCase(latRef)) lat = -lat;
        if ("W".equalsIgnoreCase(lngRef)) lng = -lng;
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180) return null;
        return new double[]{lat, lng};
    }

    /**
     * EXIF stores GPS in DMS form as a comma-separated string of three
     * rationals ("num/den"); plain numbers are accepted as well.
     */
    public static double dmsToDecimal(String dms) {
        // Parts beyond the third are ignored. For example, "51/1,30/1,3600/100" gives 51 + 0.5 +
        // 0.01 = 51.51.
        try {
            String[] parts = dms.split(",");
            if (parts.length < 3) return Double.NaN;
            double degrees = parseRational(parts[0]);
            double minutes = parseRational(parts[1]);
            double seconds = parseRational(parts[2]);
            if (Double.isNaN(degrees) || Double.isNaN(minutes) || Double.isNaN(seconds)) {
                return Double.NaN;
            }
            return degrees + minutes / 60.0 + seconds / 3600.0;
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /**
     * A zero denominator gives NaN rather than infinity, so the caller rejects the value. For
     * example, "3600/100" gives 36.0.
     */
    public static double parseRational(String rational) {
        String[] parts = rational.trim().split("/");
        try {
            if (parts.length == 1) return Double.parseDouble(parts[0]);
            double denominator = Double.parseDouble(parts[1]);
            if (denominator == 0.0) return Double.NaN;
            return Double.parseDouble(parts[0]) / denominator;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Position and optional description read from a photo. */
    public static final class PhotoLocation {
        public final double latitude;
        public final double longitude;
        public final String description;

        public PhotoLocation(double latitude, double longitude, String description) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.description = description;
        }
    }
}
