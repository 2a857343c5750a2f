package com.renvaren.dmdplayground.map.layers;

import com.renvaren.dmdplayground.map.offline.TileCacheManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.BasicAuth;
import unnamed.ErrorsKt;
import unnamed.Request2;
import unnamed.TileCallContext;
import unnamed.TileRequest;
import unnamed.TileStream;
import unnamed.h81;
import unnamed.tn1;
import unnamed.un1;

/**
 * Fetches one tile of a user layer: builds the request, keeps a valid tile body
 * for {@link #read()} and reports each outcome to the layer's {@link StatusTracker}.
 */
public final class TileLoader implements TileStream {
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

    public static final class TileLoaderFactory implements TileStream.Factory {
        public final TileContext context;
        public final h81 client;

        public final StatusTracker listener; // may be null

        public TileLoaderFactory(TileContext context, h81 client, StatusTracker listener) {
            this.context = context;
            this.client = client;
            this.listener = listener;
        }

        @Override
        public TileStream create(TileCallContext context) {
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
    public void fetch(TileRequest tile) throws IOException {
        // Cleared first, so a failed or skipped fetch never serves the previous tile.
        tileBytes = null;
        if (tile == null) {
            ErrorsKt.fail("Tile cannot be null.");
            return;
        }
        // An out-of-bounds tile is skipped with no request and no health entry; the same holds for
        // a null request below.
        if (!TileUrls.isTileInBounds(factory.context.layer, tile.zoomLevel, tile.tileX, tile.tileY)) return;
        Request2 request = buildRequest(factory.context, tile.zoomLevel, tile.tileX, tile.tileY);
        if (request == null) return;
        byte[] bytes;
        tn1 response = null;
        try {
            response = factory.client.B(request).f();
            un1 body = response.d();
            bytes = body != null ? body.d() : null;
            // Only a body that passes isValidTile is kept for read().
            if (response.E() && bytes != null && TileCacheManager.isValidTile(bytes)) {
                tileBytes = bytes;
                if (factory.listener != null && response.i() != 204) factory.listener.recordSuccess();
            } else if (factory.listener != null && response.i() != 204
                    && response.i() != 504) {
                // 204 and 504 are not counted as failures
                factory.listener.recordResult(response.i());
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
    public boolean complete(boolean cacheHit) {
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

    /**
     * Request for one tile: the layer's url with query auth, a basic or header
     * credential when the layer uses one, tagged with the tile coordinates. Null
     * when the layer has no tile template or the url is invalid.
     */
    public static Request2 buildRequest(TileContext context, int zoom, int x, int y) {
        LayerSpec layer = context.layer;
        if (layer.tiles == null || layer.tiles.isEmpty()) return null; // no template = no fetch
        String url = TileUrls.tileUrl(layer, zoom, x, y, x + y);
        Credentials auth = context.auth;
        url = TileUrls.appendAuthQuery(url, layer, auth);
        Request2.RequestBuilder b;
        try {
            // A url the builder rejects yields null, so the tile is skipped instead of failing.
            b = new Request2.RequestBuilder().url(url);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // The tile coordinates travel with the request as a TileCoord tag.
        b.tag(TileCacheManager.TileCoord.class, new TileCacheManager.TileCoord(zoom, x, y));
        if (auth != null) {
            // A missing password is sent as empty.
            if ("basic".equals(layer.authMode) && auth.hasUser()) {
                b.header("Authorization",
                        BasicAuth.encode(auth.user, auth.pass != null ? auth.pass : ""));
            } else if ("header".equals(layer.authMode) && layer.authParam != null
                    && auth.value != null) {
                // strip CR/LF so the value cannot add further header lines
                b.header(layer.authParam, auth.value.replace("\r", "").replace("\n", ""));
            }
        }
        return b.build();
    }

}
