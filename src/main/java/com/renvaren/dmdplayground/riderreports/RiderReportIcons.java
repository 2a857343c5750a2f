/*
 * Renders circular hazard badges into bitmaps and caches them. badge builds a string key from its
 * four arguments and returns the cached bitmap, or asks draw for a new one: a category-coloured
 * disc, then a white ring, then a white shape that glyph picks from the type string. drawGlyph
 * runs the same shape routines on a caller's canvas and paint, without disc or ring. Every shape
 * routine sets the paint style and some also set stroke width, so a paint passed in keeps whatever
 * the last routine left on it.
 */
package com.renvaren.dmdplayground.riderreports;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared hazard-badge artwork: a coloured disc (category hue) + white ring + white outline glyph, drawn once and bitmap-cached by {@code (type, hazardType, sizePx, dim)}.
 * Each glyph is built from plain points/rects -- no SVG parsing on device. Glyph coordinates are fractions of the icon size so the same drawing scales to any size.
 */
public final class RiderReportIcons {
    /**
     * Shared by all callers; the concurrent map lets threads read and insert without external
     * locking. Equal keys hand back the same Bitmap instance, so a caller that draws onto a
     * returned bitmap changes it for every other user.
     */
    private static final Map<String, Bitmap> CACHE = new ConcurrentHashMap<>();

    private RiderReportIcons() { }

    /**
     * A circular badge for a report. {@code dim} renders a reduced-alpha variant.
     */
    public static Bitmap badge(String type, String hazardType, int sizePx, boolean dim) {
        // For example, type "water", hazardType null, 48 px, not dim gives "water|null|48|false",
        // because string concatenation writes null as "null".
        String key = type + "|" + hazardType + "|" + sizePx + "|" + dim;
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        // Two threads that miss at the same time may both draw; the later put replaces the earlier
        // entry, but each caller still gets the bitmap it drew.
        Bitmap b = draw(type, hazardType, sizePx, dim);
        CACHE.put(key, b);
        return b;
    }

    private static Bitmap draw(String type, String hazardType, int s, boolean dim) {
        // ARGB_8888 starts fully transparent, so the corners outside the disc stay clear.
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float r = s / 2f;
        // The 4% margin keeps the anti-aliased disc edge inside the bitmap; at s = 48, r = 24 and
        // the disc radius is 24 - 1.92 = 22.08.
        float margin = s * 0.04f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A dimmed badge uses alpha 165 of 255, about 65% opacity, for disc, ring and glyph alike.
        int a = dim ? 165 : 255;
        // Disc (category hue).
        p.setStyle(Paint.Style.FILL);
        p.setColor(RiderReportCatalog.groupColor(RiderReportCatalog.group(type)));
        // setAlpha must come after setColor, because setColor replaces the alpha with the colour's
        // own.
        p.setAlpha(a);
        c.drawCircle(r, r, r - margin, p);
        // White ring.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.07f);
        p.setColor(0xFFFFFFFF);
        p.setAlpha(a);
        // The stroke is centred on the circle, so its outer edge sits at r - 0.075s + 0.035s = r -
        // 0.04s, flush with the disc edge; at s = 48 that is 20.4 + 1.68 = 22.08.
        c.drawCircle(r, r, r - s * 0.075f, p);
        // White glyph.
        Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A fresh paint carries the glyph defaults: round caps and joins and a 7.5% stroke width,
        // which some shape routines then narrow.
        g.setColor(0xFFFFFFFF);
        g.setAlpha(a);
        g.setStrokeCap(Paint.Cap.ROUND);
        g.setStrokeJoin(Paint.Join.ROUND);
        g.setStrokeWidth(s * 0.075f);
        glyph(c, s, g, type, hazardType);
        return bmp;
    }

    /**
     * Draws just a category's outline glyph onto {@code c} at {@code (0,0)-(size,size)} in fractions of {@code size} -- the same shapes the {@link #badge}
     * carries, without disc and ring. The caller sets up the paint (colour/alpha); stroke cap, join and width are set here.
     */
    public static void drawGlyph(Canvas c, float size, Paint paint, String type, String hazardType) {
        // These setters change the caller's paint, and the shape routine then also changes its
        // style, so the paint does not come back as it was passed in.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(size * 0.075f);
        glyph(c, size, paint, type, hazardType);
    }

    /** Category + sub-type -> outline glyph on a 0..1 grid. */
    private static void glyph(Canvas c, float s, Paint g, String type, String hz) {
        // Switching on a null String would throw, so null is mapped to the empty string; it then
        // falls to the default exclamation mark, as any unlisted type does.
        switch (type != null ? type : "") {
            case "washed_out":
                brokenRoad(c, s, g);
                break;
            case "water":
                waves(c, s, g, 3);
                break;
            case "mud_snow":
                // A null or "mud" sub-type draws mud; every other sub-type string draws the
                // snowflake.
                if ("mud".equals(hz) || hz == null) {
                    mud(c, s, g);
                } else {
                    snowflake(c, s, g);
                }
                break;
            case "obstacle":
                rock(c, s, g);
                break;
            case "extra_difficulty":
                chevronsUp(c, s, g);
                break;
            case "slippery":
                skid(c, s, g);
                break;
            case "blocked":
                noEntry(c, s, g);
                break;
            case "gate_locked":
                padlock(c, s, g);
                break;
            case "hunting":
                crosshair(c, s, g);
                break;
            case "vehicle_stopped":
                car(c, s, g);
                break;
            case "traffic":
                queue(c, s, g);
                break;
            case "speed_camera":
                camera(c, s, g);
                break;
            case "fire":
                flame(c, s, g);
                break;
            case "police":
                shield(c, s, g);
                break;
            case "pothole":
                pothole(c, s, g);
                break;
            default:
                exclamation(c, s, g);
                break;
        }
    }

    private static void noEntry(Canvas c, float s, Paint g) {
        // A single horizontal bar.
        g.setStyle(Paint.Style.FILL);
        // The bar spans 0.26 to 0.74 across and 0.44 to 0.56 down, so it is centred on the badge.
        c.drawRoundRect(new RectF(s * 0.26f, s * 0.44f, s * 0.74f, s * 0.56f), s * 0.03f, s * 0.03f, g);
    }

    private static void padlock(Canvas c, float s, Paint g) {
        g.setStyle(Paint.Style.FILL);
        c.drawRoundRect(new RectF(s * 0.32f, s * 0.46f, s * 0.68f, s * 0.72f), s * 0.04f, s * 0.04f, g);
        g.setStyle(Paint.Style.STROKE);
        g.setStrokeWidth(s * 0.065f);
        // The oval's centre is at 0.41 of size, and a 180° sweep from 180° draws its upper half as
        // the shackle; the two short lines extend its ends down into the body, whose top is at
        // 0.46.
        c.drawArc(new RectF(s * 0.38f, s * 0.28f, s * 0.62f, s * 0.54f), 180, 180, false, g);
        c.drawLine(s * 0.38f, s * 0.41f, s * 0.38f, s * 0.47f, g);
        c.drawLine(s * 0.62f, s * 0.41f, s * 0.62f, s * 0.47f, g);
    }

    private static void brokenRoad(Canvas c, float s, Paint g) {
        // The gap between y 0.46 and 0.56 breaks each of the two converging edge lines at
        // mid-height.
        g.setStyle(Paint.Style.STROKE);
        // The two road lines, broken by a washed-out crack between them.
        c.drawLine(s * 0.34f, s * 0.74f, s * 0.40f, s * 0.56f, g);
        c.drawLine(s * 0.43f, s * 0.46f, s * 0.46f, s * 0.28f, g);
        c.drawLine(s * 0.66f, s * 0.74f, s * 0.60f, s * 0.56f, g);
        c.drawLine(s * 0.57f, s * 0.46f, s * 0.54f, s * 0.28f, g);
    }

    private static void waves(Canvas c, float s, Paint g, int rows) {
        g.setStyle(Paint.Style.STROKE);
        g.setStrokeWidth(s * 0.06f);
        for (int r = 0; r < rows; r++) {
            // With rows = 3 the wave baselines fall at 0.38, 0.51 and 0.64 of size; each row
            // alternates crests and troughs through controls 0.06s off the baseline.
            float y = s * (0.38f + r * 0.13f);
            Path p = new Path();
            p.moveTo(s * 0.28f, y);
            p.quadTo(s * 0.34f, y - s * 0.06f, s * 0.40f, y);
            p.quadTo(s * 0.46f, y + s * 0.06f, s * 0.52f, y);
            p.quadTo(s * 0.58f, y - s * 0.06f, s * 0.64f, y);
            p.quadTo(s * 0.70f, y + s * 0.06f, s * 0.74f, y);
            c.drawPath(p, g);
        }
    }

    private static void mud(Canvas c, float s, Paint g) {
        g.setStyle(Paint.Style.FILL);
        c.drawOval(new RectF(s * 0.26f, s * 0.54f, s * 0.74f, s * 0.70f), g);
        c.drawCircle(s * 0.40f, s * 0.44f, s * 0.05f, g);
        c.drawCircle(s * 0.58f, s * 0.40f, s * 0.04f, g);
    }

    private static void snowflake(Canvas c, float s, Paint g) {
        g.setStyle(Paint.Style.STROKE);
        g.setStrokeWidth(s * 0.06f);
        float cx = s * 0.50f;
        float cy = s * 0.50f;
        float arm = s * 0.22f;
        for (int i = 0; i < 3; i++) {
            // Angles 90°, 150° and 210° each give a full diameter through the centre, so three
            // lines make six arms of 0.22s.
            double ang = Math.toRadians(90 + i * 60);
            float dx = (float) (Math.cos(ang) * arm);
            float dy = (float) (Math.sin(ang) * arm);
            c.drawLine(cx - dx, cy - dy, cx + dx, cy + dy, g);
        }
    }

    private static void chevronsUp(Canvas c, float s, Paint g) {
        g.setStyle(Paint.Style.STROKE);
        Path p = new Path();
        p.moveTo(s * 0.32f, s * 0.50f);
        p.lineTo(s * 0.50f, s * 0.34f);
        p.lineTo(s * 0.68f, s * 0.50f);
        // The second moveTo starts a separate subpath, so the two chevrons share one drawPath call
        // without a joining line.
        p.moveTo(s * 0.32f, s * 0.68f);
        p.lineTo(s * 0.50f, s * 0.52f);
        p.lineTo(s * 0.68f, s * 0.68f);
        c.drawPath(p, g);
    }

    private static void skid(Canvas c, float s, Paint g) {
        // Two sweeping skid curves.
        g.setStyle(Paint.Style.STROKE);
        g.setStrokeWidth(s * 0.065f);
        Path p = new Path();
        p.moveTo(s * 0.40f, s * 0.74f);
        // Both curves start on the bottom edge at 0.74 and S-bend upward; the left one continues
        // with a second cubic to 0.26.
        p.cubicTo(s * 0.24f, s * 0.60f, s * 0.62f, s * 0.52f, s * 0.46f, s * 0.40f);
        p.cubicTo(s * 0.38f, s * 0.34f, s * 0.48f, s * 0.28f, s * 0.56f, s * 0.26f);
        c.drawPath(p, g);
        Path q = new Path();
        q.moveTo(s * 0.60f, s * 0.74f);
        q.cubicTo(s * 0.44f, s * 0.60f, s * 0.82f, s * 0.52f, s * 0.66f, s * 0.40f);
        c.drawPath(q, g);
    }

    private static void shield(Canvas c, float s, Paint g) {
        g.setStyle(Paint.Style.STROKE);
        g.setStrokeWidth(s * 0.065f);
        Path p = new Path();
        p.moveTo(s * 0.50f, s * 0.26f);
        p.lineTo(s * 0.70f, s * 0.34f);
        p.lineTo(s * 0.68f, s * 0.54f);
        p.quadTo(s * 0.64f, s * 0.68f, s * 0.50f, s * 0.76f);
        p.quadTo(s * 0.36f, s * 0.68f, s * 0.32f, s * 0.54f);
        p.lineTo(s * 0.30f, s * 0.34f);
        p.close();
        c.drawPath(p, g);
        // After the outline is stroked, the style is switched to FILL for the centre dot and left
        // that way.
        g.setStyle(Paint.Style.FILL);
        c.drawCircle(s * 0.50f, s * 0.49f, s * 0.06f, g);
    }

    private static void crosshair(Canvas c, float s, Paint g) {
        g.setStyle(Paint.Style.STROKE);
        g.setStrokeWidth(s * 0.06f);
        float r = s * 0.50f;
        // The ring has radius 0.16, so its edge is at 0.34; each tick runs from 0.24 to 0.38 and
        // crosses it.
        c.drawCircle(r, r, s * 0.16f, g);
        c.drawLine(r, s * 0.24f, r, s * 0.38f, g);
        c.drawLine(r, s * 0.62f, r, s * 0.76f, g);
        c.drawLine(s * 0.24f, r, s * 0.38f, r, g);
        c.drawLine(s * 0.62f, r, s * 0.76f, r, g);
    }

    private static void car(Canvas c, float s, Paint g) {
        // Car silhouette: body, cabin and two wheels.
        g.setStyle(Paint.Style.FILL);
        c.drawRoundRect(new RectF(s * 0.26f, s * 0.46f, s * 0.74f, s * 0.64f), s * 0.05f, s * 0.05f, g);
        Path cabin = new Path();
        // The cabin trapezoid stands on the body's top edge at 0.46 and narrows to 0.40–0.60 at
        // its roof.
        cabin.moveTo(s * 0.34f, s * 0.46f);
        cabin.lineTo(s * 0.40f, s * 0.32f);
        cabin.lineTo(s * 0.60f, s * 0.32f);
        cabin.lineTo(s * 0.66f, s * 0.46f);
        cabin.close();
        c.drawPath(cabin, g);
        c.drawRoundRect(new RectF(s * 0.30f, s * 0.62f, s * 0.40f, s * 0.72f), s * 0.02f, s * 0.02f, g);
        c.drawRoundRect(new RectF(s * 0.60f, s * 0.62f, s * 0.70f, s * 0.72f), s * 0.02f, s * 0.02f, g);
    }

    private static void queue(Canvas c, float s, Paint g) {
        // Three stacked bars.
        g.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 3; i++) {
            // Bars start at 0.26, 0.43 and 0.60; each is 0.12 tall, leaving 0.05 gaps, with the
            // last ending at 0.72.
            float y = s * (0.26f + i * 0.17f);
            c.drawRoundRect(new RectF(s * 0.38f, y, s * 0.62f, y + s * 0.12f), s * 0.03f, s * 0.03f, g);
        }
    }

    private static void camera(Canvas c, float s, Paint g) {
        // Camera body + lens.
        g.setStyle(Paint.Style.FILL);
        c.drawRoundRect(new RectF(s * 0.26f, s * 0.38f, s * 0.66f, s * 0.64f), s * 0.05f, s * 0.05f, g);
        Path lens = new Path();
        // The lens trapezoid is attached to the body's right edge at 0.66 and flares out to 0.76.
        lens.moveTo(s * 0.66f, s * 0.46f);
        lens.lineTo(s * 0.76f, s * 0.40f);
        lens.lineTo(s * 0.76f, s * 0.62f);
        lens.lineTo(s * 0.66f, s * 0.56f);
        lens.close();
        c.drawPath(lens, g);
    }

    private static void flame(Canvas c, float s, Paint g) {
        g.setStyle(Paint.Style.FILL);
        Path p = new Path();
        // The outer edge runs from the tip at 0.24 down the right side and round the base; the
        // last two quads cut an inner notch back to the tip before close.
        p.moveTo(s * 0.50f, s * 0.24f);
        p.cubicTo(s * 0.70f, s * 0.42f, s * 0.72f, s * 0.58f, s * 0.62f, s * 0.70f);
        p.quadTo(s * 0.50f, s * 0.80f, s * 0.38f, s * 0.70f);
        p.cubicTo(s * 0.28f, s * 0.58f, s * 0.36f, s * 0.46f, s * 0.44f, s * 0.40f);
        p.quadTo(s * 0.46f, s * 0.50f, s * 0.52f, s * 0.52f);
        p.quadTo(s * 0.56f, s * 0.40f, s * 0.50f, s * 0.24f);
        p.close();
        c.drawPath(p, g);
    }

    private static void pothole(Canvas c, float s, Paint g) {
        // Road line with a sunken pit below.
        g.setStyle(Paint.Style.STROKE);
        g.setStrokeWidth(s * 0.065f);
        c.drawLine(s * 0.24f, s * 0.46f, s * 0.34f, s * 0.46f, g);
        c.drawLine(s * 0.66f, s * 0.46f, s * 0.76f, s * 0.46f, g);
        // Android measures the 0° start at three o'clock and sweeps clockwise, so 180° traces the
        // lower half of the circle, dipping to 0.64 between the two road stubs.
        c.drawArc(new RectF(s * 0.34f, s * 0.32f, s * 0.66f, s * 0.64f), 0, 180, false, g);
    }

    private static void rock(Canvas c, float s, Paint g) {
        g.setStyle(Paint.Style.FILL);
        Path p = new Path();
        p.moveTo(s * 0.26f, s * 0.70f);
        p.lineTo(s * 0.40f, s * 0.40f);
        p.lineTo(s * 0.52f, s * 0.50f);
        p.lineTo(s * 0.62f, s * 0.34f);
        p.lineTo(s * 0.76f, s * 0.70f);
        p.close();
        c.drawPath(p, g);
    }

    private static void exclamation(Canvas c, float s, Paint g) {
        g.setStyle(Paint.Style.FILL);
        // The bar runs from 0.26 to 0.60 and the dot is centred at 0.71, leaving a small gap
        // between them.
        c.drawRoundRect(new RectF(s * 0.45f, s * 0.26f, s * 0.55f, s * 0.60f), s * 0.05f, s * 0.05f, g);
        c.drawCircle(s * 0.50f, s * 0.71f, s * 0.055f, g);
    }
}
