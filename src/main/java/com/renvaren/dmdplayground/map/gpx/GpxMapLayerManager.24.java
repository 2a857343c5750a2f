package com.renvaren.dmdplayground.map.gpx;

import android.graphics.Bitmap;
import com.renvaren.dmdplayground.hub.HubLocation;
import com.renvaren.dmdplayground.map.marker.MarkerClusterer;
import com.renvaren.dmdplayground.riderreports.RiderReport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

public class GpxMapLayerManager {

    // Access-ordered LRU cache of labeled hub symbols, capped at 200 entries.
    private final Map<String, MarkerSymbol> hubLabeledSymbolCache = Collections.synchronizedMap(
            new LinkedHashMap<String, MarkerSymbol>(64, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, MarkerSymbol> eldest) {
                    // This runs after each insertion, so the map can briefly reach 201 entries
                    // before the least recently accessed one is dropped. Because the map is
                    // access-ordered, get() also reorders entries, so plain reads change state too
                    // and must also go through the synchronized wrapper.
                    return size() > 200;
                }
            });

    private int waypointLabelSizePercent;

    /**
     * Alpha is kept and each colour channel is scaled and truncated. Factor should stay within
     * 0..1: above 1 a channel can pass 255 and spill into the next channel's bits. Example:
     * 0xFF8040C0 at 0.5 gives 0xFF402060.
     */
    private static int darkenColor(int argb, float factor) {
        int a = (argb >> 24) & 0xFF;
        int r = (int) (((argb >> 16) & 0xFF) * factor);
        int g = (int) (((argb >> 8)  & 0xFF) * factor);
        int b = (int) (( argb        & 0xFF) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static boolean debugForceHubLabels() {
        return false;
    }

    private static int debugShareMode() {
        return 0;
    }

    private static double slopeChunkMeters() {
        return 40.0;
    }

    private static int trackNavRouteCasingColor(int color) {
        // The stock navigation-route blue gets a fixed dark casing; any other colour is darkened to 35 %, fully opaque.
        if ((color & 0xFFFFFF) == 0x40C4FF) {
            return 0xFF0D3C61;
        }
        // The input alpha is ignored and the result is always opaque. Channels are truncated, not
        // rounded: 0xFF808080 gives 128 * 0.35 = 44.8, so 0x2C per channel and 0xFF2C2C2C.
        int r = (int) (((color >> 16) & 0xFF) * 0.35F);
        int g = (int) (((color >> 8)  & 0xFF) * 0.35F);
        int b = (int) (( color        & 0xFF) * 0.35F);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked ones included, leaves this
        // method without being wrapped or declared by the caller. It never returns normally; the
        // RuntimeException return type only lets callers write "throw rethrow$(e)" so the compiler
        // sees the branch end.
        throw (T) thrown;
    }

    private static final class SegProj {
        double t;
        int aIdx;
        int bIdx;
        double distSq;
    }

    public interface PortugalIncidentTapListener {
        void onIncidentTap(String incidentId);
    }

    private static final class TooltipLayout {
        String label;
        float cornerR;
        int h, w, pointerH, pointerHalfW, pillW, pillH, padH, padV, border;
        android.graphics.Paint.FontMetrics fm;
    }

    private static boolean isLightTrackColor(int color) {
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        // Alpha is ignored. The weights sum to 1, so lum / 255 stays within 0..1. Pure green
        // (0x00FF00) scores 0.7152 and counts as light; pure red scores 0.2126 and counts as dark.
        double lum = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        return lum / 255.0 > 0.5;
    }

    private static int lerpColor(int c0, int c1, float t) {
        int a0 = (c0 >> 24) & 0xFF, r0 = (c0 >> 16) & 0xFF, g0 = (c0 >> 8) & 0xFF, b0 = c0 & 0xFF;
        int a1 = (c1 >> 24) & 0xFF, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        // The cast binds tighter than the shift and the shift tighter than the OR, so each channel
        // is truncated before it is placed. t should stay within 0..1; t = 0 returns c0 and t = 1
        // returns c1. Example: 0xFF000000 to 0xFFFFFFFF at t = 0.5 gives 127.5, truncated to 0x7F,
        // so 0xFF7F7F7F.
        return (int) (a0 + (a1 - a0) * t) << 24
                | (int) (r0 + (r1 - r0) * t) << 16
                | (int) (g0 + (g1 - g0) * t) << 8
                | (int) (b0 + (b1 - b0) * t);
    }

    /** Callback for a tap on a line that has been captured by the host. */
    public interface LineTapCapture {
        boolean onCapturedLineTap(TappedLinePoint tap);
    }

    /** Callback for tapping a last-position pin. */
    public interface LastPositionTapListener {
        void onLastPositionTapped(LastPositionPin pin);
    }

    /** Callback for tapping an auto-POI marker. */
    public interface AutoPoiMarkerTapListener {
        void onAutoPoiMarkerTap(com.renvaren.dmdplayground.map.AutoPoiManager.AutoPoiResult result);
    }

    /** One last-known-position pin of a GPX file, with its ridden coverage. */
    public static class LastPositionPin {
        public final double unriddenLat;
        public final double unriddenLon;
        public final double unriddenPct;
        public final String fileKey;
        public final String fileId;
        public final String fileName;
        public final double lat;
        public final double lon;
        public final long tsSec;
        public final double coveragePct;
        public final double coveredKm;
        public final double totalKm;

        public LastPositionPin(String fileKey, String fileId, String fileName, double lat, double lon,
                               long tsSec, double coveragePct, double coveredKm, double totalKm) {
            // No unridden start known.
            this(fileKey, fileId, fileName, lat, lon, tsSec, coveragePct, coveredKm, totalKm,
                    Double.NaN, Double.NaN, Double.NaN);
        }

        public LastPositionPin(String fileKey, String fileId, String fileName, double lat, double lon,
                               long tsSec, double coveragePct, double coveredKm, double totalKm,
                               double unriddenLat, double unriddenLon, double unriddenPct) {
            // All three NaN values together mean the pin has no unridden start; hasUnriddenStart
            // checks only latitude and longitude.
            this.unriddenLat = unriddenLat;
            this.unriddenLon = unriddenLon;
            this.unriddenPct = unriddenPct;
            this.fileKey = fileKey;
            this.fileId = fileId;
            this.fileName = fileName;
            this.lat = lat;
            this.lon = lon;
            this.tsSec = tsSec;
            this.coveragePct = coveragePct;
            this.coveredKm = coveredKm;
            this.totalKm = totalKm;
        }

        /** Coverage clamped to 0..100 and rounded; any non-zero coverage shows at least 1. */
        public int displayPct() {
            // A NaN coverage passes through min and max as NaN, and Math.round(NaN) is 0. The
            // check below is false for NaN, so NaN shows as 0. Example: 0.3 rounds to 0 but is
            // lifted to 1; 99.6 shows 100; 130 shows 100.
            int pct = (int) Math.round(Math.max(0.0, Math.min(100.0, coveragePct)));
            if (pct == 0 && coveragePct > 0.0) {
                return 1;
            }
            return pct;
        }

        public boolean hasUnriddenStart() {
            // NaN never compares equal to itself, so isNaN is the only reliable test for the "no
            // unridden start" marker. unriddenPct is not checked here.
            return !Double.isNaN(unriddenLat) && !Double.isNaN(unriddenLon);
        }

        /** The unridden start is only drawn when it lies more than 200 m from the pin. */
        public boolean drawsUnriddenStart() {
            // The && short-circuits, so the distance is never computed from NaN coordinates.
            return hasUnriddenStart() && GpxProgressTracker.haversineM(lat, lon, unriddenLat, unriddenLon) > 200.0;
        }
    }

    /** A tappable event rider. */
    public static final class EventPin {
        public final String userId, name;
        /** null = no avatar. */
        public final String avatar;
        public final double lat, lon;
        public final int color;
        public final String badge;
        public final boolean finish; // true = finish pin
        public final int iconRes;    // 0 = no icon; otherwise an icon resource

        public EventPin(String userId, String name, String avatar,
                        double lat, double lon, int color, String badge) {
            // Public construction always yields a plain pin, with finish false and no icon.
            this(userId, name, avatar, lat, lon, color, badge, false, 0);
        }

        private EventPin(String userId, String name, String avatar,
                         double lat, double lon, int color, String badge, boolean finish, int iconRes) {
            this.userId = userId; this.name = name; this.avatar = avatar;
            this.lat = lat; this.lon = lon; this.color = color; this.badge = badge; this.finish = finish;
            this.iconRes = iconRes;
        }

        /** Finish pin without avatar. */
        public static EventPin finish(String userId, String name, double lat, double lon, int color, String badge) {
            // Finish pins always have a null avatar and iconRes 0.
            return new EventPin(userId, name, null, lat, lon, color, badge, true, 0);
        }

        /** Pin drawn with the given icon, without avatar. */
        public static EventPin place(String userId, String name, double lat, double lon,
                                     int iconRes, int color, String badge) {
            // Place pins always have a null avatar and are never finish pins.
            return new EventPin(userId, name, null, lat, lon, color, badge, false, iconRes);
        }
    }

    public interface EventPinTapListener {
        void onEventPinTapped(String userId);
    }

    public interface TileSourceProvider {
        List<MapFileTileSource> getMapFileTileSources();
    }

    /** Callback for tapping a GPX waypoint. */
    public interface GpxWaypointTapListener {
        void onWaypointTapped(GpxFile file, int waypointIndex);
    }

    private static final class PinBoxes {
        /**
         * The initial 256 floats equal 64 boxes of four, matching anchorX.
         */
        float[] rects = new float[256];   // 4 floats per box: left,top,right,bottom
        float[] anchorX = new float[64];
        int count;

        int add(float ax, float left, float top, float right, float bottom) {
            // rects holds four floats per box and must stay exactly four times the length of
            // anchorX; both arrays start at 64 boxes. When they grow, anchorX doubles to count * 2
            // and rects to count * 8, so the ratio holds. The returned index addresses both
            // arrays.
            if (count == anchorX.length) {
                anchorX = java.util.Arrays.copyOf(anchorX, count * 2);
                rects = java.util.Arrays.copyOf(rects, count * 8);
            }
            int i = count;
            anchorX[i] = ax;
            int o = i * 4;
            rects[o] = left; rects[o + 1] = top; rects[o + 2] = right; rects[o + 3] = bottom;
            count = count + 1;
            return i;
        }
    }

    private static class OverlapMarkerPair {
        final OverlapMarkerCandidate outside;
        final OverlapMarkerCandidate inside;

        OverlapMarkerPair(OverlapMarkerCandidate outside, OverlapMarkerCandidate inside) {
            this.outside = outside;
            this.inside = inside;
        }
    }

    private static class OverlapMarkerCandidate {
        final GeoPoint position;
        final int colorSlot;
        final int quantizedBearing;
        /** Display label for this overlap marker; may be null. */
        final String label;

        OverlapMarkerCandidate(GeoPoint position, int colorSlot, int quantizedBearing, String label) {
            this.position = position;
            this.colorSlot = colorSlot;
            this.quantizedBearing = quantizedBearing;
            this.label = label;
        }
    }

    /** Registry entry for a labeled pin on the Location-Hub layer. */
    private static final class HubLabelEntry {
        final org.oscim.layers.marker.MarkerItem item;
        final org.oscim.layers.marker.MarkerSymbol bare;
        final String pinKey;
        final android.graphics.Bitmap pin;
        final String name;

        HubLabelEntry(org.oscim.layers.marker.MarkerItem item,
                      org.oscim.layers.marker.MarkerSymbol bare,
                      String pinKey, android.graphics.Bitmap pin, String name) {
            this.item = item;
            this.bare = bare;
            this.pinKey = pinKey;
            this.pin = pin;
            this.name = name;
        }
    }

    public interface GroupMemberTapListener {
        void onGroupMemberTapped(com.renvaren.dmdplayground.hub.groups.HubGroupMember member);
    }

    public interface GroupDrawingTapListener {
        boolean onGroupDrawingTapped(com.renvaren.dmdplayground.hub.groups.HubGroupDrawing drawing, boolean mine);
    }

    /** Near-view label set for the waypoints of one GPX file. */
    private final class WaypointLabelSet extends NearViewLabels {
        final String fileId;
        final int[] resIds;

        WaypointLabelSet(String fileId, ItemizedLayer layer, List<MarkerItem> items, List<MarkerSymbol> bareSymbols,
                         List<Integer> resIdList, List<String> nameList, List<Boolean> priorityList) {
            super(layer, items, bareSymbols, nameList, priorityList);
            this.fileId = fileId;
            this.resIds = new int[resIdList.size()];
            for (int i = 0; i < resIds.length; i++) {
                // Unboxing throws on a null entry. resIdList must match the item list in length
                // and order because index lookups share positions.
                resIds[i] = resIdList.get(i).intValue();
            }
        }

        @Override
        int labelSizePercent() {
            // This reads the outer field on every call, so a changed size is seen without
            // rebuilding the set.
            return GpxMapLayerManager.this.waypointLabelSizePercent;
        }

        @Override
        MarkerSymbol cachedLabel(int index) {
            return GpxMapLayerManager.this.peekLabeledSymbol(resIds[index], names[index]);
        }

        @Override
        MarkerSymbol buildLabel(int index) {
            return GpxMapLayerManager.this.getLabeledSymbolForWaypoint(resIds[index], names[index]);
        }
    }

    private static final class WaypointClusterState {
        /**
         * MIN_VALUE acts as "nothing applied yet", so the first real bucket never matches it.
         */
        int appliedBucket = Integer.MIN_VALUE;
        final HashMap<Integer, List<MarkerInterface>> byBucket = new HashMap<>();
        final String fileId;
        final ItemizedLayer layer;
        final List<MarkerInterface> items;
        final MarkerClusterer clusterer;

        WaypointClusterState(String fileId, ItemizedLayer layer, List<MarkerInterface> items) {
            this.fileId = fileId;
            this.layer = layer;
            this.items = items;
            // Clustering works on mercator coordinates of every waypoint.
            double[] xs = new double[items.size()];
            double[] ys = new double[items.size()];
            for (int i = 0; i < items.size(); i++) {
                GeoPoint point = items.get(i).getPoint();
                xs[i] = MercatorProjection.longitudeToX(point.getLongitude());
                ys[i] = MercatorProjection.latitudeToY(point.getLatitude());
            }
            // An empty item list gives empty coordinate arrays to the clusterer.
            clusterer = new MarkerClusterer(xs, ys);
        }
    }

    static final class WaypointCluster {
        final String fileId;
        final int count;
        final double minX;
        final double minY;
        final double maxX;
        final double maxY;

        WaypointCluster(String fileId, int count, double minX, double minY, double maxX, double maxY) {
            this.fileId = fileId;
            this.count = count;
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }
    }

    public interface VicIncidentTapListener {
        void onIncidentTap(String incidentId);
    }

    public interface SearchResultPinTapListener {
        void onSearchResultPinTap(int index);
    }

    public interface RouteAlertMarkerTapListener {
        void onRouteAlertMarkerTap(String alertId);
    }

    public interface RiderReportTapListener {
        void onRiderReportTap(RiderReport report);
    }

    public interface RepairPinTapListener {
        void onRepairPinTap(int index);
    }

    public interface RecordingWaypointTapListener {
        void onRecordingWaypointTapped(int index);
    }

    private static final class RawTrackGeometry {
        final String fileId;
        final String trackId;
        final List<GpxPoint> pts;
        final boolean reversed;
        final int color;

        RawTrackGeometry(String fileId, String trackId, List<GpxPoint> pts, boolean reversed, int color) {
            this.fileId = fileId;
            this.trackId = trackId;
            this.pts = pts;
            this.reversed = reversed;
            this.color = color;
        }
    }

    private static final class PreparedSeg {
        final List<GeoPoint> geoPoints;
        final List<GeoPoint> renderGeoPoints;

        PreparedSeg(List<GeoPoint> geoPoints, List<GeoPoint> renderGeoPoints) {
            this.geoPoints = geoPoints;
            this.renderGeoPoints = renderGeoPoints;
        }
    }

    public interface NswIncidentTapListener {
        void onIncidentTap(String incidentId);
    }

    /** Markers whose labels are shown near the view; subclasses supply and cache the labeled symbols. */
    private abstract static class NearViewLabels {
        /**
         * Markers are keyed by reference, not by equals(), so two items at the same point with the
         * same data still stay separate entries. The wanted and labelled sets follow the same
         * rule.
         */
        final IdentityHashMap<MarkerItem, Integer> indexOf = new IdentityHashMap<>();
        int measuredAt = -1;
        final Set<MarkerItem> wanted = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<MarkerItem> labelled = Collections.newSetFromMap(new IdentityHashMap<>());
        final ItemizedLayer layer;
        final MarkerItem[] items;
        final MarkerSymbol[] bare;
        final String[] names;
        final boolean[] priority;
        final double[] xs;
        final double[] ys;
        final int[] tipW;
        final int[] tipH;

        NearViewLabels(ItemizedLayer layer, List<MarkerItem> itemList, List<MarkerSymbol> bareList,
                       List<String> nameList, List<Boolean> priorityList) {
            this.layer = layer;
            int size = itemList.size();
            // These arrays are index-aligned with itemList, so every list passed in must have the
            // same length and order. A null priorityList leaves every priority false; a null
            // element in it throws on unboxing.
            items = itemList.toArray(new MarkerItem[0]);
            bare = bareList.toArray(new MarkerSymbol[0]);
            names = nameList.toArray(new String[0]);
            priority = new boolean[size];
            xs = new double[size];
            ys = new double[size];
            tipW = new int[size];
            tipH = new int[size];
            for (int i = 0; i < size; i++) {
                GeoPoint point = itemList.get(i).getPoint();
                // Stored as mercator x/y so view tests can compare them directly with projected
                // map coordinates.
                xs[i] = MercatorProjection.longitudeToX(point.getLongitude());
                ys[i] = MercatorProjection.latitudeToY(point.getLatitude());
                indexOf.put(items[i], i);
                // Without a priority list every entry keeps the default false.
                if (priorityList != null) {
                    priority[i] = priorityList.get(i).booleanValue();
                }
            }
        }

        abstract MarkerSymbol buildLabel(int index);

        abstract MarkerSymbol cachedLabel(int index);

        abstract int labelSizePercent();
    }

    public interface MeasureLineTapListener {
        void onMeasureLineTap(TappedLinePoint tap);
    }

    public interface MapCameraMover {
        void moveTo(MapPosition position);
    }

    public interface LibraryDuplicateChecker {
        boolean isDuplicate(GpxFile file);
    }

    public interface HubLocationTapListener {
        void onHubLocationTapped(HubLocation location);
    }

    /** Near-view label set for hub locations. */
    private final class HubLabelSet extends NearViewLabels {
        final String[] pinKeys;
        final Bitmap[] pins;

        HubLabelSet(ItemizedLayer layer, List<HubLabelEntry> entries) {
            // Hub labels pass no priority list, so none of them is marked as priority.
            super(layer, GpxMapLayerManager.hubEntryItems(entries), GpxMapLayerManager.hubEntryBare(entries),
                    GpxMapLayerManager.hubEntryNames(entries), null);
            // pinKeys and pins follow the entry order, matching the arrays built by the
            // superclass.
            int size = entries.size();
            pinKeys = new String[size];
            pins = new Bitmap[size];
            for (int i = 0; i < size; i++) {
                HubLabelEntry entry = entries.get(i);
                pinKeys[i] = entry.pinKey;
                pins[i] = entry.pin;
            }
        }

        @Override
        int labelSizePercent() {
            return GpxMapLayerManager.this.getHubLocationLabelSizePercent();
        }

        @Override
        MarkerSymbol cachedLabel(int index) {
            // The key includes the current label size percent, so after a size change lookups miss
            // rather than return a label rendered at the old size.
            return GpxMapLayerManager.this.hubLabeledSymbolCache.get(GpxMapLayerManager.hubLabelKey(pinKeys[index],
                    names[index], GpxMapLayerManager.this.getHubLocationLabelSizePercent()));
        }

        @Override
        MarkerSymbol buildLabel(int index) {
            return GpxMapLayerManager.this.hubLabeledSymbol(pinKeys[index], pins[index], names[index]);
        }
    }

    public interface GroupActiveGpxListener {
        void onGroupActiveGpxLoaded(GpxFile file);

        void onGroupActiveGpxRemoved(String fileId);
    }

    public interface GpxLineTapListener {
        boolean onTrackRouteLineTapped(TappedLinePoint tap);
    }

    public static class ExitBubble {
        public final double lat;
        public final double lon;
        public final String label;

        public ExitBubble(double lat, double lon, String label) {
            this.lat = lat;
            this.lon = lon;
            this.label = label;
        }
    }

    private static final class DistancePinState {
        /**
         * Same sentinel: MIN_VALUE ensures the first bucket is always applied.
         */
        int appliedBucket = Integer.MIN_VALUE;
        final HashMap<Integer, List<MarkerInterface>> byBucket = new HashMap<>();
        final ItemizedLayer layer;
        final List<MarkerItem> pins;
        final double[] xs;
        final double[] ys;
        final int[] halfW;
        final int[] halfH;
        final int[] priority;

        DistancePinState(ItemizedLayer layer, List<MarkerItem> pins, int padPx) {
            this.layer = layer;
            this.pins = pins;
            int size = pins.size();
            xs = new double[size];
            ys = new double[size];
            halfW = new int[size];
            halfH = new int[size];
            priority = new int[size];
            for (int i = 0; i < size; i++) {
                MarkerItem item = pins.get(i);
                GeoPoint point = item.getPoint();
                xs[i] = MercatorProjection.longitudeToX(point.getLongitude());
                ys[i] = MercatorProjection.latitudeToY(point.getLatitude());
                MarkerSymbol marker = item.getMarker();
                int width;
                int height;
                // A missing or non-bitmap marker is treated as 1x1. 1 / 2 is 0 in integer
                // division, so its half-size is just padPx. Example: a 48x32 bitmap with padPx 4
                // gives halfW 28 and halfH 20.
                if (marker != null && marker.isBitmap()) {
                    width = marker.getBitmap().getWidth();
                    height = marker.getBitmap().getHeight();
                } else {
                    width = 1;
                    height = 1;
                }
                // The half extents include the padding on each side, so boxes built from them are
                // padPx wider than the bitmap on every edge.
                halfW[i] = width / 2 + padPx;
                halfH[i] = height / 2 + padPx;
                // Pins without an Integer uid get the lowest tier.
                Object uid = item.getUid();
                priority[i] = uid instanceof Integer ? GpxMapLayerManager.distancePinTier(((Integer) uid).intValue())
                        : 3;
            }
        }
    }

    private static final class DecimatedLine {
        final long sig;
        final List<GeoPoint> line;

        DecimatedLine(long sig, List<GeoPoint> line) {
            this.sig = sig;
            this.line = line;
        }
    }

    private static final class DashBuild {
        final List<Layer> layers = new ArrayList<>();
        final List<LineDrawable> outlines = new ArrayList<>();
        final List<LineDrawable> dashes = new ArrayList<>();
    }

    public interface CatalunyaIncidentTapListener {
        void onIncidentTap(String incidentId);
    }
}
