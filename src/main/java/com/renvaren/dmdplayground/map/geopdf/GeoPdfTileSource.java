/*
 * Serves map tiles for a tile layer from page one of a georeferenced PDF. open loads the file into
 * a PdfRenderer and keeps its first page open. Each query from the data source calls renderTile,
 * which returns nothing for tiles outside the map. Otherwise it decodes a cached WebP if one
 * exists, or renders the page through the georeference's tile matrix, cuts away everything outside
 * the neatline, and caches the result. The descriptor, renderer and page are shared by all queries
 * and guarded by lock, since one PdfRenderer has only one page open and is not used from several
 * threads at once.
 */
package com.renvaren.dmdplayground.map.geopdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;

/**
 * Renders map tiles from the first page of a GeoPDF and caches them as WebP
 * files, so a tile that was drawn once is only decoded afterwards.
 */
public final class GeoPdfTileSource extends TileSource {

    private static final String TAG = "GeoPdfTileSource";

    /** Edge length of a rendered tile in pixels. */
    private static final int TILE_SIZE = 512;

    /** Lowest minimum zoom the source allows. */
    private static final int MIN_ZOOM = 2;

    public final File file;
    public final File cacheDir;
    public final GeoReference georef;
    /**
     * Guards fd, renderer and page, which open, close and the page render inside renderTile all
     * touch.
     */
    public final Object lock = new Object();

    public ParcelFileDescriptor fd;
    public PdfRenderer renderer;
    public PdfRenderer.Page page;

    public GeoPdfTileSource(String sourceId, File file, File cacheDir, GeoReference georef) {
        // Minimum zoom is three levels below the georeference's zoom but not under 2: zoom 12
        // gives 9, zoom 4 gives 2. Maximum zoom is fixed at 20.
        super(Math.max(MIN_ZOOM, georef.getZoomLevel() - 3), 20);
        mName = sourceId;
        mTileSize = TILE_SIZE;
        this.file = file;
        this.cacheDir = cacheDir;
        this.georef = georef;
    }

    @Override
    public ITileDataSource getDataSource() {
        return new ITileDataSource() {
            private volatile boolean cancelled;

            @Override
            public void query(MapTile tile, ITileDataSink listener) {
                // Reset on each query, so a cancel from an earlier request does not reject this
                // one.
                cancelled = false;
                Bitmap bitmap = null;
                try {
                    bitmap = renderTile(tile.tileX, tile.tileY, tile.zoomLevel);
                } catch (OutOfMemoryError e) {
                    // one tile that could not be drawn does not sink the others
                    Log.w(TAG, "out of memory drawing a tile");
                } catch (RuntimeException e) {
                    Log.w(TAG, "tile failed: " + e.getMessage());
                }
                // A tile that could not be drawn is reported as not found. A tile drawn after a
                // cancel is reported as failed and not handed to the sink.
                if (bitmap == null || cancelled) {
                    // no tile here, or the request was cancelled
                    listener.completed(bitmap == null ? QueryResult.TILE_NOT_FOUND : QueryResult.FAILED);
                    return;
                }
                listener.setTileImage(new AndroidBitmap(bitmap));
                listener.completed(QueryResult.SUCCESS);
            }

            @Override
            public void cancel() {
                cancelled = true;
            }
            @Override
            public void dispose() {
            }
        };
    }

    @Override
    public TileSource.OpenResult open() {
        synchronized (lock) {
            // Opening is idempotent: an already open page is reused.
            if (page != null) {
                return TileSource.OpenResult.SUCCESS;
            }
            try {
                fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(fd);
                // A PDF with no pages is closed again right away, leaving all three fields null.
                if (renderer.getPageCount() < 1) {
                    closePdf();
                    return new TileSource.OpenResult("no pages");
                }
                page = renderer.openPage(0);
                return TileSource.OpenResult.SUCCESS;
            } catch (IOException | SecurityException | IllegalStateException e) {
                Log.w(TAG, "cannot open " + file.getName() + ": " + e.getMessage());
                closePdf();
                return new TileSource.OpenResult(e.getMessage());
            }
        }
    }

    /** Closes the PDF under the lock. */
    @Override
    public void close() {
        synchronized (lock) {
            closePdf();
        }
    }

    public final void closePdf() {
        // Closed in reverse order of opening, and each close is attempted even if an earlier one
        // throws. The fields are then nulled so open starts afresh.
        try { if (page != null) page.close(); } catch (Exception e) {}
        try { if (renderer != null) renderer.close(); } catch (Exception e) {}
        try { if (fd != null) fd.close(); } catch (Exception e) {}
        page = null;
        renderer = null;
        fd = null;
    }

    /** The tile, or null if it cannot be drawn. */
    public Bitmap renderTile(int x, int y, int zoom) {
        if (!georef.intersectsTile(x, y, zoom)) {
            // the tile lies outside the map
            return null;
        }
        // One file per tile under zoom/x/y, for example zoom 14, x 8800, y 5370 gives
        // 14/8800/5370.webp.
        File cached = new File(cacheDir, zoom + "/" + x + "/" + y + ".webp");

        if (cached.isFile()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = false;

            Bitmap bitmap = BitmapFactory.decodeFile(cached.getPath(), options);
            if (bitmap != null) {
                return bitmap;
            }
        }

        Matrix matrix = new Matrix();
        // The georeference supplies the nine values of a 3x3 matrix that maps page coordinates
        // onto this tile's pixels.
        matrix.setValues(georef.getTileTransform(x, y, zoom, TILE_SIZE));

        // the page's neatline, mapped into this tile, for cutting it out afterwards
        Path boundary = new Path();

        // The neatline is a flat array of x, y pairs in page coordinates, so the same matrix
        // places it on the tile.
        float[] corners = new float[georef.neatline.length];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = (float) georef.neatline[i];
        }
        matrix.mapPoints(corners);

        // a polygon needs at least three points
        if (corners.length >= 6) {
            boundary.moveTo(corners[0], corners[1]);
            int i = 2;
            // With eight values this moves to (0,1) and draws lines to (2,3), (4,5) and (6,7); an
            // odd trailing value is ignored.
            while (i + 1 < corners.length) {
                boundary.lineTo(corners[i++], corners[i++]);
            }

            boundary.close();
        }

        Bitmap tile = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(tile);

        Paint clip = new Paint(Paint.ANTI_ALIAS_FLAG);
        clip.setColor(0xFFFFFFFF);
        // Fills the neatline area with opaque white, so the page renders onto a white background
        // inside the map.
        canvas.drawPath(boundary, clip);

        synchronized (lock) {
            // Reopens the PDF if close ran since the last query; the lock is reentrant, so calling
            // open here is fine.
            if (page == null && open() != TileSource.OpenResult.SUCCESS) {
                return null;
            }
            page.render(tile, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
        Path uncovered = new Path(boundary);
        // Inverse filling covers everything outside the neatline, which the CLEAR mode then makes
        // transparent, removing page margins and legends.
        uncovered.setFillType(Path.FillType.INVERSE_WINDING);
        Paint erase = new Paint(Paint.ANTI_ALIAS_FLAG);
        erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPath(uncovered, erase);

        // Written after rendering, so later requests for the same tile only need a decode.
        saveBitmap(cached, tile);
        return tile;
    }

    /** Writes a tile to the cache through a temporary file; WEBP_LOSSY exists from API 30 on. */
    public static void saveBitmap(File file, Bitmap bitmap) {
        File parent = file.getParentFile();
        // Reads as parent null, or not a directory and not creatable; in either case the tile is
        // simply not cached.
        if (parent == null || !parent.isDirectory() && !parent.mkdirs()) {
            return; // a cache that cannot be written to is still a working map
        }
        // Writing to a temporary file and renaming keeps renderTile from decoding a half-written
        // WebP.
        File partial = new File(parent, file.getName() + ".tmp");
        Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Bitmap.CompressFormat.WEBP_LOSSY
                : Bitmap.CompressFormat.WEBP;
        try (FileOutputStream out = new FileOutputStream(partial)) {
            // Quality 90 on a 0 to 100 scale.
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            partial.delete();
            return;
        }
        // If the rename fails, the temporary file is removed and the tile stays uncached.
        if (!partial.renameTo(file)) {
            partial.delete();
        }
    }
}
