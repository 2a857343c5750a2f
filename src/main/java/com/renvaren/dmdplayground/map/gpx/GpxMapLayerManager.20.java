package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import com.renvaren.dmdplayground.hub.LocationImageCache;
import com.renvaren.dmdplayground.hub.groups.GroupDrawingShape;
import com.renvaren.dmdplayground.hub.groups.HubGroupDrawing;
import com.renvaren.dmdplayground.map.marker.AtlasItemizedLayer;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class GpxMapLayerManager {

    private final Context context;
    private final org.oscim.map.Map vtmMap;
    private final float dpiScaled;
    private int waypointLabelSizePercent;
    private LocationImageCache hubLocationImageCache;

    // ── Live event markers ───────────────────────────────────────────────────
    private ItemizedLayer liveEventMarkerLayer;
    private final Map<String, MarkerItem> eventMarkersById;
    // Symbol key each marker was last given, so setMarker() is skipped when
    // only the position changed.
    private final Map<String, String> eventLastSymbolKey;
    // Marker index → user id, rebuilt on each refresh for tap lookup.
    private final List<String> eventIdsByIndex;
    // Rendered symbols keyed by appearance, so unchanged pins reuse the same
    // MarkerSymbol instance across refreshes.
    private final Map<String, MarkerSymbol> eventSymbolCache;
    private EventPinTapListener eventPinTapListener;

    // ── Group drawings ────────────────────────────────────────────────────
    private final List<Layer> groupDrawingLayers;
    private List<HubGroupDrawing> groupDrawingList = new ArrayList<>();
    // Renderable shapes of groupDrawingList.
    private List<GroupDrawingShape> groupDrawingShapes = new ArrayList<>();
    // Render signature plus waypoint-label size that the current layers were
    // built for; an equal signature skips the rebuild.
    private String groupDrawingRenderSig = "";

    private AtlasItemizedLayer groupDrawingMarkerLayer;
    private final List<String> groupDrawingMarkerIds;
    private GroupDrawingTapListener groupDrawingTapListener;

    public interface GroupDrawingTapListener {
        boolean onGroupDrawingTapped(HubGroupDrawing drawing, boolean longPress);
    }

    /**
     * Shows the given event pins as map markers. Markers are keyed by user id:
     * existing ones are moved or get a new symbol, new ones are added and ones
     * no longer listed are removed. A null or empty list removes the layer.
     */
    public void setLiveEventMarkers(List<EventPin> pins) {
        // A null or empty list tears the layer down rather than leaving an empty layer on the map.
        if (pins == null || pins.isEmpty()) {
            removeLiveEventMarkers();
            return;
        }
        if (liveEventMarkerLayer == null) {
            // The layer's default symbol is a blank transparent square; every item gets its own
            // symbol through setMarker(), so this one is never meant to be seen.
            int blank = DisplayUtils.getScaledPx(24);
            Bitmap empty = Bitmap.createBitmap(blank, blank, Bitmap.Config.ARGB_8888);
            MarkerSymbol defaultSymbol = new MarkerSymbol(new AndroidBitmap(empty), MarkerSymbol.HotspotPlace.CENTER);
            liveEventMarkerLayer = new ItemizedLayer(vtmMap, new ArrayList<>(), defaultSymbol,
                    new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                        @Override
                        public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                            // Indices come from the layer's item list, and eventIdsByIndex is
                            // rebuilt in the same order after every refresh; a null entry is a
                            // marker with no known owner and is ignored.
                            if (eventPinTapListener != null && index >= 0 && index < eventIdsByIndex.size()) {
                                String userId = eventIdsByIndex.get(index);
                                if (userId != null) eventPinTapListener.onEventPinTapped(userId);
                            }
                            // The tap is consumed even when no listener is set or the index is out
                            // of range.
                            return true;
                        }

                        @Override
                        public boolean onItemLongPress(int index, MarkerInterface item) {
                            return false;
                        }
                    });
            vtmMap.layers().add(liveEventMarkerLayer);
            requestLayerReorder();
        }
        int sizePx = DisplayUtils.getScaledPx(46);
        // Ring width scales with density; the avatar fills the rest, e.g. sizePx 92 and ring 6
        // give an avatar fetched and drawn at 80 px.
        int ring = (int) (dpiScaled * 3f);
        Set<String> seen = new HashSet<>();
        boolean moved = false;
        // Set while an avatar is still loading.
        boolean avatarPending = false;
        for (EventPin pin : pins) {
            // Pins without a user id are neither drawn nor added to seen, so an existing marker
            // for them is removed below.
            if (pin == null || pin.userId == null || pin.userId.isEmpty()) continue;
            seen.add(pin.userId);
            String badge = pin.badge != null ? pin.badge : "";
            MarkerSymbol symbol = null;
            String key;
            // Symbol choice in priority order: drawable icon, finish pin, cached avatar, then
            // initial letter. Colour and badge are part of every key, so changing either produces
            // a new symbol.
            if (pin.iconRes != 0) {
                key = "ev|p|" + pin.iconRes + "|" + Integer.toHexString(pin.color) + "|" + badge;
                symbol = eventSymbolCache.get(key);
                if (symbol == null) {
                    symbol = eventPlaceSymbol(pin.iconRes, badge, pin.color);
                    eventSymbolCache.put(key, symbol);
                }
            } else if (pin.finish) {
                key = "ev|f|" + Integer.toHexString(pin.color) + "|" + badge;
                symbol = eventSymbolCache.get(key);
                if (symbol == null) {
                    symbol = eventSymbol(createFinishPinBitmap(sizePx), pin.color, badge, false);
                    eventSymbolCache.put(key, symbol);
                }
            } else if (pin.avatar != null && !pin.avatar.isEmpty() && hubLocationImageCache != null) {
                key = "ev|a|" + pin.avatar + "|" + Integer.toHexString(pin.color) + "|" + badge;
                symbol = eventSymbolCache.get(key);
                if (symbol == null) {
                    Bitmap avatar = hubLocationImageCache.getCachedCircularBitmap(pin.avatar, sizePx - ring * 2);
                    if (avatar != null) {
                        symbol = eventSymbol(buildMemberAvatarPin(avatar, pin.color, sizePx, ring), pin.color, badge);
                        eventSymbolCache.put(key, symbol);
                    } else {
                        // Avatar not cached yet: start the load and fall through to the letter
                        // pin. On a later refresh the avatar key differs from the letter key, so
                        // the marker is switched over.
                        hubLocationImageCache.cacheImageAsync(pin.avatar);
                        avatarPending = true;
                    }
                }
            } else {
                // A null key always comes with a null symbol, so the fallback below sets the key;
                // key is never null by the time it is compared.
                key = null;
            }
            // Fallback: initial-letter pin.
            if (symbol == null) {
                String name = pin.name != null ? pin.name : "";
                // The key holds the whole name although only its first letter is drawn, so names
                // sharing an initial still get separate cache entries.
                key = "ev|i|" + name + "|" + Integer.toHexString(pin.color) + "|" + badge;
                symbol = eventSymbolCache.get(key);
                if (symbol == null) {
                    symbol = eventSymbol(createMemberPinBitmap(name, pin.color, sizePx), pin.color, badge);
                    eventSymbolCache.put(key, symbol);
                }
            }
            GeoPoint point = new GeoPoint(pin.lat, pin.lon);
            MarkerItem existing = eventMarkersById.get(pin.userId);
            if (existing != null) {
                GeoPoint old = existing.geoPoint;
                // Exact comparison: any change in latitude or longitude counts as a move.
                if (old == null || old.getLatitude() != point.getLatitude()
                        || old.getLongitude() != point.getLongitude()) {
                    existing.geoPoint = point;
                    moved = true;
                }
                // setMarker() runs only when the appearance key changed, so a pure position update
                // keeps the same symbol instance.
                if (!key.equals(eventLastSymbolKey.get(pin.userId))) {
                    existing.setMarker(symbol);
                    eventLastSymbolKey.put(pin.userId, key);
                }
            } else {
                MarkerItem item = new MarkerItem(pin.name != null ? pin.name : "", "", point);
                item.setMarker(symbol);
                liveEventMarkerLayer.addItem(item);
                eventMarkersById.put(pin.userId, item);
                eventLastSymbolKey.put(pin.userId, key);
            }
        }
        // Markers whose user id was not in this pin list are dropped; removal goes through the
        // iterator so the map can be changed while it is walked.
        Iterator<Map.Entry<String, MarkerItem>> it = eventMarkersById.entrySet().iterator();
        boolean removed = false;
        while (it.hasNext()) {
            Map.Entry<String, MarkerItem> entry = it.next();
            if (!seen.contains(entry.getKey())) {
                liveEventMarkerLayer.removeItem(entry.getValue());
                eventLastSymbolKey.remove(entry.getKey());
                it.remove();
                removed = true;
            }
        }
        // Only moves of existing markers set moved; populate() is not called here when markers
        // were removed in the same pass.
        if (moved && !removed) liveEventMarkerLayer.populate();
        liveEventMarkerLayer.update();
        // Passes whether an avatar is still loading on to the map update.
        vtmMap.updateMap(avatarPending);

        // Rebuilt only after all adds and removes, so index i always matches item i of the layer.
        // Owners are found by identity with a linear search per item.
        eventIdsByIndex.clear();
        List<MarkerInterface> items = liveEventMarkerLayer.getItemList();
        if (items != null) {
            for (MarkerInterface marker : items) {
                String owner = null;
                for (Map.Entry<String, MarkerItem> entry : eventMarkersById.entrySet()) {
                    if (entry.getValue() == marker) {
                        owner = entry.getKey();
                        break;
                    }
                }
                eventIdsByIndex.add(owner);
            }
        }
    }

    /** Removes the event marker layer and forgets all event markers. */
    public void removeLiveEventMarkers() {
        if (liveEventMarkerLayer != null) {
            vtmMap.layers().remove(liveEventMarkerLayer);
            liveEventMarkerLayer = null;
            vtmMap.updateMap(true);
        }
        eventMarkersById.clear();
        eventLastSymbolKey.clear();
        eventIdsByIndex.clear();
        // The symbol cache survives the layer being removed and is cleared wholesale only once it
        // holds more than 400 entries.
        if (eventSymbolCache.size() > 400) {
            eventSymbolCache.clear();
        }
    }

    /** Event symbol with the pennant drawn over the body. */
    private MarkerSymbol eventSymbol(Bitmap body, int color, String label) {
        return eventSymbol(body, color, label, true);
    }

    /** Event symbol from a drawable resource, with the label chip below it. */
    private MarkerSymbol eventPlaceSymbol(int iconRes, String label, int color) {
        int s = DisplayUtils.getScaledPx(34);
        float dp = DisplayUtils.getScaledPx(1f);
        Bitmap icon = null;
        try {
            Drawable drawable = AppCompatResources.getDrawable(context, iconRes);
            if (drawable != null) {
                Bitmap original = drawableToBitmap(drawable);
                icon = Bitmap.createScaledBitmap(original, s, s, true);
            }
        } catch (RuntimeException e) {
            Log.w("GpxMapLayers", "event point icon failed: " + e.getMessage());
        }
        android.graphics.Paint text = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float tw = 0;
        int th = 0;
        if (label != null && !label.isEmpty()) {
            text.setTextSize(11 * dp);
            text.setTypeface(FontCache.systemBold());
            tw = text.measureText(label);
            th = (int) (16 * dp);
        }
        // The 2 dp gap only exists when there is a label chip.
        int gap = th > 0 ? (int) (2 * dp) : 0;
        // Wide enough for the icon or the text plus 12 dp; the chip is text plus 10 dp, leaving 1
        // dp spare on each side.
        int bw = Math.max(s, (int) (tw + 12 * dp));
        Bitmap bmp = Bitmap.createBitmap(bw, s + gap + th, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        if (icon != null) canvas.drawBitmap(icon, (bw - s) / 2f, 0, null);
        if (th > 0) {
            float chipW = tw + 10 * dp;
            float chipLeft = (bw - chipW) / 2f;
            RectF chip = new RectF(chipLeft, s + gap, chipLeft + chipW, s + gap + th);
            android.graphics.Paint fill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            fill.setColor(color);
            canvas.drawRoundRect(chip, th / 2f, th / 2f, fill);
            text.setColor(0xFFFFFFFF);
            text.setTextAlign(android.graphics.Paint.Align.CENTER);
            // Ascent is negative, so this puts the text's vertical centre on the chip's centre
            // line.
            float baseline = chip.centerY() - (text.descent() + text.ascent()) / 2f;
            canvas.drawText(label, bw / 2f, baseline, text);
        }
        // Anchored at the bottom of the icon.
        return new MarkerSymbol(new AndroidBitmap(bmp), 0.5f, s / (float) bmp.getHeight());
    }

    private MarkerSymbol eventSymbol(Bitmap body, int color, String label, boolean flag) {
        int bw = body.getWidth();
        int bh = body.getHeight();
        float dp = DisplayUtils.getScaledPx(1f);
        android.graphics.Paint text = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float tw = 0;
        int th = 0;
        if (label != null && !label.isEmpty()) {
            text.setTextSize(11 * dp);
            text.setTypeface(FontCache.systemBold());
            tw = text.measureText(label);
            th = (int) (16 * dp);
        }
        int w = Math.max(bw, (int) (tw + 12 * dp));
        // th is added above and below the body, keeping the body in the vertical middle so the
        // CENTER hotspot sits on the body's centre. With th 32 and bh 92 the bitmap is 156 high
        // and the body spans 32 to 124, centred on 78.
        Bitmap bmp = Bitmap.createBitmap(w, bh + th * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float left = (w - bw) / 2f;
        canvas.drawBitmap(body, left, th, null);

        // The finish pin already carries its own flag and skips the pennant.
        if (flag) drawPennant(canvas, left, th, bw, bh, color, dp);

        if (th > 0) {
            float chipW = tw + 10 * dp;
            float chipLeft = (w - chipW) / 2f;
            // The chip starts 2 dp above the body's bottom edge so it overlaps the body slightly;
            // it still ends inside the bottom padding.
            float cTop = th + bh - 2 * dp;
            RectF chip = new RectF(chipLeft, cTop, chipLeft + chipW, cTop + th);
            android.graphics.Paint fill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            fill.setColor(color);
            canvas.drawRoundRect(chip, th / 2f, th / 2f, fill);
            text.setColor(0xFFFFFFFF);
            text.setTextAlign(android.graphics.Paint.Align.CENTER);
            float baseline = chip.centerY() - (text.descent() + text.ascent()) / 2f;
            canvas.drawText(label, w / 2f, baseline, text);
        }
        return new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
    }

    /** Slim white pole with a small triangular flag in the event colour. */
    private static void drawPennant(Canvas canvas, float left, float desiredTop,
                                    int bitmapWidth, int bitmapHeight, int color, float dp) {
        // Pole and flag are sized as fractions of the body height and placed at 80% of its width.
        float poleTop = desiredTop + bitmapHeight * 0.02f;
        float x = left + bitmapWidth * 0.80f;
        android.graphics.Paint pole = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        pole.setColor(0xFFFFFFFF);
        pole.setStrokeWidth(2.2f * dp);
        pole.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        canvas.drawLine(x, poleTop, x, poleTop + bitmapHeight * 0.30f, pole);

        float relativeFlagWidth = bitmapHeight * 0.22f;
        float flagHeight = bitmapHeight * 0.14f;
        Path flag = new Path();
        flag.moveTo(x, poleTop);
        // The tip sits at half the flag height (0.07 of 0.14), giving a symmetric triangle.
        flag.lineTo(x + relativeFlagWidth, poleTop + bitmapHeight * 0.07f);
        flag.lineTo(x, poleTop + flagHeight);
        flag.close();
        android.graphics.Paint fill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        fill.setColor(color);
        canvas.drawPath(flag, fill);
        android.graphics.Paint outline = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(android.graphics.Paint.Style.STROKE);
        outline.setStrokeWidth(1.2f * dp);
        outline.setColor(0xFFFFFFFF);
        canvas.drawPath(flag, outline);
    }

    /** Event FINISH pin: dark disc with a white pole and a small chequered flag (3 rows × 4 columns). */
    private Bitmap createFinishPinBitmap(int sizePx) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setStyle(android.graphics.Paint.Style.FILL);
        p.setColor(0xFF1F2937);
        // Inset by 1 px so the anti-aliased edge stays inside the bitmap; the 2 px ring at radius
        // - 1 reaches out to the disc edge.
        float cx = sizePx / 2f, cy = sizePx / 2f, radius = sizePx / 2f - 1;
        canvas.drawCircle(cx, cy, radius, p);
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        canvas.drawCircle(cx, cy, radius - 1f, p);

        // The chequered flag hangs from the top of the pole, its left edge on the pole line.
        float pointedX = sizePx * 0.33f;
        float pointedTop = sizePx * 0.25f;
        android.graphics.Paint pole = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        pole.setColor(0xFFFFFFFF);
        pole.setStrokeWidth(Math.max(2f, sizePx * 0.05f));
        pole.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        canvas.drawLine(pointedX, pointedTop, pointedX, sizePx * 0.78f, pole);

        float chequeredWidth = sizePx * 0.40f;
        float chequeredHeight = sizePx * 0.30f;
        int cols = 4;
        int rows = 3;
        float cellWidth = chequeredWidth / cols;
        float cellHeight = chequeredHeight / rows;
        android.graphics.Paint cell = new android.graphics.Paint();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Cells alternate by row plus column, so the top-left cell is white.
                boolean light = ((row + col) % 2 == 0);
                cell.setColor(light ? 0xFFFFFFFF : 0xFF111111);
                canvas.drawRect(pointedX + col * cellWidth, pointedTop + row * cellHeight,
                        pointedX + (col + 1) * cellWidth, pointedTop + (row + 1) * cellHeight, cell);
            }
        }
        android.graphics.Paint edge = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        edge.setStyle(android.graphics.Paint.Style.STROKE);
        edge.setStrokeWidth(1.2f);
        edge.setColor(0xFFFFFFFF);
        canvas.drawRect(pointedX, pointedTop, pointedX + chequeredWidth,
                pointedTop + chequeredHeight, edge);
        return bmp;
    }

    /** Member marker with the rider's own image inside the coloured ring. */
    private Bitmap buildMemberAvatarPin(Bitmap avatar, int color, int sizePx, int ring) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(android.graphics.Paint.Style.FILL);
        float cx = sizePx / 2f, radius = sizePx / 2f;
        canvas.drawCircle(cx, cx, radius, p);
        p.setColor(0xFFFFFFFF);
        // The white disc is 1 px larger than the avatar circle and shows as a thin white line
        // between avatar and coloured ring.
        canvas.drawCircle(cx, cx, radius - ring + 1f, p);
        int inner = sizePx - ring * 2;
        // createScaledBitmap can hand back the avatar itself when no scaling is needed; only a new
        // copy is recycled, so the cached avatar bitmap stays usable.
        Bitmap clipped = Bitmap.createScaledBitmap(avatar, inner, inner, true);
        canvas.drawBitmap(clipped, ring, ring, null);
        if (clipped != avatar) clipped.recycle();
        return bmp;
    }

    private Bitmap createMemberPinBitmap(String letter, int color, int sizePx) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(android.graphics.Paint.Style.FILL);
        float cx = sizePx / 2f, cy = sizePx / 2f, r = sizePx / 2f - 1;
        canvas.drawCircle(cx, cy, r, p);
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        canvas.drawCircle(cx, cy, r - 1f, p);
        // Only the first character is drawn, upper-cased; a null or empty name shows "?".
        String ch = (letter != null && !letter.isEmpty()) ? letter.substring(0, 1).toUpperCase() : "?";
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.FILL);
        p.setTextSize(sizePx * 0.42f);
        p.setTextAlign(android.graphics.Paint.Align.CENTER);
        p.setTypeface(FontCache.systemBold());
        float textY = cy - (p.descent() + p.ascent()) / 2f;
        canvas.drawText(ch, cx, textY, p);
        return bmp;
    }

    public void setGroupDrawingTapListener(GroupDrawingTapListener l) {
        groupDrawingTapListener = l;
    }

    /** Returns a copy of the current group drawings. */
    public List<HubGroupDrawing> getGroupDrawings() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(groupDrawingList);
    }

    /** Looks up a group drawing by id. */
    public HubGroupDrawing getGroupDrawing(String id) {
        if (id == null) return null;
        for (HubGroupDrawing d : groupDrawingList) {
            if (d != null && id.equals(d.getId())) return d;
        }
        return null;
    }

    /**
     * Replaces the group drawings. Drawings without usable geometry are skipped;
     * the layers are only rebuilt when the render signature changes.
     */
    public void setGroupDrawings(List<HubGroupDrawing> list) {
        // One deterministic order, so the rendered shapes and the cached signature agree.
        List<HubGroupDrawing> ordered = HubGroupDrawing.inDrawOrder(list);
        List<GroupDrawingShape> flattened = new ArrayList<>();
        for (HubGroupDrawing d : ordered) {
            GroupDrawingShape shape = GroupDrawingShape.of(d);
            if (shape != null) {
                flattened.add(shape);
            } else {
                Log.w("GpxMapLayers", "Group drawing " + d.getId()
                        + " (" + d.getDrawingType() + ") has no usable geometry \u2014 skipped");
            }
        }
        // The full ordered list is kept even when some drawings had no geometry, so lookups and
        // getGroupDrawings() still see them.
        groupDrawingList = ordered;
        groupDrawingShapes = flattened;
        // Nothing to render: the signature is reset, so the next non-empty list always rebuilds.
        if (flattened.isEmpty()) {
            groupDrawingRenderSig = "";
            if (!groupDrawingLayers.isEmpty()) removeGroupDrawingLayers();
            return;
        }

        // The waypoint label size is part of the signature, so changing it forces a rebuild even
        // with identical drawings.
        String sig = HubGroupDrawing.renderSignature(ordered) + "|" + waypointLabelSizePercent;
        // A matching signature is not enough once the layers are gone; an empty layer list always
        // rebuilds.
        if (sig.equals(groupDrawingRenderSig) && !groupDrawingLayers.isEmpty()) {
            // The layers already match this signature; no rebuild needed.
            return;
        }
        groupDrawingRenderSig = sig;
        rebuildGroupDrawingLayers();
    }

    /** Clear all group drawing layers. */
    public void removeGroupDrawings() {
        groupDrawingList = new ArrayList<>();
        groupDrawingShapes = new ArrayList<>();
        groupDrawingRenderSig = "";
        removeGroupDrawingLayers();
    }

    private void removeGroupDrawingLayers() {
        if (vtmMap == null) return;
        for (Layer layer : groupDrawingLayers) {
            vtmMap.layers().remove(layer);
        }
        groupDrawingLayers.clear();
        // The marker layer reference and its ids are dropped together with the layers.
        groupDrawingMarkerLayer = null;
        groupDrawingMarkerIds.clear();
        vtmMap.updateMap(true);
    }

    /** Forces the current group drawings to be rebuilt. */
    private void relabelGroupDrawings() {
        if (groupDrawingList.isEmpty()) return;
        // Clearing the signature makes the following call rebuild even though the drawings are
        // unchanged.
        groupDrawingRenderSig = "";
        setGroupDrawings(groupDrawingList);
    }
}
