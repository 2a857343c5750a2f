package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.layers.Layer;
import org.oscim.renderer.BitmapRenderer;
import org.oscim.renderer.GLViewport;

/**
 * OpenStreetMap attribution overlay.
 *
 * <p>Renders an on-map text label in the bottom-right corner of the map.
 *
 * <p>Implemented with vtm's renderer/{@code GLViewport.Position.BOTTOM_RIGHT}
 * so it follows the camera without per-frame view rebuilds.
 */
public class MapAttributionLayer extends Layer {

    /**
     * Build the attribution text and upload it as a fixed bitmap layer.
     *
     * @param context activity or application context for resources and fonts
     * @param map     vtm map receiving the renderer layer
     */
    public MapAttributionLayer(Context context, org.oscim.map.Map map) {
        super(map);
        BitmapRenderer renderer = new BitmapRenderer();
        mRenderer = renderer;

        String text = context.getString(R.string.map_attribution_osm);

        // Draw the glyphs twice: white under black gives readable credit text
        // over every base map without adding a background panel.
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        stroke.setTypeface(FontCache.getRegular(context));
        stroke.setTextSize(DisplayUtils.getScaledPx(15f));
        stroke.setColor(Color.BLACK);

        // Copying the paint named stroke keeps typeface and size, so both passes lay out identical
        // glyphs. stroke keeps the black fill; this copy becomes the white outline.
        Paint fill = new Paint(stroke);
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeJoin(Paint.Join.ROUND);
        fill.setStrokeWidth(DisplayUtils.getScaledPx(3f));
        fill.setColor(Color.WHITE);

        // Size the bitmap from the text metrics, padded by the outline width on each side.
        Paint.FontMetrics fm = stroke.getFontMetrics();
        // Padding is the outline width rounded up, e.g. 3 dp at density 2 gives 6 px per side.
        int strokePad = (int) Math.ceil(fill.getStrokeWidth());
        int width = (int) Math.ceil(stroke.measureText(text)) + strokePad * 2;
        int height = (int) Math.ceil(fm.descent - fm.ascent) + strokePad * 2;
        Bitmap labelBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(labelBitmap);
        // The white outline goes down first so the black glyphs sit on top. y = pad − ascent puts
        // the ascent line at the padding, since ascent is negative.
        canvas.drawText(text, strokePad, strokePad - fm.ascent, fill);
        canvas.drawText(text, strokePad, strokePad - fm.ascent, stroke);

        renderer.setBitmap(new AndroidBitmap(labelBitmap), width, height);
        renderer.setPosition(GLViewport.Position.BOTTOM_RIGHT);
        // Shifts the label 5 scaled pixels horizontally from the corner.
        renderer.setOffset(5 * CanvasAdapter.getScale(), 0);
    }
}
