package com.renvaren.dmdplayground.map.offline;

import android.util.Log;

import com.renvaren.dmdplayground.utils.UnitUtils;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.ClosedChannelRepair;
import unnamed.InputChannelHolder;
import unnamed.MapFiles;
import unnamed.TileSourceHolder;
import unnamed.Layer;
import unnamed.Wrapper;
import unnamed.LoadResult;
import unnamed.Tag;
import unnamed.Tile;
import unnamed.TileElement;
import unnamed.TileImage;
import unnamed.TileSink;
import unnamed.TileSource;

/**
 * A tile source that hands out pooled loaders wrapped in a {@link ReopeningLoader}: a loader
 * whose map file channel was closed by an interrupt is replaced by a freshly opened one, and
 * a successful load over a closed channel is reported as {@code FAILED}. When the user's
 * altitude unit is not metric, the tiles' {@code ele} tags are converted to feet.
 */
public class MultiMapSource extends TileSourceHolder {

    /** Loaders opened ahead by {@link #prefetch}, handed out before new ones are opened. */
    public final ConcurrentLinkedQueue pendingLoaders = new ConcurrentLinkedQueue();

    /** Set by a successful {@link #open()} or by {@link #markExhausted()}; cleared by {@link #close()}. */
    public volatile boolean exhausted;

    /** Set once the way-node buffer share fails; it is not tried again. */
    public static volatile boolean sharingDisabled;

    @Override
    public void close() {
        // Clearing the flag makes the next open() really reopen. Prefetched loaders belong to the
        // old open and are closed.
        exhausted = false;
        Layer loader;
        while ((loader = (Layer) pendingLoaders.poll()) != null) {
            try {
                loader.close();
            } catch (Exception e) {
                // ignore cleanup failures
            }
        }
        super.close();
    }

    /**
     * Hand out a prefetched loader, or a newly opened one, wrapped in a
     * {@link ReopeningLoader}; {@code null} when no loader can be opened.
     */
    @Override
    public Layer nextLoader() {
        Layer inner = (Layer) pendingLoaders.poll();
        if (inner == null) {
            inner = super.nextLoader();
            if (inner == null) {
                return null;
            }
            // Prefetched loaders already got a shared buffer in prefetch, so only newly opened
            // ones need it here.
            shareWayNodeBuffers(inner);
        }
        return new ReopeningLoader(this, inner);
    }

    /**
     * Loader wrapper: each load clears the calling thread's interrupt flag, replaces a loader
     * with a closed map file channel by a freshly opened one, and reports a successful
     * result as {@code FAILED} when a channel was found closed.
     */
    public static final class ReopeningLoader implements Layer {
        public final MultiMapSource owner;
        public volatile Layer loader;
        public volatile boolean cancelled;

        public ReopeningLoader(MultiMapSource owner, Layer loader) {
            this.owner = owner;
            this.loader = loader;
        }

        @Override
        public void close() {
            // The flag is set before closing, so currentLoader stops swapping in new loaders.
            cancelled = true; // a closed loader is not reopened
            loader.close();
        }

        @Override
        public void load(Tile tile, TileSink sink) {
            // An interrupt pending during an NIO channel read closes that channel. Clearing the
            // flag keeps a stale interrupt from breaking this read.
            Thread.interrupted(); // clear the interrupt flag before reading
            Layer current = currentLoader();
            // Elevations are converted to feet only when the altitude unit is not metric.
            UnitUtils unitUtils = UnitUtils.isInitialized() ? UnitUtils.getInstance() : null;
            boolean wantFeet = unitUtils != null && !unitUtils.isMetricAltitude();
            ResultCapturingCallback capturing =
                    new ResultCapturingCallback(wantFeet ? new FeetElevationCallback(sink) : sink);
            // The capturing sink holds back onFinished so the status can be downgraded before the
            // caller's sink sees it.
            current.load(tile, capturing);
            LoadResult status = capturing.status;
            if (status == null) {
                // The caller's sink then never receives onFinished from this load.
                return; // no result was reported
            }
            // A tile read while a channel was closed must not count as a success.
            if (status == LoadResult.SUCCESS && owner.isReusable(current)) {
                status = LoadResult.FAILED;
            }
            sink.onFinished(status);
        }

        /**
         * The loader to use for the next load: the current one, or a freshly opened one when
         * the current loader has a closed channel and the source can open another.
         */
        public Layer currentLoader() {
            if (cancelled) {
                // Closed: do not reopen.
                return loader;
            }
            // The source's own index channels are repaired before the loader is checked.
            owner.logReopenedChannels();
            Layer current = loader;
            // The field is switched to the new loader before the old one is closed, so later loads
            // pick up the replacement. When nothing can be reopened, the closed loader is kept and
            // its success is downgraded.
            if (ClosedChannelRepair.hasClosedChannel(current)) {
                Layer reopened = owner.reopenNext();
                if (reopened != null) {
                    loader = reopened;
                    try {
                        current.close();
                    } catch (Exception e) {
                        // ignore
                    }
                    // close() may have run during the swap, and it closed only the old loader.
                    if (cancelled) {
                        // closed during the swap: release the new loader too
                        try {
                            reopened.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    Log.w("UnitConvMultiMapSource", "loader's map file channel closed by an interrupt — reopened");
                    return reopened;
                }
            }
            return current;
        }

        @Override
        public void cancel() {
            // Only the loader current at call time is cancelled.
            loader.cancel(); // forward to the current inner loader
        }
    }

    /**
     * Sink wrapper that rewrites the element's first {@code ele} tag with a value from meters
     * to whole feet before passing the element on.
     */
    public static final class FeetElevationCallback implements TileSink {
        public final TileSink delegate;

        public FeetElevationCallback(TileSink delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onTileData(TileElement data) {
            if (data != null && data.tags != null) {
                Tag[] tags = data.tags.getTags();
                int tagCount = data.tags.size();
                for (int i = 0; i < tagCount; i++) {
                    Tag tag = tags[i];
                    if (tag == null || !"ele".equals(tag.key)) {
                        continue;
                    }
                    String metersTxt = tag.value;
                    if (metersTxt == null) {
                        continue;
                    }
                    // Tags already converted are left as they are.
                    if (!(tag instanceof ElevationFeetTag)) {
                        String feetTxt = metersToFeet(metersTxt);
                        if (feetTxt != null) {
                            tags[i] = new ElevationFeetTag(feetTxt);
                        }
                    }
                    // Only the first ele tag is handled, even when it is unparseable or already in
                    // feet.
                    break;
                }
            }
            delegate.onTileData(data);
        }

        /** Parse a meter value into whole feet; unparseable input gives {@code null}. */
        public static String metersToFeet(String metersTxt) {
            try {
                return Integer.toString((int) Math.round(Double.parseDouble(metersTxt) * 3.28084));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public void onStarted(TileImage image) {
            delegate.onStarted(image);
        }

        @Override
        public void onFinished(LoadResult status) {
            delegate.onFinished(status);
        }
    }

    /** An {@code ele} tag whose value is already in feet. */
    public static final class ElevationFeetTag extends Tag {
        public ElevationFeetTag(String value) {
            super("ele", value);
        }
    }

    /**
     * Sink wrapper that records the load's result instead of forwarding it; everything else
     * is passed on.
     */
    public static final class ResultCapturingCallback implements TileSink {
        public final TileSink delegate;
        public LoadResult status;

        public ResultCapturingCallback(TileSink delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onFinished(LoadResult status) {
            this.status = status;
        }

        @Override
        public void onTileData(TileElement data) {
            delegate.onTileData(data);
        }

        @Override
        public void onStarted(TileImage image) {
            delegate.onStarted(image);
        }
    }

    /** Reports success without reopening while the flag is set; a successful open sets it. */
    @Override
    public TileSource.OpenResult open() {
        // The flag also gates reopenNext and logReopenedChannels, which act only after a
        // successful open or markExhausted.
        if (exhausted) {
            return TileSource.OpenResult.SUCCESS;
        }
        TileSource.OpenResult result = super.open();
        if (result.isSuccess()) {
            exhausted = true;
        }
        return result;
    }

    /**
     * Whether this source or {@code loader} has a closed map file channel, so data read
     * through {@code loader} may be corrupted.
     */
    public boolean isReusable(Layer loader) {
        return ClosedChannelRepair.hasClosedChannelIn(this) || ClosedChannelRepair.hasClosedChannel(loader);
    }

    /** Sets the flag a successful {@link #open()} sets, without opening. */
    public void markExhausted() {
        exhausted = true;
    }

    /** Opens up to {@code count} loaders ahead of time for {@link #nextLoader()}. */
    public void prefetch(int count) {
        for (int i = 0; i < count; i++) {
            // This bypasses the queue and the wrapper: the loaders are queued raw and wrapped when
            // handed out.
            Layer l = super.nextLoader();
            if (l == null) {
                break;
            }
            shareWayNodeBuffers(l);
            pendingLoaders.offer(l);
        }
    }

    /**
     * Opens one more loader to replace one with a closed channel; {@code null} while the flag
     * is not set or when no loader can be opened.
     */
    public Layer reopenNext() {
        // No replacement is opened before a successful open.
        if (!exhausted) {
            return null;
        }
        Layer l = super.nextLoader();
        if (l != null) {
            shareWayNodeBuffers(l);
        }
        return l;
    }

    /** Reopens this source's closed map file index channels and logs how many there were. */
    public void logReopenedChannels() {
        if (exhausted) {
            int reopened = ClosedChannelRepair.repairTileSources(this);
            if (reopened > 0) {
                Log.w("UnitConvMultiMapSource", reopened +
                        " map file index channel(s) closed by a loader interrupt — reopened");
            }
        }
    }

    /**
     * Gives every map file of the loader one shared way-node buffer, set by reflection. After
     * the first failure the sharing is switched off for good.
     */
    public static void shareWayNodeBuffers(Layer loader) {
        if (sharingDisabled) {
            return;
        }
        try {
            Layer result = loader;
            // Unwrap a wrapping loader to reach the one holding the map files.
            if (result instanceof Wrapper) {
                // Private fields are read by name. A rename or type change throws into the catch
                // below and switches sharing off for good.
                Field tds = Wrapper.class.getDeclaredField("tileDataSource");
                tds.setAccessible(true);
                result = (Layer) tds.get(result);
            }
            // A loader without map files is skipped without disabling sharing.
            if (!(result instanceof MapFiles)) {
                return;
            }
            Field fileList = MapFiles.class.getDeclaredField("mapFiles");
            fileList.setAccessible(true);
            Field buffer = InputChannelHolder.class.getDeclaredField("mIntBuffer");
            buffer.setAccessible(true);
            // One buffer for all map files of this loader.
            int[] shared = new int[65534];
            for (Iterator it = ((List) fileList.get(result)).iterator(); it.hasNext(); ) {
                buffer.set(it.next(), shared);
            }
        } catch (Throwable t) {
            // Any Throwable, including reflection and cast errors, switches sharing off.
            sharingDisabled = true;
            Log.w("UnitConvMultiMapSource", "way-node buffer sharing off: " + t);
        }
    }
}
