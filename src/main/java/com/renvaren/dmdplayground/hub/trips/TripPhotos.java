/*
 * Turns raw camera JPEG bytes into a normalized copy with a location and capture time taken from
 * EXIF, and writes JPEG bytes into the shared Pictures/DMD2 gallery folder. readPhotoInfo runs
 * normalizeJpeg first. Only when that yields bytes does it read EXIF from the untouched input, and
 * it returns the result as an immutable PhotoInfo. Gallery saves go from saveFileToGallery to
 * saveBytesToGallery, which names the entry through createFileName. No state is shared between
 * calls, and EXIF and MediaStore failures are swallowed, ending in defaults or false.
 */
package com.renvaren.dmdplayground.hub.trips;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.renvaren.dmdplayground.utils.ImageCompressor;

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

/** Utility readers, normalizers, and MediaStore writers for trip photos. */
public abstract class TripPhotos {

    /**
     * Holds one processed photo. When readPhotoInfo builds it, lat and lng are either both set or
     * both NaN.
     */
    public static final class PhotoInfo {
        /** JPEG bytes as returned by {@link #normalizeJpeg}. */
        public final byte[] data;
        /** NaN when EXIF had no GPS. */
        public final double lat;
        public final double lng;
        public final long timeMs; // 0 when unknown

        public PhotoInfo(byte[] data, double lat, double lng, long timeMs) {
            this.data = data;
            this.lat = lat;
            this.lng = lng;
            this.timeMs = timeMs;
        }

        public boolean hasLocation() {
            return !Double.isNaN(lat) && !Double.isNaN(lng);
        }
    }

    /** @return {@code DMD2_trip_yyyyMMdd_HHmmss.jpg} for {@code timeMs} (device local). */
    public static String createFileName(long timeMs) {
        // Uses the device default time zone at one-second resolution, so two stamps within the
        // same second produce identical names.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return "DMD2_trip_" + f.format(new Date(timeMs)) + ".jpg";
    }

    public static PhotoInfo readPhotoInfo(byte[] rawJpeg) {
        // Normalization runs first, so a photo that cannot be normalized returns null without any
        // EXIF work.
        byte[] jpeg = normalizeJpeg(rawJpeg);
        if (jpeg == null) return null;
        double lat = Double.NaN, lng = Double.NaN;
        long timeMs = 0;
        try {
            // EXIF is read from the original bytes rather than from the normalized copy.
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(rawJpeg));
            float[] ll = new float[2];
            // A reading of exactly 0,0 is treated as no location, and lat and lng stay NaN.
            if (exif.getLatLong(ll) && (ll[0] != 0f || ll[1] != 0f)) {
                lat = ll[0];
                lng = ll[1];
            }
            String t = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            // Falls back to the generic DateTime tag when the original-capture tag is missing or
            // empty.
            if (t == null || t.isEmpty()) t = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (t != null && !t.isEmpty()) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                String off = null;
                try {
                    off = exif.getAttribute("OffsetTimeOriginal");
                } catch (Throwable ignored) { }
                // Only a well-formed offset such as +02:00 is applied. Otherwise the text is
                // parsed in the device default zone.
                if (off != null && off.matches("[+-]\\d\\d:\\d\\d"))
                    f.setTimeZone(TimeZone.getTimeZone("GMT" + off));
                try {
                    long parsed = f.parse(t).getTime();
                    long now = System.currentTimeMillis();
                    // Accepts times from 30 days (2,592,000,000 ms) before now up to one minute
                    // after now. Anything outside that window leaves timeMs at 0.
                    if (parsed <= now + 60_000L && parsed >= now - 30L * 24 * 60 * 60 * 1000L) {
                        timeMs = parsed;
                    }
                } catch (ParseException ignored) { }
            }
        } catch (IOException | RuntimeException ignored) { }
        // EXIF or parse failures still return the normalized bytes, with NaN location and zero
        // time.
        return new PhotoInfo(jpeg, lat, lng, timeMs);
    }

    public static byte[] normalizeJpeg(byte[] raw) {
        return ImageCompressor.shrinkForUpload(raw);
    }

    /**
     * Copy a file into MediaStore. Blocking.
     * Best-effort — returns false without failing anything if it can't.
     */
    public static boolean saveFileToGallery(Context context, File file, long timeMs) {
        if (file == null || !file.isFile()) return false;
        byte[] bytes;
        try { bytes = Files.readAllBytes(file.toPath()); }
        catch (IOException e) { return false; }
        // A non-positive timeMs falls back to the file's modification time. If that is also 0,
        // saveBytesToGallery uses the current time.
        return saveBytesToGallery(context, bytes, timeMs > 0 ? timeMs : file.lastModified());
    }

    /** Save {@code bytes} into Pictures/DMD2 and stamp the original capture time. */
    public static boolean saveBytesToGallery(Context context, byte[] bytes, long timeMs) {
        // RELATIVE_PATH and IS_PENDING need Android 10 (Q), so older devices always get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || context == null
                || bytes == null || bytes.length == 0) return false;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        long stamp = timeMs > 0 ? timeMs : System.currentTimeMillis();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, createFileName(stamp));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DMD2");
        values.put(MediaStore.Images.Media.DATE_TAKEN, stamp);
        // The pending flag keeps the entry hidden from other apps until its bytes are fully
        // written.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) return false;
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) throw new IOException("no stream");
                out.write(bytes);
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Clearing the pending flag publishes the finished image.
            resolver.update(uri, done, null, null);
            return true;
        } catch (IOException | RuntimeException e) {
            // Deletes the half-written entry so no empty placeholder is left behind. Exceptions
            // from the update step also end here.
            if (uri != null) try { resolver.delete(uri, null, null); } catch (RuntimeException ignored) { }
            return false;
        }
    }
}
