package com.renvaren.dmdplayground.map.layers;

import com.renvaren.dmdplayground.map.offline.TileCacheManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.oscim.core.Tile;
import org.oscim.tiling.source.HttpEngine;
import org.oscim.tiling.source.UrlTileSource;

/**
 * Fetches one tile of a user layer: builds the request, keeps a valid tile body
 * for {@link #read()} and reports each outcome to the layer's {@link StatusTracker}.
 */
public final class TileLoader implements HttpEngine {
    /**
     * Shared empty body returned by read() when no tile was kept.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final class TileContext {
        public final LayerSpec layer;
        public final Credentials auth; // may be null

        public TileContext(LayerSpec layer, Credentials auth) {
            this.layer = layer;
            this.auth = auth;
        }
    }

    public static final class TileLoaderFactory implements HttpEngine.Factory {
        public final TileContext context;
        public final OkHttpClient client;

        public final StatusTracker listener; // may be null

        public TileLoaderFactory(TileContext context, OkHttpClient client, StatusTracker listener) {
            this.context = context;
            this.client = client;
            this.listener = listener;
        }

        @Override
        public HttpEngine create(UrlTileSource context) {
            return new TileLoader(this);
        }
    }

    public final TileLoaderFactory factory;

    /**
     * Set only by a fetch that kept a valid tile; cleared by fetch, complete and close.
     */
    public byte[] tileBytes;

    public TileLoader(TileLoaderFactory factory) {
        this.factory = factory;
    }

    @Override
    public void sendRequest(Tile tile) throws IOException {
        // Cleared first, so a failed or skipped fetch never serves the previous tile.
        tileBytes = null;
        if (tile == null) {
            throw new IllegalArgumentException("Tile cannot be null.");
        }
        // An out-of-bounds tile is skipped with no request and no health entry; the same holds for
        // a null request below.
        if (!TileUrls.isTileInBounds(factory.context.layer, tile.zoomLevel, tile.tileX, tile.tileY)) return;
        Request request = buildRequest(factory.context, tile.zoomLevel, tile.tileX, tile.tileY);
        if (request == null) return;
        byte[] bytes;
        Response response = null;
        try {
            response = factory.client.newCall(request).execute();
            ResponseBody body = response.body();
            bytes = body != null ? body.bytes() : null;
            // Only a body that passes isImageBytes is kept for read().
            if (response.isSuccessful() && bytes != null && TileCacheManager.isImageBytes(bytes)) {
                tileBytes = bytes;
                if (factory.listener != null && response.code() != 204) factory.listener.recordSuccess();
            } else if (factory.listener != null && response.code() != 204
                    && response.code() != 504) {
                // 204 and 504 are not counted as failures
                factory.listener.recordResult(response.code());
            }
        } catch (IOException e) {
            if (factory.listener != null) factory.listener.recordResult(0); // transport failure
            // Rethrown after recording, so the caller still sees the failure.
            throw e;
        } finally {
            // The response is closed on every path, including the rethrow.
            if (response != null) response.close();
        }
    }

    @Override
    public boolean requestCompleted(boolean cacheHit) {
        tileBytes = null;
        // The cache-hit flag passes through unchanged; the kept bytes are released.
        return cacheHit;
    }

    @Override
    public InputStream read() {
        return new ByteArrayInputStream(tileBytes != null ? tileBytes : EMPTY_BYTES);
    }

    @Override
    public void close() {
        tileBytes = null;
    }

    /** Tiles are cached by the client's interceptor (TileCacheManager), not through this stream. */
    @Override
    public void setCache(OutputStream os) {
    }

    /**
     * Request for one tile: the layer's url with query auth, a basic or header
     * credential when the layer uses one, tagged with the tile coordinates. Null
     * when the layer has no tile template or the url is invalid.
     */
    public static Request buildRequest(TileContext context, int zoom, int x, int y) {
        LayerSpec layer = context.layer;
        if (layer.tiles == null || layer.tiles.isEmpty()) return null; // no template = no fetch
        String url = TileUrls.tileUrl(layer, zoom, x, y, x + y);
        Credentials auth = context.auth;
        url = TileUrls.appendAuthQuery(url, layer, auth);
        Request.Builder b;
        try {
            // A url the builder rejects yields null, so the tile is skipped instead of failing.
            b = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // The tile coordinates travel with the request as a TileTag tag.
        b.tag(TileCacheManager.TileTag.class, new TileCacheManager.TileTag(zoom, x, y));
        if (auth != null) {
            // A missing password is sent as empty.
            if ("basic".equals(layer.authMode) && auth.hasUser()) {
                b.header("Authorization",
                        okhttp3.Credentials.basic(auth.user, auth.pass != null ? auth.pass : ""));
            } else if ("header".equals(layer.authMode) && layer.authParam != null
                    && auth.value != null) {
                // strip CR/LF so the value cannot add further header lines
                b.header(layer.authParam, auth.value.replace("\r", "").replace("\n", ""));
            }
        }
        return b.build();
    }

}
