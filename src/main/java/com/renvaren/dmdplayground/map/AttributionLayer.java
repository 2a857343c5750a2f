/*
 * Renders a text label into a bitmap and hands it to a BitmapRenderer that the map draws in its
 * bottom-right corner. The constructor builds the first bitmap. setSuffix rebuilds it and asks the
 * map to redraw only when the trimmed suffix actually changes. rebuildLabel draws the text twice,
 * first as a white stroke and then as a black fill, so the stroke forms an outline around the
 * glyphs.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.renderer.BitmapRenderer;
import org.oscim.renderer.GLViewport;

/**
 * In-map attribution label, bottom-right: black text drawn over a white
 * stroked halo so it stays legible on light and dark backgrounds.
 */
public class AttributionLayer extends Layer {

    public final Context context;
    public final BitmapRenderer renderer;
    public String suffix = "";

    public AttributionLayer(Context context, Map mapView) {
        super(mapView);
        this.context = context;
        renderer = new BitmapRenderer();
        // Assigning mRenderer installs this renderer as the layer's own, which is how the map
        // comes to draw the bitmap.
        mRenderer = renderer;
        // Anchored bottom-right.
        renderer.setPosition(GLViewport.Position.BOTTOM_RIGHT);
        renderer.setOffset(5.0f * CanvasAdapter.getScale(), 0.0f);

        rebuildLabel();
    }

    /**
     * Sets the text appended after the label (null counts as empty) and
     * redraws only when it changed.
     */
    public void setSuffix(String suffix) {
        String normalizedSuffix = suffix == null ? "" : suffix.trim();
        // The suffix is trimmed before the comparison, so "abc " and "abc" count as equal and
        // cause no rebuild.
        if (normalizedSuffix.equals(this.suffix)) return;
        this.suffix = normalizedSuffix;
        rebuildLabel();
        // The bitmap has just been replaced, and this call asks the map to redraw so the new label
        // appears.
        mMap.updateMap(true);
    }

    public final void rebuildLabel() {
        String label = context.getString(ResourceIds2.attributionLabel);
        if (!suffix.isEmpty()) label = label + " · " + suffix;

        TextPaint fill = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        fill.setTypeface(FontLoader.getDefaultRegular(context));
        fill.setTextSize(DisplayUtils.scaleDp(15.0f));
        fill.setColor(Color.BLACK);

        // Copying the fill paint keeps its typeface and size, so the stroke lines up exactly with
        // the filled glyphs.
        Paint halo = new Paint(fill);
        halo.setStyle(Paint.Style.STROKE);
        halo.setStrokeJoin(Paint.Join.ROUND);
        halo.setStrokeWidth(DisplayUtils.scaleDp(3.0f));
        halo.setColor(Color.WHITE);

        // Ellipsize to 60% of the map width, or of 600dp when the width is unknown.
        int maxW = mMap.getWidth();
        // getWidth can be 0 before the map is laid out; with a width of 1000 px, text is cut with
        // an ellipsis at 600 px.
        if (maxW <= 0) maxW = DisplayUtils.getScaledPx(600);
        String text = TextUtils.ellipsize(label, fill, maxW * 0.6f, TextUtils.TruncateAt.END).toString();

        Paint.FontMetrics fm = fill.getFontMetrics();
        // The stroke extends half its width beyond each glyph edge, so a full stroke width of
        // padding on every side keeps it inside the bitmap.
        int pad = (int) Math.ceil(halo.getStrokeWidth());
        int w = (int) Math.ceil(fill.measureText(text)) + 2 * pad;
        int h = (int) Math.ceil(fm.descent - fm.ascent) + 2 * pad;

        Bitmap bmp = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float x = pad;
        // ascent is negative, so the baseline sits pad plus the ascent height below the top edge.
        float baseline = pad - fm.ascent;
        // The halo goes first so that the fill covers the inner half of the stroke.
        canvas.drawText(text, x, baseline, halo);
        canvas.drawText(text, x, baseline, fill);

        renderer.setBitmap(new AndroidBitmap(bmp), w, h);
    }
}
