package com.renvaren.dmdplayground.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.renvaren.dmdplayground.map.layers.LayerSpec;
import com.renvaren.dmdplayground.map.layers.TileUrls;

import java.io.ByteArrayOutputStream;

import org.oscim.core.Tile;

public abstract class TileImageUtils {

    /** True when the data has at least 200 bytes. */
    public static boolean isLargeEnough(byte[] bytes) {
        return bytes != null && bytes.length >= 200;
    }

    public static boolean allJpeg(byte[][] parts) {
        for (byte[] part : parts) {
            if (!isJpeg(part)) return false;
        }
        return true;
    }

    public static boolean isLargeTileSize(int code) {
        return code >= 400;
    }

    public static boolean hasErrorCode() {
        return isLargeTileSize(Tile.SIZE);
    }

    public static boolean isJpeg(byte[] bytes) {
        // A JPEG starts with the marker FF D8 followed by FF. The & 0xFF is needed because Java
        // bytes are signed.
        return bytes != null
                && bytes.length >= 3
                && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8 && (bytes[2] & 0xFF) == 0xFF;
    }

    /** The four child tiles at z + 1: top-left, top-right, bottom-left, bottom-right. */
    public static int[][] childTileCoords(int z, int x, int y) {
        // Example: (5, 3, 7) gives (6, 6, 14), (6, 7, 14), (6, 6, 15), (6, 7, 15). This order
        // matches the quadrant placement in stitchQuad.
        return new int[][]{
                {z + 1, x * 2, y * 2},
                {z + 1, x * 2 + 1, y * 2},
                {z + 1, x * 2, y * 2 + 1},
                {z + 1, x * 2 + 1, y * 2 + 1}
        };
    }

    /** True when {@code minZ <= zoom < maxZ}. */
    public static boolean inRange(int zoom, int minZ, int maxZ) {
        return zoom >= minZ && zoom < maxZ;
    }

    /**
     * Stitches four equally sized tiles into one 2x2 image, as JPEG when all parts are JPEG and as
     * PNG otherwise. Returns null when a part is missing, too small, undecodable or differently sized.
     */
    public static byte[] stitchQuad(byte[][] parts) {
        if (parts == null || parts.length != 4) return null;
        for (byte[] part : parts) {
            if (!isLargeEnough(part)) return null;
        }
        Bitmap[] bitmaps = new Bitmap[4];
        Bitmap stitched = null;
        try {
            for (int i = 0; i < 4; i++) {
                bitmaps[i] = BitmapFactory.decodeByteArray(parts[i], 0, parts[i].length);
                if (bitmaps[i] == null) return null;
            }
            int quadrantSize = bitmaps[0].getWidth();
            int tileHeight = bitmaps[0].getHeight();
            for (int i = 0; i < 4; i++) {
                if (bitmaps[i].getWidth() != quadrantSize || bitmaps[i].getHeight() != tileHeight) {
                    return null;
                }
            }
            stitched = Bitmap.createBitmap(quadrantSize * 2, tileHeight * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(stitched);
            for (int i = 0; i < 4; i++) {
                // Column is i % 2 and row is i / 2, so parts must be in top-left, top-right,
                // bottom-left, bottom-right order. Example: 256 px tiles give a 512 x 512 image
                // with part 3 drawn at (256, 256).
                canvas.drawBitmap(bitmaps[i], (i % 2) * quadrantSize, (i / 2) * tileHeight, null);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG is written at quality 90. PNG is lossless, so its quality argument has no
            // effect.
            boolean compressed = allJpeg(parts)
                    ? stitched.compress(Bitmap.CompressFormat.JPEG, 90, out)
                    : stitched.compress(Bitmap.CompressFormat.PNG, 100, out);
            return compressed ? out.toByteArray() : null;
        } finally {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null) bitmap.recycle();
            }
            if (stitched != null) stitched.recycle();
        }
    }

    /**
     * True when the layer's tile size is not 512, z lies in [8, maxZoom) and all four child tiles
     * at z + 1 pass {@link TileUrls#isTileInBounds}.
     */
    public static boolean isFullyCovered(
            LayerSpec layer, int z, int x, int y) {
        if (layer == null || layer.tileSize == 512) return false;
        // maxZoom is exclusive, so the children at z + 1 never go past maxZoom. Example: with
        // maxZoom 16, z 15 is accepted and its children are at 16.
        if (!inRange(z, 8, layer.maxZoom)) return false;
        for (int[] child : childTileCoords(z, x, y)) {
            if (!TileUrls.isTileInBounds(layer, child[0], child[1], child[2])) return false;
        }
        return true;
    }

    public static String mimeType(byte[] bytes) {
        // Anything not starting with the JPEG marker, including null, is labelled PNG.
        return isJpeg(bytes) ? "image/jpeg" : "image/png";
    }
}
