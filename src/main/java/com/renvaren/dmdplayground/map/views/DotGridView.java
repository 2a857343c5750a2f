/*
 * Draws a dot at each multiple of the snap step inside the view while snapping is enabled, and
 * consumes every touch it receives.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.renvaren.dmdplayground.map.SnapUtils;
import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * View that draws a grid of small dots spaced by the snap step while
 * snapping is enabled. The view consumes all touches.
 */
public class DotGridView extends View {

  public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public DotGridView(Context context) {
    super(context);
    dotPaint.setColor(0x99FFFFFF);
    haloPaint.setColor(0x99000000);
    setOnTouchListener((v, e) -> true);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!SnapUtils.isSnapEnabled(getContext())) return;

    int step = SnapUtils.getSnapStep();
    // A step of zero or less would never advance the loops, so nothing is drawn.
    if (step <= 0) return;

    float dotRadius = DisplayUtils.scaleDp(2.5f);
    float haloRadius = DisplayUtils.scaleDp(1.25f);
    int w = getWidth();
    int h = getHeight();

    // Starting at step leaves the edges empty: with step 40 and width 100, dots sit at x = 40 and
    // 80.
    for (int y = step; y < h; y += step) {
      for (int x = step; x < w; x += step) {
        canvas.drawCircle(x, y, dotRadius, dotPaint);
        // The smaller dark circle is drawn over the light one, giving each dot a dark centre.
        canvas.drawCircle(x, y, haloRadius, haloPaint);
      }
    }
  }
}
