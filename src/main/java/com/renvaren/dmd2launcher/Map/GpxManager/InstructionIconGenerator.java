/*
 * Turns a navigation instruction string into a square icon bitmap. getTypeFromName maps the string
 * to an InstructionType, and parseExitNumber pulls an exit number from roundabout strings.
 * createIcon then paints a grey ring around a navy disc and calls one draw routine for that type.
 * Every routine derives its geometry from the pixel size as fractions measured from the centre, so
 * icons scale with sizePx. One Paint is created per icon and passed down, and each routine sets
 * the colour and style it needs before drawing. The two public methods differ only in returning a
 * plain Android bitmap or wrapping it for vtm.
 */
package com.renvaren.dmd2launcher.Map.GpxManager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.oscim.android.canvas.AndroidBitmap;

/**
 * Generates HUD style turn-by-turn instruction icons.
 *
 * Visual style:
 *   - Circle-in-circle: outer dark-grey ring + inner dark-navy fill
 *   - Thick white arrow (narrow neck, fat triangle head, flat tail)
 *   - All coordinates expressed as fractions of the icon size
 */
public class InstructionIconGenerator {

    private static final int COLOR_CIRCLE_BORDER = 0xFF222222;
    private static final int COLOR_CIRCLE_FILL   = 0xFF1A1A2E;
    private static final int COLOR_ARROW         = 0xFFFFFFFF;
    private static final int COLOR_ARROW_ORANGE  = 0xFFFFA500;


    /**
     * Radii as fractions of the icon size; the visible ring between them is 0.06 of the size, so a
     * 100 px icon gets a 6 px dark ring around a navy disc of radius 42 px.
     */
    private static final float CIRCLE_OUTER_R  = 0.480f;
    private static final float CIRCLE_INNER_R  = 0.420f;

    // Arrow dimensions (fractions of icon size)
    private static final float ARROW_TIP_OFFSET    = 0.28f;
    /**
     * Vertical offsets from the centre: the tip sits 0.28 above it, the head's flat back 0.02
     * below and the tail 0.22 below, so on a 100 px icon the up-arrow spans y = 22 to y = 72 with
     * the head ending at y = 52.
     */
    private static final float ARROW_MID_OFFSET   = 0.02f;
    private static final float ARROW_BOTTOM_OFFSET    = 0.22f;

    /**
     * Half-widths, so at 100 px the head is 36 px across and the neck 14 px.
     */
    private static final float ARROW_HEAD_HALF_W   = 0.180f;
    private static final float ARROW_SHAFT_HALF_W  = 0.070f;


    /**
     * Result of getTypeFromName; UNKNOWN covers null and unrecognised text and is drawn as a
     * straight arrow, and ROUNDABOUT is the only type whose drawing uses an exit number.
     */
    public enum InstructionType {
        LEFT,
        RIGHT,
        SLIGHT_LEFT,
        SLIGHT_RIGHT,
        SHARP_LEFT,
        SHARP_RIGHT,
        KEEP_LEFT,
        KEEP_RIGHT,
        U_TURN,
        ROUNDABOUT,
        STRAIGHT,
        EXIT_RIGHT,
        EXIT_LEFT,
        DESTINATION,
        UNKNOWN
    }

    /** Android Bitmap version. */
    public static Bitmap getAndroidBitmap(int sizePx, String instruction) {
        InstructionType type     = getTypeFromName(instruction);
        // The exit number is parsed only for roundabout strings; every other type passes 0, which
        // createIcon reads only in the ROUNDABOUT case.
        int             exitNum  = (type == InstructionType.ROUNDABOUT && instruction != null)
                                   ? parseExitNumber(instruction) : 0;
        return createIcon(sizePx, type, exitNum);
    }

    /** vtm Bitmap version. */
    public static org.oscim.backend.canvas.Bitmap getIconBitmap(int sizePx, String instruction) {
        InstructionType    type    = getTypeFromName(instruction);
        int                exitNum = (type == InstructionType.ROUNDABOUT && instruction != null)
                                     ? parseExitNumber(instruction) : 0;
        Bitmap             andBmp  = createIcon(sizePx, type, exitNum);
        // Same drawing as getAndroidBitmap, wrapped in vtm's Android bitmap adapter so vtm code
        // can use it.
        return new AndroidBitmap(andBmp);
    }


    private static Bitmap createIcon(int size, InstructionType type, int exitNum) {
        // A new ARGB_8888 bitmap starts fully transparent, so the corners outside the outer circle
        // stay see-through; a size of zero or less makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c   = new Canvas(bmp);
        float  cx  = size / 2.0f;
        float  cy  = size / 2.0f;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        p.setColor(COLOR_CIRCLE_BORDER);
        p.setStyle(Paint.Style.FILL);
        // The outer disc is drawn first and the inner disc on top of it, which leaves only a ring
        // of the border colour visible.
        c.drawCircle(cx, cy, size * CIRCLE_OUTER_R, p);

        p.setColor(COLOR_CIRCLE_FILL);
        c.drawCircle(cx, cy, size * CIRCLE_INNER_R, p);

        p.setColor(COLOR_ARROW);
        p.setStyle(Paint.Style.FILL);

        // Each case draws once with the shared paint; plain turns reuse the up-arrow at an angle,
        // while keep, exit, U-turn, roundabout and destination have their own shapes.
        switch (type) {
            case LEFT:
                drawArrowRotated(c, size, p, -90f);
                break;
            case RIGHT:
                drawArrowRotated(c, size, p,  90f);
                break;
            case SLIGHT_LEFT:
                drawArrowRotated(c, size, p, -45f);
                break;
            case SLIGHT_RIGHT:
                drawArrowRotated(c, size, p,  45f);
                break;
            case SHARP_LEFT:
                // Sharp turns are drawn orange, and the paint is set back to white afterwards.
                p.setColor(COLOR_ARROW_ORANGE);
                drawArrowRotated(c, size, p, -135f);
                p.setColor(COLOR_ARROW);
                break;
            case SHARP_RIGHT:
                p.setColor(COLOR_ARROW_ORANGE);
                drawArrowRotated(c, size, p, 135f);
                p.setColor(COLOR_ARROW);
                break;
            case KEEP_LEFT:
                drawKeepArrow(c, size, p, true);
                break;
            case KEEP_RIGHT:
                drawKeepArrow(c, size, p, false);
                break;
            case U_TURN:
                drawUturnArrow(c, size, p);
                break;
            case ROUNDABOUT:
                drawRoundaboutArrow(c, size, p, exitNum);
                break;
            case STRAIGHT:
                drawArrowRotated(c, size, p, 0f);
                break;
            case EXIT_LEFT:
                // EXIT_LEFT passes right = false, which becomes sign -1 inside drawExitArrow.
                drawExitArrow(c, size, p, false);
                break;
            case EXIT_RIGHT:
                drawExitArrow(c, size, p, true);
                break;
            case DESTINATION:
                drawDestinationFlag(c, size, p);
                break;
            // Only UNKNOWN reaches here, since every other constant has its own case; it gets the
            // straight-up arrow.
            default:
                drawArrowRotated(c, size, p, 0f);
                break;
        }

        return bmp;
    }


    /**
     * Draws a narrow-neck arrow pointing straight up, rotated by
     * {@code angle} degrees (0=up, 90=right, 180=down, -90=left).
     */
    private static void drawArrowRotated(Canvas c, int size, Paint p, float angle) {
        float cx    = size / 2.0f;
        float cy    = size / 2.0f;
        float sz    = size;

        // build the path pointing straight up, centred on the icon centre
        Path path   = buildArrowPath(cx, cy, sz);

        // Android's canvas has y pointing down, so positive angles turn clockwise on screen: 90
        // points the arrow right and -45 gives slight left. Zero skips the matrix because the path
        // already points up.
        if (angle != 0f) {
            // rotate path around icon centre
            Matrix m = new Matrix();
            m.setRotate(angle, cx, cy);
            path.transform(m);
        }

        c.drawPath(path, p);
    }

    /**
     * Builds the narrow-neck arrow path pointing straight UP.
     *
     * Shape:
     *
     *        tip                   ← tip point at top
     *       /   \
     *      head  \                ← fat triangle head
     *       |     |
     *      neck   neck             ← thin parallel shaft
     *       |     |
     *       base  base             ← flat tail
     */
    private static Path buildArrowPath(float cx, float cy, float sz) {
        // The outline runs tip, right head corner, right neck, right tail corner, left tail
        // corner, left neck and left head corner, then closes back to the tip. Head corners and
        // neck tops share headY, which gives the head its flat back.
        float tipY   = cy - ARROW_TIP_OFFSET   * sz;
        float headY  = cy + ARROW_MID_OFFSET * sz;
        float baseY  = cy + ARROW_BOTTOM_OFFSET * sz;

        float headX  = cx + ARROW_HEAD_HALF_W  * sz;
        float shaftX = cx + ARROW_SHAFT_HALF_W * sz;

        Path path = new Path();
        path.moveTo(cx,     tipY);    // tip
        path.lineTo(headX,  headY);   // right head lateral
        path.lineTo(shaftX, headY);   // right neck top
        path.lineTo(shaftX, baseY);   // right base corner
        path.lineTo(cx - ARROW_SHAFT_HALF_W * sz, baseY);  // left base corner
        path.lineTo(cx - ARROW_SHAFT_HALF_W * sz, headY);  // left neck top
        path.lineTo(cx - ARROW_HEAD_HALF_W  * sz, headY);  // left head lateral
        path.close();
        return path;
    }

    // ─── keep left / keep right ──────────────────────────────
    /**
     * Keep-left/right: faint lead-in line from below the centre towards the opposite side,
     * plus a bold arrow leaning towards the side to keep to.
     */
    private static void drawKeepArrow(Canvas c, int size, Paint p, boolean keepLeft) {
        float cx  = size / 2.0f;
        float cy  = size / 2.0f;
        float sz  = size;
        float sign = keepLeft ? -1f : 1f; // -1 = left, 1 = right

        float startX = cx;
        float startY = cy + (ARROW_BOTTOM_OFFSET) * sz;


        p.setColor(0x55FFFFFF);   // faint white
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(sz * 0.090f);
        p.setStrokeCap(Paint.Cap.BUTT);
        
        // The faint lead-in ends on the side opposite the arrow: for keep left at 100 px it runs
        // from (50,72) to (66,26) with a 9 px semi-transparent stroke.
        float lx = cx - 0.16f * sz * sign;
        float ly = cy - 0.24f * sz;

        c.drawLine(startX, startY, lx, ly, p);

        // ── Bold arrow pointing in sign direction ────────
        float arrowTipX = cx + ARROW_HEAD_HALF_W * sz * sign;
        // The tip is offset towards the side to keep to; for keep left at 100 px it lands at
        // (32,22), while the shaft starts at the base point (50,72).
        float arrowTipY = cy - ARROW_TIP_OFFSET   * sz;
        float arrowBaseX = cx;
        float arrowBaseY = cy + ARROW_BOTTOM_OFFSET * sz;


        p.setColor(COLOR_ARROW);
        p.setStyle(Paint.Style.FILL);

        float dx = arrowTipX - arrowBaseX;
        float dy = arrowTipY - arrowBaseY;
        // dy is always -0.5 of the size, so len is nonzero for any positive size; in the keep-left
        // example dx = -18, dy = -50 and len is about 53.1.
        float len = (float) Math.sqrt(dx * dx + dy * dy);

        float ux = dx / len, uy = dy / len;
        // (ux,uy) is the unit direction from base to tip and (px,py) its perpendicular, used to
        // push outline points sideways; in the keep-left example the perpendicular is about (0.94,
        // -0.34).
        float px = -uy, py = ux;

        // head starts 45 % of the way from base to tip
        float midX = dx * 0.45f + arrowBaseX;
        // In the keep-left example this puts the head's back at about (41.9, 49.5).
        float midY = dy * 0.45f + arrowBaseY;

        // Head corners sit 0.14 of the size on either side of that point and the shaft 0.05, so at
        // 100 px the head is 28 px across the axis and the shaft 10 px.
        float arrowBack = 0.14f * sz;

        float shaftHalf = 0.05f * sz;

        // The polygon goes tip, one head corner, one neck point and one base corner, then mirrors
        // back along the other side. The paint is white FILL by now, so the stroke settings used
        // for the lead-in do not affect it.
        Path head = new Path();
        head.moveTo(arrowTipX, arrowTipY);

        head.lineTo(
                midX + px * arrowBack,
                midY + py * arrowBack
        );
        head.lineTo(
                midX + px * shaftHalf,
                midY + py * shaftHalf
        );
        head.lineTo(
                startX + px * shaftHalf,
                startY + py * shaftHalf
        );
        head.lineTo(startX - px * shaftHalf,
                startY - py * shaftHalf
        );
        head.lineTo(
                midX - px * shaftHalf,
                midY - py * shaftHalf
        );
        head.lineTo(
                midX - px * arrowBack,
                midY - py * arrowBack
        );

        head.close();
        c.drawPath(head, p);
    }

    // ─── U-turn ──────────────────────────────────────────────
    /**
     * U-turn arrow: right leg going up, semicircular arc at the top,
     * left leg coming down into an arrowhead.
     */
    private static void drawUturnArrow(Canvas c, int size, Paint p) {
        float cx = size / 2.0f;
        float cy = size / 2.0f;
        float sz = size;

        // At 100 px the body is 10 px thick and the arrowhead 28 px wide. The centreline arc has a
        // radius of 12 px, so the outer and inner arcs have radii 17 and 7, and the legs are
        // centred at x = 62 and x = 38.
        float halfLw = 0.05f * sz;              // half stroke width
        float headW = 0.14f * sz;               // arrowhead half-width

        float arcR   = 0.120f * sz;             // arc radius
        float outerR = arcR + halfLw;
        float innerR = arcR - halfLw;

        float rX     = cx + arcR;               // right leg centre-x
        float lX     = cx - arcR;               // left  leg centre-x

        // At 100 px the arc centre is at y = 42 and the right leg ends at y = 72. headBaseY lies
        // 40 % of the way from 62 to the tip at 78, which is 68.4. The left leg stops there so the
        // arrowhead joins it flush.
        float topY   = cy - 0.08f  * sz;
        float rBotY  = cy + 0.22f * sz;         // right leg ends here (plain line)
        float lBotY  = topY + 0.20f * sz;
        float lTipY  = topY + 0.36f * sz;       // left leg tip (arrowhead)
        float headBaseY = lBotY + (lTipY - lBotY) * 0.4f; // arrowhead base

        float arcCx       = cx;
        float arcCy       = topY;

        p.setStyle(Paint.Style.FILL);

        // U-shaped body: outer edge up the right leg, over the arc and down the left leg,
        // then back along the inner edge
        Path rightLeg = new Path();
        rightLeg.moveTo(rX + halfLw, rBotY);
        rightLeg.lineTo(rX + halfLw, topY);  // goes up to arc
        // A sweep of -180 from angle 0 runs counter-clockwise on screen (y grows down) from the
        // right end over the top to the left end; forceMoveTo false joins it to the line before.
        rightLeg.arcTo(new RectF(arcCx - outerR, arcCy - outerR, arcCx + outerR, arcCy + outerR), 0, -180, false);
        // down the outer side of the left leg
        rightLeg.lineTo(lX - halfLw, headBaseY);
        rightLeg.lineTo(lX + halfLw, headBaseY);
        // Up the inner side of the left leg; the inner arc that follows starts at its left end and
        // sweeps +180 clockwise over the top, tracing back along the inside of the U.
        rightLeg.lineTo(lX + halfLw, topY);
        // inner arc back
        rightLeg.arcTo(new RectF(arcCx - innerR, arcCy - innerR, arcCx + innerR, arcCy + innerR), 180, 180, false);
        rightLeg.lineTo(rX - halfLw, rBotY);
        rightLeg.close();

        c.drawPath(rightLeg, p);

        // Arrowhead below left leg (pointing down)
        Path ah = new Path();
        // At 100 px the tip is at (38,78) below the left leg, with base corners 14 px either side
        // at y = 68.4.
        ah.moveTo(lX,          lTipY);
        ah.lineTo(lX + headW,  headBaseY);
        ah.lineTo(lX - headW,  headBaseY);
        ah.close();
        c.drawPath(ah, p);
    }

    // ─── roundabout ──────────────────────────────────────────
    /**
     * Small HUD-style roundabout indicator:
     *  - Dashed outer ring
     *  - Bold exit number inside
     */
    private static void drawRoundaboutArrow(Canvas c, int size, Paint p, int exitNum) {
        float cx = size / 2.0f;
        float cy = size / 2.0f;
        float sz = size;
        float lw = sz * 0.07f;      // bold stroke width

        // Dashed outer ring
        p.setColor(COLOR_ARROW);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(lw);
        // Dashes are 0.1 of the size long with gaps equal to the stroke width: 10 px on and 7 px
        // off at 100 px. The 30 px ring plus half its stroke reaches 33.5 px, inside the navy
        // disc.
        float[] dash = { sz * 0.100f, lw };
        p.setPathEffect(new DashPathEffect(dash, 0f));
        c.drawCircle(cx, cy, sz * 0.300f, p);
        // Clearing the effect keeps the dash pattern off the text drawn next.
        p.setPathEffect(null);

        // Exit number (large, bold)
        String num = String.valueOf(Math.max(1, exitNum));
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.CENTER);
        // Exit numbers below 1 are shown as 1. One digit gets text 0.32 of the size and two or
        // more get 0.24, so "3" is 32 px and "12" is 24 px on a 100 px icon.
        float textSize = sz * (num.length() <= 1 ? 0.32f : 0.24f);
        p.setTextSize(textSize);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Paint.FontMetrics fm = p.getFontMetrics();
        // Ascent is negative and descent positive, so the baseline moves down by minus half their
        // sum, centring the glyph box on cy; with ascent -30 and descent 8 at 100 px the baseline
        // lands at 61.
        float textY = cy - (fm.ascent + fm.descent) / 2f;
        c.drawText(num, cx, textY, p);
        // Restores the default alignment on the shared paint.
        p.setTextAlign(Paint.Align.LEFT);
    }


    /**
     * Exit arrow: faint straight trunk plus a bold arrow branching off to the left or right.
     */
    private static void drawExitArrow(Canvas c, int size, Paint p, boolean right) {
        float cx  = size / 2.0f;
        float cy  = size / 2.0f;
        float sz  = size;
        float sign = right ? 1f : -1f;

        float startX = cx;
        float startY = cy + (ARROW_BOTTOM_OFFSET) * sz;

        // Thin faint trunk
        p.setColor(0x55FFFFFF);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(sz * 0.090f);
        p.setStrokeCap(Paint.Cap.BUTT);
        // The faint trunk runs straight up the centre from tail level to tip level: (50,72) to
        // (50,22) at 100 px.
        c.drawLine(cx, startY, cx, cy - ARROW_TIP_OFFSET * sz, p);

        // Arrow tip pointing sideways
        float arrowTipX = cx + sign * sz * 0.24f;
        // For exit right at 100 px the tip is at (74,26), so dx = 24, dy = -46 and the length is
        // about 51.9, nonzero for any positive size.
        float arrowTipY = cy - 0.24f * sz;
        float arrowBaseX = cx;
        float arrowBaseY = cy + ARROW_BOTTOM_OFFSET * sz;

        p.setColor(COLOR_ARROW);
        p.setStyle(Paint.Style.FILL);

        float dx = arrowTipX - arrowBaseX;
        float dy = arrowTipY - arrowBaseY;
        float len = (float) Math.sqrt(dx * dx + dy * dy);

        float ux = dx / len, uy = dy / len;
        float px = -uy, py = ux;

        // head starts 45 % of the way from base to tip
        float midX = dx * 0.45f + arrowBaseX;
        float midY = dy * 0.45f + arrowBaseY;

        float arrowBack = 0.14f * sz;

        float shaftHalf = 0.05f * sz;

        // Same outline construction as the keep arrow; only the tip position differs.
        Path head = new Path();
        head.moveTo(arrowTipX, arrowTipY);

        head.lineTo(
                midX + px * arrowBack,
                midY + py * arrowBack
        );
        head.lineTo(
                midX + px * shaftHalf,
                midY + py * shaftHalf
        );
        head.lineTo(
                startX + px * shaftHalf,
                startY + py * shaftHalf
        );
        head.lineTo(startX - px * shaftHalf,
                startY - py * shaftHalf
        );
        head.lineTo(
                midX - px * shaftHalf,
                midY - py * shaftHalf
        );
        head.lineTo(
                midX - px * arrowBack,
                midY - py * arrowBack
        );

        head.close();
        c.drawPath(head, p);
    }

    /** Simple checkered destination flag. */
    private static void drawDestinationFlag(Canvas c, int size, Paint p) {
        float cx = size / 2.0f;
        float cy = size / 2.0f;
        float sz = size;

        // At 100 px the pole stands at x = 40 from y = 72 up to y = 26 and is 4 px wide.
        float poleX   = cx - sz * 0.10f;
        float poleTop = cy - sz * 0.24f;
        float poleBot = cy + sz * 0.22f;

        // Pole
        p.setColor(COLOR_ARROW);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(sz * 0.040f);
        p.setStrokeCap(Paint.Cap.BUTT);
        c.drawLine(poleX, poleBot, poleX, poleTop, p);

        // Flag body (3×2 checkerboard)
        float fw  = poleBot - poleX;
        // Because cx equals cy, fw comes to 0.32 of the size and fh to 0.26, so at 100 px the flag
        // is 32 by 26 px and each of the six cells is about 10.7 by 13 px.
        float fh  = cy + sz * 0.02f - poleTop;
        float cw  = fw / 3f;
        float ch  = fh / 2f;
        p.setStyle(Paint.Style.FILL);
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                float cx2 = poleX + col * cw;
                float cy2 = poleTop + row * ch;
                // Cells whose row + col is even are white and the rest dark grey, so the cell at
                // the pole top is white.
                p.setColor((row + col) % 2 == 0 ? COLOR_ARROW : 0xFF444444);
                c.drawRect(cx2, cy2, cx2 + cw, cy2 + ch, p);
            }
        }
    }

    // ─── type mapping ────────────────────────────────────────

    private static InstructionType getTypeFromName(String name) {
        // Matching is exact and case-sensitive, so "Left" or a string with extra spaces falls to
        // UNKNOWN.
        if (name == null) return InstructionType.UNKNOWN;
        switch (name) {
            case "left":            return InstructionType.LEFT;
            case "sharp left":      return InstructionType.SHARP_LEFT;
            case "slight left":     return InstructionType.SLIGHT_LEFT;
            case "right":           return InstructionType.RIGHT;
            case "sharp right":     return InstructionType.SHARP_RIGHT;
            case "slight right":    return InstructionType.SLIGHT_RIGHT;
            case "straight":
            case "keep straight":   return InstructionType.STRAIGHT;
            case "keep left":       return InstructionType.KEEP_LEFT;
            case "keep right":      return InstructionType.KEEP_RIGHT;
            case "u-turn":          return InstructionType.U_TURN;
            case "exit right":      return InstructionType.EXIT_RIGHT;
            case "exit left":       return InstructionType.EXIT_LEFT;
            case "finish":
            case "Route Destination":
            case "destination":     return InstructionType.DESTINATION;
            default:
                // Any other string beginning "Take exit", such as "Take exit 2", is treated as a
                // roundabout.
                if (name.startsWith("Take exit")) return InstructionType.ROUNDABOUT;
                return InstructionType.UNKNOWN;
        }
    }

    private static int parseExitNumber(String instruction) {
        if (instruction == null) return 1;
        try {
            // Every digit in the string is kept and joined, so "Take exit 2" gives "2"; a string
            // without digits falls through to 1.
            String digits = instruction.replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) {
                // A digit run too large for an int throws NumberFormatException, which is caught
                // and gives 1; a parsed 0 also becomes 1.
                int n = Integer.parseInt(digits);
                return n >= 1 ? n : 1;
            }
        } catch (NumberFormatException ignored) { }
        return 1;
    }
}
