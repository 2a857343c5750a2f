/*
 * Draws lane-guidance strips: one square cell per lane in a single bitmap, with lanes that fit the
 * current turn drawn bright and the rest faint. buildTurnBitmap converts the size to pixels, gets
 * per-lane match flags from matchInstructions (which uses getIconKeys and an edge-lane fallback),
 * then has drawInstructionIcon paint each cell. drawInstructionIcon hands off to drawArrow,
 * drawCurvedArrow or drawUTurn, and the two arrow helpers put back the paint style, stroke width,
 * cap and join they change. Finished bitmaps stay in a static map shared by all callers until
 * clearCache empties it.
 */
package com.renvaren.dmdplayground.map.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LaneIcons {

    /**
     * Static and unbounded: entries stay until clearCache. A cache hit hands back the very same
     * Bitmap to every caller, so drawing on or recycling it changes what later hits return.
     */
    public static final Map<String, Bitmap> cache = new HashMap<>();

    public static void clearCache() {
        cache.clear();
    }

    public static Bitmap buildTurnBitmap(List<String> instructions, String currentTurn, int iconSizeDp) {
        // Fewer than two lanes gives null: nothing is drawn or cached.
        if (instructions == null || instructions.size() < 2) {
            return null;
        }

        int iconSize = DisplayUtils.getScaledPx(iconSizeDp);
        // Cells sit side by side, so three lanes with a 40 px cell give a 120 x 40 bitmap.
        int width = iconSize * instructions.size();
        boolean[] isCurrent = matchInstructions(instructions, currentTurn);

        // The key holds pixel size, each instruction in order (a null appends "null"), then one
        // 0/1 match flag per lane, then the current turn.
        StringBuilder keyBuilder = new StringBuilder(64);
        keyBuilder.append(iconSize).append('|');
        for (String s : instructions) {
            keyBuilder.append(s).append(',');
        }
        keyBuilder.append('|');
        for (boolean b : isCurrent) {
            keyBuilder.append(b ? '1' : '0');
        }
        keyBuilder.append('|').append(currentTurn);
        String cacheKey = keyBuilder.toString();

        Bitmap cached = cache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        // A new ARGB_8888 bitmap starts fully transparent, so cells that draw nothing stay
        // see-through.
        Bitmap bitmap = Bitmap.createBitmap(width, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < instructions.size(); i++) {
            // Lane i starts at i * iconSize, e.g. lane 2 at 40 px starts at x = 80.
            int left = i * iconSize;
            drawInstructionIcon(
                    canvas,
                    paint,
                    left,
                    0,
                    iconSize,
                    iconSize,
                    instructions.get(i),
                    isCurrent[i],
                    currentTurn
            );
        }

        cache.put(cacheKey, bitmap);
        return bitmap;
    }

    /**
     * A lane matches when any ';'-separated, trimmed part of its instruction equals, ignoring
     * case, any key getIconKeys gives for the turn. For "slight right", lanes ["left",
     * "through;right", "right"] give [false, true, true]. A null lane never matches.
     */
    public static boolean[] matchInstructions(List<String> instructions, String currentTurn) {
        boolean[] result = new boolean[instructions.size()];
        String[] target = getIconKeys(currentTurn);
        // Turns with no keys (null, "Take exit ...", unknown text) return all false and skip the
        // edge fallback below.
        if (target.length == 0) return result;

        for (int i = 0; i < instructions.size(); i++) {
            String inst = instructions.get(i);
            if (inst == null) continue;

            String[] split = inst.split(";");
            for (String part : split) {
                String trimmed = part.trim();
                for (String key : target) {
                    if (trimmed.equalsIgnoreCase(key)) {
                        result[i] = true;
                        break;
                    }
                }
                if (result[i]) break;
            }
        }

        boolean anyMatch = false;
        for (boolean value : result) {
            if (value) {
                anyMatch = true;
                break;
            }
        }
        // If no lane matched, right-type turns mark the last lane and left-type turns mark the
        // first. For "keep left" with lanes ["through", "through"], neither has slight_left or
        // left, so the result is [true, false]. "u-turn" and "straight" have no fallback.
        if (!anyMatch && instructions.size() > 0 && currentTurn != null) {
            switch (currentTurn) {
                case "right":
                case "slight right":
                case "sharp right":
                case "keep right":
                case "exit right":
                    result[instructions.size() - 1] = true;
                    break;
                case "left":
                case "slight left":
                case "sharp left":
                case "keep left":
                case "exit left":
                    result[0] = true;
                    break;
            }
        }

        return result;
    }

    /**
     * Null counts as no turn, and so does an instruction whose every part is "none", such as
     * "none;none". "none;left" is not. An empty string splits to one empty part, so it returns
     * false.
     */
    public static boolean isNoTurn(String instruction) {
        if (instruction == null) return true;
        String[] parts = instruction.split(";");
        for (String part : parts) {
            if (!"none".equalsIgnoreCase(part.trim())) return false;
        }
        return true;
    }

    /**
     * Maps turn phrases, which use spaces, to lane keys, which use underscores. The switch is
     * case-sensitive, so "Right" gets no keys. A plain turn also accepts its sharp and slight
     * lanes. A modified turn accepts its own key and the plain one.
     */
    public static String[] getIconKeys(String turn) {
        if (turn == null) return new String[0];
        switch (turn) {
            case "right":
                return new String[]{"right", "sharp_right", "slight_right"};
            case "left":
                return new String[]{"left", "sharp_left", "slight_left"};
            case "slight right":
                return new String[]{"slight_right", "right"};
            case "sharp right":
                return new String[]{"sharp_right", "right"};
            case "slight left":
                return new String[]{"slight_left", "left"};
            case "sharp left":
                return new String[]{"sharp_left", "left"};
            case "keep right":
                return new String[]{"slight_right", "right"};
            case "keep left":
                return new String[]{"slight_left", "left"};
            case "exit right":
                return new String[]{"slight_right", "right"};
            case "exit left":
                return new String[]{"slight_left", "left"};
            case "u-turn":
                return new String[]{"reverse"};
            case "straight":
                return new String[]{"through", "none"};
            default:
                // Exit-number instructions and any unlisted phrase both return no keys.
                if (turn.startsWith("Take exit")) return new String[0];
                return new String[0];
        }
    }

    /**
     * The highlighted lane shows one icon chosen from currentTurn, not from the lane's own text. A
     * curved arrow is used for left and right turns and a straight arrow otherwise, so "u-turn"
     * also gets the straight arrow.
     */
    public static void drawInstructionIcon(
            Canvas canvas,
            Paint paint,
            int left,
            int top,
            int width,
            int height,
            String instruction,
            boolean isCurrentStep,
            String currentTurn
    ) {
        // The colour is set before the early return, so the paint keeps it even when nothing is
        // drawn. 0x55 alpha makes the other lanes faint.
        paint.setColor(isCurrentStep ? 0xFFFFFFFF : 0x55FFFFFF);
        // A non-highlighted lane that is all "none" stays blank, but a highlighted one is still
        // drawn.
        if (instruction == null || instruction.isEmpty() || (!isCurrentStep && isNoTurn(instruction))) return;

        float cx = left + width / 2f;
        float cy = top + height / 2f;
        // Icon size follows the cell height, not the cell width.
        float size = height * 0.96f;

        if (isCurrentStep) {
            float sign = getTurnSign(currentTurn);
            if (sign != 0f) {
                drawCurvedArrow(canvas, paint, cx, cy, size, sign);
            } else {
                drawArrow(canvas, paint, cx, cy, size, 0f, false);
            }
            return;
        }

        String[] all = instruction.split(";");
        final int count = all.length;
        float scale = count == 1 ? 1.0f : 0.78f; // Smaller icons when there is a compound instruction.
        for (int i = 0; i < count; i++) {
            // Compound parts share the cell evenly. Two parts in a 40 px cell at left 0 centre at
            // x = 10 and x = 30, each at 0.78 of full size.
            float offsetCx = (i + 0.5f) * width / count + left;
            drawDirectionIcon(canvas, paint, offsetCx, cy, size * scale, all[i].trim());
        }
    }

    /**
     * The sign is used as an x multiplier: +1 bends the curved arrow right, -1 bends it left. 0
     * makes drawInstructionIcon fall back to a straight arrow.
     */
    public static float getTurnSign(String turn) {
        if (turn == null) return 0f;
        switch (turn) {
            case "right":
            case "slight right":
            case "sharp right":
            case "keep right":
            case "exit right":
                return  1f;
            case "left":
            case "slight left":
            case "sharp left":
            case "keep left":
            case "exit left":
                return -1f;
            default:
                return 0f;
        }
    }

    public static void drawDirectionIcon(Canvas canvas, Paint paint, float cx, float cy, float size, String key) {
        if (key == null) key = "";
        // Lower-casing makes keys case-insensitive. Angles turn the upward arrow clockwise on
        // screen, since y grows downward. Unknown keys fall through to the straight arrow.
        switch (key.toLowerCase()) {
            case "sharp_right":
                drawArrow(canvas, paint, cx, cy, size, 135f, false);
                return;
            case "slight_right":
                drawArrow(canvas, paint, cx, cy, size, 45f, false);
                return;
            case "sharp_left":
                drawArrow(canvas, paint, cx, cy, size, -135f, false);
                return;
            case "slight_left":
                drawArrow(canvas, paint, cx, cy, size, -45f, false);
                return;
            case "merge_to_right":
                drawArrow(canvas, paint, cx, cy, size, 45f, true);
                return;
            case "merge_to_left":
                drawArrow(canvas, paint, cx, cy, size, -45f, true);
                return;
            case "right":
                drawArrow(canvas, paint, cx, cy, size, 90f, false);
                return;
            case "left":
                drawArrow(canvas, paint, cx, cy, size, -90f, false);
                return;
            case "reverse":
                drawUTurn(canvas, paint, cx, cy, size);
                return;
            case "through":
            case "none":
            case "":
            default:
                drawArrow(canvas, paint, cx, cy, size, 0f, false);
        }
    }

    /**
     * Builds an upward arrow centred on (cx, cy), then turns the shaft and head together about
     * that centre. At size 40 the tip is at cy-17.6 and the base at cy+17.6. The head meets the
     * shaft at cy-3.2, the stroke is 7.2 wide and the head is 20.8 wide.
     */
    public static void drawArrow(Canvas canvas, Paint paint,
                                  float cx, float cy, float size, float angleDeg,
                                  boolean isStroke) {
        Paint.Style oldStyle = paint.getStyle();
        float oldStroke = paint.getStrokeWidth();
        Paint.Cap oldCap = paint.getStrokeCap();
        Paint.Join oldJoin = paint.getStrokeJoin();

        float tipY = cy - size * 0.44f;
        float baseY = cy + size * 0.44f;

        float barLen = size * 0.10f;
        float headW = size * 0.52f;

        float shaftEndY = cy - size * 0.08f;
        float stroke = size * 0.18f;

        float curveAmount = size * 0.20f;
        Matrix matrix = null;
        if (angleDeg != 0f) {
            matrix = new Matrix();
            matrix.setRotate(angleDeg, cx, cy);
        }

        paint.setStyle(Paint.Style.STROKE);
        // A butt cap stops the stroke exactly at its end point, so the shaft ends flat where the
        // head's base begins.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke);

        Path shaft = new Path();
        shaft.moveTo(cx, baseY);
        if (isStroke) {
            // The merge variant bends the shaft to end 0.2 * size left of centre, before rotation.
            shaft.quadTo(cx, cy + barLen, cx - curveAmount, shaftEndY);
        } else {
            shaft.lineTo(cx, shaftEndY);
        }
        if (matrix != null) shaft.transform(matrix);
        canvas.drawPath(shaft, paint);

        paint.setStyle(Paint.Style.FILL);
        Path head = new Path();
        head.moveTo(cx, tipY);
        head.lineTo(cx + headW * 0.5f, shaftEndY);
        head.lineTo(cx - headW * 0.5f, shaftEndY);
        head.close();
        if (matrix != null) head.transform(matrix);
        canvas.drawPath(head, paint);

        paint.setStyle(oldStyle);
        paint.setStrokeWidth(oldStroke);
        paint.setStrokeCap(oldCap);
        paint.setStrokeJoin(oldJoin);
    }

    /**
     * Follows a quadratic curve from (cx, baseY) through control (cx, midY) to (endX, tipY). The
     * stroke is drawn only up to t = 0.78, and a triangle covers the rest up to the tip. Example
     * with size 40, direction 1, cx = cy = 0: endX = 15.2, and the head base centre is about
     * (9.25, -8.20).
     */
    public static void drawCurvedArrow(Canvas canvas, Paint paint,
                                        float cx, float cy, float size,
                                        float direction) {
        Paint.Style oldStyle = paint.getStyle();
        float oldStroke = paint.getStrokeWidth();
        Paint.Cap oldCap = paint.getStrokeCap();
        Paint.Join oldJoin = paint.getStrokeJoin();

        float baseY = cy + size * 0.44f;
        float tipY = cy - size * 0.40f;
        float midY = cy + size * 0.05f;

        float endX = direction * size * 0.38f + cx;

        float t = 0.78f; // Point on the quadratic curve at t, where the arrow head starts.
        // Because the control point shares cx, x reduces to cx + t²(endX - cx), here 0.6084 * 15.2
        // ≈ 9.25.
        float curveX = (1 - t) * (1 - t) * cx + 2 * (1 - t) * t * cx + t * t * endX;
        float curveY = (1 - t) * (1 - t) * baseY + 2 * (1 - t) * t * midY + t * t * tipY;

        float stroke = size * 0.18f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke);

        Path shaft = new Path();
        shaft.moveTo(cx, baseY);
        shaft.quadTo(cx, midY, curveX, curveY);
        canvas.drawPath(shaft, paint);

        // Tangent of the curve at t.
        float endDirX = 2 * t * (endX - cx);
        float endDirY = 2 * (1 - t) * (midY - baseY) + 2 * t * (tipY - midY);

        // Turns the tangent into unit length. In the example it is (23.71, -34.94) before scaling.
        // The mag > 0 check avoids dividing by zero when size is 0.
        float mag = (float) Math.sqrt(endDirX * endDirX + endDirY * endDirY);
        if (mag > 0) {
            endDirX /= mag;
            endDirY /= mag;
        }

        // Turning the tangent 90° gives the head base direction. The base spans ±headLen, i.e.
        // 0.44 * size in all (17.6 at size 40).
        float perpX = -endDirY;
        float perpY = endDirX;
        float headLen = size * 0.22f;

        paint.setStyle(Paint.Style.FILL);
        Path head = new Path();
        head.moveTo(endX, tipY);
        head.lineTo(curveX + perpX * headLen, curveY + perpY * headLen);
        head.lineTo(curveX - perpX * headLen, curveY - perpY * headLen);
        head.close();
        canvas.drawPath(head, paint);

        paint.setStyle(oldStyle);
        paint.setStrokeWidth(oldStroke);
        paint.setStrokeCap(oldCap);
        paint.setStrokeJoin(oldJoin);
    }

    /**
     * Draws a filled U: a right leg, a half-ring over the top centred at (cx, topY), and a left
     * leg ending in a downward arrowhead. It uses the paint's current style and does not save or
     * restore it. At size 40, thickness is 2.4, the legs sit at cx±8.8, and they run from cy-7.2
     * to cy+12.
     */
    public static void drawUTurn(Canvas canvas, Paint paint, float cx, float cy, float size) {
        float thickness = size * 0.06f;
        float radius = size * 0.22f;

        float topY = cy - size * 0.18f;
        float bottomY = cy + size * 0.3f;

        float leftX = cx - radius;
        float rightX = cx + radius;

        canvas.drawRect(
                rightX - thickness,
                topY,
                rightX + thickness,
                bottomY,
                paint
        );

        Path u = new Path();
        RectF outer = new RectF(
                leftX - thickness,
                topY - radius - thickness,
                rightX + thickness,
                radius + topY + thickness
        );
        RectF inner = new RectF(
                leftX + thickness,
                topY - radius + thickness,
                rightX - thickness,
                radius + topY - thickness
        );

        // The band starts on the outer ring's right edge and sweeps -180° over the top to its left
        // edge. It then crosses to the inner ring and sweeps back along it to close. Both rings
        // are offset by ±thickness from radius.
        u.moveTo(rightX + thickness, topY);
        u.arcTo(outer, 0, -180, false);
        u.lineTo(leftX + thickness, topY);
        u.arcTo(inner, 180, 180, false);
        u.close();
        canvas.drawPath(u, paint);

        // The head is 3x thickness wide on each side and 4x thickness deep (7.2 and 9.6 at size
        // 40), with its point at (leftX, bottomY).
        float headHalf = thickness * 3f;
        float headDepth = thickness * 4f;

        Path arrow = new Path();
        arrow.moveTo(leftX, bottomY);
        arrow.lineTo(leftX - headHalf, bottomY - headDepth);
        arrow.lineTo(leftX + headHalf, bottomY - headDepth);
        arrow.close();
        canvas.drawPath(arrow, paint);

        canvas.drawRect(
                leftX - thickness,
                topY,
                leftX + thickness,
                bottomY,
                paint
        );
    }
}
