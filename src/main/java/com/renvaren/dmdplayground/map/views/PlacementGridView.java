package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.renvaren.dmdplayground.map.PlacementSnap;
import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * Draws the placement snap grid as dots.
 */
public class PlacementGridView extends View {
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PlacementGridView(Context context) {
        super(context);
        // A light halo under a dark core keeps the dots visible on any map.
        halo.setColor(0x99FFFFFF);
        core.setColor(0x99000000);
        // Consuming every touch keeps taps from reaching the views beneath while the grid is
        // shown.
        setOnTouchListener((v, e) -> true);
        // Makes sure onDraw runs for this view.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!PlacementSnap.isEnabled(getContext())) return;
        int step = PlacementSnap.gridPx();
        // A zero or negative step would never advance the loops.
        if (step <= 0) return;
        float halo2 = DisplayUtils.getScaledPx(2.5f);
        float core2 = DisplayUtils.getScaledPx(1.25f);
        int w = getWidth();
        int h = getHeight();
        // Dots start one step in from the edges.
        for (int y = step; y < h; y += step) {
            // With step 40 and width 100, dots fall at x 40 and 80, and none sit on an edge.
            for (int x = step; x < w; x += step) {
                // Halo first, core on top. In the other order the larger halo would cover the
                // core.
                canvas.drawCircle(x, y, halo2, halo);
                canvas.drawCircle(x, y, core2, core);
            }
        }
    }
}
