package com.renvaren.dmdplayground.hub.trips;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.renvaren.dmdplayground.utils.ImageResize;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A ride photo for the Hub "Add a place" flow: downscaled for upload and
 * mined from its EXIF for where it was taken and when.
 */
public final class TripSharePhoto {

    private TripSharePhoto() {}

    /** A picked photo ready for upload. Both capture fields are best-effort
     *  and independent. */
    public static final class Picked {
        /**
         * The resized bytes, not the original.
         */
        public final byte[] jpeg;
        /** NaN when the photo carried no GPS. */
        public final double lat, lon;
        /** Capture time in epoch millis, or 0 when unknown/implausible. */
        public final long takenAt;

        Picked(byte[] jpeg, double lat, double lon, long takenAt) {
            this.jpeg = jpeg; this.lat = lat; this.lon = lon; this.takenAt = takenAt;
        }

        public boolean hasPosition() { return !Double.isNaN(lat) && !Double.isNaN(lon); }
    }

    /** Downscales the photo via the shared {@link ImageResize} policy. */
    public static byte[] resizeForUpload(byte[] src) {
        return ImageResize.forUpload(src);
    }

    /** Capture times older than this (30 days) are treated as unknown. */
    private static final long MAX_AGE_MS = 2_592_000_000L;

    /**
     * Resize and, best effort, read where/when the photo was taken. Returns
     * null when the resize yields nothing. Every EXIF failure manifests as
     * "no position" / "no date", never as a dropped photo.
     */
    public static Picked pick(byte[] raw) {
        byte[] jpeg = resizeForUpload(raw);
        if (jpeg == null) return null;

        double lat = Double.NaN, lon = Double.NaN;
        long takenAt = 0;
        try {
            // EXIF is read from the original bytes, not the resized copy.
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(raw));
            // getLatLong already folds in the N/S and E/W refs.
            float[] latLng = new float[2];
            if (exif.getLatLong(latLng)) {
                // (0,0) means a failed fix, not a real position.
                if (latLng[0] != 0f || latLng[1] != 0f) {
                    lat = latLng[0];
                    lon = latLng[1];
                }
            }
            String s = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            // Falls back to the plain DateTime tag when the original capture time is absent.
            if (s == null || s.isEmpty()) s = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (s != null && !s.isEmpty()) {
                // The offset tag, when present, gives the time zone of the
                // capture time; without one the device's zone is used.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                String offset = null;
                try {
                    // Read by literal tag name and guarded separately, so a failure here only
                    // loses the zone, not the date.
                    offset = exif.getAttribute("OffsetTimeOriginal");
                } catch (Throwable ignored) {}
                // Only the ±HH:MM form is used; for example "+02:00" becomes the zone "GMT+02:00".
                if (offset != null && offset.matches("[+-]\\d\\d:\\d\\d"))
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT" + offset));
                long t = 0;
                // A parse failure leaves t at 0, which means unknown.
                try { t = sdf.parse(s).getTime(); } catch (ParseException ignored) {}
                long now = System.currentTimeMillis();
                // Allows up to one minute in the future for clock skew, and back to 30 days ago.
                if (t > 0 && t <= now + 60_000L && t >= now - MAX_AGE_MS) takenAt = t;
            }
        } catch (IOException | RuntimeException ignored) {
            // EXIF is optional — a read failure leaves what was read so far.
        }
        return new Picked(jpeg, lat, lon, takenAt);
    }

    /**
     * Copies {@code file} into the device gallery (Pictures/DMD2), named and
     * dated by the capture time, or the file's modification time when that
     * is unknown. Only on API 29+; any failure removes the half-written entry
     * and returns false.
     */
    public static boolean saveToGallery(Context ctx, File file, long takenAtMs) {
        // RELATIVE_PATH and IS_PENDING require API 29 (Q).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || file == null || !file.isFile()) return false;
        ContentResolver cr = ctx.getContentResolver();
        ContentValues cv = new ContentValues();
        long when = takenAtMs > 0 ? takenAtMs : file.lastModified();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME,
                "DMD2_trip_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(when)) + ".jpg");
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DMD2");
        cv.put(MediaStore.Images.Media.DATE_TAKEN, when);
        // Pending keeps the entry hidden from other apps until the copy completes; it is cleared
        // below.
        cv.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = null;
        try {
            uri = cr.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
            if (uri == null) return false;
            try (OutputStream os = cr.openOutputStream(uri)) {
                // Thrown so a missing stream goes through the same delete path as a failed copy.
                if (os == null) throw new IOException("no stream");
                Files.copy(file.toPath(), os);
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.Images.Media.IS_PENDING, 0);
            cr.update(uri, done, null, null);
            return true;
        } catch (IOException | RuntimeException e) {
            // Best-effort removal of the partial entry; a failing delete still returns false.
            if (uri != null) try { cr.delete(uri, null, null); } catch (RuntimeException ignored) {}
            return false;
        }
    }
}
