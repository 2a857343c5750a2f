package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.renvaren.dmdplayground.hub.HubLocation;
import com.renvaren.dmdplayground.hub.HubLocationIcons;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.MarkerSymbol;

public class GpxMapLayerManager {

    private ExecutorService gpxBuildExecutor;

    /**
     * The active group's GPX, kept apart from the user's own overlays and
     * rendered through the same addFileToMap pipeline.
     */
    private GpxFile groupActiveGpxFile;
    /** Last URL we accepted as the group's GPX. Cleared by removeGroupActiveGpx(). */
    private String groupActiveGpxUrl;
    /** Optional listener notified when the group GPX is loaded or removed. */
    private GroupActiveGpxListener groupActiveListener;
    private HubLabelSet hubLabels;
    private LibraryDuplicateChecker libraryDuplicateChecker;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<Layer>> fileLayers = new HashMap<>();
    private boolean suppressMapUpdate = false;
    /**
     * Volatile because posted runnables compare it against the value captured when their work was
     * queued.
     */
    private volatile int renderGeneration = 0;

    /** Pin bitmaps keyed by category drawable resource id; every location
     *  of the same category shares one bitmap. */
    private final Map<Integer, Bitmap> hubLocationPinBitmapCache = new ConcurrentHashMap<>();
    private final Map<String, Bitmap> hubLocationPhotoPinBitmapCache = new ConcurrentHashMap<>();
    private final Map<String, MarkerSymbol> hubLocationSymbolCache = new ConcurrentHashMap<>();

    /** LRU cache for {@link #hubLabeledSymbol} composites, bounded to 200 entries. */
    private final Map<String, MarkerSymbol> hubLabeledSymbolCache =
            Collections.synchronizedMap(new LinkedHashMap<String, MarkerSymbol>(64, 0.75f, true) {
                // The map is in access order, so every get moves an entry to the newest end. The
                // 201st insert evicts the least recently used entry. Because a get mutates the
                // order, the synchronized wrapper is needed for reads as well as writes.
                @Override protected boolean removeEldestEntry(Map.Entry<String, MarkerSymbol> eldest) {
                    return size() > 200;
                }
            });

    private boolean hubLocationUsePhoto = true;
    private boolean hubLocationShowLabels = false;
    private int hubLocationPinSizeDp = 32;

    /** Label size override for the HUB-location layer. {@code 0} means no
     *  override: {@link #getHubLocationLabelSizePercent()} falls back to
     *  {@link #waypointLabelSizePercent}. */
    private int hubLocationLabelSizePercent = 0; // 0 = no override → fallback to waypointLabelSizePercent
    private int waypointLabelSizePercent;
    private boolean groupOverlayDisplayStale;
    /**
     * True when the group's course duplicates a GPX already in the user's
     * library (checked via {@link LibraryDuplicateChecker}). Its overlay
     * layer is then kept off the map so it is not drawn twice, while the
     * {@link #groupActiveGpxFile} reference stays.
     */
    private boolean groupActiveIsLibraryDuplicate;
    /**
     * Volatile so that a read on another thread sees the latch.
     */
    private volatile boolean groupActiveRemoveLatched;
    private String groupActivePendingRetryUrl;
    private int groupActiveRetryAttempt;
    private final Runnable groupActiveGpxRetryRunnable;
    private boolean groupActiveUserHidden;
    private final Map<Integer, Bitmap> hubLocationPendingPinBitmapCache;
    private final Context context;
    private final org.oscim.map.Map vtmMap;
    private final float dpiScaled;

    /**
     * Decides whether the group's GPX duplicates a course the user already
     * has in their library. Implemented by the owner of that library.
     */
    public interface LibraryDuplicateChecker {
        /** Return {@code true} when the supplied GPX is already in the user's library. */
        boolean isDuplicate(GpxFile incomingFromGroup);
    }

    /** Callback fired when the group's GPX view changes. {@link
     *  #onGroupActiveGpxRemoved(String)} receives the file id of the
     *  just-removed overlay. */
    public interface GroupActiveGpxListener {
        void onGroupActiveGpxLoaded(GpxFile file);
        void onGroupActiveGpxRemoved(String removedFileId);
    }

    /**
     * Re-apply (or re-render) the active group GPX overlay from the
     * in-memory {@link #groupActiveGpxFile}, honouring the library
     * duplicate check and the user's hidden flag.
     */
    private void reapplyGroupActiveOverlayAfterRefresh() {
        if (groupActiveGpxFile == null || groupActiveUserHidden) return;

        // Re-run the duplicate check rather than trusting the stored flag.
        boolean isDuplicate = libraryDuplicateChecker != null
                && libraryDuplicateChecker.isDuplicate(groupActiveGpxFile);

        if (isDuplicate) {
            boolean hasLayer = fileLayers.containsKey(groupActiveGpxFile.getId());
            if (hasLayer && !isMemoryCritical()) {
                // Suppress the group layer to avoid double-render.
                groupActiveIsLibraryDuplicate = true;
                removeFileFromMapInternal(groupActiveGpxFile.getId());
                return;
            }
            if (!hasLayer) {
                groupActiveIsLibraryDuplicate = true;
                return;
            }
            // Memory-critical with the layer present: leave it in place
            // and don't claim duplicate.
            groupActiveIsLibraryDuplicate = false;
            return;
        }

        groupActiveIsLibraryDuplicate = false;

        if (fileLayers.containsKey(groupActiveGpxFile.getId())) {
            // Layer already present and up to date: nothing to redo.
            if (!groupOverlayDisplayStale) return;
            // Stale display: drop it and render fresh from groupActiveGpxFile.
            removeFileFromMapInternal(groupActiveGpxFile.getId());
        }
        // The stale flag is reset here, before the asynchronous add has finished.
        groupOverlayDisplayStale = false;
        // Prepare geometry off the main thread, then add on main.
        final GpxFile fileToRender = groupActiveGpxFile;
        // The generation is captured before the background work starts. If renderGeneration moves
        // on before the posted runnable runs, the result is discarded rather than drawn over newer
        // state.
        final int gen = renderGeneration;
        gpxBuildExecutor().execute(() -> {
            prepareFileGeometryOffMain(fileToRender);
            mainHandler.post(() -> {
                // Re-check that nothing changed while geometry was prepared.
                boolean dupNow = libraryDuplicateChecker != null
                        && libraryDuplicateChecker.isDuplicate(fileToRender);
                // The flag is set without adding a layer, so a later teardown skips
                // removeFileFromMapInternal for this file.
                if (dupNow) groupActiveIsLibraryDuplicate = true;
                // Any change while the geometry was being built drops this result: a new file, a
                // bumped generation, a duplicate, memory pressure, or a layer added meanwhile. The
                // prepared geometry is then cleared, so abandoned work leaves nothing behind.
                if (groupActiveGpxFile != fileToRender || gen != renderGeneration || dupNow
                        || isMemoryCritical()
                        || fileLayers.containsKey(fileToRender.getId())) {
                    clearPreparedGeometry(fileToRender.getId());
                    return;
                }
                addFileToMap(fileToRender);
                if (vtmMap != null) vtmMap.updateMap(true);
            });
        });
    }

    /**
     * Wipe the currently-displayed group GPX overlay and its cached copy.
     * Safe to call when nothing is loaded.
     */
    public void removeGroupActiveGpx() {
        // Latch the removal and cancel any pending retry.
        groupActiveRemoveLatched = true;
        // The pending retry is cancelled so it cannot reload the overlay after removal.
        mainHandler.removeCallbacks(groupActiveGpxRetryRunnable);
        groupActivePendingRetryUrl = null;
        groupActiveRetryAttempt = 0;
        removeGroupActiveGpxInternal(true);
    }

    /**
     * Shared teardown for the group-active GPX overlay. When
     * {@code clearCache} is true the cached copy is also wiped.
     */
    private void removeGroupActiveGpxInternal(boolean clearCache) {
        if (clearCache) {
            clearCachedGroupActiveGpx();
        }
        // When nothing is loaded, there is no map update and no listener call. The cache is still
        // cleared if requested.
        if (groupActiveGpxFile != null) {
            String id = groupActiveGpxFile.getId();
            // A suppressed library duplicate has no layer on the map to remove.
            if (!groupActiveIsLibraryDuplicate) {
                removeFileFromMapInternal(id);
            }
            // Also drop any overlap layers.
            removeOverlapLayers();
            // The id was read before the fields are nulled, so the listener still receives the
            // removed file's id.
            groupActiveGpxFile = null;
            groupActiveGpxUrl = null;
            groupActiveIsLibraryDuplicate = false;
            // suppressMapUpdate lets a caller batch several changes and redraw once.
            if (!suppressMapUpdate && vtmMap != null) vtmMap.updateMap(true);
            // The listener is copied to a local so a concurrent setGroupActiveGpxListener cannot
            // null it between the check and the call.
            GroupActiveGpxListener l = groupActiveListener;
            if (l != null) l.onGroupActiveGpxRemoved(id);
        }
    }

    /**
     * Return the in-memory active-group GPX, or null when nothing is loaded.
     */
    public GpxFile getGroupActiveGpxFile() {
        return groupActiveGpxFile;
    }

    /**
     * Read the cached active-group GPX bytes, parse them and strip merged
     * map elements and group locations so only the route/track data
     * remains. {@code onResult} receives {@code null} when no overlay is
     * active or parsing fails; after a parse it is called on the main thread.
     */
    public void loadGroupActiveGpxForEditing(Consumer<GpxFile> onResult) {
        if (onResult == null) return;
        // The URL is copied now, so a removal that nulls the field cannot change what the worker
        // reads.
        String url = groupActiveGpxUrl;
        // In this case the null result is delivered at once on the calling thread, not posted to
        // main.
        if (url == null || url.isEmpty() || groupActiveGpxFile == null) {
            onResult.accept(null);
            return;
        }
        // Each call starts its own thread instead of using gpxBuildExecutor.
        new Thread(() -> {
            GpxFile parsed = null;
            try {
                byte[] bytes = readCachedGroupActiveGpxBytes(url);
                if (bytes != null) {
                    try (InputStream in = new ByteArrayInputStream(bytes)) {
                        parsed = GpxParser.parseStream(in, "group_active.gpx");
                    }
                    if (parsed != null) {
                        stripMergedGroupElements(parsed);
                        // Copy pre-rendered route data onto the freshly parsed routes.
                        applyPreRenderedToRoutes(parsed);
                    }
                }
            } catch (Throwable t) {
                Log.w("GpxMapLayers", "Group GPX: no copy to edit: " + t);
            }
            final GpxFile finalParsed = parsed;
            // After the read is attempted, the result always arrives on the main thread, even when
            // it is null.
            mainHandler.post(() -> onResult.accept(finalParsed));
        }, "GroupGpxEditCopy").start();
    }

    public void setGroupActiveGpxUserHiddenFlag(boolean hidden) {
        groupActiveUserHidden = hidden;
    }

    public boolean isGroupActiveGpxUserHidden() {
        return groupActiveUserHidden;
    }

    /**
     * Returns the group ID to which the cached group GPX belongs, or
     * {@code null} if none is stored.
     */
    public String getCachedGroupActiveGroupId() {
        SharedPreferences prefs = context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
        String gid = prefs.getString("group_active_gpx_gid", "");
        // A missing key and a stored empty string both read as null.
        return (gid == null || gid.isEmpty()) ? null : gid;
    }

    /**
     * Show or hide the group GPX overlay at the user's request. Showing
     * prepares the geometry off the main thread and adds it on main.
     */
    public void setGroupActiveGpxUserVisible(boolean visible) {
        // The hidden flag is stored even when no file is loaded, so
        // reapplyGroupActiveOverlayAfterRefresh honours it for a later load.
        groupActiveUserHidden = !visible;
        final GpxFile file = groupActiveGpxFile;
        if (file == null) return;
        file.setVisible(visible);
        // A library duplicate has no layer here, so neither hiding nor showing touches the map.
        boolean isDuplicate = groupActiveIsLibraryDuplicate;
        if (!visible) {
            if (!isDuplicate && fileLayers.containsKey(file.getId())) {
                removeFileFromMapInternal(file.getId());
                removeOverlapLayers();
                if (vtmMap != null) vtmMap.updateMap(true);
            }
        } else if (!isDuplicate && !fileLayers.containsKey(file.getId())) {
            final int gen = renderGeneration;
            gpxBuildExecutor().execute(() -> {
                prepareFileGeometryOffMain(file);
                mainHandler.post(() -> {
                    // These are the same guards as the refresh path, plus the hidden flag. A hide
                    // that arrives while geometry is being prepared wins over this pending show.
                    if (groupActiveGpxFile != file || groupActiveUserHidden || gen != renderGeneration
                            || groupActiveIsLibraryDuplicate || isMemoryCritical()
                            || fileLayers.containsKey(file.getId())) {
                        clearPreparedGeometry(file.getId());
                        return;
                    }
                    addFileToMap(file);
                    if (vtmMap != null) vtmMap.updateMap(true);
                });
            });
        }
    }

    public boolean isGroupActiveLibraryDuplicate() {
        return groupActiveIsLibraryDuplicate;
    }

    public void reconcileGroupActiveOverlay() {
        if (groupActiveGpxFile == null) return;
        reapplyGroupActiveOverlayAfterRefresh();
        // The map is redrawn even when the reapply changed nothing.
        if (vtmMap != null) vtmMap.updateMap(true);
    }

    public void setGroupActiveGpxListener(GroupActiveGpxListener listener) {
        groupActiveListener = listener;
    }

    /** Fill missing calculated points and instructions of each route from its pre-rendered data. */
    private void applyPreRenderedToRoutes(GpxFile file) {
        if (file == null || file.getRoutes() == null) return;
        for (GpxRoute route : file.getRoutes()) {
            if (route == null) continue;
            PreRenderedData preRendered = route.getPreRendered();
            if (preRendered == null) continue;
            // Existing calculated points win; pre-rendered points only fill a route that has none.
            if (!route.hasCalculatedRoute() && preRendered.getCalculatedPoints() != null
                    && !preRendered.getCalculatedPoints().isEmpty()) {
                route.setCalculatedPoints(preRendered.getCalculatedPoints());
            }
            // Likewise, instructions are copied only when the route has none of its own.
            if ((route.getInstructionPoints() == null || route.getInstructionPoints().isEmpty())
                    && preRendered.getInstructions() != null && !preRendered.getInstructions().isEmpty()) {
                route.setInstructionPoints(preRendered.getInstructions());
            }
        }
    }

    /** Remove waypoints and tracks that were merged into the group GPX as map elements or group locations. */
    private void stripMergedGroupElements(GpxFile file) {
        if (file == null) return;
        if (file.getWaypoints() != null && !file.getWaypoints().isEmpty()) {
            int before = file.getWaypoints().size();
            file.getWaypoints().removeIf(waypoint -> {
                // A null waypoint or a null description is kept. The match is case-sensitive and
                // only at the start of the description.
                String desc = waypoint == null ? null : waypoint.getDesc();
                return desc != null && (desc.startsWith("[MAP-ELEMENT]") || desc.startsWith("[GROUP-LOCATION]"));
            });
            int removed = before - file.getWaypoints().size();
            if (removed > 0) {
                Log.d("GpxMapLayers", "stripped " + removed + " merged waypoints from group GPX");
            }
        }
        if (file.getTracks() != null && !file.getTracks().isEmpty()) {
            int before = file.getTracks().size();
            file.getTracks().removeIf(track -> {
                // Null tracks are kept.
                if (track == null) return false;
                String description = track.getDescription();
                return description != null
                        && (description.startsWith("[MAP-ELEMENT]") || description.startsWith("[GROUP-LOCATION]"));
            });
            int removed = before - file.getTracks().size();
            if (removed > 0) {
                Log.d("GpxMapLayers", "stripped " + removed + " merged tracks from group GPX");
            }
        }
    }

    // ============================================================================
    // HUB Location Map Rendering
    // ============================================================================

    public static GeoPoint[] getLocationBounds(List<HubLocation> locations) {
        if (locations == null || locations.isEmpty()) return null;
        // The maxima start at -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest
        // positive double and would break all-negative coordinates.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE,
                minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (HubLocation loc : locations) {
            double lat = loc.getLatitude();
            double lng = loc.getLongitude();
            // A point at exactly (0, 0) is treated as unset and left out of the bounds.
            if (lat == 0 && lng == 0) continue;
            if (lat < minLat) minLat = lat;
            if (lat > maxLat) maxLat = lat;
            if (lng < minLon) minLon = lng;
            if (lng > maxLon) maxLon = lng;
        }
        // When every point was skipped, the minimum is still above the maximum, so the result is
        // null. Otherwise it is {south-west, north-east}. For example, (10, 20) and (12, 18) give
        // (10, 18) and (12, 20).
        if (minLat > maxLat) return null;
        return new GeoPoint[]{new GeoPoint(minLat, minLon), new GeoPoint(maxLat, maxLon)};
    }

    private Bitmap getHubLocationPendingPinBitmap(String category, int cacheKey) {
        Bitmap cached = hubLocationPendingPinBitmapCache.get(cacheKey);
        if (cached != null) return cached;

        // For example, 32 dp at dpiScaled 2.0 gives size 64 px and pad 6, so the bitmap is 76 px.
        // The ring radius is 35 with a 5 px stroke, so its outer edge at 37.5 stays inside the 38
        // px half-width.
        int size = (int) (hubLocationPinSizeDp * this.dpiScaled);
        int pad = (int) (3 * this.dpiScaled);
        int padded = size + (pad * 2);
        Bitmap out = Bitmap.createBitmap(padded, padded, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFF9800);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(2.5f * this.dpiScaled);
        float center = padded / 2f;
        c.drawCircle(center, center, (size / 2f) + (0.5f * pad), p);
        Bitmap pin = HubLocationIcons.createPinBitmap(context, category, hubLocationPinSizeDp, this.dpiScaled);
        c.drawBitmap(pin, pad, pad, null);
        hubLocationPendingPinBitmapCache.put(cacheKey, out);
        return out;
    }

    private Bitmap getHubLocationPinBitmap(String category) {
        // The key is the drawable id, so categories that share a drawable also share one bitmap.
        int resId = HubLocationIcons.getCategoryDrawableRes(category);
        Bitmap cached = hubLocationPinBitmapCache.get(resId);
        if (cached != null) return cached;
        Bitmap bitmap = HubLocationIcons.createPinBitmap(context, category, hubLocationPinSizeDp, this.dpiScaled);
        hubLocationPinBitmapCache.put(resId, bitmap);
        return bitmap;
    }

    private MarkerSymbol getHubLocationSymbol(String category) {
        // Every location of a category shares one bitmap; namespace the key
        // by the category drawable id to keep it distinct from other symbols.
        int resId = HubLocationIcons.getCategoryDrawableRes(category);
        return hubPinSymbol("cat:" + resId, getHubLocationPinBitmap(category));
    }


    /**
     * The pin size is kept between 24 and 64 dp.
     */
    private static int clampHubLocPinSize(int v) { return Math.max(24, Math.min(64, v)); }

    public boolean isHubLocationUsePhoto() { return hubLocationUsePhoto; }
    public boolean isHubLocationShowLabels() { return hubLocationShowLabels; }
    public int getHubLocationPinSizeDp() { return hubLocationPinSizeDp; }
    /** Effective size used for HUB-location labels. If no override is set
     *  (0), fall through to the waypoint label size. */
    public int getHubLocationLabelSizePercent() {
        return hubLocationLabelSizePercent > 0 ? hubLocationLabelSizePercent : waypointLabelSizePercent;
    }

    /** Update and persist the HUB-location label size override. */
    public void setHubLocationLabelSizePercent(int percent) {
        // The comparison uses the clamped value, so a request that clamps to the current size
        // changes nothing and writes nothing.
        int clamped = clampLabelSize(percent);
        if (hubLocationLabelSizePercent == clamped) return;
        hubLocationLabelSizePercent = clamped;
        // Composites built at the old size are dropped rather than left to age out of the LRU.
        hubLabeledSymbolCache.clear();
        SharedPreferences p = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        p.edit().putInt(pk("hub_loc_label_size_percent"), clamped).apply();
    }

    /** Read the hub-location label size override. Returns 0 when none is
     *  stored, meaning "fall back to waypoint". */
    private int readHubLocLabelSize(SharedPreferences prefs) {
        int v = readIntP(prefs, "hub_loc_label_size_percent", 0);
        // A stored value of zero or less means no override. Positive values are clamped on read.
        return v > 0 ? clampLabelSize(v) : 0;
    }

    /**
     * Rebuild hub-place labels after a label size change: reset labelled
     * items to their bare pins, then place labels for the current view.
     */
    private void relabelHubPlaces() {
        final HubLabelSet hubLabels = this.hubLabels;
        if (hubLabels == null || vtmMap == null) return;
        hubLabeledSymbolCache.clear();
        for (int index = 0; index < hubLabels.items.length; index++) {
            // Only items currently labelled revert to their bare pin, and they leave the labelled
            // set, so placeLabels can label them again.
            if (hubLabels.labelled.remove(hubLabels.items[index])) {
                hubLabels.items[index].setMarker(hubLabels.bare[index]);
            }
        }
        hubLabels.layer.update();
        placeLabels(labelPassBox());
        if (!suppressMapUpdate) vtmMap.updateMap(true);
    }

    public void setHubLocationUsePhoto(boolean value) {
        if (hubLocationUsePhoto == value) return;
        hubLocationUsePhoto = value;
        // Cached symbols depend on this setting, so both symbol caches are rebuilt lazily.
        hubLocationSymbolCache.clear();
        hubLabeledSymbolCache.clear();
        persistHubLocationPref("hub_loc_use_photo", value);
    }

    public void setHubLocationShowLabels(boolean value) {
        if (hubLocationShowLabels == value) return;
        hubLocationShowLabels = value;
        hubLocationSymbolCache.clear();
        hubLabeledSymbolCache.clear();
        persistHubLocationPref("hub_loc_show_labels", value);
    }

    public void setHubLocationPinSizeDp(int pinSizeDp) {
        int next = clampHubLocPinSize(pinSizeDp);
        if (hubLocationPinSizeDp == next) return;
        hubLocationPinSizeDp = next;
        // Every bitmap and symbol built at the old size is invalidated.
        hubLocationPinBitmapCache.clear();
        hubLocationPhotoPinBitmapCache.clear();
        hubLocationSymbolCache.clear();
        hubLabeledSymbolCache.clear();
        SharedPreferences p = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        p.edit().putInt(pk("hub_loc_pin_size"), next).apply();
    }

    private void persistHubLocationPref(String key, boolean value) {
        SharedPreferences p = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        p.edit().putBoolean(pk(key), value).apply();
    }

    /**
     * A cache hit ignores the bitmap argument, so each distinct bitmap needs its own key.
     */
    private MarkerSymbol hubPinSymbol(String cacheKey, Bitmap bitmap) {
        if (bitmap == null) return null;
        MarkerSymbol cached = hubLocationSymbolCache.get(cacheKey);
        if (cached != null) return cached;
        MarkerSymbol symbol = new MarkerSymbol(
                new AndroidBitmap(bitmap),
                MarkerSymbol.HotspotPlace.BOTTOM_CENTER,
                true);
        hubLocationSymbolCache.put(cacheKey, symbol);
        return symbol;
    }

    /** Cache key for a labeled composite: pin key, label size and label text. */
    private static String hubLabelKey(String pinKey, String labelText, int percent) {
        // Example: pin key "p", percent 120 and text "Camp" give "p\n120\nCamp". A label size
        // change therefore produces new keys.
        return pinKey + "\n" + percent + "\n" + labelText;
    }

    /** Pin symbol with its label text composited above the pin. Falls back
     *  to the bare pin when drawing the label fails. */
    private MarkerSymbol hubLabeledSymbol(String pinKey, Bitmap pinBitmap, String labelText) {
        if (pinBitmap == null) return null;
        int percent = getHubLocationLabelSizePercent();
        String cacheKey = hubLabelKey(pinKey, labelText, percent);
        MarkerSymbol cached = hubLabeledSymbolCache.get(cacheKey);
        if (cached != null) return cached;
        Bitmap composite;
        try {
            Bitmap tag = createWaypointTooltipBitmap(labelText, 0xFF1B5E20, percent);
            // Example: at dpiScaled 2.0 the gap is 4 px. An 80x30 tag over a 64x76 pin gives an
            // 80x110 composite.
            int gap = Math.round(2 * dpiScaled);
            int w = Math.max(pinBitmap.getWidth(), tag.getWidth());
            composite = Bitmap.createBitmap(w, tag.getHeight() + gap + pinBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(composite);
            c.drawBitmap(tag, (w - tag.getWidth()) / 2f, 0, null);
            // The symbol's hotspot is the composite's bottom centre, right
            // under the pin tip.
            c.drawBitmap(pinBitmap, (w - pinBitmap.getWidth()) / 2f, tag.getHeight() + gap, null);
        } catch (Exception e) {
            // The fallback is not stored in the labeled cache, so the next call tries the label
            // again.
            Log.w("GpxMapLayers", "HUB location label failed, using bare pin: " + e.getMessage());
            return hubPinSymbol(pinKey, pinBitmap);
        }
        MarkerSymbol symbol = new MarkerSymbol(
                new AndroidBitmap(composite),
                MarkerSymbol.HotspotPlace.BOTTOM_CENTER,
                true);
        hubLabeledSymbolCache.put(cacheKey, symbol);
        return symbol;
    }

    private static int clampTrackNavMode(int mode) {
        // Modes 0 to 3 are kept; anything else becomes 0.
        return mode >= 0 && mode <= 3 ? mode : 0;
    }

    private static int clampTrackNavRouteLineMode(int mode) {
        // Only mode 1 is kept; every other value becomes 0.
        return mode == 1 ? 1 : 0;
    }

}
