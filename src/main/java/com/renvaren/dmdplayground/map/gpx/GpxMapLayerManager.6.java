package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.util.ArrayList;
import java.util.List;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Each overlay owns one layer field, and every show or update call replaces only that layer.
 * Adding or removing a layer is followed by requestLayerReorder() and updateMap(true) so stacking
 * and display stay current.
 */
public class GpxMapLayerManager {
    private static final String PREFS_NAME = "DMDPlayground";
    private static final String PREF_SHOW_AWAY_FROM_TRACK = "pref_show_away_from_track";

    private final Context context;
    private final org.oscim.map.Map vtmMap;
    private final float dpiScaled;
    private boolean showAwayFromTrack = true;

    private PathLayer awayFromTrackMain;
    private PathLayer awayFromTrackBg;
    private PathLayer awayFromTrackText;

    // Last away-from-track render state; reset when the overlay is removed.
    private double awayLastUserLat;
    private double awayLastUserLon;
    private double awayLastSnapLat;
    private double awayLastSnapLon;
    private String awayLastDistText = null;
    private boolean awayLastInvert = false;

    private ItemizedLayer searchMarkerLayer;
    private ItemizedLayer graphPointLayer;
    private ItemizedLayer searchResultPinsLayer;
    private ItemizedLayer repairPinsLayer;
    private ItemizedLayer portugalProhibitionLayer;
    private ItemizedLayer catalunyaClosureLayer;
    private ItemizedLayer nswIncidentLayer;
    private ItemizedLayer portugalIncidentLayer;
    private NswIncidentTapListener nswIncidentTapListener;
    private PortugalIncidentTapListener portugalIncidentTapListener;
    private VicIncidentTapListener vicIncidentTapListener;
    private SearchResultPinTapListener searchResultPinTapListener;
    private RepairPinTapListener repairPinTapListener;

    public interface VicIncidentTapListener {
        void onIncidentTap(String incidentId);
    }

    /**
     * index is the position in the list given to showSearchResultPins.
     */
    public interface SearchResultPinTapListener {
        void onSearchResultPinTap(int index);
    }

    public interface RepairPinTapListener {
        void onRepairPinTap(int stopNumber);
    }

    public interface PortugalIncidentTapListener {
        void onIncidentTap(String incidentId);
    }

    public interface NswIncidentTapListener {
        void onIncidentTap(String incidentId);
    }

    // -------------------------------------------------------------------------
    // Away-from-track overlay
    // -------------------------------------------------------------------------

    public void removeAwayFromTrackOverlay() {
        // Each layer is removed only if present, so a call with nothing shown just resets the
        // cached render state.
        if (awayFromTrackBg != null) {
            vtmMap.layers().remove(awayFromTrackBg);
            awayFromTrackBg = null;
        }
        if (awayFromTrackMain != null) {
            vtmMap.layers().remove(awayFromTrackMain);
            awayFromTrackMain = null;
        }
        if (awayFromTrackText != null) {
            vtmMap.layers().remove(awayFromTrackText);
            awayFromTrackText = null;
        }
        // NaN compares unequal to every value, including itself, so any equality test against
        // these fields fails until a new position is stored.
        awayLastUserLat = Double.NaN;
        awayLastUserLon = Double.NaN;
        awayLastSnapLat = Double.NaN;
        awayLastSnapLon = Double.NaN;
        awayLastDistText = null;
        awayLastInvert = false;
    }

    public void setShowAwayFromTrack(boolean show) {
        showAwayFromTrack = show;
        // The field is set before the asynchronous apply(), so readers in this object see the new
        // value immediately.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(pk(PREF_SHOW_AWAY_FROM_TRACK), show).apply();
        // Hiding removes the overlay at once. Showing only sets the flag, and nothing is drawn
        // here.
        if (!show) {
            removeAwayFromTrackOverlay();
        }
    }

    // -------------------------------------------------------------------------
    // Search-result marker
    // -------------------------------------------------------------------------

    public void showSearchMarker(double lat, double lon, String label) {
        // Removing first keeps at most one search marker layer in the map.
        removeSearchMarker();

        // The marker is 32 dp. At dpiScaled 2.625 that gives 84 px after truncation.
        int sizePx = (int) (32f * dpiScaled);
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        // Semi-transparent red fill circle
        paint.setColor(0x40E53935);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        // The bitmap is square, so cx serves as both coordinates. A radius of cx makes the halo
        // touch the bitmap edges.
        float cx = sizePx / 2f;
        canvas.drawCircle(cx, cx, cx, paint);

        // Solid red center dot
        paint.setColor(0xFFE53935);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(cx, cx, sizePx * 0.25f, paint);

        // White ring around the center dot
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2f * dpiScaled);
        canvas.drawCircle(cx, cx, sizePx * 0.25f, paint);

        MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
        searchMarkerLayer = new ItemizedLayer(vtmMap, symbol);
        // A null label is stored as an empty title.
        searchMarkerLayer.addItem(new MarkerItem(label != null ? label : "", "", new GeoPoint(lat, lon)));
        vtmMap.layers().add(searchMarkerLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void removeSearchMarker() {
        if (searchMarkerLayer != null) {
            vtmMap.layers().remove(searchMarkerLayer);
            searchMarkerLayer = null;
            requestLayerReorder();
            vtmMap.updateMap(true);
        }
    }

    public void showGraphPointMarker(double lat, double lon) {
        if (vtmMap == null) return;
        // Later calls reuse the layer and its bitmap and only swap the single item, so moving the
        // point does not redraw the symbol.
        if (graphPointLayer == null) {
            int markerSizePx = (int) (28f * dpiScaled);
            Bitmap bmp = Bitmap.createBitmap(markerSizePx, markerSizePx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

            float cx = markerSizePx / 2f;
            float outerRadius = markerSizePx / 2f;
            float innerRadius = markerSizePx * 0.26f;

            // A new Paint fills by default, so the halo and dot need no style call before the ring
            // switches to STROKE.
            paint.setColor(0x55667EEA);
            canvas.drawCircle(cx, cx, outerRadius, paint);

            paint.setColor(0xFF667EEA);
            canvas.drawCircle(cx, cx, innerRadius, paint);

            paint.setColor(0xFFFFFFFF);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(2f * dpiScaled);
            canvas.drawCircle(cx, cx, innerRadius, paint);

            MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
            graphPointLayer = new ItemizedLayer(vtmMap, symbol);
            graphPointLayer.addItem(new MarkerItem("", "", new GeoPoint(lat, lon)));
            vtmMap.layers().add(graphPointLayer);
            requestLayerReorder();
        } else {
            graphPointLayer.removeAllItems();
            graphPointLayer.addItem(new MarkerItem("", "", new GeoPoint(lat, lon)));
        }
        vtmMap.updateMap(true);
    }

    public void removeGraphPointMarker() {
        if (graphPointLayer == null) return;
        vtmMap.layers().remove(graphPointLayer);
        graphPointLayer = null;
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void showSearchResultPins(List<double[]> points, SearchResultPinTapListener listener) {
        // Removal also clears the previous listener. An empty or null list therefore returns with
        // no pins and no listener.
        removeSearchResultPins();
        if (points == null || points.isEmpty() || vtmMap == null) return;
        searchResultPinTapListener = listener;

        int markerSizePx = (int) (30f * dpiScaled);
        Bitmap bmp = Bitmap.createBitmap(markerSizePx, markerSizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float cx = markerSizePx / 2f;
        float radius = markerSizePx * 0.28f;

        paint.setColor(0x55000000);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(cx, cx + (1.2f * dpiScaled), radius, paint);

        paint.setColor(0xFF00B4FF);
        canvas.drawCircle(cx, cx, radius, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2f * dpiScaled);
        canvas.drawCircle(cx, cx, radius, paint);

        MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
        searchResultPinsLayer = new ItemizedLayer(vtmMap, symbol);
        searchResultPinsLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
            @Override public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                // The uid is the position in the caller's list, not the layer index, because null
                // or short entries are skipped. For points [A, null, C], C sits at layer index 1
                // but reports 2.
                Object uid = markerUid(item);
                if (searchResultPinTapListener != null && uid instanceof Integer) {
                    searchResultPinTapListener.onSearchResultPinTap((int) uid);
                    return true;
                }
                return false;
            }
            @Override public boolean onItemLongPress(int index, MarkerInterface item) { return false; }
        });

        for (int i = 0; i < points.size(); i++) {
            double[] point = points.get(i);
            // Entries that are null or shorter than two values are skipped. point[0] is latitude
            // and point[1] is longitude.
            if (point == null || point.length < 2) continue;
            searchResultPinsLayer.addItem(new MarkerItem(i, "", "", new GeoPoint(point[0], point[1])));
        }

        vtmMap.layers().add(searchResultPinsLayer);
        // Removing and re-adding the search marker moves it after the pins in the layer list, so
        // it draws above them.
        if (searchMarkerLayer != null) {
            vtmMap.layers().remove(searchMarkerLayer);
            vtmMap.layers().add(searchMarkerLayer);
        }
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void removeSearchResultPins() {
        // The listener is cleared even when no layer exists.
        searchResultPinTapListener = null;
        if (searchResultPinsLayer == null) return;
        vtmMap.layers().remove(searchResultPinsLayer);
        searchResultPinsLayer = null;
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void showRepairPins(List<double[]> points, RepairPinTapListener listener) {
        removeRepairPins();
        if (points == null || points.isEmpty() || vtmMap == null) return;
        repairPinTapListener = listener;

        // This symbol is only the layer default, since every item gets its own numbered symbol
        // below.
        MarkerSymbol defaultSymbol = buildRepairPinSymbol(1);
        repairPinsLayer = new ItemizedLayer(vtmMap, defaultSymbol);
        repairPinsLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
            @Override public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                Object uid = markerUid(item);
                if (repairPinTapListener != null && uid instanceof Integer) {
                    // The listener receives the zero-based uid, while the pin shows uid + 1. The
                    // third point is drawn as "3" and reports 2 on tap.
                    repairPinTapListener.onRepairPinTap((int) uid);
                    return true;
                }
                return false;
            }
            @Override public boolean onItemLongPress(int index, MarkerInterface item) { return false; }
        });

        for (int i = 0; i < points.size(); i++) {
            double[] point = points.get(i);
            if (point == null || point.length < 2) continue;
            MarkerItem item = new MarkerItem(i, "", "", new GeoPoint(point[0], point[1]));
            // Every pin gets its own bitmap carrying its number. Skipped entries still use up a
            // number, so labels follow positions in the caller's list.
            item.setMarker(buildRepairPinSymbol(i + 1));
            repairPinsLayer.addItem(item);
        }

        vtmMap.layers().add(repairPinsLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    private MarkerSymbol buildRepairPinSymbol(int number) {
        int sizePx = (int) (34f * dpiScaled);
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float cx = sizePx / 2f;
        float radius = sizePx * 0.32f;

        // Soft drop shadow under the pin.
        paint.setColor(0x55000000);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(cx, cx + (1.2f * dpiScaled), radius, paint);

        paint.setColor(0xFFFFB300);
        canvas.drawCircle(cx, cx, radius, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2f * dpiScaled);
        canvas.drawCircle(cx, cx, radius, paint);

        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setColor(0xFF1A1A1A);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        // Text size follows the pin radius. At dpiScaled 2, sizePx is 68, the radius 21.76 and the
        // text about 25 px.
        paint.setTextSize(radius * 1.15f);
        paint.setFakeBoldText(true);
        // ascent is negative and descent positive, so their mean is the offset from baseline to
        // glyph centre. With ascent -20 and descent 5, the baseline lands at cx + 7.5 and the
        // digits are vertically centred.
        float baselineY = cx - ((paint.descent() + paint.ascent()) / 2f);
        canvas.drawText(String.valueOf(number), cx, baselineY, paint);

        return new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
    }

    public void removeRepairPins() {
        repairPinTapListener = null;
        if (repairPinsLayer == null) return;
        vtmMap.layers().remove(repairPinsLayer);
        repairPinsLayer = null;
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void updatePortugalProhibitionMarkers(List<double[]> points) {
        if (portugalProhibitionLayer != null) {
            vtmMap.layers().remove(portugalProhibitionLayer);
            portugalProhibitionLayer = null;
        }

        // An empty or null list leaves the layer removed. The map is still reordered and redrawn
        // so the old markers disappear.
        if (points == null || points.isEmpty() || vtmMap == null) {
            requestLayerReorder();
            vtmMap.updateMap(true);
            return;
        }

        portugalProhibitionLayer = buildNoEntryMarkers(points);
        // A null result means no bitmap could be built, and the layer stays unset.
        if (portugalProhibitionLayer != null) {
            vtmMap.layers().add(portugalProhibitionLayer);
        }

        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    /**
     * Renders Catalunya closure points as red no-entry markers.
     * Mirrors {@link #updatePortugalProhibitionMarkers} but uses its own layer.
     */
    public void updateCatalunyaClosureMarkers(List<double[]> points) {
        if (catalunyaClosureLayer != null) {
            vtmMap.layers().remove(catalunyaClosureLayer);
            catalunyaClosureLayer = null;
        }

        if (points == null || points.isEmpty() || vtmMap == null) {
            requestLayerReorder();
            vtmMap.updateMap(true);
            return;
        }

        catalunyaClosureLayer = buildNoEntryMarkers(points);
        if (catalunyaClosureLayer != null) {
            vtmMap.layers().add(catalunyaClosureLayer);
        }

        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    private ItemizedLayer buildNoEntryMarkers(List<double[]> points) {
        int sizePx = (int) (34f * dpiScaled);
        // Bitmap.createBitmap throws for a zero width. That happens once dpiScaled drops below
        // 1/34, so the method returns null instead.
        if (sizePx < 1) return null;
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float cx = sizePx / 2f;
        float cy = sizePx / 2f;
        // A radius of 0.42 of 34 dp is 14.28 dp. With the 1.5 dp shadow offset, that reaches 15.78
        // dp and stays within the 17 dp half-size.
        float radius = sizePx * 0.42f;

        paint.setColor(0x55000000);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(cx, cy + (1.5f * dpiScaled), radius, paint);

        paint.setColor(0xFFD2352A);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f * dpiScaled);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(android.graphics.Paint.Style.FILL);
        // The corner radius is half the bar height, so the ends are fully round. At sizePx 68 the
        // bar is 31.28 by 10.2 px with 5.1 px corners.
        float barWidth = sizePx * 0.46f;
        float barHeight = sizePx * 0.15f;
        canvas.drawRoundRect(
            cx - (barWidth / 2f),
            cy - (barHeight / 2f),
            cx + (barWidth / 2f),
            cy + (barHeight / 2f),
            barHeight / 2f,
            barHeight / 2f,
            paint
        );

        MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
        ItemizedLayer layer = new ItemizedLayer(vtmMap, symbol);
        for (double[] point : points) {
            if (point == null || point.length < 2) continue;
            layer.addItem(new MarkerItem("", "", new GeoPoint(point[0], point[1])));
        }
        return layer;
    }

    public void setPortugalIncidentTapListener(PortugalIncidentTapListener listener) {
        portugalIncidentTapListener = listener;
    }

    public void updatePortugalIncidentMarkers(List<double[]> points, List<String> labels) {
        if (vtmMap == null) return;
        // An empty or null list drops the layer entirely. The next non-empty call builds a fresh
        // one with a new gesture listener.
        if (points == null || points.isEmpty()) {
            if (portugalIncidentLayer != null) {
                vtmMap.layers().remove(portugalIncidentLayer);
                portugalIncidentLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        final MarkerSymbol incidentSymbol = getRouteAlertSymbol("fire");
        // The layer and its gesture listener are created once and then reused. The tap handler
        // reads the listener field at tap time, so a listener set later still takes effect.
        boolean justCreated = (portugalIncidentLayer == null);
        if (justCreated) {
            portugalIncidentLayer = new ItemizedLayer(vtmMap, incidentSymbol);
            portugalIncidentLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    Object uid = markerUid(item);
                    // The uid is the label passed as the first MarkerItem argument. A marker whose
                    // label is null fails the instanceof check, so its tap is not consumed.
                    if (portugalIncidentTapListener != null && uid instanceof String) {
                        portugalIncidentTapListener.onIncidentTap((String) uid);
                        return true;
                    }
                    return false;
                }
                @Override public boolean onItemLongPress(int index, MarkerInterface item) { return false; }
            });
        }

        List<MarkerInterface> items = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            double[] point = points.get(i);
            if (point == null || point.length < 2) continue;
            // If labels is null or shorter than points, the extra markers get a null uid and
            // cannot be tapped.
            String title = (labels != null && i < labels.size()) ? labels.get(i) : null;
            MarkerItem item = new MarkerItem(title, "", "", new GeoPoint(point[0], point[1]));
            item.setMarker(incidentSymbol);
            items.add(item);
        }
        // The new items are built before the old ones are cleared, so the layer is emptied and
        // refilled in consecutive calls.
        portugalIncidentLayer.removeAllItems();
        portugalIncidentLayer.addItems(items);
        portugalIncidentLayer.update();
        // The layer is added to the map only when it is new, so repeated updates never put it in
        // the layer list twice.
        if (justCreated) {
            vtmMap.layers().add(portugalIncidentLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    // -------------------------------------------------------------------------
    // NSW fire-incident markers — tappable
    // -------------------------------------------------------------------------

    public void setNswIncidentTapListener(NswIncidentTapListener l) {
        nswIncidentTapListener = l;
    }

    public void updateNswIncidentMarkers(List<double[]> points, List<String> descriptions) {
        if (vtmMap == null) return;
        if (points == null || points.isEmpty()) {
            if (nswIncidentLayer != null) {
                vtmMap.layers().remove(nswIncidentLayer);
                nswIncidentLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }
        final MarkerSymbol incidentSymbol = getRouteAlertSymbol("fire");
        boolean justCreated = (nswIncidentLayer == null);
        if (justCreated) {
            nswIncidentLayer = new ItemizedLayer(vtmMap, incidentSymbol);
            nswIncidentLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    Object uid = markerUid(item);
                    if (nswIncidentTapListener != null && uid instanceof String) {
                        nswIncidentTapListener.onIncidentTap((String) uid);
                        return true;
                    }
                    return false;
                }
                @Override public boolean onItemLongPress(int index, MarkerInterface item) { return false; }
            });
        }
        List<MarkerInterface> items = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            double[] point = points.get(i);
            if (point == null || point.length < 2) continue;
            String desc = (descriptions != null && i < descriptions.size()) ? descriptions.get(i) : null;
            MarkerItem item = new MarkerItem(desc, "", "", new GeoPoint(point[0], point[1]));
            item.setMarker(incidentSymbol);
            items.add(item);
        }
        nswIncidentLayer.removeAllItems();
        nswIncidentLayer.addItems(items);
        nswIncidentLayer.update();
        if (justCreated) {
            vtmMap.layers().add(nswIncidentLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    // -------------------------------------------------------------------------
    // VIC fire-incident markers
    // -------------------------------------------------------------------------

    public void setVicIncidentTapListener(VicIncidentTapListener l) {
        vicIncidentTapListener = l;
    }

}
