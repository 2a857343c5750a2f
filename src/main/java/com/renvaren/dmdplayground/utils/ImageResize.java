package com.renvaren.dmdplayground.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Downscales and re-encodes images as JPEG for upload, and decodes byte
 * arrays for display with subsampling.
 *
 * <p>Both paths read the image bounds first and pick a power-of-two
 * {@code inSampleSize} so the full-resolution bitmap is never allocated.</p>
 */
public final class ImageResize {


    /**
     * Default longest-edge cap (px) for uploads.
     */
    public static final int MAX_EDGE = 1600;

    /** Default upload JPEG quality. */
    public static final int QUALITY = 85;

    private ImageResize() {
    }

    /**
     * Resize-and-recompress with the defaults ({@value #MAX_EDGE}px longest
     * edge, {@code QUALITY} JPEG).
     */
    public static byte[] forUpload(byte[] input) {
        return forUpload(input, MAX_EDGE, QUALITY);
    }

    /**
     * @return re-encoded JPEG bytes, or {@code null} if the input could not be
     *         decoded (corrupt file, not an image, out of memory)
     */
    public static byte[] forUpload(byte[] input, int maxEdge, int quality) {
        if (input == null || input.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The bounds pass reads only the header, so an undecodable input returns null before any
        // pixels are allocated.
        BitmapFactory.decodeByteArray(input, 0, input.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        int sample = 1;
        // Halves the decode size until both edges are at most twice maxEdge, e.g. 6000x4000 with
        // maxEdge 1600 gives sample 2 and a 3000x2000 bitmap, which encode then scales to
        // 1600x1067.
        while (bounds.outWidth / sample > maxEdge * 2 || bounds.outHeight / sample > maxEdge * 2) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeByteArray(input, 0, input.length, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
        if (decoded == null) return null;
        // BitmapFactory ignores the EXIF orientation tag, so the rotation is read from the
        // original bytes and applied during the re-encode.
        byte[] result = encode(decoded, maxEdge, quality, exifRotation(input));
        decoded.recycle();
        return result;
    }

    /**
     * Scale-down + re-encode of an already-decoded bitmap. The input is not
     * recycled.
     */
    public static byte[] forUpload(Bitmap input, int maxEdge, int quality) {
        if (input == null || input.isRecycled()) return null;
        // A decoded bitmap carries no EXIF data, so it is re-encoded without rotation.
        return encode(input, maxEdge, quality, 0);
    }

    /**
     * Decodes a byte array for on-screen display, subsampled until both edges
     * are at most {@code 2 * maxEdge}.
     *
     * @return the bitmap, or {@code null} if undecodable
     */
    public static Bitmap decodeForDisplay(byte[] bytes, int maxEdge) {
        if (bytes == null || bytes.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        // Same subsampling rule as forUpload, but no final scale or rotation is applied, so the
        // result can be up to twice maxEdge on each edge.
        while (bounds.outWidth / sample > maxEdge * 2 || bounds.outHeight / sample > maxEdge * 2) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        try {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static byte[] encode(Bitmap decoded, int maxEdge, int quality, int rotation) {
        // The scale is never above 1, so small images are only re-encoded, never enlarged.
        float scale = Math.min(1f, (float) maxEdge / Math.max(decoded.getWidth(), decoded.getHeight()));
        // A 180 rotation leaves the pixel grid orientation untouched (sideways
        // otherwise: dimensions swap).
        Bitmap out = decoded;
        if (scale < 1f || rotation != 0) {
            Matrix m = new Matrix();
            if (scale < 1f) m.postScale(scale, scale);
            if (rotation != 0) m.postRotate(rotation);
            try {
                out = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
            } catch (OutOfMemoryError e) {
                // If the scaled copy cannot be allocated, the decoded bitmap is encoded as is,
                // unscaled and unrotated.
                out = decoded;
            }
        }
        // The buffer starts at 512KB and grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(512 * 1024);
        out.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        // Only the temporary copy is recycled here.
        if (out != decoded) out.recycle();
        // The caller owns and recycles `decoded`.
        return bos.toByteArray();
    }

    /**
     * Clockwise rotation in degrees from the EXIF orientation tag, or 0 if it
     * is absent or unreadable.
     */
    public static int exifRotation(byte[] bytes) {
        try {
            int orientation = new ExifInterface(new ByteArrayInputStream(bytes))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Throwable t) {
            return 0; // malformed EXIF must not cost us the upload
        }
    }
}
