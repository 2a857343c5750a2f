package com.renvaren.dmdplayground.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Downsamples, rotates and JPEG-encodes pictures. */
public abstract class ImageCompressor {

    /**
     * Decodes bytes with power-of-two sampling so neither side exceeds twice {@code maxDimension}.
     * Returns null on bad input or allocation failure.
     */
    public static Bitmap decodeSampledBitmap(byte[] data, int maxDimension) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the dimensions without allocating pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        // For example, 4000×3000 with maxDimension 1000 stops at sample 2, giving a 2000×1500
        // decode.
        int sample = 1;
        while ((bounds.outWidth / sample) > maxDimension * 2
                || (bounds.outHeight / sample) > maxDimension * 2) {
            sample *= 2;
        }

        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, decode);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Scales so the longest side is at most {@code maxDimension} px and rotates,
     * then encodes to JPEG and returns the bytes.
     */
    public static byte[] compressBitmap(Bitmap source, int maxDimension, int jpegQuality, int rotationDeg) {
        float longestSide = Math.max(source.getWidth(), source.getHeight());
        // Capped at 1 so images are never enlarged. For example, a longest side of 2000 with max
        // 1600 gives 0.8.
        float shrink = Math.min(1f, maxDimension / longestSide);

        Bitmap scaled = source;
        if (shrink < 1f || rotationDeg != 0) {
            Matrix matrix = new Matrix();
            if (shrink < 1f) {
                matrix.postScale(shrink, shrink);
            }
            if (rotationDeg != 0) {
                matrix.postRotate(rotationDeg);
            }
            try {
                scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
                // On allocation failure, the original unscaled and unrotated bitmap is encoded
                // instead.
                scaled = source;
            }
        }

        // This is only an initial capacity; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(512 * 1024);
        scaled.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
        // Only the intermediate copy is recycled. The caller keeps ownership of source.
        if (scaled != source) {
            scaled.recycle();
        }
        return out.toByteArray();
    }

    /** Reads EXIF orientation into degrees; 0 if unknown. */
    public static int readExifRotation(byte[] data) {
        try {
            // A missing tag reads as NORMAL. Mirrored orientations also map to 0.
            int orientation = new ExifInterface(new ByteArrayInputStream(data))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Throwable t) {
            // Null, truncated or unreadable data yields 0 instead of throwing.
            return 0;
        }
    }

    /** Like {@link #compressBitmap} but returns null for null/recycled input. */
    public static byte[] compressUnlessRecycled(Bitmap source, int maxDimension, int jpegQuality) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        return compressBitmap(source, maxDimension, jpegQuality, 0);
    }

    /** Re-encodes via {@link #scaleJpegBytes} with a 1600 px bound at quality 85. */
    public static byte[] shrinkForUpload(byte[] jpegBytes) {
        // Gives at most 1600 px on the longest side.
        return scaleJpegBytes(jpegBytes, 1600, 85);
    }

    /**
     * Decodes with power-of-two sampling, applies the EXIF rotation, scales to
     * {@code maxDimension} and re-encodes as JPEG. Returns null when no decodable image results.
     */
    public static byte[] scaleJpegBytes(byte[] data, int maxDimension, int jpegQuality) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int sample = 1;
        while ((bounds.outWidth / sample) > maxDimension * 2
                || (bounds.outHeight / sample) > maxDimension * 2) {
            sample *= 2;
        }

        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
        } catch (OutOfMemoryError e) {
            return null;
        }
        if (decoded == null) {
            return null;
        }

        // Rotation is read from the original bytes because the decoded Bitmap carries no EXIF
        // data.
        byte[] out = compressBitmap(decoded, maxDimension, jpegQuality, readExifRotation(data));
        // Safe to recycle here, since compressBitmap never recycles its source.
        decoded.recycle();
        return out;
    }
}
