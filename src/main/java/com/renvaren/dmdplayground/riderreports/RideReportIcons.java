/*
 * Renders rider report markers as square ARGB bitmaps: a filled circle coloured from the type's
 * priority, a white ring, and a white line-art symbol picked by type. getIcon memoizes results in
 * a shared concurrent map and calls createIcon on a miss; createIcon prepares the paints and
 * passes the symbol paint to drawIconByType, which dispatches to one drawer per type. All
 * coordinates are fractions of the side length w, so icons scale with size, and every drawer sets
 * its own paint style because one paint is reused across calls.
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
 * Draws rider report marker icons on canvas.
 * Thin line-art icons on colored circles.
 */
public abstract class RideReportIcons {
    /**
     * Filled by getIcon and never cleared in this class; keys are "type|conf|size|archived"
     * strings, so a null type or conf appears as the text null.
     */
    public static final Map<String, Bitmap> iconCache = new ConcurrentHashMap<>();

    public static Bitmap getIcon(String type, String conf, int size, boolean archivedState) {
        // Example: type "fire", conf "confirmed", size 48, not archived gives key
        // fire|confirmed|48|false.
        String key = type + "|" + conf + "|" + size + "|" + archivedState;
        Bitmap cached = iconCache.get(key);
        if (cached != null) return cached;
        // Two threads missing on the same key can both build a bitmap; the later put replaces the
        // earlier, and each caller still returns a complete icon.
        Bitmap bmp = createIcon(type, conf, size, archivedState);
        iconCache.put(key, bmp);
        return bmp;
    }

    public static Bitmap createIcon(String type, String conf, int size, boolean archivedState) {
        // Bitmap.createBitmap throws for a zero or negative size, so size must be positive.
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float w = size;
        // Archived icons draw background and symbol at alpha 165 of 255, about 65% opacity,
        // instead of fully opaque.
        int bgAlpha = archivedState ? 165 : 255;
        int fgAlpha = archivedState ? 165 : 255;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Circle background
        int color = ReportTypes.getColor(ReportTypes.getPriority(type));
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        // setColor also sets alpha from the colour's top byte, so setAlpha has to come after it
        // for the archived fade to apply.
        p.setAlpha(bgAlpha);
        // Radius is w/2 minus 4% of w, leaving a small margin so the antialiased edge is not
        // clipped by the bitmap border.
        canvas.drawCircle(w / 2, w / 2, w / 2 - w * 0.04f, p);

        // White border ring
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(w * 0.07f);
        p.setColor(0xFFFFFFFF);
        p.setAlpha(bgAlpha);
        // Ring radius 0.425 w with stroke 0.07 w spans 0.39 w to 0.46 w from the centre, so its
        // outer edge meets the filled circle's edge exactly.
        canvas.drawCircle(w / 2, w / 2, w / 2 - w * 0.075f, p);

        // White/light icon
        Paint ip = new Paint(Paint.ANTI_ALIAS_FLAG);
        ip.setColor(0xFFFFFFFF);
        ip.setAlpha(fgAlpha);
        ip.setStrokeCap(Paint.Cap.ROUND);
        ip.setStrokeJoin(Paint.Join.ROUND);
        // Default symbol stroke; drawers that set their own width override it, while drawWashedOut
        // and drawExtraDifficulty keep this 7.5% of w.
        ip.setStrokeWidth(w * 0.075f);
        drawIconByType(canvas, w, ip, type, conf);

        return bmp;
    }

    // Draw a rounded thin-line icon shape
    public static void drawRoundedIcon(Canvas canvas, float w, Paint ip, String type, String conf) {
        // Applies the same caps, joins and width as createIcon before dispatching, so a caller can
        // draw just a symbol onto its own canvas and paint without the circle and ring.
        ip.setStrokeCap(Paint.Cap.ROUND);
        ip.setStrokeJoin(Paint.Join.ROUND);
        ip.setStrokeWidth(w * 0.075f);
        drawIconByType(canvas, w, ip, type, conf);
    }

    /**
     * Fallback symbol for unknown report types: a drawn "!".
     */
    public static void drawExclamation(Canvas canvas, float w, Paint ip) {
        ip.setStyle(Paint.Style.FILL);
        // For w = 100 the bar runs from y 26 to 60 and the dot spans y 65.5 to 76.5, leaving a gap
        // between them.
        canvas.drawRoundRect(new RectF(w * 0.45f, w * 0.26f, w * 0.55f, w * 0.60f),
                w * 0.05f, w * 0.05f, ip);
        canvas.drawCircle(w * 0.5f, w * 0.71f, w * 0.055f, ip);
    }

    // Draw icon path for each type — thin line art
    public static void drawIconByType(Canvas canvas, float w, Paint ip, String type, String conf) {
        // A null type is switched on as the empty string, which matches no case and falls to the
        // exclamation; switching on null directly would throw NullPointerException.
        switch (type != null ? type : "") {
            case "police": drawPolice(canvas, w, ip); break;
            case "speed_camera": drawSpeedCamera(canvas, w, ip); break;
            case "traffic": drawTraffic(canvas, w, ip); break;
            case "blocked": drawBlocked(canvas, w, ip); break;
            case "obstacle": drawObstacle(canvas, w, ip); break;
            case "water":
                drawWaves(canvas, w, ip, 3); break;
            case "fire": drawFire(canvas, w, ip); break;
            case "washed_out": drawWashedOut(canvas, w, ip); break;
            case "mud_snow":
                // Here conf picks the variant: mud when it is "mud" or null, a snowflake for any
                // other value.
                if ("mud".equals(conf) || conf == null) {
                    drawMud(canvas, w, ip);
                } else {
                    drawSnowflake(canvas, w, ip);
                }
                break;
            case "slippery": drawSlippery(canvas, w, ip); break;
            case "pothole": drawPothole(canvas, w, ip); break;
            case "gate_locked": drawGateLocked(canvas, w, ip); break;
            case "vehicle_stopped": drawVehicleStopped(canvas, w, ip); break;
            case "extra_difficulty": drawExtraDifficulty(canvas, w, ip); break;
            case "hunting": drawHunting(canvas, w, ip); break;
            default: drawExclamation(canvas, w, ip); break;
        }
    }

    // ── Thin line-art icons ──

    public static void drawPolice(Canvas canvas, float w, Paint ip) {
        // Shield outline
        ip.setStyle(Paint.Style.STROKE);
        ip.setStrokeWidth(w * 0.065f);
        Path shield = new Path();
        // Starts at the top point, runs down straight sides to 54% of w, then two curves meet at
        // the bottom point (0.5, 0.76) before closing.
        shield.moveTo(w * 0.5f, w * 0.26f);
        shield.lineTo(w * 0.7f, w * 0.34f);
        shield.lineTo(w * 0.68f, w * 0.54f);
        shield.quadTo(w * 0.64f, w * 0.68f, w * 0.5f, w * 0.76f);
        shield.quadTo(w * 0.36f, w * 0.68f, w * 0.32f, w * 0.54f);
        shield.lineTo(w * 0.3f, w * 0.34f);
        shield.close();
        canvas.drawPath(shield, ip);
        // Small dot
        ip.setStyle(Paint.Style.FILL);
        // FILL must be set after the outline because the same paint draws the centre dot.
        canvas.drawCircle(w * 0.5f, w * 0.49f, w * 0.06f, ip);
    }

    public static void drawSpeedCamera(Canvas canvas, float w, Paint ip) {
        ip.setStyle(Paint.Style.FILL);
        // Body
        RectF body = new RectF(w * 0.26f, w * 0.38f, w * 0.66f, w * 0.64f);
        canvas.drawRoundRect(body, w * 0.05f, w * 0.05f, ip);
        // Lens triangle
        Path lens = new Path();
        // Lens trapezoid grows from 10% of w tall where it joins the body at x 0.66 to 22% tall at
        // x 0.76.
        lens.moveTo(w * 0.66f, w * 0.46f);
        lens.lineTo(w * 0.76f, w * 0.40f);
        lens.lineTo(w * 0.76f, w * 0.62f);
        lens.lineTo(w * 0.66f, w * 0.56f);
        lens.close();
        canvas.drawPath(lens, ip);
    }

    public static void drawTraffic(Canvas canvas, float w, Paint ip) {
        // Traffic light — 3 stacked rounded rects
        ip.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 3; i++) {
            // Lights start at 26%, 43% and 60% of w, each 12% tall with 5% gaps, so the last ends
            // at 72%.
            float y = w * (0.26f + i * 0.17f);
            RectF light = new RectF(w * 0.38f, y, w * 0.62f, y + w * 0.12f);
            canvas.drawRoundRect(light, w * 0.03f, w * 0.03f, ip);
        }
    }

    public static void drawBlocked(Canvas canvas, float w, Paint ip) {
        // Barrier bar
        ip.setStyle(Paint.Style.FILL);
        RectF bar = new RectF(w * 0.26f, w * 0.44f, w * 0.74f, w * 0.56f);
        canvas.drawRoundRect(bar, w * 0.03f, w * 0.03f, ip);
    }

    public static void drawObstacle(Canvas canvas, float w, Paint ip) {
        // Jagged rock shape
        ip.setStyle(Paint.Style.FILL);
        Path rock = new Path();
        rock.moveTo(w * 0.26f, w * 0.70f);
        rock.lineTo(w * 0.40f, w * 0.40f);
        rock.lineTo(w * 0.52f, w * 0.50f);
        rock.lineTo(w * 0.62f, w * 0.34f);
        rock.lineTo(w * 0.76f, w * 0.70f);
        rock.close();
        canvas.drawPath(rock, ip);
    }

    public static void drawWaves(Canvas canvas, float w, Paint ip, int count) {
        // amp serves as both wave height and stroke width; rows step 13% of w, so count 3 places
        // them at 38%, 51% and 64%.
        float amp = w * 0.06f;
        ip.setStyle(Paint.Style.STROKE);
        ip.setStrokeWidth(amp);
        for (int i = 0; i < count; i++) {
            float y = w * (0.38f + i * 0.13f);
            Path path = new Path();
            path.moveTo(w * 0.28f, y);
            // Four quadratic segments alternate control points above and below y, giving two full
            // waves between 28% and 74% of w.
            path.quadTo(w * 0.34f, y - amp, w * 0.40f, y);
            path.quadTo(w * 0.46f, y + amp, w * 0.52f, y);
            path.quadTo(w * 0.58f, y - amp, w * 0.64f, y);
            path.quadTo(w * 0.70f, y + amp, w * 0.74f, y);
            canvas.drawPath(path, ip);
        }
    }

    public static void drawFire(Canvas canvas, float w, Paint ip) {
        // Flame — filled curve
        ip.setStyle(Paint.Style.FILL);
        Path flame = new Path();
        flame.moveTo(w * 0.5f, w * 0.24f);
        // The path runs down the right side, under the base and up the left, then curves in to
        // (0.52, 0.52) before returning to the tip, giving the outline an inner notch.
        flame.cubicTo(w * 0.7f, w * 0.42f, w * 0.72f, w * 0.58f, w * 0.62f, w * 0.7f);
        flame.quadTo(w * 0.5f, w * 0.8f, w * 0.38f, w * 0.7f);
        flame.cubicTo(w * 0.28f, w * 0.58f, w * 0.36f, w * 0.46f, w * 0.44f, w * 0.4f);
        flame.quadTo(w * 0.46f, w * 0.5f, w * 0.52f, w * 0.52f);
        flame.quadTo(w * 0.56f, w * 0.4f, w * 0.5f, w * 0.24f);
        flame.close();
        canvas.drawPath(flame, ip);
    }

    public static void drawWashedOut(Canvas canvas, float w, Paint ip) {
        // Broken road edges
        ip.setStyle(Paint.Style.STROKE);
        // Left dashes
        canvas.drawLine(w * 0.34f, w * 0.74f, w * 0.40f, w * 0.56f, ip);
        canvas.drawLine(w * 0.43f, w * 0.46f, w * 0.46f, w * 0.28f, ip);
        // Right dashes
        canvas.drawLine(w * 0.66f, w * 0.74f, w * 0.60f, w * 0.56f, ip);
        canvas.drawLine(w * 0.57f, w * 0.46f, w * 0.54f, w * 0.28f, ip);
    }

    public static void drawMud(Canvas canvas, float w, Paint ip) {
        // Wet puddle
        ip.setStyle(Paint.Style.FILL);
        canvas.drawOval(new RectF(w * 0.26f, w * 0.54f, w * 0.74f, w * 0.70f), ip);
        canvas.drawCircle(w * 0.40f, w * 0.44f, w * 0.05f, ip);
        canvas.drawCircle(w * 0.58f, w * 0.40f, w * 0.04f, ip);
    }

    public static void drawSnowflake(Canvas canvas, float w, Paint ip) {
        ip.setStyle(Paint.Style.STROKE);
        ip.setStrokeWidth(w * 0.06f);
        float cx = w / 2, cy = w / 2, r = w * 0.22f;
        for (int i = 0; i < 3; i++) {
            // Three diameters at 90, 150 and 210 degrees give six spokes of 22% of w from the
            // centre, the first one vertical.
            double angle = Math.toRadians(90 + i * 60);
            float dx = (float) (Math.cos(angle) * r);
            float dy = (float) (Math.sin(angle) * r);
            canvas.drawLine(cx - dx, cy - dy, cx + dx, cy + dy, ip);
        }
    }

    public static void drawSlippery(Canvas canvas, float w, Paint ip) {
        // Tire track curves
        ip.setStyle(Paint.Style.STROKE);
        ip.setStrokeWidth(w * 0.065f);
        Path left = new Path();
        left.moveTo(w * 0.40f, w * 0.74f);
        // Each track is a cubic S-curve from the bottom upward; the left one continues with a
        // second curve ending near the top right.
        left.cubicTo(w * 0.24f, w * 0.60f, w * 0.62f, w * 0.52f, w * 0.46f, w * 0.40f);
        left.cubicTo(w * 0.38f, w * 0.34f, w * 0.48f, w * 0.28f, w * 0.56f, w * 0.26f);
        canvas.drawPath(left, ip);
        Path right = new Path();
        right.moveTo(w * 0.60f, w * 0.74f);
        right.cubicTo(w * 0.44f, w * 0.60f, w * 0.82f, w * 0.52f, w * 0.66f, w * 0.40f);
        canvas.drawPath(right, ip);
    }

    public static void drawPothole(Canvas canvas, float w, Paint ip) {
        // Dashed line with gap (broken road)
        ip.setStyle(Paint.Style.STROKE);
        ip.setStrokeWidth(w * 0.065f);
        // Left segment
        canvas.drawLine(w * 0.24f, w * 0.46f, w * 0.34f, w * 0.46f, ip);
        // Right segment
        canvas.drawLine(w * 0.66f, w * 0.46f, w * 0.76f, w * 0.46f, ip);
        // Gap indicated by small curve
        canvas.drawArc(new RectF(w * 0.34f, w * 0.32f, w * 0.66f, w * 0.64f), 0, 180, false, ip);
    }

    public static void drawGateLocked(Canvas canvas, float w, Paint ip) {
        ip.setStyle(Paint.Style.FILL);
        // Lock body
        RectF body = new RectF(w * 0.32f, w * 0.46f, w * 0.68f, w * 0.72f);
        canvas.drawRoundRect(body, w * 0.04f, w * 0.04f, ip);
        // Shackle arc
        ip.setStyle(Paint.Style.STROKE);
        ip.setStrokeWidth(w * 0.065f);
        RectF shackle = new RectF(w * 0.38f, w * 0.28f, w * 0.62f, w * 0.54f);
        // Start 180 with sweep 180 draws the upper half, from (0.38, 0.41) over the top at 0.28 to
        // (0.62, 0.41), where the legs begin and run down into the body at 0.46.
        canvas.drawArc(shackle, 180, 180, false, ip);
        // Shackle legs
        canvas.drawLine(w * 0.38f, w * 0.41f, w * 0.38f, w * 0.47f, ip);
        canvas.drawLine(w * 0.62f, w * 0.41f, w * 0.62f, w * 0.47f, ip);
    }

    public static void drawVehicleStopped(Canvas canvas, float w, Paint ip) {
        ip.setStyle(Paint.Style.FILL);
        // Car body
        RectF body = new RectF(w * 0.26f, w * 0.46f, w * 0.74f, w * 0.64f);
        canvas.drawRoundRect(body, w * 0.05f, w * 0.05f, ip);
        // Car top
        Path top = new Path();
        // Roof base sits on the body's top edge at 46% of w so the two fills join without a seam.
        top.moveTo(w * 0.34f, w * 0.46f);
        top.lineTo(w * 0.40f, w * 0.32f);
        top.lineTo(w * 0.60f, w * 0.32f);
        top.lineTo(w * 0.66f, w * 0.46f);
        top.close();
        canvas.drawPath(top, ip);
        // Wheels
        RectF wheelL = new RectF(w * 0.30f, w * 0.62f, w * 0.40f, w * 0.72f);
        canvas.drawRoundRect(wheelL, w * 0.02f, w * 0.02f, ip);
        RectF wheelR = new RectF(w * 0.60f, w * 0.62f, w * 0.70f, w * 0.72f);
        canvas.drawRoundRect(wheelR, w * 0.02f, w * 0.02f, ip);
    }

    public static void drawExtraDifficulty(Canvas canvas, float w, Paint ip) {
        // Double chevrons
        ip.setStyle(Paint.Style.STROKE);
        // The second moveTo starts a separate open chevron in the same path; each chevron rises
        // 16% of w and is stroked with the inherited width.
        Path p = new Path();
        p.moveTo(w * 0.32f, w * 0.50f);
        p.lineTo(w * 0.50f, w * 0.34f);
        p.lineTo(w * 0.68f, w * 0.50f);
        p.moveTo(w * 0.32f, w * 0.68f);
        p.lineTo(w * 0.50f, w * 0.52f);
        p.lineTo(w * 0.68f, w * 0.68f);
        canvas.drawPath(p, ip);
    }

    public static void drawHunting(Canvas canvas, float w, Paint ip) {
        // Crosshair
        ip.setStyle(Paint.Style.STROKE);
        ip.setStrokeWidth(w * 0.06f);
        // Each tick runs from 26% to 12% of w from the centre, so it crosses the ring at radius
        // 16%.
        canvas.drawCircle(w * 0.5f, w * 0.5f, w * 0.16f, ip);
        canvas.drawLine(w * 0.5f, w * 0.24f, w * 0.5f, w * 0.38f, ip);
        canvas.drawLine(w * 0.5f, w * 0.62f, w * 0.5f, w * 0.76f, ip);
        canvas.drawLine(w * 0.24f, w * 0.5f, w * 0.38f, w * 0.5f, ip);
        canvas.drawLine(w * 0.62f, w * 0.5f, w * 0.76f, w * 0.5f, ip);
    }
}
