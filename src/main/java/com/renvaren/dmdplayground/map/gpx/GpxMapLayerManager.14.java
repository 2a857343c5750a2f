package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import com.renvaren.dmdplayground.map.AutoPoiManager;
import com.renvaren.dmdplayground.utils.FontCache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Manages map layer rendering for GPX files on a VTM map.
 */
public class GpxMapLayerManager {

    private static final String TAG = "GpxMapLayers";

    private Runnable pendingRefreshChunk = null;

    private final Context context;
    private final org.oscim.map.Map vtmMap;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Layer tracking
    private final java.util.Map<String, List<Layer>> fileLayers = new HashMap<>();

    // Size scaling
    private final float dpiScaled;
    private final int warningIconSize;
    private int waypointIconSize;
    private int autoPoiScalePercent;
    private int waypointLabelSizePercent;

    private int colorIndex = 0;

    // Render state
    private volatile int renderGeneration = 0;
    private final java.util.Map<String, DecimatedLine> renderDecimationCache;

    // Symbol caches
    private final java.util.Map<Integer, MarkerSymbol> symbolCache = new ConcurrentHashMap<>();
    private final java.util.Map<String, MarkerSymbol> labeledSymbolCache =
            java.util.Collections.synchronizedMap(
                    new java.util.LinkedHashMap<String, MarkerSymbol>(64, 0.75f, true) {
                        @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, MarkerSymbol> eldest) {
                            return size() > 200;
                        }
                    });
    private final java.util.Map<Integer, Bitmap> scaledPinCache = new ConcurrentHashMap<>();
    private final java.util.Map<Integer, MarkerSymbol> slopeWarningSymbolCache = new HashMap<>();
    private final java.util.Map<Integer, MarkerSymbol> unpavedWarningSymbolCache = new HashMap<>();


    // AutoPOI symbol cache; autoPoiSymbolGen keeps symbols of a stale generation out of the cache.
    private final java.util.Map<Integer, MarkerSymbol> autoPoiSymbolCache;
    private volatile int autoPoiSymbolGen;

    // Instruction, exit-bubble and speed-limit marker layers
    private ItemizedLayer speedLimitMarkerLayer;
    private ItemizedLayer instructionMarkerLayer;
    private ItemizedLayer exitBubbleLayer;
    private final java.util.Map<Integer, MarkerSymbol> overlapMarkerSymbolCache = new HashMap<>();
    private final java.util.List<Layer> directionArrowLayers = new java.util.ArrayList<>();
    private int lastSpeedLimitKmh = -1;

    public void clearAll() {
        if (pendingRefreshChunk != null) {
            mainHandler.removeCallbacks(pendingRefreshChunk);
            pendingRefreshChunk = null;
        }
        cancelPendingHubMarkerChunk();
        renderGeneration++;

        for (String key : new ArrayList<>(fileLayers.keySet())) {
            removeFileFromMapInternal(key);
        }
        renderDecimationCache.clear();

        removeOverlapLayers();
        overlapMarkerSymbolCache.clear();
        directionArrowLayers.clear();

        if (instructionMarkerLayer != null) {
            vtmMap.layers().remove(instructionMarkerLayer);
            instructionMarkerLayer = null;
        }
        if (exitBubbleLayer != null) {
            vtmMap.layers().remove(exitBubbleLayer);
            exitBubbleLayer = null;
        }

        if (speedLimitMarkerLayer != null) {
            vtmMap.layers().remove(speedLimitMarkerLayer);
            speedLimitMarkerLayer = null;
            lastSpeedLimitKmh = -1;
        }

        colorIndex = 0;
    }

    // Symbol helpers

    private MarkerSymbol getSymbolForDrawable(int drawableRes) {
        MarkerSymbol cached = symbolCache.get(drawableRes);
        if (cached != null) return cached;
        try {
            Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
            if (drawable != null) {
                Bitmap bitmap = drawableToBitmap(drawable);
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, waypointIconSize, waypointIconSize, true);
                AndroidBitmap androidBitmap = new AndroidBitmap(scaled);
                MarkerSymbol symbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                symbolCache.put(drawableRes, symbol);
                return symbol;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load drawable " + drawableRes + ": " + e.getMessage());
        }
        MarkerSymbol fallback = createFallbackSymbol();
        symbolCache.put(drawableRes, fallback);
        return fallback;
    }

    private Bitmap getScaledPinBitmap(int drawableRes) {
        Bitmap cached = scaledPinCache.get(drawableRes);
        if (cached != null) return cached;
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        if (drawable == null) return null;
        Bitmap scaled = Bitmap.createScaledBitmap(drawableToBitmap(drawable),
                waypointIconSize, waypointIconSize, true);
        scaledPinCache.put(drawableRes, scaled);
        return scaled;
    }

    private static String labeledSymbolKey(int drawableRes, String label) {
        return drawableRes + "\u0001" + label;
    }

    private MarkerSymbol peekLabeledSymbol(int drawableRes, String label) {
        return labeledSymbolCache.get(labeledSymbolKey(drawableRes, label));
    }

    private MarkerSymbol getLabeledSymbolForWaypoint(int drawableRes, String label) {
        String key = labeledSymbolKey(drawableRes, label);
        MarkerSymbol cached = labeledSymbolCache.get(key);
        if (cached != null) return cached;
        try {
            Bitmap pin = getScaledPinBitmap(drawableRes);
            if (pin == null) return getSymbolForDrawable(drawableRes);
            Bitmap tooltip = createWaypointTooltipBitmap(label);
            int gap = Math.round(2 * dpiScaled);
            int pinW = pin.getWidth();
            int pinH = pin.getHeight();
            int tipW = tooltip.getWidth();
            int tipH = tooltip.getHeight();
            int canvasW = Math.max(pinW, tipW);
            int canvasH = tipH + gap + pinH;
            Bitmap combined = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(combined);
            c.drawBitmap(tooltip, (canvasW - tipW) / 2f, 0, null);
            c.drawBitmap(pin, (canvasW - pinW) / 2f, tipH + gap, null);
            MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(combined),
                    MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            labeledSymbolCache.put(key, symbol);
            return symbol;
        } catch (Exception e) {
            Log.e(TAG, "Failed to build labeled waypoint symbol: " + e.getMessage());
            return getSymbolForDrawable(drawableRes);
        }
    }

    private Bitmap createWaypointTooltipBitmap(String label) {
        return createWaypointTooltipBitmap(label, 0xFF0F4C81, waypointLabelSizePercent);
    }

    private Bitmap createWaypointTooltipBitmap(String label, int fillColor, int textSizePercent) {
        android.graphics.Paint textPaint = tooltipTextPaint(textSizePercent);
        TooltipLayout layout = layoutTooltip(label, textPaint, textSizePercent);
        int pillW = layout.pillW;
        int pillH = layout.pillH;
        int b = layout.border;
        int arrowH = layout.pointerH;
        int arrowHalfW = layout.pointerHalfW;
        float r = layout.cornerR;
        int w = layout.w, h = layout.h;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = pillW / 2f;

        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setStyle(android.graphics.Paint.Style.FILL);

        // White outline (pill + pointer).
        p.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(new RectF(0, 0, pillW, pillH), r, r, p);
        Path ap = new Path();
        ap.moveTo(cx - arrowHalfW, pillH - 1);
        ap.lineTo(cx + arrowHalfW, pillH - 1);
        ap.lineTo(cx, pillH + arrowH);
        ap.close();
        canvas.drawPath(ap, p);

        // Colored fill.
        p.setColor(fillColor);
        float ri = Math.max(0, r - b);
        canvas.drawRoundRect(new RectF(b, b, pillW - b, pillH - b), ri, ri, p);
        Path ai = new Path();
        ai.moveTo(cx - arrowHalfW + b, pillH - b);
        ai.lineTo(cx + arrowHalfW - b, pillH - b);
        ai.lineTo(cx, pillH + arrowH - b);
        ai.close();
        canvas.drawPath(ai, p);

        float tx = b + layout.padH;
        float ty = b + layout.padV - layout.fm.ascent;
        canvas.drawText(layout.label, tx, ty, textPaint);
        return bitmap;
    }

    private android.graphics.Paint tooltipTextPaint(int textSizePercent) {
        android.graphics.Paint tp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        tp.setColor(0xFFFFFFFF);
        tp.setTextSize(dpiScaled * 14f * clampLabelSize(textSizePercent) / 100f);
        tp.setTypeface(FontCache.getBold(context));
        tp.setTextAlign(android.graphics.Paint.Align.LEFT);
        return tp;
    }

    private static final class TooltipLayout {
        String label;
        android.graphics.Paint.FontMetrics fm;
        int padH;
        int padV;
        int border;
        int pointerH;
        int pointerHalfW;
        float cornerR;
        int pillW;
        int pillH;
        int w;
        int h;
    }

    private TooltipLayout layoutTooltip(String label, android.graphics.Paint tp,
                                       int textSizePercent) {
        float s = dpiScaled;
        float z = (float) clampLabelSize(textSizePercent) / 100f;
        TooltipLayout layout = new TooltipLayout();
        layout.label = ellipsizeToWidth(label, tp, 150f * s * z);
        float textW = tp.measureText(layout.label);
        layout.fm = tp.getFontMetrics();
        float textH = layout.fm.descent - layout.fm.ascent;
        layout.padH = Math.round(9 * s);
        layout.padV = Math.round(5 * s);
        layout.border = Math.max(1, Math.round(0.75f * s));
        layout.pointerH = Math.round(6 * s);
        layout.pointerHalfW = Math.round(5 * s);
        layout.cornerR = 8 * s;
        layout.pillW = Math.round(textW) + layout.padH * 2 + layout.border * 2;
        layout.pillH = Math.round(textH) + layout.padV * 2 + layout.border * 2;
        layout.w = Math.max(1, layout.pillW);
        layout.h = Math.max(1, layout.pillH + layout.pointerH);
        return layout;
    }

    // Truncates with "…" if wider than maxWidthPx; labels are first capped at 80 characters.
    private String ellipsizeToWidth(String label, android.graphics.Paint tp, float maxWidthPx) {
        if (label == null) return "";
        if (tp.measureText(label) <= maxWidthPx) return label;
        String s = label.length() > 80 ? label.substring(0, 80) : label;
        final String ellipsis = "\u2026";
        float ellW = tp.measureText(ellipsis);
        int length = s.length();
        while (length > 0 && tp.measureText(s, 0, length) + ellW > maxWidthPx) {
            length--;
        }
        return s.substring(0, length).trim() + ellipsis;
    }

    private MarkerSymbol getAutoPoiSymbol(int drawableRes) {
        MarkerSymbol cached = autoPoiSymbolCache.get(drawableRes);
        if (cached != null) return cached;
        int genOnEntry = autoPoiSymbolGen;
        int size = Math.round(waypointIconSize * 0.8f
                * autoPoiScalePercent / 100f);
        if (size < 1) size = 1;
        try {
            Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
            if (drawable != null) {
                Bitmap scaled = Bitmap.createScaledBitmap(
                        drawableToBitmap(drawable), size, size, true);
                AndroidBitmap ab = new AndroidBitmap(scaled);
                MarkerSymbol sym = new MarkerSymbol(ab,
                        MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                if (genOnEntry == autoPoiSymbolGen) {
                    autoPoiSymbolCache.put(drawableRes, sym);
                }
                return sym;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load auto POI drawable " + drawableRes + ": " + e.getMessage());
        }
        return createFallbackSymbol();
    }

    /**
     * Pre-generates all auto POI symbols on a background thread.
     */
    public void prewarmAutoPoiSymbols() {
        if (waypointIconSize <= 0) return;
        new Thread(() -> {
            try {
                for (String key : AutoPoiManager.getAvailableCategoryKeys()) {
                    int iconRes = AutoPoiManager.getCategoryIconRes(key);
                    if (!autoPoiSymbolCache.containsKey(iconRes)) {
                        getAutoPoiSymbol(iconRes);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Auto POI symbol prewarm failed: " + e.getMessage());
            }
        }, "AutoPoiSymbolPrewarm").start();
    }

    private MarkerSymbol getSlopeWarningSymbol(int bgColor, boolean uphill) {
        int cacheKey = uphill ? bgColor : bgColor ^ 1;
        MarkerSymbol cached = slopeWarningSymbolCache.get(cacheKey);
        if (cached != null) return cached;
        int darkerColor = darkenColor(bgColor, 0.6f);
        Bitmap pin = createSlopeWarningPinBitmap(bgColor, darkerColor, uphill);
        AndroidBitmap ab = new AndroidBitmap(pin);
        MarkerSymbol symbol = new MarkerSymbol(ab, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        slopeWarningSymbolCache.put(cacheKey, symbol);
        return symbol;
    }

    private MarkerSymbol getUnpavedWarningSymbol(int bgColor) {
        MarkerSymbol cached = unpavedWarningSymbolCache.get(bgColor);
        if (cached != null) return cached;
        int darkerColor = darkenColor(bgColor, 0.6f);
        Bitmap pin = createUnpavedWarningPinBitmap(bgColor, darkerColor);
        AndroidBitmap ab = new AndroidBitmap(pin);
        MarkerSymbol symbol = new MarkerSymbol(ab, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        unpavedWarningSymbolCache.put(bgColor, symbol);
        return symbol;
    }

    // Pin with a white up (uphill) or down (downhill) arrow on a colored disc.
    private Bitmap createSlopeWarningPinBitmap(int bgColor, int circleColor, boolean uphill) {
        int sz = warningIconSize;
        Bitmap bitmap = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        float cx = sz / 2f;
        float circleY = sz * 0.37f;
        float circleR = sz * 0.37f;
        float innerR = sz * 0.29f;

        p.setColor(0xFF7A7977);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(sz * 0.065f);
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        canvas.drawLine(cx, circleY + circleR * 0.8f, cx, sz * 0.96f, p);

        p.setColor(bgColor);
        p.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(cx, circleY, circleR, p);

        p.setColor(circleColor);
        canvas.drawCircle(cx, circleY, innerR, p);

        // White arrow: pointing up for uphill, down for downhill.
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.FILL);
        float arrowHalfWidth = innerR * 0.45f;
        float stemHalfWidth = innerR * 0.18f;
        float arrowTipY = circleY - innerR * (uphill ? 0.60f : -0.60f);
        float arrowBaseY = circleY - innerR * (uphill ? 0.10f : -0.10f);
        Path arrow = new Path();
        if (uphill) {
            // Up-pointing geometry (triangle → stem → base corners).
            arrow.moveTo(cx, arrowTipY);
            arrow.lineTo(cx - arrowHalfWidth, arrowBaseY);
            arrow.lineTo(cx - stemHalfWidth, arrowBaseY);
            arrow.lineTo(cx - stemHalfWidth, arrowTipY + innerR * 1.20f);
            arrow.lineTo(cx + stemHalfWidth, arrowTipY + innerR * 1.20f);
            arrow.lineTo(cx + stemHalfWidth, arrowBaseY);
            arrow.lineTo(cx + arrowHalfWidth, arrowBaseY);
            arrow.close();
        } else {
            // Mirror of the up-pointing path — same vertex order, signs flipped.
            arrow.moveTo(cx, arrowTipY);
            arrow.lineTo(cx - arrowHalfWidth, arrowBaseY);
            arrow.lineTo(cx - stemHalfWidth, arrowBaseY);
            arrow.lineTo(cx - stemHalfWidth, arrowTipY - innerR * 1.20f);
            arrow.lineTo(cx + stemHalfWidth, arrowTipY - innerR * 1.20f);
            arrow.lineTo(cx + stemHalfWidth, arrowBaseY);
            arrow.lineTo(cx + arrowHalfWidth, arrowBaseY);
            arrow.close();
        }
        canvas.drawPath(arrow, p);

        return bitmap;
    }

    // Pin with a wavy "uneven road" bend — white on the same colored disc.
    private Bitmap createUnpavedWarningPinBitmap(int bgColor, int circleColor) {
        int sz = warningIconSize;
        Bitmap bitmap = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        float cx = sz / 2f;
        float circleY = sz * 0.37f;
        float circleR = sz * 0.37f;
        float innerR = sz * 0.29f;

        p.setColor(0xFF7A7977);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(sz * 0.065f);
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        canvas.drawLine(cx, circleY + circleR * 0.8f, cx, sz * 0.96f, p);

        p.setColor(bgColor);
        p.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(cx, circleY, circleR, p);

        p.setColor(circleColor);
        canvas.drawCircle(cx, circleY, innerR, p);

        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(sz * 0.045f);
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);

        // Road: one wavy line across the inner disc.
        float roadY = circleY - innerR * 0.1f;
        float roadHalfW = innerR * 0.65f;
        float roadLeft = cx - roadHalfW;
        float roadRight = cx + roadHalfW;
        float amp = innerR * 0.25f;
        float seg = (roadRight - roadLeft) / 4f;

        Path path = new Path();
        path.moveTo(roadLeft, roadY);
        path.quadTo(roadLeft + seg * 0.5f, roadY - amp, roadLeft + seg, roadY);
        path.quadTo(roadLeft + seg * 1.5f, roadY + amp, roadLeft + seg * 2, roadY);
        path.quadTo(roadLeft + seg * 2.5f, roadY - amp, roadLeft + seg * 3, roadY);
        path.quadTo(roadLeft + seg * 3.5f, roadY + amp, roadRight, roadY);
        canvas.drawPath(path, p);

        // Dots below the road — uneven/rough surface.
        p.setStyle(android.graphics.Paint.Style.FILL);
        float dotR = sz * 0.028f;
        float dotY = circleY + innerR * 0.3f;
        canvas.drawCircle(cx - innerR * 0.35f, dotY, dotR, p);
        canvas.drawCircle(cx, dotY - innerR * 0.05f, dotR, p);
        canvas.drawCircle(cx + innerR * 0.3f, dotY, dotR, p);
        canvas.drawCircle(cx - innerR * 0.15f, circleY + innerR * 0.5f, dotR, p);
        canvas.drawCircle(cx + innerR * 0.2f, circleY + innerR * 0.53f, dotR, p);

        return bitmap;
    }

    // Utility

    private static Bitmap drawableToBitmap(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0) w = 1;
        if (h <= 0) h = 1;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

}
