/*
 * Draws the places MyPlacesManager holds as one marker layer and keeps it in step: refresh reads
 * the manager's current lists when the manager notifies, when the controller's My Places switch
 * flips, and at construction. A rebuild drops places that have aged out since the manager filtered
 * them, adds own edits before closed places, and reuses one ItemizedLayer that is created when
 * there is something to show and removed when nothing is left or the switch is off. Marker bitmaps
 * are drawn once per category and kept in iconCache. destroy unregisters both listeners, after
 * which refresh does nothing.
 */
package com.renvaren.dmdplayground.map.places;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.osm.ImproveMapController;
import com.renvaren.dmdplayground.osm.SurveyRecord;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import androidx.core.content.ContextCompat;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

/**
 * One combined layer for the rider's own places: recent edits as category glyphs ringed in the
 * theme primary color, plus recently closed places as gray, faded glyphs with a red stroke.
 * Collection and filtering live in {@link MyPlacesManager}; this layer only subscribes for display.
 */
public final class PlacesLayer implements MyPlacesManager.PlacesChangeListener {

    public interface OnPlaceSelectedListener {
        void onPlaceSelected(SurveyRecord place);
    }

    private final OnPlaceSelectedListener listener;
    private final Context context;
    private final Map overlayManager;
    private final Runnable onChanged;
    /**
     * Called by the controller when the switch changes; stores the new state, then refresh shows
     * or removes the layer.
     */
    private final ImproveMapController.LayerListener prefsListener = on -> {
        enabled = on;
        refresh();
    };

    private boolean enabled;
    /**
     * Set by destroy, so a late notification can no longer bring the layer back.
     */
    private boolean destroyed;
    private ItemizedLayer layer;
    /** Marker symbols by category; closed ones are keyed with a "closed:" prefix. */
    private final java.util.Map<String, MarkerSymbol> iconCache = new HashMap<>();

    public PlacesLayer(Context context, Map overlayManager, Runnable onChanged,
                       OnPlaceSelectedListener listener) {
        this.context = context;
        this.overlayManager = overlayManager;
        this.onChanged = onChanged;
        this.listener = listener;
        ImproveMapController controller = ImproveMapController.getInstance(context);
        // The switch is read once here; later changes arrive through prefsListener.
        enabled = controller.isMyPlacesLayerOn();
        controller.addMyPlacesLayerListener(prefsListener);
        MyPlacesManager.getInstance(context).addListener(this);
        // Shows what the manager holds now; a later reload arrives through onPlacesChanged.
        refresh();
    }

    public void destroy() {
        destroyed = true;
        ImproveMapController.getInstance(context).removeMyPlacesLayerListener(prefsListener);
        MyPlacesManager.getInstance(context).removeListener(this);
        removeLayer();
    }

    @Override
    public void onPlacesChanged() {
        refresh();
    }

    public void refresh() {
        if (destroyed) return;
        // Off removes the layer entirely, so switching back on rebuilds it from the manager's
        // lists.
        if (!enabled) {
            removeLayer();
            return;
        }
        rebuildLayer(MyPlacesManager.getInstance(context).getMinePlaces(),
                MyPlacesManager.getInstance(context).getClosedPlaces());
    }

    /** Whether an own edit is recent enough to be drawn. */
    private static boolean isActive(SurveyRecord track, long now) {
        // Re-checked at draw time because the manager's lists may have been filtered a while ago.
        return PlaceMatcher.isRecentEdit(track, now);
    }

    private void rebuildLayer(List<SurveyRecord> minePlaces, List<SurveyRecord> closedTracks) {
        long now = System.currentTimeMillis();
        List<MarkerInterface> markers = new ArrayList<>();
        // Own edits first so the closed ones draw on top of them.
        for (SurveyRecord track : minePlaces) {
            if (!isActive(track, now)) continue;
            // The record itself is the marker's uid, which the tap handler hands back to the
            // listener.
            MarkerItem marker = new MarkerItem(track, "", "", new GeoPoint(track.latitude, track.longitude));
            // The place type is the category key for both the icon lookup and the cache.
            marker.setMarker(getIcon(track.category));
            markers.add(marker);
        }
        for (SurveyRecord track : closedTracks) {
            // Closed places are re-tested with isRecentlyAdded, the same check the manager's
            // closed filter used.
            if (!PlaceMatcher.isRecentlyAdded(track, now)) continue;
            MarkerItem marker = new MarkerItem(track, "", "", new GeoPoint(PlaceMatcher.getLat(track), PlaceMatcher.getLon(track)));
            marker.setMarker(getClosedIcon(track.category));
            markers.add(marker);
        }
        if (markers.isEmpty()) {
            removeLayer();
            return;
        }
        if (layer == null) {
            // The fuel symbol is only the layer's default; each marker sets its own symbol.
            layer = new ItemizedLayer(overlayManager, new ArrayList<>(), getIcon("fuel"), new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    return handleTap(index, item);
                }

                @Override
                public boolean onItemLongPress(int index, MarkerInterface item) {
                    return handleLongPress(index, item);
                }

                public boolean handleLongPress(int index, MarkerInterface item) {
                    return false;
                }

                public boolean handleTap(int index, MarkerInterface item) {
                    Object data = item instanceof MarkerItem ? ((MarkerItem) item).getUid() : null;
                    // Items without a record, or taps with no listener set, return false and are
                    // left unhandled by this layer.
                    if (data instanceof SurveyRecord && listener != null) {
                        listener.onPlaceSelected((SurveyRecord) data);
                        return true;
                    }
                    return false;
                }
            });
            overlayManager.layers().add(layer);
            // Runs only when the layer is first added to the map.
            if (onChanged != null) {
                onChanged.run();
            }
        }
        // Items are fully replaced on every rebuild; the layer object stays on the map.
        layer.removeAllItems();
        layer.addItems(markers);
        layer.update();
        overlayManager.updateMap(true);
    }

    private void removeLayer() {
        if (layer == null) {
            return;
        }
        overlayManager.layers().remove(layer);
        layer = null;
        overlayManager.updateMap(true);
    }

    private MarkerSymbol getIcon(String gpxPath) {
        // A null category is cached under the empty-string key and drawn with the default icon.
        String key = gpxPath == null ? "" : gpxPath;
        MarkerSymbol symbol = iconCache.get(key);
        if (symbol == null) {
            symbol = new MarkerSymbol(new AndroidBitmap(
                    createMarkerBitmap(getCategoryIconRes(gpxPath))), MarkerSymbol.HotspotPlace.CENTER);
            iconCache.put(key, symbol);
        }
        return symbol;
    }

    /**
     * Category glyph on a white disc with a ring in the theme primary color.
     */
    private Bitmap createMarkerBitmap(int iconRes) {
        // If getScaledPx returned its argument: a 30 px square, 3 px ring, centre 15 and radius
        // 13.5, so the ring's outer edge reaches exactly the bitmap border.
        int size = DisplayUtils.getScaledPx(30);
        int strokeWidth = Math.max(2, DisplayUtils.getScaledPx(3));

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(0xFFFFFFFF);
        float center = size / 2.0f;
        float radius = center - strokeWidth / 2.0f;
        // White disc first, then the ring stroked over its edge.
        canvas.drawCircle(center, center, radius, bgPaint);

        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(strokeWidth);
        // The primary color is read when the bitmap is first drawn; cached symbols keep that
        // color.
        int brandColor = ThemeManager.getPrimaryColor();
        bgPaint.setColor(brandColor);
        canvas.drawCircle(center, center, radius, bgPaint);

        Drawable drawable = ContextCompat.getDrawable(context, iconRes);
        if (drawable != null) {
            // The glyph sits inside the ring plus 4 px of padding: an inset of 7 at scale 1 gives
            // a 16 px glyph from 7 to 23.
            int inset = strokeWidth + DisplayUtils.getScaledPx(4);
            drawable.setBounds(inset, inset, size - inset, size - inset);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    private MarkerSymbol getClosedIcon(String gpxPath) {
        // The prefix keeps closed symbols apart from own-edit symbols of the same category.
        String key = "closed:" + (gpxPath == null ? "" : gpxPath);
        MarkerSymbol symbol = iconCache.get(key);
        if (symbol == null) {
            symbol = new MarkerSymbol(new AndroidBitmap(
                    createClosedBitmap(getCategoryIconRes(gpxPath))), MarkerSymbol.HotspotPlace.CENTER);
            iconCache.put(key, symbol);
        }
        return symbol;
    }

    /**
     * A closed place: gray ring, faded category glyph and a red diagonal stroke across it.
     */
    private Bitmap createClosedBitmap(int iconRes) {
        int size = DisplayUtils.getScaledPx(30);
        int strokeWidth = Math.max(2, DisplayUtils.getScaledPx(3));

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        float center = size / 2.0f;
        float radius = center - strokeWidth / 2.0f;
        canvas.drawCircle(center, center, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xFF8A8F99);
        canvas.drawCircle(center, center, radius, paint);

        Drawable drawable = ContextCompat.getDrawable(context, iconRes);
        if (drawable != null) {
            // Faded glyph: the category stays recognizable.
            drawable = drawable.mutate();
            int inset = strokeWidth + DisplayUtils.getScaledPx(4);
            drawable.setBounds(inset, inset, size - inset, size - inset);
            // 110 of 255, a little under half opacity.
            drawable.setAlpha(110);
            drawable.draw(canvas);
        }

        // Red stroke from bottom-left to top-right.
        paint.setColor(0xffe53935);
        paint.setStrokeWidth(Math.max(2, DisplayUtils.getScaledPx(3)));
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke runs from (startX, size - startX) to (size - startX, startX); at scale 1
        // startX is 6, so from (6,24) to (24,6).
        float startX = strokeWidth + DisplayUtils.getScaledPx(3);
        float midX = size - startX;
        canvas.drawLine(startX, midX, midX, startX, paint);

        return bitmap;
    }

    /** Place category -> icon resource. */
    private static int getCategoryIconRes(String category) {
        // Null and unknown categories fall back to the default icon.
        if (category == null) return ResourceIds.PLACE_ICON_DEFAULT;
        switch (category) {
            case "tyres":
                return ResourceIds.PLACE_ICON_TYRES;
            case "fuel":
                return ResourceIds.PLACE_ICON_FUEL;
            case "motorcycle":
                return ResourceIds.PLACE_ICON_MOTORCYCLE;
            case "drinking_water":
                return ResourceIds.PLACE_ICON_DRINKING_WATER;
            case "food":
                return ResourceIds.PLACE_ICON_FOOD;
            case "camp_site":
                return ResourceIds.PLACE_ICON_CAMP_SITE;
            case "lodging":
                return ResourceIds.PLACE_ICON_LODGING;
            case "viewpoint":
                return ResourceIds.PLACE_ICON_VIEWPOINT;
            default:
                return ResourceIds.PLACE_ICON_DEFAULT;
        }
    }

}
