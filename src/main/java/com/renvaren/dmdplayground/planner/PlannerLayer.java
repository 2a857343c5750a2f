package com.renvaren.dmdplayground.planner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.util.TypedValue;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.map.Layers;
import org.oscim.theme.styles.LineStyle;

/**
 * Draws the route planner's points, the route line with its outline, the barrier warnings and
 * the actions bar of the selected point on the map.
 */
public class PlannerLayer {

    /**
     * A planner point to draw. {@code dot} renders the small point marker; otherwise the
     * numbered pin shows. {@code selected} applies the highlight colour.
     */
    public static final class PlannerItem {
        /** Stable id (also the marker uid reported to the listener). */
        public final String id;
        /** Map position. */
        public final GeoPoint point;
        /** Number shown on the pin; ignored when {@link #dot} is true. */
        public final int number;
        /** Render as the small dot marker instead of a numbered pin. */
        public final boolean dot;
        /** Render with the highlight colour. */
        public final boolean selected;

        /** Creates a planner item to render. */
        public PlannerItem(String id, GeoPoint point, int number, boolean dot, boolean selected) {
            this.id = id;
            this.point = point;
            this.number = number;
            this.dot = dot;
            this.selected = selected;
        }
    }

    /** An on-map warning for a barrier on the route. */
    public static final class BarrierMarker {
        /** The position of the barrier. */
        public final GeoPoint point;
        /** What kind of barrier this is. */
        public final BarrierType type;

        /** Creates a warning marker at the given point. */
        public BarrierMarker(GeoPoint point, BarrierType type) {
            this.point = point;
            this.type = type;
        }
    }

    /** Kinds of map warnings, each with its own warning icon. */
    public enum BarrierType {
        /** Fence barrier on the route. */
        FENCE,
        /** Wall barrier on the route. */
        WALL,
        /** Gate barrier on the route. */
        GATE;

        /** All types in declaration order. */
        public static BarrierType[] all() {
            // Returns a new array on every call, so callers may change it.
            return new BarrierType[]{FENCE, WALL, GATE};
        }
    }

    /** Receives taps on planner point markers. */
    public interface ActionListener {
        /** The point marker with this id was tapped. */
        void onPointAction(String pointId);
    }

    public final Context context;
    public final org.oscim.map.Map mapView;
    public ItemizedLayer pointLayer;
    public ItemizedLayer markerLayer;
    public PathLayer routeLayer;
    /** Dark outline drawn under {@link #routeLayer}. */
    public PathLayer outlineLayer;
    /** {@code true} while the route line is on the map. */
    public boolean routeShown;
    /** Colour of the current route line style. */
    public int routeColor;

    /**
     * Set only by showPoints when it builds the bar, and cleared by clearState. hitTest answers 0
     * while this is false.
     */
    public boolean actionsVisible;
    /**
     * Direction used for the last bar built. It changes only when a bar is shown.
     */
    public boolean actionsAtTop;
    /**
     * Id of the point in pointLayer, or null when no item matched the requested selection.
     */
    public String selectedId;
    public MarkerItem actionsItem;

    /**
     * Bar geometry in pixels. actionsIcon writes these on every call, cache hit or not, and
     * hitTest reads them. iconWidth is 0 when the bar has no grip.
     */
    public int actionsWidth;
    public int firstLabelWidth;
    public int secondLabelWidth;
    public int iconWidth;

    /**
     * Markers of the current points by id, rebuilt by showPoints. With duplicate ids the later
     * item wins.
     */
    public final Map<String, MarkerItem> itemsById = new HashMap<>();
    public ActionListener listener;
    /** Item layer holding the barrier warnings. */
    public ItemizedLayer warningLayer;

    /** Actions-bar bitmaps by layout key. */
    public final Map<String, AndroidBitmap> bitmapCache = new HashMap<>();
    /** Marker symbols by key. */
    public final Map<String, MarkerSymbol> symbolCache = new HashMap<>();

    // Horizontal anchor of the actions bar, as a fraction of its width.
    public float anchorFraction = 0.5f;

    /**
     * @param context context for resources and fonts
     */
    public PlannerLayer(Context context, org.oscim.map.Map mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    /**
     * Creates the warning, point and selection item layers and adds them to the map.
     */
    public void attach() {
        // A non-null markerLayer marks the layers as attached, so a second call does nothing.
        // Without a map view nothing is created.
        if (markerLayer != null || mapView == null) {
            Log.d("PlannerLayer", "attach() skipped: markerLayer=" + (markerLayer != null)
                    + " vtmMap=" + (mapView != null));
            return;
        }
        MarkerSymbol placeholder =
                createPinIcon(1, false, RouteColors.getInstance().getRouteColor());
        ItemizedLayer.OnItemGestureListener<MarkerInterface> itemListener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
            @Override
            public boolean onItemSingleTapUp(int index, MarkerInterface itemObj) {
                return handleTap(index, itemObj);
            }

            @Override
            public boolean onItemLongPress(int index, MarkerInterface itemObj) { return false; }

            /**
             * Passes taps on point markers to the listener; the actions bar is not reported.
             * Returns {@code true} when the tap is consumed.
             */
            private boolean handleTap(int index, MarkerInterface item) {
                // Only markers are reported. Any String uid other than the actions-bar id and the
                // warning ids reaches the listener, so a point must never use those ids.
                if (listener == null || !(item instanceof MarkerItem)) {
                    return false;
                }
                Object uid = ((MarkerItem) item).getUid();
                if (uid instanceof String && !"__planner_point_actions__".equals(uid)
                        && !((String) uid).startsWith("__planner_warning__:")) {
                    listener.onPointAction((String) uid);
                    return true;
                }
                return false;
            }
        };
        // Added first, so the warnings are drawn below the point markers.
        warningLayer = new ItemizedLayer(mapView, new ArrayList<>(), placeholder, itemListener);
        mapView.layers().add(warningLayer);
        // markerLayer holds the unselected points, pointLayer the selected point and its
        // actions bar, drawn on top.
        markerLayer = new ItemizedLayer(mapView, new ArrayList<>(), placeholder, itemListener);
        mapView.layers().add(markerLayer);
        pointLayer = new ItemizedLayer(mapView, new ArrayList<>(), placeholder, itemListener);
        mapView.layers().add(pointLayer);
        mapView.updateMap(true);
    }

    /** Removes the planner layers and the route line from the map and clears the caches. */
    public void detach() {
        if (mapView != null) {
            if (warningLayer != null) {
                mapView.layers().remove(warningLayer);
            }
            if (markerLayer != null) {
                mapView.layers().remove(markerLayer);
            }
            if (pointLayer != null) {
                mapView.layers().remove(pointLayer);
            }
            if (markerLayer != null || pointLayer != null) {
                mapView.updateMap(true);
            }
        }
        // Runs even without a map view, so the route fields are reset and the next showRoute
        // builds new layers.
        removeRoute();
        warningLayer = null;
        markerLayer = null;
        pointLayer = null;
        itemsById.clear();
        selectedId = null;
        actionsItem = null;
        actionsVisible = false;
        // The symbol and bitmap caches are emptied only here. Between attach and detach they grow
        // with every new key.
        symbolCache.clear();
        bitmapCache.clear();
    }

    /**
     * Draws or updates the route line with its outline; hides it when fewer than two points
     * are given.
     */
    public void showRoute(List<GeoPoint> waypoints, int color) {
        // Needs attach first, because the route lines are placed relative to markerLayer. A null
        // or one-point list hides the line but keeps its layers for reuse.
        if (mapView == null || markerLayer == null || waypoints == null || waypoints.size() < 2) {
            hideRoute();
            return;
        }
        if (outlineLayer == null || routeLayer == null) {
            // The outline is 2 scaled units wider than the route line (6.5 vs 4.5), leaving 1 on
            // each side. With density 3 and scale 1 the outline is 19.5 px and the route 13.5 px,
            // a 3 px margin per side.
            float outlineScale = context.getResources().getDisplayMetrics().density
                    * (DisplayUtils.isInitialized() ? DisplayUtils.getInstance().getScale() : 1f);
            outlineLayer = new PathLayer(mapView, LineStyle.builder()
                    .strokeWidth(outlineScale * 6.5f)
                    .color(0xFF0B0F1A).fixed(true).randomOffset(false).cap(org.oscim.backend.canvas.Paint.Cap.ROUND)
                    .build());
            routeLayer = new PathLayer(mapView, routeStyle(color));
            routeColor = color;
            // List order is draw order: outline, then route, below the point markers.
            ensureRouteOrder();
        } else {
            // A colour change restyles only the route line; the outline stays dark.
            if (routeColor != color) {
                routeLayer.setStyle(routeStyle(color));
                routeColor = color;
            }
            if (!routeShown) {
                // Shown again: put the lines back directly below the point markers.
                ensureRouteOrder();
            }
        }
        // Both lines get the same points so the outline stays aligned under the route.
        outlineLayer.setPoints(waypoints);
        routeLayer.setPoints(waypoints);
        routeShown = true;
        mapView.updateMap(true);
    }

    /** Line style of the route line in the given colour. */
    public final LineStyle routeStyle(int color) {
        // Uses the same scale as the outline width in showRoute; change both together.
        float scale = context.getResources().getDisplayMetrics().density
                * (DisplayUtils.isInitialized() ? DisplayUtils.getInstance().getScale() : 1f);
        return LineStyle.builder().strokeWidth(scale * 4.5f).color(color).fixed(true).randomOffset(false).cap(org.oscim.backend.canvas.Paint.Cap.ROUND).build();
    }

    /**
     * Replaces the warning markers with the given warnings.
     */
    public void setWarnings(List<BarrierMarker> warnings) {
        // Does nothing before attach. warnings must not be null; an empty list only clears the old
        // warnings.
        if (warningLayer == null) {
            return;
        }
        warningLayer.removeAllItems(true);
        List<MarkerInterface> items = new ArrayList<>(warnings.size());
        for (int i = 0; i < warnings.size(); i++) {
            BarrierMarker warning = warnings.get(i);
            // Ids come from the list position, so they are unique only within one call and shift
            // when the list order changes.
            MarkerItem marker = new MarkerItem("__planner_warning__:" + i, "", "", warning.point);
            marker.setMarker(warningIcon(warning.type));
            items.add(marker);
        }
        if (!items.isEmpty()) {
            warningLayer.addItems(items);
        }
        mapView.updateMap(true);
    }

    /**
     * Builds the warning icon for the given {@link BarrierType}: an amber glyph on a dark disc.
     */
    public final MarkerSymbol warningIcon(BarrierType type) {
        // Cached per type only. The colours are fixed, so they are not part of the key.
        String key = "warn|" + type;
        MarkerSymbol cached = symbolCache.get(key);
        if (cached != null) return cached;
        int size = dpToPx(38);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas drawCanvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Glyph sizes are fractions of the icon size. With a 114 px icon the radius is 47.9 px,
        // the half glyph size 20.5 px and the stroke 8 px, never below 2 px.
        float radius = size * 0.42f;
        float separation = size * 0.18f;
        float legThickness = Math.max(2f, size * 0.07f);
        float centerX = size / 2f;
        float centerY = size / 2f;
        // Shadow, dark disc and amber ring.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x55000000);
        drawCanvas.drawCircle(centerX + size * 0.03f, centerY + size * 0.05f, radius, paint);
        paint.setColor(0xEB14161C);
        drawCanvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        paint.setColor(0xFFF59E0B);
        drawCanvas.drawCircle(centerX, centerY, radius, paint);
        // Barrier glyph.
        paint.setColor(0xFFF59E0B);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(legThickness);
        switch (type) {
            // Brick outline: a frame, two courses and offset vertical joints.
            case WALL: {
                float halfSize = separation;
                float left = centerX - halfSize;
                float right = centerX + halfSize;
                float top = centerY - halfSize * 0.9f;
                float bottom = centerY + halfSize * 0.9f;
                drawCanvas.drawRect(left, top, right, bottom, paint);
                drawCanvas.drawLine(left, centerY - halfSize * 0.3f, right, centerY - halfSize * 0.3f, paint);
                drawCanvas.drawLine(left, centerY + halfSize * 0.3f, right, centerY + halfSize * 0.3f, paint);
                drawCanvas.drawLine(centerX, top, centerX, centerY - halfSize * 0.3f, paint);
                drawCanvas.drawLine(centerX - halfSize * 0.5f, centerY - halfSize * 0.3f, centerX - halfSize * 0.5f, centerY + halfSize * 0.3f, paint);
                drawCanvas.drawLine(centerX + halfSize * 0.5f, centerY - halfSize * 0.3f, centerX + halfSize * 0.5f, centerY + halfSize * 0.3f, paint);
                drawCanvas.drawLine(centerX, centerY + halfSize * 0.3f, centerX, bottom, paint);
                break;
            }
            case FENCE: {
                float halfSize = separation;
                // Three posts and two rails.
                for (int post = -1; post <= 1; post++) {
                    float x = post * halfSize + centerX;
                    drawCanvas.drawLine(x, centerY - halfSize, x, centerY + halfSize, paint);
                }
                drawCanvas.drawLine(centerX - halfSize, centerY - halfSize * 0.4f, centerX + halfSize, centerY - halfSize * 0.4f, paint);
                drawCanvas.drawLine(centerX - halfSize, centerY + halfSize * 0.4f, centerX + halfSize, centerY + halfSize * 0.4f, paint);
                break;
            }
            // Any type other than WALL and FENCE draws the gate.
            default: {
                // Gate: two posts, two bars and a brace.
                float halfSize = separation;
                drawCanvas.drawLine(centerX - halfSize, centerY - halfSize, centerX - halfSize, centerY + halfSize, paint);
                drawCanvas.drawLine(centerX + halfSize, centerY - halfSize, centerX + halfSize, centerY + halfSize, paint);
                // Thinner bars. The paint is local, so the change does not reach other icons.
                paint.setStrokeWidth(legThickness * 0.75f);
                drawCanvas.drawLine(centerX - halfSize, centerY - halfSize * 0.5f, centerX + halfSize, centerY - halfSize * 0.5f, paint);
                drawCanvas.drawLine(centerX - halfSize, centerY + halfSize * 0.5f, centerX + halfSize, centerY + halfSize * 0.5f, paint);
                drawCanvas.drawLine(centerX - halfSize, centerY + halfSize * 0.5f, centerX + halfSize, centerY - halfSize * 0.5f, paint);
                break;
            }
        }
        MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bitmap), MarkerSymbol.HotspotPlace.CENTER);
        symbolCache.put(key, symbol);
        return symbol;
    }

    /** Hides the route line but keeps its layers so it can be shown again. */
    public void hideRoute() {
        // Returns early when already hidden. The layers are kept, so showRoute can reuse them.
        if (!routeShown) {
            return;
        }
        routeShown = false;
        if (outlineLayer != null) {
            outlineLayer.clearPath();
        }
        if (routeLayer != null) {
            routeLayer.clearPath();
        }
        if (mapView != null) {
            mapView.updateMap(true);
        }
    }

    /** Removes the route line and its outline from the map. */
    public final void removeRoute() {
        if (outlineLayer == null && routeLayer == null) {
            return;
        }
        if (mapView != null) {
            try {
                if (outlineLayer != null) {
                    mapView.layers().remove(outlineLayer);
                }
                if (routeLayer != null) {
                    mapView.layers().remove(routeLayer);
                }
            } catch (RuntimeException ignored) {
                // Already detached — nothing to do.
            }
            mapView.updateMap(true);
        }
        outlineLayer = null;
        routeLayer = null;
        // With the layers nulled, the next showRoute rebuilds them and puts them back in order.
        routeShown = false;
    }

    /** Returns the bar size (72dp) in pixels. */
    public int getBarSize() {
        return dpToPx(72);
    }

    /**
     * Recreates the point markers; the selected point goes to the top layer, optionally with
     * its actions bar.
     */
    public void showPoints(List<PlannerItem> items, String selectedId, boolean showActions,
                           boolean actionsAtTop, int routeColor,
                           float pointerX, int mapWidth, boolean showActionsButton) {
        if (markerLayer == null || pointLayer == null) {
            return;
        }
        // Clears first, so itemsById and selectedId reflect only this call's items.
        clearState();

        // items must not be null. The selected item is held back from markerLayer so it is drawn
        // only once, in pointLayer.
        List<MarkerInterface> regular = new ArrayList<>(items.size());
        PlannerItem selected = null;
        for (PlannerItem item : items) {
            // If several items match selectedId, the last one becomes the selection and none of
            // them go into markerLayer.
            if (item.id.equals(selectedId)) {
                selected = item;
                continue;
            }
            MarkerItem marker = new MarkerItem(item.id, "", "", item.point);
            // Unselected dots use the small point icon; pins use the cached numbered pin in the
            // route colour.
            marker.setMarker(item.dot
                    ? pointIcon(false, item.selected)
                    : pinIcon(item.number, item.selected, routeColor));
            regular.add(marker);
            itemsById.put(item.id, marker);
        }
        if (!regular.isEmpty()) {
            markerLayer.addItems(regular);
        }

        // When selectedId matches nothing, no bar is built and selectedId stays null.
        if (selected != null) {
            List<MarkerInterface> top = new ArrayList<>(2);
            if (showActions) {
                actionsItem = new MarkerItem("__planner_point_actions__",
                        "", "", selected.point);
                // The grip is offered only for numbered pins, and only when showActionsButton is
                // set.
                actionsItem.setMarker(actionsIcon(actionsAtTop,
                        !selected.dot && showActionsButton, pointerX, mapWidth));
                // Kept so hitTest measures the bar from the same side it was drawn on.
                this.actionsAtTop = actionsAtTop;
                actionsVisible = true;
                top.add(actionsItem);
            }
            MarkerItem selectedMarker = new MarkerItem(selected.id, "", "", selected.point);
            selectedMarker.setMarker(selected.dot
                    ? pointIcon(true, selected.selected)
                    : selectedPinIcon(selected.number, selected.selected));
            top.add(selectedMarker);
            itemsById.put(selected.id, selectedMarker);
            this.selectedId = selected.id;
            pointLayer.addItems(top);
        }
        mapView.updateMap(true);
    }

    /** Clears all points and the actions-row state (route polyline kept). */
    public final void clearState() {
        if (markerLayer != null) {
            markerLayer.removeAllItems(true);
        }
        if (pointLayer != null) {
            pointLayer.removeAllItems(true);
        }
        itemsById.clear();
        selectedId = null;
        actionsItem = null;
        actionsVisible = false;
    }

    public boolean isActionsVisible() {
        return actionsVisible;
    }

    /**
     * Returns which element of the actions row was hit by the press at {@code (mapX, mapY)}:
     * {@code 0} none, {@code 1} the first button, {@code 2} the second (delete) button,
     * {@code 3} the grip. A slack of 6dp around the bar is accepted.
     */
    public int hitTest(float mapX, float mapY) {
        // Coordinates are relative to the selected point. With actionsAtTop the bar starts 24dp
        // below the point; otherwise it ends 24dp above it. This matches the gap actionsIcon
        // leaves in the bitmap.
        if (!actionsVisible) {
            return 0;
        }
        float slack = dpToPx(6);
        float height = dpToPx(48);
        float span = dpToPx(24);
        float top = actionsAtTop ? span : -(span + height);
        if (mapY < top - slack || mapY > top + height + slack) {
            return 0;
        }

        // The bar starts left of the point by anchorFraction of its width. Width 300 px at 0.5
        // gives left -150 and a hit span from -150 - slack to 150 + slack.
        float left = -actionsWidth * anchorFraction;
        if (mapX < left - slack || mapX > actionsWidth + left + slack) {
            return 0;
        }
        // The split points lie halfway in the 10dp gaps between the elements.
        float gap = dpToPx(10);
        // With left -150, first 120 and a 30 px gap, any x below -15 hits the first button,
        // including the slack on the left.
        if (mapX < firstLabelWidth + left + gap / 2f) {
            return 1;
        }
        // Checked only when a grip exists. With iconWidth 0, everything right of the first split
        // is the second button.
        if (iconWidth > 0 && mapX < left + firstLabelWidth + gap + iconWidth + gap / 2f) {
            return 3;
        }
        // Includes the slack to the right of the bar.
        return 2;
    }

    /** Converts dp to pixels with the app's display scale. */
    public final int dpToPx(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }

    // -- bitmap helpers ---------------------------------------------------------------

    /**
     * Builds the larger numbered pin for the selected point, with a white halo around the fill.
     */
    public final MarkerSymbol selectedPinIcon(final int number, final boolean selected) {
        // The key holds the accent colour, so a theme change builds a new pin instead of reusing
        // the old one.
        String key = "selpin|" + number + "|" + selected + "|" + ThemeUtils.getAccentColor();
        MarkerSymbol cached = symbolCache.get(key);
        if (cached != null) {
            return cached;
        }
        final int diameter = dpToPx(42);
        final int stroke = dpToPx(2);
        final int halo = dpToPx(3); // outer white ring around the accent fill
        // Total size is 42 + 2 * (2 + 3) = 52 dp: a 2 dp dark ring, a 3 dp white halo, then the
        // fill.
        final int total = diameter + (stroke + halo) * 2;
        final Bitmap bitmap = Bitmap.createBitmap(total, total, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float cx = total / 2f;
        final float cy = total / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF0B0F1A); // dark outer ring
        canvas.drawCircle(cx, cy, total / 2f, paint); // fills full bitmap bounds
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, diameter / 2f + halo, paint); // white ring
        // Theme accent normally, a fixed yellow when highlighted.
        paint.setColor(selected ? 0xFFFFD54F : ThemeUtils.getAccentColor());
        canvas.drawCircle(cx, cy, diameter / 2f, paint);

        paint.setTypeface(FontLoader.getDefaultTypeface(context));
        paint.setColor(selected ? 0xFF0B0F1A : ThemeUtils.getOnAccentColor());
        paint.setTextAlign(Paint.Align.CENTER);
        // At a 108 px diameter the text is 59.4 px for up to two digits and 45.4 px from 100 up.
        paint.setTextSize(diameter * (number >= 100 ? 0.42f : 0.55f)); // three digits need to fit
        final Paint.FontMetrics m = paint.getFontMetrics();
        // Subtracting half of ascent plus descent centres the digits vertically on cy, since
        // ascent is negative.
        canvas.drawText(String.valueOf(number), cx, cy - (m.ascent + m.descent) / 2f, paint);

        MarkerSymbol symbol = new MarkerSymbol(
                new AndroidBitmap(bitmap),
                MarkerSymbol.HotspotPlace.CENTER);
        symbolCache.put(key, symbol);
        return symbol;
    }

    /**
     * Cached numbered pin for the given number, highlight and route colour.
     */
    public final MarkerSymbol pinIcon(final int number, final boolean selected, final int routeColor) {
        // routeColor is in the key even for highlighted pins, whose fill ignores it, so those get
        // one entry per route colour.
        String key = "pin|" + number + "|" + selected + "|" + routeColor;
        MarkerSymbol cached = symbolCache.get(key);
        if (cached != null) {
            return cached;
        }
        MarkerSymbol symbol = createPinIcon(number, selected, routeColor);
        symbolCache.put(key, symbol);
        return symbol;
    }

    /**
     * Builds a circular numbered pin with a dark outline, filled with the route colour
     * (a default blue when it is 0, yellow when highlighted). Not cached.
     */
    public final MarkerSymbol createPinIcon(final int number, final boolean selected, final int routeColor) {
        final int diameter = dpToPx(36);
        final int stroke = dpToPx(2);
        // A 36 dp fill plus a 2 dp ring on each side gives a 40 dp bitmap.
        final int total = stroke * 2 + diameter;
        final Bitmap bitmap = Bitmap.createBitmap(total, total, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float cx = total / 2f;
        final float cy = total / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF0B0F1A); // dark outer ring
        canvas.drawCircle(cx, cy, stroke + diameter / 2f, paint);
        // A route colour of 0 falls back to the default blue; the highlight takes precedence over
        // both.
        int fill = routeColor;
        if (selected) {
            fill = 0xFFFFD54F; // highlight yellow
        } else if (fill == 0) {
            fill = 0xFF00B4FF;
        }
        paint.setColor(fill);
        canvas.drawCircle(cx, cy, diameter / 2f, paint);

        paint.setTypeface(FontLoader.getDefaultTypeface(context));
        paint.setColor(selected ? 0xFF0B0F1A : 0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(diameter * (number >= 100 ? 0.42f : 0.55f)); // three digits need to fit
        final Paint.FontMetrics m = paint.getFontMetrics();
        canvas.drawText(String.valueOf(number), cx, cy - (m.ascent + m.descent) / 2f, paint);

        return new MarkerSymbol(
                new AndroidBitmap(bitmap),
                MarkerSymbol.HotspotPlace.CENTER);
    }

    /**
     * Builds the circular point marker: small and white, or large with a white halo and the
     * theme accent; yellow when highlighted.
     */
    public final MarkerSymbol pointIcon(final boolean large, final boolean selected) {
        String key = "pt|" + large + "|" + selected + "|" + ThemeUtils.getAccentColor();
        MarkerSymbol cached = symbolCache.get(key);
        if (cached != null) {
            return cached;
        }
        // Small: 18 + 2 * 2 = 22 dp, with no halo. Large: 28 + 2 * (2 + 3) = 38 dp.
        final int diameter = dpToPx(large ? 28 : 18);
        final int stroke = dpToPx(2);
        final int halo = large ? dpToPx(3) : 0; // outer white ring around the accent fill
        final int total = (stroke + halo) * 2 + diameter;
        final Bitmap bitmap = Bitmap.createBitmap(total, total, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float cx = total / 2f;
        final float cy = total / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF0B0F1A); // dark outer ring
        // For the small point this dark disc is the ring. For the large one the white halo is
        // drawn over it next.
        canvas.drawCircle(cx, cy, total / 2f, paint);
        if (large) {
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(cx, cy, diameter / 2f + halo, paint); // white ring
        }
        paint.setColor(selected ? 0xFFFFD54F
                : (large ? ThemeUtils.getAccentColor() : 0xFFFFFFFF));
        canvas.drawCircle(cx, cy, diameter / 2f, paint);

        MarkerSymbol symbol = new MarkerSymbol(
                new AndroidBitmap(bitmap),
                MarkerSymbol.HotspotPlace.CENTER);
        symbolCache.put(key, symbol);
        return symbol;
    }

    /**
     * Draws the planner actions bar next to the selected point: the first button with the move
     * glyph, an optional grip, and the delete button.
     */
    public final MarkerSymbol actionsIcon(final boolean up, final boolean canMove,
                                 final float pointerX, final int mapWidth) {
        // Labels are uppercased with the default locale, so their measured widths depend on it.
        final String firstLabel = context.getString(ResourceIds2.planner_action_move)
                .toUpperCase(Locale.getDefault());
        final String secondLabel = context.getString(ResourceIds2.planner_action_delete)
                .toUpperCase(Locale.getDefault());
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(FontLoader.getDefaultTypeface(context));
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(14f),
                context.getResources().getDisplayMetrics()));
        textPaint.setLetterSpacing(0.04f);

        final int height = dpToPx(48);
        final int gap = dpToPx(24);
        final int pad = dpToPx(16);
        final int buttonPad = dpToPx(10);
        final int handleGap = dpToPx(8);
        // Button widths follow the measured labels.
        final int iconSize = Math.round(height * 0.42f);
        // These widths must match drawButton's layout: 16 dp pad, a glyph 0.42 of the height, 8
        // dp, the label, 16 dp pad. Changing one side without the other clips or misplaces the
        // label.
        final int first = Math.round(iconSize + pad + handleGap + textPaint.measureText(firstLabel) + pad);
        final int second = Math.round(iconSize + pad + handleGap + textPaint.measureText(secondLabel) + pad);
        // The grip is 8 dp wider than the bar height and, like the second button, follows a 10 dp
        // gap.
        final int handleW = canMove ? dpToPx(8) + height : 0;
        // With first 300, second 320, a 30 px gap and no grip, the bar is 650 px wide. A 168 px
        // grip adds 198 px.
        final int width = first + buttonPad + second + (canMove ? handleW + buttonPad : 0);
        // The extra 24 dp is the gap between the bar and the point.
        final int bitmapHeight = height + gap;
        // Written before the cache lookup so hitTest sees the current size even when a cached
        // symbol is returned. Keep these above the early return.
        actionsWidth = width;
        firstLabelWidth = first;
        secondLabelWidth = second;
        iconWidth = handleW;

        // Finger-follow: anchor the wide bar at the finger instead of the centre,
        // kept inside the map width.
        float fraction = 0.5f;
        // Without a pointer position or map width the bar stays centred at 0.5.
        if (pointerX >= 0 && mapWidth > 0) {
            final float inset = dpToPx(6);
            float left = pointerX - width / 2f;
            if (left < inset) {
                left = inset;
            }
            float right = left + width;
            final float maxRight = mapWidth - inset;
            // When the bar is wider than the map minus both insets, this right-edge clamp wins and
            // left may end up below the inset.
            if (right > maxRight) {
                left = maxRight - width;
            }
            // Quantized for the cache: ~2.5% steps are invisible, a creeping float isn't.
            fraction = Math.round(Math.max(0f, Math.min(1f, (pointerX - left) / width)) * 40f) / 40f;
        }
        // Quantized to 1/40 steps and clamped to 0..1. Example: pointerX 50, width 400, inset 18
        // px. Left clamps to 18, (50 - 18) / 400 = 0.08, which rounds to 3/40 = 0.075.
        anchorFraction = fraction;

        // The bitmap key leaves out the fraction because the pixels do not depend on it; only the
        // symbol key adds it. The labels enter the key only through the width.
        final String key = "act|" + up + "|" + canMove + "|" + width
                + "|" + ThemeUtils.getAccentColor() + "|" + ThemeUtils.getSurfaceColor();
        final String fullKey = key + "|" + fraction;
        MarkerSymbol cached = symbolCache.get(fullKey);
        if (cached != null) {
            return cached;
        }
        // One bitmap is shared by all symbols that differ only in fraction.
        AndroidBitmap source = bitmapCache.get(key);
        if (source == null) {
            final Bitmap bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            // The bar keeps a gap towards the point, which sits on the anchored edge.
            final float buttonTop = up ? gap : 0f;
            drawButton(canvas, textPaint, 0f, buttonTop,
                    first, height,
                    ThemeUtils.getAccentColor(), 0, ThemeUtils.getOnAccentColor(),
                    true, firstLabel);

            // Grip between the two buttons.
            float x = first + buttonPad;
            // The grip's x position matches hitTest's split: the first width plus one 10 dp gap.
            if (canMove) {
                drawGrip(canvas, x, buttonTop, handleW, height);
                x += handleW + buttonPad;
            }

            // Second button: surface fill, red frame, red label and trash glyph.
            drawButton(canvas, textPaint, x, buttonTop,
                    second, height,
                    ThemeUtils.getSurfaceColor(), 0xFFEF4444, 0xFFEF4444,
                    false, secondLabel);
            source = new AndroidBitmap(bitmap);
            bitmapCache.put(key, source);
        }

        // hitTest assumes the point sits at this fraction of the width, and at the bitmap's top
        // edge when up, its bottom edge otherwise.
        final MarkerSymbol symbol = new MarkerSymbol(
                source, fraction, up ? 0f : 1f);
        symbolCache.put(fullKey, symbol);
        return symbol;
    }

    /**
     * Fully rounded button with a dark edge, optional frame, 16dp padding, glyph and label.
     *
     * @param label pre-uppercased button label
     */
    public final void drawButton(final Canvas canvas, final Paint paint, final float left,
                                 final float top, final float width, final float height, final int fill,
                                 final int stroke, final int textColor, final boolean move,
                                 final String label) {
        final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float radius = height / 2f;
        // Dark edge width, kept at 1 px or more even if 1 dp converts to 0.
        final int gate = Math.max(1, dpToPx(1));
        RectF rect = new RectF(left, top, left + width, top + height);
        frame.setStyle(Paint.Style.FILL);
        frame.setColor(0xFF0B0F1A); // dark edge around the button
        canvas.drawRoundRect(rect, radius, radius, frame);

        rect = new RectF(
                left + gate, top + gate, left + width - gate, top + height - gate);
        frame.setColor(fill);
        // The inner radius shrinks by the inset so the fill follows the edge's curve.
        canvas.drawRoundRect(rect, radius - gate, radius - gate, frame);
        if (stroke != 0) {
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(dpToPx(2));
            frame.setColor(stroke);
            // The 2 dp stroke is centred 1 dp inside the fill's edge. It covers the band from that
            // edge inward and leaves the dark edge visible.
            final float half = gate + dpToPx(1);
            rect = new RectF(
                    left + half, top + half, left + width - half, top + height - half);
            canvas.drawRoundRect(rect, radius - half, radius - half, frame);
        }

        // 16dp padding, the glyph, then 8dp to the label.
        final int pad = dpToPx(16);
        final float icon = height * 0.42f;
        final float iconLeft = left + pad;
        final float centerY = top + radius;
        if (move) {
            drawMoveIcon(canvas, icon / 2f + iconLeft, centerY, icon, textColor);
        } else {
            drawTrashIcon(canvas, icon / 2f + iconLeft, centerY, icon, textColor);
        }

        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        // The label starts 8 dp after the glyph. The baseline offset centres the text on the
        // button's middle line.
        canvas.drawText(label, iconLeft + icon + dpToPx(8),
                centerY - (metrics.ascent + metrics.descent) / 2f, paint);
    }

    /** Pill-shaped grip with three dots, in the surface colour with a stroke-colour frame. */
    public final void drawGrip(final Canvas canvas, final float left, final float top,
                               final float width, final float height) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float radius = height / 2f;
        final int border = Math.max(1, dpToPx(1));

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF0B0F1A); // same dark edge as the buttons
        canvas.drawRoundRect(new RectF(left, top, left + width, top + height), radius, radius, paint);
        paint.setColor(ThemeUtils.getSurfaceColor());
        canvas.drawRoundRect(new RectF(
                left + border,
                top + border,
                left + width - border,
                top + height - border), radius - border, radius - border, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        paint.setColor(ThemeUtils.getStrokeColor());
        final float half = border + dpToPx(1);
        canvas.drawRoundRect(new RectF(
                left + half,
                top + half,
                left + width - half,
                top + height - half), radius - half, radius - half, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ThemeUtils.getTextPrimaryColor());
        final float centerY = top + radius;
        final float centerX = left + width / 2f;
        // Dots are at least 2 px in radius. At a 144 px height they are 8.6 px, spaced 28.8 px
        // apart.
        final float dot = Math.max(2f, height * 0.06f);
        final float spacing = height * 0.2f;
        canvas.drawCircle(centerX - spacing, centerY, dot, paint);
        canvas.drawCircle(centerX, centerY, dot, paint);
        canvas.drawCircle(centerX + spacing, centerY, dot, paint);
    }

    /** Four-way move arrows. */
    public final void drawMoveIcon(final Canvas canvas, final float cx, final float cy,
                                   final float size, final int color) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, size * 0.11f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        // The arms span the full size and the arrowheads are 0.2 of it. At size 60 the arms reach
        // 30 px out and the heads are 12 px.
        final float r = size / 2f;
        final float a = size * 0.2f;
        canvas.drawLine(cx - r, cy, cx + r, cy, paint);
        canvas.drawLine(cx, cy - r, cx, cy + r, paint);
        final Path arrows = new Path();
        arrows.moveTo(cx + r - a, cy - a);
        arrows.lineTo(cx + r, cy);
        arrows.lineTo(cx + r - a, cy + a);
        arrows.moveTo(cx - r + a, cy - a);
        arrows.lineTo(cx - r, cy);
        arrows.lineTo(cx - r + a, cy + a);
        arrows.moveTo(cx - a, cy - r + a);
        arrows.lineTo(cx, cy - r);
        arrows.lineTo(cx + a, cy - r + a);
        arrows.moveTo(cx - a, cy + r - a);
        arrows.lineTo(cx, cy + r);
        arrows.lineTo(cx + a, cy + r - a);
        canvas.drawPath(arrows, paint);
    }

    /** Simple vector trash glyph. */
    public final void drawTrashIcon(final Canvas canvas, final float cx, final float cy,
                                    final float size, final int color) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, size * 0.10f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        final float top = cy - size / 2f;
        final float bodyTop = top + size * 0.2f;
        final float lidHalf = size * 0.46f;
        final float bodyHalf = size * 0.34f;
        canvas.drawLine(cx - lidHalf, bodyTop, cx + lidHalf, bodyTop, paint);
        final Path handle = new Path();
        handle.moveTo(cx - size * 0.16f, bodyTop);
        handle.lineTo(cx - size * 0.16f, top + size * 0.04f);
        handle.lineTo(cx + size * 0.16f, top + size * 0.04f);
        handle.lineTo(cx + size * 0.16f, bodyTop);
        canvas.drawPath(handle, paint);
        final Path body = new Path();
        body.moveTo(cx - bodyHalf, bodyTop + size * 0.08f);
        body.lineTo(cx - size * 0.27f, top + size);
        body.lineTo(cx + size * 0.27f, top + size);
        body.lineTo(cx + bodyHalf, bodyTop + size * 0.08f);
        canvas.drawPath(body, paint);
        canvas.drawLine(cx - size * 0.10f, bodyTop + size * 0.24f,
                cx - size * 0.08f, top + size * 0.84f, paint);
        canvas.drawLine(cx + size * 0.10f, bodyTop + size * 0.24f,
                cx + size * 0.08f, top + size * 0.84f, paint);
    }

    // -- public setters / callbacks ---------------------------------------------------
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the index of the topmost item layer that is not one of the planner's own,
     * or -1 if there is none.
     */
    public final int findUserItemLayerIndex(final Layers layers) {
        int index = -1;
        // Keeps the highest matching index, so the result is the last non-planner item layer in
        // the list.
        for (int i = 0; i < layers.size(); ++i) {
            Layer layer = layers.get(i);
            if (layer instanceof ItemizedLayer
                    && layer != markerLayer
                    && layer != pointLayer
                    && layer != warningLayer) {
                index = i;
            }
        }
        return index;
    }

    /** Moves the planner layers above any other item layer on the map. */
    public void reorderLayers() {
        if (mapView == null || markerLayer == null || pointLayer == null) {
            return;
        }
        Layers layers = mapView.layers();
        int neu = findUserItemLayerIndex(layers);
        // Lowest planner layer: the warnings if they exist, else markerLayer.
        int alt = layers.indexOf(warningLayer != null ? warningLayer : markerLayer);

        // Nothing to do when there is no other item layer or the planner layers already follow it.
        if (neu < 0 || alt > neu) {
            return;
        }
        // Removed first, then the index is searched again, since removals shift the other layer's
        // position.
        layers.remove(pointLayer);
        layers.remove(markerLayer);
        if (warningLayer != null) {
            layers.remove(warningLayer);
        }
        neu = findUserItemLayerIndex(layers);
        // Reinserted in attach order: warnings, points, then the selection layer on top.
        int idx = neu + 1;
        if (warningLayer != null) {
            layers.add(idx++, warningLayer);
        }
        layers.add(idx, markerLayer);
        layers.add(idx + 1, pointLayer);
        // ensureRouteOrder puts the route lines right before markerLayer, between the warnings and
        // the point markers.
        if (outlineLayer != null && routeLayer != null) {
            ensureRouteOrder();
        }
        mapView.updateMap(true);
    }

    /**
     * Keeps the route outline and the route line directly below the point marker layer.
     */
    public final void ensureRouteOrder() {
        // Needs mapView, outlineLayer and routeLayer to be set.
        Layers layers = mapView.layers();
        int point = layers.indexOf(markerLayer);
        int outline = layers.indexOf(outlineLayer);
        int route = layers.indexOf(routeLayer);
        // Only move the lines when they are missing or out of order.
        if (point < 0 || outline != point - 2 || route != point - 1) {
            if (outline >= 0) {
                layers.remove(outlineLayer);
            }
            if (route >= 0) {
                layers.remove(routeLayer);
            }
            // re-find the index of markerLayer after removals
            int index = layers.indexOf(markerLayer);
            // When markerLayer is not in the list, the lines go to the end.
            if (index < 0) {
                index = layers.size();
            }
            // Outline first, then the route line on top of it.
            layers.add(index, outlineLayer);
            // Inserting at markerLayer's index pushes it up by two. That leaves the outline at
            // point - 2 and the route at point - 1, as the check above expects.
            layers.add(index + 1, routeLayer);
        }
    }

    /**
     * Moves the marker of the given point, and the actions bar when it is the selected point.
     */
    public void updateMarkerPoint(String id, GeoPoint p) {
        // Unknown ids and null positions are ignored.
        MarkerItem marker = itemsById.get(id);
        if (marker == null || p == null) {
            return;
        }
        marker.geoPoint = p;
        // The selected point lives in pointLayer with the bar, which moves along with it. Any
        // other point lives in markerLayer.
        if (id.equals(selectedId) && pointLayer != null) {
            if (actionsItem != null) {
                actionsItem.geoPoint = p;
            }
            pointLayer.populate();
        } else {
            MarkerLayer markers = markerLayer;
            if (markers != null) {
                markers.populate();
            }
        }
        mapView.updateMap(true);
    }
}
