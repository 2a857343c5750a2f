/*
 * Keeps a marker layer of OSM notes in step with the map. loadNotes asks the shared
 * ImproveMapController for notes in a box around a point, and an accepted reply goes through
 * showNotes, which refills the notes list and rebuilds all markers in one ItemizedLayer. requestId
 * is a shared ticket: stop and refresh bump it, so a reply still in flight sees a mismatch and is
 * dropped. The layer is created on the first non-empty result and removed when the list empties,
 * on stop or on refresh. After stop, loads and updates are ignored.
 */
package com.renvaren.dmdplayground.map.osmnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.renvaren.dmdplayground.osm.FetchState;
import com.renvaren.dmdplayground.osm.ImproveMapController;
import com.renvaren.dmdplayground.osm.OsmXml;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

/**
 * Draws OSM notes as callout markers on the map. A tap hands the note to the
 * {@link OnNoteSelectedListener}.
 */
public final class OsmNotesLayer {

    /**
     * Called from the layer's tap handler, and only when the tapped item carries a note.
     */
    public interface OnNoteSelectedListener {
        void onNoteSelected(OsmXml.Note note);
    }


    private final Context context;
    private final Map overlayManager;
    /**
     * Run each time the marker layer is created and added to the map, not on every redraw.
     */
    private final Runnable onChanged;
    private final OnNoteSelectedListener listener;

    /**
     * Judges from position and time whether a fetch is due; updated on success and reset by
     * refresh.
     */
    private final FetchState cache = new FetchState();
    /**
     * Notes now drawn; showNotes replaces its contents and updateNote edits single entries.
     */
    private final List<OsmXml.Note> notes = new ArrayList<>();
    /**
     * Null while nothing is drawn; created lazily by showNotes.
     */
    private ItemizedLayer markers;
    /**
     * getIcon caches one symbol per flag value: closed=true is kept in this field and closed=false
     * in closedIcon, so each bitmap is drawn once.
     */
    private MarkerSymbol openIcon;
    private MarkerSymbol closedIcon;
    /**
     * Bumped by stop and refresh; a reply is applied only if the value captured when it was
     * requested still matches.
     */
    private int requestId;
    /**
     * Set while a fetch is out so further loadNotes calls return early; refresh clears it.
     */
    private boolean loading;
    private boolean stopped;

    public OsmNotesLayer(Context context, Map overlayManager, Runnable onChanged,
                         OnNoteSelectedListener listener) {
        this.context = context;
        this.overlayManager = overlayManager;
        this.onChanged = onChanged;
        this.listener = listener;
    }

    /** Stops showing notes, drops the markers and makes every in-flight request stale. */
    public void stop() {
        // Bumping requestId makes the pending callback's check fail, so a late reply can't bring
        // markers back.
        stopped = true;
        requestId++;
        notes.clear();
        removeMarkers();
    }

    /**
     * Fetches unless stopped, a fetch is already out, the controller's notes layer is off, or the
     * fetch state says no new request is due for this point and time.
     */
    public void loadNotes(double lat, double lon) {
        if (stopped || loading) {
            return;
        }
        ImproveMapController controller = ImproveMapController.getInstance(context);
        if (!controller.isNotesLayerOn()) {
            return;
        }
        // Captured before the async call; compared in the callback to detect a stop or refresh in
        // between.
        int currentRequest = requestId;
        long now = System.currentTimeMillis();
        if (!cache.shouldFetch(lat, lon, now)) {
            return;
        }
        loading = true;
        double[] bbox = FetchState.boundingBox(lat, lon);
        controller.fetchNotesInBounds(bbox, (result, error) -> {
            // Stale by the time it arrives: superseded or stopped.
            if (currentRequest != requestId || stopped) {
                return;
            }
            // Cleared before branching, so both failure and success let the next load go out.
            loading = false;
            long completedAt = System.currentTimeMillis();
            if (result == null) {
                Log.w("OsmNotesLayer", "Notes read failed: " + error);
                // On failure the drawn notes stay as they were; only the fetch state learns the
                // completion time.
                cache.markPending(completedAt);
                return;
            }
            Log.d("OsmNotesLayer", "Notes read: " + ((List<?>) result).size());
            // Records the center that was requested, not wherever the map is when the reply lands.
            cache.update(lat, lon, completedAt);
            // The callback hands back an untyped result, cast here to a note list.
            showNotes((List<OsmXml.Note>) result);
        });
    }

    private void removeMarkers() {
        // Does nothing when no layer is drawn, so stop and refresh can call it in any state.
        if (markers == null) {
            return;
        }
        overlayManager.layers().remove(markers);
        markers = null;
        overlayManager.updateMap(true);
    }

    /**
     * Replaces the displayed note that has the same id and redraws the markers.
     */
    public void updateNote(OsmXml.Note note) {
        if (stopped || note == null) {
            return;
        }
        for (int i = 0; i < notes.size(); i++) {
            // Notes match by id; a note not in the list is ignored.
            if (notes.get(i).id == note.id) {
                notes.set(i, note);
                // Passes a copy because showNotes clears notes before adding the results; passing
                // notes itself would empty it.
                showNotes(new ArrayList<>(notes));
                return;
            }
        }
    }

    /** Drops the shown notes and the fetch state so the next load starts afresh. */
    public void refresh(boolean isZooming) {
        // While zooming the notes and fetch state are kept; only a non-zoom refresh drops them.
        if (isZooming) {
            return;
        }
        // Bumping requestId and clearing loading lets the next loadNotes fetch at once while any
        // older reply is discarded.
        requestId++;
        loading = false;
        cache.reset();
        notes.clear();
        removeMarkers();
    }

    private MarkerSymbol getIcon(boolean closed) {
        if (closed && openIcon != null) {
            return openIcon;
        }
        if (!closed && closedIcon != null) {
            return closedIcon;
        }
        MarkerSymbol symbol = new MarkerSymbol(
                new AndroidBitmap(createIcon(closed)), MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        if (closed) {
            openIcon = symbol;
            return openIcon;
        }
        closedIcon = symbol;
        return closedIcon;
    }

    /**
     * The callout shape: a rounded rectangle with a little tail pointing down at the
     * note's location (which is the bitmap's bottom-center anchor). With {@code closed} set
     * it is red with an exclamation mark, otherwise translucent green with a checkmark.
     */
    private static Bitmap createIcon(boolean closed) {
        // If getScaledPx returned its argument, the bitmap would be 30 by 34 px (a 26 px box plus
        // an 8 px tail) with a 2 px stroke.
        int width = DisplayUtils.getScaledPx(30);
        int boxHeight = DisplayUtils.getScaledPx(26);
        int tailHeight = DisplayUtils.getScaledPx(8);
        // Never below 2 px, whatever getScaledPx returns.
        int strokeWidth = Math.max(2, DisplayUtils.getScaledPx(2));
        Bitmap bitmap = Bitmap.createBitmap(width, boxHeight + tailHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Inset by half the stroke so the outline, centred on the path, stays inside the bitmap:
        // with a 2 px stroke the box spans 1..29 by 1..25.
        RectF box = new RectF(strokeWidth / 2.0F, strokeWidth / 2.0F,
                width - strokeWidth / 2.0F, boxHeight - strokeWidth / 2.0F);
        float radius = DisplayUtils.getScaledPx(7);

        // Rounded box UNIONED with the tail triangle: one outline reads as a single speech
        // bubble. The tail dips 1px into the box so the two outlines merge without a seam.
        Path bubble = new Path();
        bubble.addRoundRect(box, radius, radius, Path.Direction.CW);
        Path tail = new Path();
        float tailCenter = width / 2.0F;
        // The tail is twice its height wide; with the sizes above its base runs from x 7 to 23 at
        // y 24 and its tip sits at (15, 33), the bitmap's last row.
        float tailHalfWidth = tailHeight;
        float tailTop = boxHeight - strokeWidth / 2.0F - 1.0F;
        float tailTip = boxHeight + tailHeight - strokeWidth / 2.0F;
        tail.moveTo(tailCenter - tailHalfWidth, tailTop);
        tail.lineTo(tailCenter, tailTip);
        tail.lineTo(tailCenter + tailHalfWidth, tailTop);
        tail.close();
        bubble.op(tail, Path.Op.UNION);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(closed ? 0xffe53935 : 0xcc2e9e4f);
        canvas.drawPath(bubble, fill);

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(strokeWidth);
        stroke.setColor(0xffffffff);
        // The outline is drawn after the fill so it covers the fill's edge.
        canvas.drawPath(bubble, stroke);

        Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG);
        glyph.setColor(0xffffffff);
        glyph.setStrokeCap(Paint.Cap.ROUND);
        glyph.setStrokeJoin(Paint.Join.ROUND);
        glyph.setStrokeWidth(DisplayUtils.getScaledPx(3));
        // Glyphs are centred on the box, not the whole bitmap: with a 26 px box that is y 13.
        float glyphCenterY = boxHeight / 2.0F;
        if (closed) {
            glyph.setStyle(Paint.Style.STROKE);
            // Exclamation mark: a stroked bar from 7 px above to 2 px below the centre, then a
            // filled dot 7 px below; at scale 1 the bar spans y 6..15 and the dot sits at y 20.
            canvas.drawLine(tailCenter, glyphCenterY - DisplayUtils.getScaledPx(7),
                    tailCenter, glyphCenterY + DisplayUtils.getScaledPx(2), glyph);
            glyph.setStyle(Paint.Style.FILL);
            canvas.drawCircle(tailCenter, glyphCenterY + DisplayUtils.getScaledPx(7),
                    DisplayUtils.getScaledPx(2), glyph);
        } else {
            Path check = new Path();
            // Checkmark: down from 7 px left of centre to a low point 2 px left, then up to 7 px
            // right; at scale 1 the points are (8,13), (13,18) and (22,8).
            check.moveTo(tailCenter - DisplayUtils.getScaledPx(7), glyphCenterY);
            check.lineTo(tailCenter - DisplayUtils.getScaledPx(2), glyphCenterY + DisplayUtils.getScaledPx(5));
            check.lineTo(tailCenter + DisplayUtils.getScaledPx(7), glyphCenterY - DisplayUtils.getScaledPx(5));
            glyph.setStyle(Paint.Style.STROKE);
            canvas.drawPath(check, glyph);
        }
        return bitmap;
    }

    /**
     * Rebuilds every marker from scratch; the layer object itself is reused across calls.
     */
    private void showNotes(List<OsmXml.Note> results) {
        notes.clear();
        notes.addAll(results);
        // An empty result removes the layer rather than leaving an empty one on the map.
        if (notes.isEmpty()) {
            removeMarkers();
            return;
        }
        if (markers == null) {
            // The layer's default symbol is the closed-note one; each item sets its own symbol
            // below.
            markers = new ItemizedLayer(overlayManager, new ArrayList<>(), getIcon(true),
                    new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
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
                            // The marker's uid is the note itself, set when items are built, so a
                            // tap recovers the note without a lookup.
                            Object data = item instanceof MarkerItem ? ((MarkerItem) item).getUid() : null;
                            if (data instanceof OsmXml.Note && listener != null) {
                                listener.onNoteSelected((OsmXml.Note) data);
                            }
                            // Returns true even without a listener, so this layer takes the tap
                            // either way.
                            return true;
                        }
                    });
            overlayManager.layers().add(markers);
            // Runs only here, when the layer is first added.
            if (onChanged != null) {
                onChanged.run();
            }
        }
        markers.removeAllItems(false);
        // Open notes first so closed ones draw on top.
        List<MarkerInterface> items = new ArrayList<>(notes.size());
        // Two passes over the list: the first takes open notes, the second closed ones.
        for (boolean closedPass : new boolean[]{false, true}) {
            for (OsmXml.Note note : notes) {
                // Skips a note whose closed state differs from the pass: with closedPass false an
                // open note gives !open false and is kept, a closed one is skipped.
                if (!note.open != closedPass) {
                    continue;
                }
                MarkerItem marker = new MarkerItem(note, "", "", new GeoPoint(note.lat, note.lon));
                // getIcon takes the closed flag, hence the negation.
                marker.setMarker(getIcon(!note.open));
                items.add(marker);
            }
        }
        markers.addItems(items);
        markers.update();
        overlayManager.updateMap(true);
    }
}
