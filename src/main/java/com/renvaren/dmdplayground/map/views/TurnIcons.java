/*
 * Draws turn-instruction icons as square bitmaps: a dark disc, a white glyph chosen by turn type,
 * and an optional stop or give-way sign in the lower-right corner. Callers pass either a TurnType
 * or a turn string. The string is parsed into a type and exit number, and every path ends in
 * renderTurnBitmap. Results are memoised in two static maps keyed by the string from
 * buildCacheKey: drawables keyed on the display-scaled size, and bare bitmaps keyed on the raw
 * size. Both roundabout rendering and the cache key read the left-hand-traffic setting from
 * UnitUtils, so the key changes whenever the drawing would.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renvaren.dmdplayground.map.gpx.RouteInstruction;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class TurnIcons {

    /**
     * Maps a buildCacheKey string to the BitmapDrawable made for it. Entries stay until
     * clearCaches is called.
     */
    public static final Map drawableCache;

    static {
        drawableCache = new HashMap();
    }

    /**
     * Holds bitmaps from getCachedTurnBitmap only. Their keys always use a transparent colour and
     * SignType.NONE, so they never collide with sign variants.
     */
    public static final Map bitmapCache = new HashMap();

    /**
     * Empties both maps together, so later requests of either kind render fresh bitmaps.
     */
    public static void clearCaches() {
        drawableCache.clear();
        bitmapCache.clear();
    }

    /**
     * Builds an upward arrow about 0.5 size tall around (cx, cy): tip at cy-0.28size, head base at
     * cy+0.02size, shaft end at cy+0.22size. For size 100 at (50,50) the tip is (50,22), the head
     * corners are (32,52) and (68,52), and the shaft spans x 43..57 down to y 72.
     */
    public static Path arrowPath(float cx, float cy, float size) {
        float shaftWidth = size * 0.07f;
        float headWidth = 0.18f * size;
        float shaftTop = (0.02f * size) + cy;
        float shaftBottom = cy + (0.22f * size);

        Path arrow = new Path();
        arrow.moveTo(cx, cy - (0.28f * size));
        arrow.lineTo(cx + headWidth, shaftTop);
        arrow.lineTo(cx + shaftWidth, shaftTop);
        arrow.lineTo(cx + shaftWidth, shaftBottom);
        arrow.lineTo(cx - shaftWidth, shaftBottom);
        arrow.lineTo(cx - shaftWidth, shaftTop);
        arrow.lineTo(cx - headWidth, shaftTop);
        arrow.close();
        return arrow;
    }

    /**
     * Selects the sign overlay drawn over the glyph. NONE skips the overlay, and the name also
     * goes into the cache key.
     */
    public enum SignType {
        NONE,
        STOP,
        GIVE_WAY
    }

    /**
     * A NaN bearing makes a roundabout spread its arc by exit count and leaves the bearing suffix
     * out of the key.
     */
    public static Drawable getTurnDrawable(Context context, RouteInstruction.TurnType type, int size, int exitNumber, int color, SignType sign) {
        return getCachedTurnDrawable(context, type, size, exitNumber, color, sign, Double.NaN);
    }

    /**
     * Converts size to device pixels before building the key, so the key matches the bitmap's real
     * size. On a hit the same BitmapDrawable instance is handed to every caller.
     */
    public static Drawable getCachedTurnDrawable(
            Context context, RouteInstruction.TurnType type, int size, int exitNumber, int color, SignType sign, double bearing) {

        int scaledSize = DisplayUtils.getScaledPx(size);
        String key = buildCacheKey(type, scaledSize, exitNumber, color, sign, bearing);
        Drawable existing = (Drawable) drawableCache.get(key);
        if (existing != null) {
            return existing;
        }

        // The application context's resources are used, so the cached drawable does not keep the
        // caller's context.
        Bitmap turnBitmap = renderTurnBitmap(scaledSize, type, exitNumber, color, sign, bearing);
        BitmapDrawable drawable = new BitmapDrawable(context.getApplicationContext().getResources(), turnBitmap);
        drawableCache.put(key, drawable);
        return drawable;
    }

    /**
     * A null step falls through the name path with a null name, which parses to UNKNOWN and draws
     * a straight arrow.
     */
    public static Drawable getRouteStepDrawable(Context context, RouteInstruction step, int size, SignType sign) {
        if (step == null) {
            return getTurnDrawableByNameAndSign(context, null, size, sign);
        }

        RouteInstruction.TurnType type = step.getTurnType();
        // Only roundabouts take an exit number, read from the digits of the instruction text.
        // Other types use 0, so their key does not vary.
        int exitNumber = (type == RouteInstruction.TurnType.ROUNDABOUT) ? parseExitNumber(step.getInstruction()) : 0;
        // Whatever getDistance returns is passed on as the bearing when hasDistance is true.
        // Otherwise NaN selects the exit-count layout.
        double bearing = step.hasDistance() ? step.getDistance() : Double.NaN;
        return getCachedTurnDrawable(context, type, size, exitNumber, Color.TRANSPARENT, sign, bearing);
    }

    /**
     * Uses no exit number and no sign, so a roundabout name gets its exit from the digits in the
     * name.
     */
    public static Drawable getTurnDrawableByName(Context context, String name, int size) {
        return getTurnDrawableFull(context, name, size, 0, SignType.NONE);
    }

    /**
     * A positive exitNumber overrides any digits in the name. It is ignored unless the name parses
     * to a roundabout.
     */
    public static Drawable getTurnDrawableByNameAndExit(Context context, String name, int size, int exitNumber) {
        return getTurnDrawableFull(context, name, size, exitNumber, SignType.NONE);
    }

    /**
     * Uses exit 0, so for a roundabout name the exit is parsed from the name text.
     */
    public static Drawable getTurnDrawableByNameAndSign(Context context, String name, int size, SignType sign) {
        return getTurnDrawableFull(context, name, size, 0, sign);
    }

    /**
     * Resolves the type first, because only ROUNDABOUT uses an exit. A positive exitNumber wins;
     * otherwise "Take exit 3" yields 3 through parseExitNumber.
     */
    public static Drawable getTurnDrawableFull(Context context, String name, int size, int exitNumber, SignType sign) {
        RouteInstruction.TurnType type = parseTurnType(name);

        int exit = 0;
        if (type == RouteInstruction.TurnType.ROUNDABOUT && name != null) {
            exit = exitNumber > 0 ? exitNumber : parseExitNumber(name);
        }

        return getTurnDrawable(context, type, size, exit, Color.TRANSPARENT, sign);
    }

    /**
     * Uses a NaN bearing, so roundabouts use the exit-count sweep.
     */
    public static Bitmap getTurnBitmap(int size, RouteInstruction.TurnType type, int exitNumber) {
        return getCachedTurnBitmap(size, type, exitNumber, Double.NaN);
    }

    /**
     * Unlike the drawable path, size is used as given without display scaling. Colour and sign are
     * fixed, so only type, size, exit and bearing vary the key.
     */
    public static Bitmap getCachedTurnBitmap(int size, RouteInstruction.TurnType type, int exitNumber, double bearing) {
        SignType sign = SignType.NONE;
        String key = buildCacheKey(type, size, exitNumber, Color.TRANSPARENT, sign, bearing);
        Bitmap bitmap = (Bitmap) bitmapCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }

        // The rendered bitmap is stored before it is returned, so later callers receive this same
        // object.
        bitmap = renderTurnBitmap(size, type, exitNumber, Color.TRANSPARENT, sign, bearing);
        bitmapCache.put(key, bitmap);
        return bitmap;
    }

    /**
     * Creates a size-by-size ARGB_8888 bitmap and draws in layers: outer disc (radius 0.48size),
     * inner disc (0.42size), glyph, then sign. Each call makes its own Paint, so the style and
     * stroke changes made by the helpers stay within this render.
     */
    public static Bitmap renderTurnBitmap(int size, RouteInstruction.TurnType type, int exitNumber, int color, SignType sign, double bearing) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = (float) size / 2;
        float cy = (float) size / 2;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // With the default transparent colour the ring is 0xFF222222 around a 0xFF1A1A2E fill.
        // With a custom colour both discs share that colour and the ring does not show.
        int accentColor = color != Color.TRANSPARENT ? color : 0xFF1A1A2E;
        paint.setColor(color != Color.TRANSPARENT ? color : 0xFF222222);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, size * 0.48f, paint);
        paint.setColor(accentColor);
        canvas.drawCircle(cx, cy, size * 0.42f, paint);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        // Rotations are clockwise degrees about the centre of the upward arrow: 90 points right,
        // -45 up-left. UNKNOWN and any unlisted type draw the straight arrow.
        switch (type) {
            case LEFT:
                drawStraightArrow(canvas, size, paint, -90);
                break;
            case RIGHT:
                drawStraightArrow(canvas, size, paint, 90);
                break;
            case SLIGHT_LEFT:
                drawStraightArrow(canvas, size, paint, -45);
                break;
            case SLIGHT_RIGHT:
                drawStraightArrow(canvas, size, paint, 45);
                break;
            case SHARP_LEFT:
                // Sharp turns draw the arrow in orange, then switch back to white for any later
                // drawing.
                paint.setColor(0xFFFFA500);
                drawStraightArrow(canvas, size, paint, -135);
                paint.setColor(Color.WHITE);
                break;
            case SHARP_RIGHT:
                paint.setColor(0xFFFFA500);
                drawStraightArrow(canvas, size, paint, 135);
                paint.setColor(Color.WHITE);
                break;
            case KEEP_LEFT:
                drawKeepArrow(canvas, size, paint, true);
                break;
            case KEEP_RIGHT:
                drawKeepArrow(canvas, size, paint, false);
                break;
            case U_TURN:
                drawUTurn(canvas, size, paint);
                break;
            case ROUNDABOUT:
                // Treated as right-hand traffic when UnitUtils has not been initialised.
                // buildCacheKey makes the same check.
                boolean leftHand = UnitUtils.isInitialized()
                        && UnitUtils.getInstance().isLeftHandTraffic();
                drawRoundabout(canvas, size, paint, exitNumber, leftHand, bearing);
                break;
            case STRAIGHT:
                drawStraightArrow(canvas, size, paint, 0);
                break;
            case EXIT_RIGHT:
                drawExitArrow(canvas, size, paint, false);
                break;
            case EXIT_LEFT:
                drawExitArrow(canvas, size, paint, true);
                break;
            case DESTINATION:
                drawDestinationFlag(canvas, size, paint);
                break;
            case UNKNOWN:
            default:
                drawStraightArrow(canvas, size, paint, 0);
                break;
        }

        // Drawn last so the sign covers the glyph in the lower-right corner.
        if (sign != SignType.NONE) {
            drawSignOverlay(canvas, size, sign);
        }

        return bitmap;
    }

    /**
     * Builds the upward arrow and rotates it about the bitmap centre. A zero rotation skips the
     * matrix.
     */
    public static void drawStraightArrow(Canvas canvas, int size, Paint paint, float rotation) {
        float cx = (float) size / 2;
        float cy = (float) size / 2;

        Path path = arrowPath(cx, cy, size);

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation, cx, cy);
            path.transform(matrix);
        }

        canvas.drawPath(path, paint);
    }

    /**
     * Draws a faint stroked branch toward the opposite side, then a filled arrow toward the chosen
     * side. The arrow runs from (cx, bottomY) to a tip offset 0.18size sideways and is widened
     * along the unit normal of that line. For size 100 and left: tip (32,22), dx=-18, dy=-50,
     * len≈53.1, normal≈(0.94,-0.34), head base at 45% ≈ (41.9,49.5). The paint is left as white
     * FILL.
     */
    public static void drawKeepArrow(Canvas canvas, int size, Paint paint, boolean left) {
        float cx = (float) size / 2;
        float cy = (float) size / 2;

        float sign = left ? -1.0f : 1.0f;
        float bottomY = cy + (size * 0.22f);

        paint.setColor(0x55FFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.09f);
        paint.setStrokeCap(Paint.Cap.BUTT);

        float forkOffset = sign * size;
        // forkOffset is -size for left, so subtracting 0.16*forkOffset puts this ghost branch on
        // the right, opposite the arrow.
        canvas.drawLine(cx, bottomY, cx - 0.16f * forkOffset, cy - (size * 0.24f), paint);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        float tipX = cx + forkOffset * 0.18f;
        float tipY = cy - (size * 0.28f);

        float dx = tipX - cx;
        float dy = tipY - bottomY;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        float normalY = dx / len;
        float normalX = -(dy / len);

        // The head base sits 45% of the way from the bottom to the tip. The shaft is 0.05size wide
        // on each side and the head 0.14size.
        float startX = dx * 0.45f + cx;
        float startY = dy * 0.45f + bottomY;

        float headWidth = size * 0.14f;
        float shaftWidth = size * 0.05f;

        Path arrow = new Path();
        arrow.moveTo(tipX, tipY);
        arrow.lineTo(startX + normalX * headWidth, startY + headWidth * normalY);
        arrow.lineTo(startX + normalX * shaftWidth, startY + normalY * shaftWidth);
        arrow.lineTo(cx + normalX * shaftWidth, bottomY + normalY * shaftWidth);
        arrow.lineTo(cx - normalX * shaftWidth, bottomY - normalY * shaftWidth);
        arrow.lineTo(startX - normalX * shaftWidth, startY - normalY * shaftWidth);
        arrow.lineTo(startX - normalX * headWidth, startY - headWidth * normalY);
        arrow.close();

        canvas.drawPath(arrow, paint);
    }

    /**
     * Draws one filled band: up the right shaft, over the outer semicircle, down the left side,
     * back under the inner semicircle and down to the start. A triangle head pointing down is then
     * added on the left leg. For size 100: centerY 42, arc radius 12, shafts at x 38 and 62, head
     * tip at (38,78), head base at y 68.4.
     */
    public static void drawUTurn(Canvas canvas, int size, Paint paint) {
        float cx = (float) size / 2;
        float cy = (float) size / 2;
        float shaftWidth = size * 0.05f;
        float headWidth = size * 0.14f;
        float arcRadius = size * 0.12f;
        float outerR = arcRadius + shaftWidth;
        float innerR = arcRadius - shaftWidth;
        float startX = cx + arcRadius;
        float endX = cx - arcRadius;
        float endY = cy + (size * 0.22f);

        float centerY = cy - (0.08f * size);

        float bodyHeadY = centerY + (0.2f * size);
        float arrowTipY = centerY + (0.36f * size);
        // bodyX holds a y coordinate: 40% of the way from bodyHeadY down to arrowTipY. The left
        // leg ends there and the head base sits on it.
        float bodyX = bodyHeadY + ((arrowTipY - bodyHeadY) * 0.4f);

        RectF outerOval = new RectF(cx - outerR, centerY - outerR, cx + outerR, centerY + outerR);
        RectF innerOval = new RectF(cx - innerR, centerY - innerR, cx + innerR, centerY + innerR);

        paint.setStyle(Paint.Style.FILL);

        Path uTurnPath = new Path();
        uTurnPath.moveTo(startX + shaftWidth, endY);
        uTurnPath.lineTo(startX + shaftWidth, centerY);
        // Sweeps -180 from angle 0 (right) over the top to angle 180 (left), which leaves the pen
        // at endX-shaftWidth.
        uTurnPath.arcTo(outerOval, 0, -180, false);
        uTurnPath.lineTo(endX - shaftWidth, bodyX);
        uTurnPath.lineTo(endX + shaftWidth, bodyX);
        uTurnPath.lineTo(endX + shaftWidth, centerY);
        // Starting at the left and sweeping +180 clockwise passes over the top back to the right,
        // closing the band's inner edge.
        uTurnPath.arcTo(innerOval, 180, 180, false);
        uTurnPath.lineTo(startX - shaftWidth, endY);
        uTurnPath.close();

        canvas.drawPath(uTurnPath, paint);

        Path headPath = new Path();
        headPath.moveTo(endX, arrowTipY);
        headPath.lineTo(endX + headWidth, bodyX);
        headPath.lineTo(endX - headWidth, bodyX);
        headPath.close();
        canvas.drawPath(headPath, paint);
    }

    /**
     * Draws a faint full ring, a white arc from the bottom entry round to the exit, a short entry
     * stub, a radial exit arm, a triangular head and, on larger icons, the exit number. The centre
     * sits 0.03size above the middle to leave room for the stub.
     */
    public static void drawRoundabout(Canvas canvas, int size, Paint paint, int exitNumber, boolean leftHand, double bearing) {
        float cx = (float) size / 2;
        float cy = cx - (size * 0.03f);
        float circleStrokeWidth = size * 0.09f;
        float arcRadius = size * 0.18f;
        float verticalGap = size * 0.13f;
        float arrowDistance = size * 0.14f;
        float arrowArmLength = size * 0.11f;
        float arrowWidth = size * 0.085f;
        // Exit 0 and negative values are treated as one exit for the sweep.
        int exits = Math.max(1, exitNumber);

        float sweepSigned;
        // With a bearing, right-hand traffic uses 180-bearing as a negative sweep. Bearing 90
        // gives -90 and an exit on the right; bearing 0 gives -180 and an exit at the top. The
        // angle is clamped to 10..350 so the arc never vanishes or closes. Left-hand traffic
        // mirrors this with a positive sweep.
        if (!Double.isNaN(bearing)) {
            double exitAngle = leftHand ? (bearing + 180) : (180 - bearing);
            exitAngle = Math.max(10, Math.min(350, exitAngle));
            sweepSigned = (float) (leftHand ? exitAngle : -exitAngle);
        } else {
            // Each exit takes 90 degrees until the total reaches 300: 1→90, 2→180, 3→270, and 4 or
            // more→300. Float division keeps this exact, so 7 exits give 300.
            sweepSigned = Math.min(90f, 300f / exits) * exits * (leftHand ? 1 : -1);
        }

        // The arc starts at 90 (bottom) in the canvas's clockwise degrees, so the exit direction
        // is 90 plus the sweep, wrapped into [0,360): for example -90 becomes 270, which points
        // up.
        float exitAngle = 90 + sweepSigned;
        while (exitAngle < 0) {
            exitAngle = exitAngle + 360f;
        }
        while (exitAngle >= 360) {
            exitAngle = exitAngle - 360f;
        }
        float radians = (float) Math.toRadians(exitAngle);
        float exitCos = (float) Math.cos(radians);
        float exitSin = (float) Math.sin(radians);

        paint.setColor(0x40FFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(circleStrokeWidth);
        paint.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawCircle(cx, cy, arcRadius, paint);

        paint.setColor(Color.WHITE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        RectF arcRect = new RectF(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
        // Drawn over the faint ring with the same stroke width but round caps, so only the
        // travelled part shows bright.
        canvas.drawArc(arcRect, 90, sweepSigned, false, paint);

        paint.setStrokeWidth(circleStrokeWidth);
        float bottomY = cy + arcRadius;
        canvas.drawLine(cx, bottomY + verticalGap, cx, bottomY, paint);

        float arrowRadius = arrowDistance + arcRadius;
        float armStartX = cx + arrowRadius * exitCos;
        float armStartY = cy + arrowRadius * exitSin;
        paint.setStrokeCap(Paint.Cap.BUTT);
        // The arm runs radially from the circle edge out to arrowRadius (0.32size from the centre)
        // along the exit direction.
        canvas.drawLine(arcRadius * exitCos + cx, cy + arcRadius * exitSin, armStartX, armStartY, paint);

        paint.setStyle(Paint.Style.FILL);
        Path arrowHead = new Path();
        float armX = exitCos * arrowArmLength;
        float armY = exitSin * arrowArmLength;
        float armBaseX = armStartX - armX * 0.4f;
        float armBaseY = armStartY - armY * 0.4f;
        // The head tip lies 0.3 arm lengths beyond the arm end. The base is 0.4 arm lengths behind
        // it, with a half-width of arrowWidth along the normal.
        arrowHead.moveTo(armStartX + armX * 0.3f, armStartY + 0.3f * armY);
        float normalX = -exitSin * arrowWidth;
        float normalY = exitCos * arrowWidth;

        arrowHead.lineTo(armBaseX + normalX, armBaseY + normalY);
        arrowHead.lineTo(armBaseX - normalX, armBaseY - normalY);
        arrowHead.close();
        canvas.drawPath(arrowHead, paint);

        // The number is drawn only when an exit is known and the icon is at least 64px, so small
        // icons show the arc alone.
        if (exitNumber > 0 && size >= 64) {
            String numberStr = String.valueOf(exitNumber);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setTypeface(FontLoader.getTypeface());
            paint.setTextAlign(Paint.Align.CENTER);

            // Text size comes from the inner radius, with a smaller factor for two or more digits.
            // For size 100: (18-4.5)*1.5 = 20.25.
            float maxTextWidth = (arcRadius - (circleStrokeWidth / 2.0f)) * (numberStr.length() > 1 ? 1.15f : 1.5f);
            paint.setTextSize(maxTextWidth);

            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative, so shifting the baseline by half of (ascent+descent) centres the
            // glyphs vertically on cy.
            float textY = cy - (fm.ascent + fm.descent) / 2;

            canvas.drawText(numberStr, cx, textY, paint);
        }
    }

    /**
     * Points down: the top edge lies at cy-radius/2 and the apex at cy+radius, so the shape sits
     * below centre.
     */
    public static Path trianglePath(float cx, float cy, float radius) {
        Path triangle = new Path();
        triangle.moveTo(cx - radius, cy - (radius * 0.5f));
        triangle.lineTo(cx + radius, cy - (radius * 0.5f));
        triangle.lineTo(cx, cy + radius);
        triangle.close();
        return triangle;
    }

    /**
     * A white triangle 0.66 times the size, on the same centre, leaves a red border.
     */
    public static void drawGiveWaySign(Canvas canvas, Paint paint, float cx, float cy, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFD11F2D);
        canvas.drawPath(trianglePath(cx, cy, radius), paint);

        paint.setColor(Color.WHITE);
        canvas.drawPath(trianglePath(cx, cy, radius * 0.66f), paint);
    }

    /**
     * Vertices lie every 45 degrees starting at -67.5, so edges are centred on the axes and the
     * top and bottom are flat.
     */
    public static Path octagonPath(float cx, float cy, float radius) {
        Path octagon = new Path();
        for (int i = 0; i < 8; i++) {
            double angle = Math.toRadians(i * 45 - 67.5);
            float x = (float) (radius * Math.cos(angle)) + cx;
            float y = (float) (radius * Math.sin(angle)) + cy;
            if (i == 0) {
                octagon.moveTo(x, y);
            } else {
                octagon.lineTo(x, y);
            }
        }
        octagon.close();
        return octagon;
    }

    /**
     * The red octagon at 0.86 radius leaves a white rim. The label is centred using the same
     * ascent/descent shift as the roundabout number.
     */
    public static void drawStopSign(Canvas canvas, Paint paint, float cx, float cy, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawPath(octagonPath(cx, cy, radius), paint);

        paint.setColor(0xFFD11F2D);
        canvas.drawPath(octagonPath(cx, cy, radius * 0.86f), paint);

        paint.setColor(Color.WHITE);
        paint.setTypeface(FontLoader.getTypeface());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius * 0.55f);

        Paint.FontMetrics fm = paint.getFontMetrics();
        float textY = cy - (fm.ascent + fm.descent) / 2;
        canvas.drawText("STOP", cx, textY, paint);
    }

    /**
     * Centres the sign at 0.78size on both axes with radius 0.2size: for size 100 at (78,78),
     * reaching to about 98. It uses its own Paint, so the glyph paint's state has no effect.
     */
    public static void drawSignOverlay(Canvas canvas, int size, SignType signType) {
        float signSize = size * 0.2f;
        float signCenter = size * 0.78f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        switch (signType) {
            case STOP:
                drawStopSign(canvas, paint, signCenter, signCenter, signSize);
                break;
            case GIVE_WAY:
                drawGiveWaySign(canvas, paint, signCenter, signCenter, signSize);
                break;
            case NONE:
                break;
        }
    }


    /**
     * A faint vertical road runs through the centre. A filled arrow branches from its bottom to a
     * point 0.24size sideways and up, built like the keep arrow with the head base at 45% of the
     * line. isHardLeft true sends the arrow left.
     */
    public static void drawExitArrow(Canvas canvas, int size, Paint paint, boolean isHardLeft) {
        float cx = (float) size / 2;
        float cy = (float) size / 2;

        float sign = isHardLeft ? -1.0f : 1.0f;
        float bottomY = cy + (size * 0.22f);
        float topY = cy - (size * 0.28f);

        paint.setColor(0x55FFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.09f);
        paint.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawLine(cx, bottomY, cx, topY, paint);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        float targetX = cx + (sign * size * 0.24f);
        float targetY = cy - (size * 0.24f);

        float dx = targetX - cx;
        float dy = targetY - bottomY;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        float vx = dx / len;
        float vy = dy / len;

        // (nx, ny) is the unit direction turned 90 degrees, used to widen the shaft and head
        // evenly on both sides.
        float nx = -vy;
        float ny = vx;

        float headWidth = size * 0.14f;
        float shaftWidth = size * 0.05f;

        float headBaseX = cx + (targetX - cx) * 0.45f;
        float headBaseY = bottomY + (targetY - bottomY) * 0.45f;

        Path headPath = new Path();
        headPath.moveTo(targetX, targetY);
        headPath.lineTo(headBaseX + nx * headWidth, headBaseY + ny * headWidth);
        headPath.lineTo(headBaseX + nx * shaftWidth, headBaseY + ny * shaftWidth);
        headPath.lineTo(cx + nx * shaftWidth, bottomY + ny * shaftWidth);
        headPath.lineTo(cx - nx * shaftWidth, bottomY - ny * shaftWidth);
        headPath.lineTo(headBaseX - nx * shaftWidth, headBaseY - ny * shaftWidth);
        headPath.lineTo(headBaseX - nx * headWidth, headBaseY - ny * headWidth);
        headPath.close();

        canvas.drawPath(headPath, paint);
    }

    /**
     * Draws a stroked pole with a 3-by-2 checkered flag whose top-left corner is on the pole top.
     */
    public static void drawDestinationFlag(Canvas canvas, int size, Paint paint) {
        float cx = (float) size / 2;
        float cy = (float) size / 2;

        float poleX = cx - (size * 0.1f);
        float topY = cy - (size * 0.24f);
        float bottomY = cy + (size * 0.22f);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.04f);
        paint.setStrokeCap(Paint.Cap.BUTT);

        canvas.drawLine(poleX, bottomY, poleX, topY, paint);

        // The flag's right edge is taken from bottomY. For size 100: poleX 40 and right edge 72
        // give cells about 10.67 wide. The height is 52-26 = 26, giving cells 13 tall.
        float flagRightX = bottomY;
        float flagHeight = (cx + size * 0.02f) - topY;

        int cols = 3;
        int rows = 2;
        float cellW = (flagRightX - poleX) / cols;
        float cellH = flagHeight / rows;

        paint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                float left = poleX + col * cellW;
                float top = topY + row * cellH;
                // Cells where row+col is even are white and the rest dark grey, so the colours
                // alternate across and down.
                boolean isWhite = ((row + col) % 2 == 0);
                paint.setColor(isWhite ? Color.WHITE : Color.DKGRAY);
                canvas.drawRect(left, top, left + cellW, top + cellH, paint);
            }
        }
    }

    /**
     * Matches exact, case-sensitive strings. Any text beginning "Take exit" becomes ROUNDABOUT,
     * and null or anything else becomes UNKNOWN.
     */
    public static RouteInstruction.TurnType parseTurnType(String turnString) {
        if (turnString == null) {
            return RouteInstruction.TurnType.UNKNOWN;
        }

        switch (turnString) {
            case "straight": return RouteInstruction.TurnType.STRAIGHT;
            case "left": return RouteInstruction.TurnType.LEFT;
            case "right": return RouteInstruction.TurnType.RIGHT;
            case "slight left": return RouteInstruction.TurnType.SLIGHT_LEFT;
            case "slight right": return RouteInstruction.TurnType.SLIGHT_RIGHT;
            case "sharp left": return RouteInstruction.TurnType.SHARP_LEFT;
            case "sharp right": return RouteInstruction.TurnType.SHARP_RIGHT;
            case "keep left": return RouteInstruction.TurnType.KEEP_LEFT;
            case "keep right": return RouteInstruction.TurnType.KEEP_RIGHT;
            case "u-turn": return RouteInstruction.TurnType.U_TURN;
            case "exit left": return RouteInstruction.TurnType.EXIT_LEFT;
            case "exit right": return RouteInstruction.TurnType.EXIT_RIGHT;
            case "destination":
            case "finish":
            case "Route Destination":
                return RouteInstruction.TurnType.DESTINATION;
            default:
                return turnString.startsWith("Take exit") ? RouteInstruction.TurnType.ROUNDABOUT : RouteInstruction.TurnType.UNKNOWN;
        }
    }

    /**
     * Removes every non-digit and parses what is left, so digits anywhere in the text are joined:
     * "Take exit 3" gives 3. Null, no digits, zero or a value beyond int range all give 1.
     */
    public static int parseExitNumber(String instruction) {
        if (instruction == null) {
            return 1;
        }
        try {
            String numStr = instruction.replaceAll("[^0-9]", "");
            if (!numStr.isEmpty()) {
                int number = Integer.parseInt(numStr);
                if (number >= 1) {
                    return number;
                }
            }
        } catch (NumberFormatException e) {
            return 1;
        }
        return 1;
    }

    /**
     * Joins type, size, exit, hex colour and sign, for example "RIGHT_96_0_0_NONE" for transparent
     * colour 0. Only roundabout keys add the traffic side and bearing, because only their drawing
     * uses them.
     */
    public static String buildCacheKey(RouteInstruction.TurnType type, int size, int exitNumber, int color, SignType sign, double bearing) {
        String key = type.name() + "_" + size + "_" + exitNumber + "_" + Integer.toHexString(color) + "_" + sign.name();
        if (type == RouteInstruction.TurnType.ROUNDABOUT) {
            boolean leftHand = UnitUtils.isInitialized()
                    && UnitUtils.getInstance().isLeftHandTraffic();
            key = key + (leftHand ? "_L" : "_R");
            // A NaN bearing adds no suffix and matches the exit-count layout. Otherwise bearing 47
            // gives 9.4, rounds to 9 and becomes "_a45", so 43 and 47 share one cached image drawn
            // from whichever bearing came first.
            if (!Double.isNaN(bearing)) {
                // bearing rounded to steps of 5 degrees
                key = key + "_a" + Math.round((float) (bearing / 5)) * 5;
            }
        }
        return key;
    }
}
