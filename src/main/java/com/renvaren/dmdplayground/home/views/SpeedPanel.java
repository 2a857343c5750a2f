/*
 * Builds a rounded dashboard panel that shows the current speed, a segmented speed bar, the posted
 * limit sign and a position marker with a distance for an active SpeedCameraDetector approach. The
 * constructor lays out one horizontal row: a sign frame, a weighted SpeedBarView and a marker
 * column. Callers push data in through onLocationChanged, setSpeedLimitSign, setStreetName and
 * setNavigationState. The panel keeps currentSpeed and currentLimit so that each of the two speed
 * setters can hand both values to the bar, which repaints only when one of them changes. The inner
 * bar view reads the panel's color fields and compact flag each time it draws, and reset reloads
 * those colors and rebuilds the background.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.map.Interpolation;
import com.renvaren.dmdplayground.map.SpeedCameraDetector;
import com.renvaren.dmdplayground.map.SpeedUtils;
import com.renvaren.dmdplayground.map.views.PositionMarkerView;
import com.renvaren.dmdplayground.map.views.SpeedLimitSign;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Objects;

public class SpeedPanel implements Lifecycle {

    /**
     * Both flags start false, and their setters return early when the value is unchanged.
     * Assigning these public fields directly therefore skips the visibility and padding changes
     * the setters make.
     */
    public boolean gaugeHidden = false;
    public boolean compact = false;

    public final FrameLayout root;
    public final Context context;
    public final LinearLayout container;
    public final SpeedLimitSign speedLimitSign;
    public final SpeedBarView speedBar;
    public final FrameLayout signFrame;
    public final PositionMarkerView positionMarker;
    public final LinearLayout markerColumn;
    public final TextView distanceText;
    /**
     * Holds the three colors of the top-left to bottom-right body gradient, refilled by
     * loadColors.
     */
    public int[] backgroundColors;
    public int textColor, secondaryTextColor, trackColor;
    /**
     * currentLimit of -1 means no confirmed limit. The limit is in the same unit as currentSpeed,
     * because the bar converts both with toSpeedValue.
     */
    public float currentSpeed=0;
    public int currentLimit=-1;

    public SpeedPanel(Context ctx) {
        this.context = ctx;
        // loadColors must run before applyBackground, since the body gradient is built from
        // backgroundColors.
        loadColors();
        root = new FrameLayout(ctx);
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        applyBackground();
        /* ── Horizontal container: [Sign] [SpeedBar] [Marker] ── */
        container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Sets 14 px of horizontal and 8 px of vertical scaled padding. setCompactMode rewrites
        // this with 4 px horizontal when compact.
        int hp = DisplayUtils.getScaledPx(14), vp = DisplayUtils.getScaledPx(8);
        container.setPadding(hp, vp, hp, vp);
        root.addView(container);

        /* ── Speed limit sign (left) ── */
        signFrame = new FrameLayout(ctx);
        // An 80 px frame holds a 76 px sign centered inside it, leaving 2 px on each side.
        LinearLayout.LayoutParams signFrameLp = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(80),
                DisplayUtils.getScaledPx(80));
        signFrameLp.gravity = Gravity.CENTER;
        signFrame.setLayoutParams(signFrameLp);

        speedLimitSign = new SpeedLimitSign(ctx);
        FrameLayout.LayoutParams signLp = new FrameLayout.LayoutParams(
                DisplayUtils.getScaledPx(76),
                DisplayUtils.getScaledPx(76));
        signLp.gravity = Gravity.CENTER;
        speedLimitSign.setLayoutParams(signLp);
        speedLimitSign.setShowNoneState(true);
        signFrame.addView(speedLimitSign);
        container.addView(signFrame);

        /* ── Speed bar ── */
        speedBar = new SpeedBarView(ctx);
        // Width 0 with weight 1 gives the bar all the width left after the two 80 px side columns
        // and its own 10 px margins.
        LinearLayout.LayoutParams speedLp = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f);
        int hMargin = DisplayUtils.getScaledPx(10);
        speedLp.setMargins(hMargin, 0, hMargin, 0);
        speedBar.setLayoutParams(speedLp);
        container.addView(speedBar);

        /* ── Position marker and distance (right) ── */
        markerColumn = new LinearLayout(ctx);
        markerColumn.setOrientation(LinearLayout.VERTICAL);
        markerColumn.setGravity(Gravity.CENTER);
        // The marker column uses the same 80 px square as the sign frame, so the bar stays
        // centered between them.
        LinearLayout.LayoutParams posFrameLp = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(80),
                DisplayUtils.getScaledPx(80));
        posFrameLp.gravity = Gravity.CENTER;
        markerColumn.setLayoutParams(posFrameLp);

        positionMarker = new PositionMarkerView(ctx);
        LinearLayout.LayoutParams markerLp = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(48),
                DisplayUtils.getScaledPx(48));
        markerLp.gravity = Gravity.CENTER_HORIZONTAL;
        positionMarker.setLayoutParams(markerLp);
        positionMarker.setShowNoneState(true);
        markerColumn.addView(positionMarker);
        distanceText = new TextView(ctx);
        // Uses the same red as the needle and the over-limit speed color.
        distanceText.setTextColor(0xFFFF5252);
        distanceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(16f));
        distanceText.setTypeface(FontLoader.getDefaultTypeface(ctx));
        FontLoader.applyTextFlags(distanceText);
        distanceText.setMaxLines(1);
        distanceText.setIncludeFontPadding(false);
        LinearLayout.LayoutParams distLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        distLp.gravity = Gravity.CENTER_HORIZONTAL;
        distLp.topMargin = DisplayUtils.getScaledPx(2);
        distanceText.setLayoutParams(distLp);
        // Stays hidden until setNavigationState receives an active approach.
        distanceText.setVisibility(View.GONE);
        markerColumn.addView(distanceText);
        container.addView(markerColumn);
    }

    @Override
    public void reset() {
        loadColors();
        applyBackground();
        speedBar.invalidate();
        speedLimitSign.reset();
        positionMarker.reset();
    }

    private void applyBackground() {
        // Layers a radial glow over the body, and both use the same 12 px corner radius so the
        // glow does not spill past the rounded corners.
        GradientDrawable body = new GradientDrawable(GradientDrawable.Orientation.TL_BR, backgroundColors);
        body.setCornerRadius(DisplayUtils.getScaledPx(12));
        GradientDrawable glow = new GradientDrawable();
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The first two entries OR alpha bytes 0x2e and 0x0c into the primary color, fading from
        // the glow's center outward. The third entry keeps whatever alpha getPrimaryColorNoAlpha
        // returns.
        glow.setColors(new int[] {
                0x2e000000 | ThemeManager.getPrimaryColorNoAlpha(),
                0xc000000 | ThemeManager.getPrimaryColorNoAlpha(),
                ThemeManager.getPrimaryColorNoAlpha()
        });
        // The center at (0.5, 0.9) places the glow near the bottom middle of the panel.
        glow.setGradientCenter(0.5f, 0.9f);
        glow.setGradientRadius(DisplayUtils.getScaledPx(300));
        glow.setCornerRadius(DisplayUtils.getScaledPx(12));
        root.setBackground(new LayerDrawable(new Drawable[] { body, glow }));
    }

    private void loadColors() {
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        secondaryTextColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        trackColor = ThemeManager.resolveColor(0xFF233046, ThemeManager.getDividerColor());
        int card = ThemeManager.getCardColor();
        // In a dark theme the body is a flat card color; otherwise it is a fixed three-step
        // gradient.
        backgroundColors = ThemeManager.isDark() ? new int[] { card, card, card }
                : new int[] { 0xFF151D2C, 0xFF10161F, 0xFF0C111B };
    }

    public static int getThemeAccent() {return ThemeManager.getPrimaryColor();}
    public View getView() {return root;}

    public void setStreetName(String name) {speedBar.setStreet(name);}
    public void setNavigationState(SpeedCameraDetector.Approach approach) {
        // A null or inactive approach fades the marker out and removes the distance line. Dividing
        // by 1000 hands kilometers to formatDistance, so 850 m becomes 0.85.
        if (approach != null && approach.active) {
            positionMarker.show(approach);
            distanceText.setText(UnitUtils.formatDistance(approach.distanceMeters / 1000.0));
            distanceText.setVisibility(View.VISIBLE);
        } else {
            positionMarker.fadeOut();
            distanceText.setVisibility(View.GONE);
        }
    }
    public void setSpeedLimitSign(Interpolation.SpeedLimitEvent e) {
        // Only a confirmed event with a positive limit whose source is "maxspeed" is shown.
        // Anything else resets currentLimit to -1 and hides the sign.
        if (e != null
                && e.limit > 0
                && e.confirmed
                && "maxspeed".equals(e.source)) {
            currentLimit = e.limit;
            speedLimitSign.setSpeedLimit(currentLimit);
        } else {
            currentLimit = -1;
            speedLimitSign.hide();
        }
        // Runs in both branches, so the needle and speed colors follow the new limit without
        // waiting for the next location fix.
        speedBar.setSpeed(currentSpeed, currentLimit);
    }
    /**
     * Repaints without changing any state; the bar rereads UnitUtils on every draw.
     */
    public void refresh() {speedBar.invalidate(); speedLimitSign.refreshText();}
    public void setGaugeHidden(boolean hidden) {
        // GONE, not INVISIBLE, frees the side columns' space so the weighted bar widens into it.
        if (gaugeHidden == hidden) return;
        gaugeHidden = hidden;
        signFrame.setVisibility(hidden ? View.GONE : View.VISIBLE);
        markerColumn.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }
    public void setCompactMode(boolean compact) {
        if (this.compact == compact) return;
        this.compact = compact;
        DisplayUtils.configureLinearLayout(container, compact);
        // Compact mode narrows the horizontal padding from 14 to 4 scaled px.
        int hp = DisplayUtils.getScaledPx(compact ? 4 : 14), vp = DisplayUtils.getScaledPx(8);
        container.setPadding(hp, vp, hp, vp);
        ViewGroup.LayoutParams speedLp = speedBar.getLayoutParams();
        // Compact mode removes the side margins and adds 5 px above and below (half of 10). Normal
        // mode restores the 10 px side margins. setLayoutParams is called again so the changed
        // margins take effect.
        if (speedLp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams speedLinearLp = (LinearLayout.LayoutParams) speedLp;
            int hMargin = DisplayUtils.getScaledPx(10);
            if (compact) speedLinearLp.setMargins(0, hMargin / 2, 0, hMargin / 2);
            else speedLinearLp.setMargins(hMargin, 0, hMargin, 0);
            speedBar.setLayoutParams(speedLinearLp);
        }
        // Forces a redraw, because onDraw picks between the stacked and side-by-side speed layouts
        // from the compact flag.
        speedBar.invalidate();
    }

    public void onLocationChanged(Location location){
        // Stores the speed so that a later setSpeedLimitSign can pass it along with the new limit.
        currentSpeed = SpeedUtils.locationSpeedKmh(location);
        speedBar.setSpeed(currentSpeed, currentLimit);
    }

    /**
     * As a non-static inner class, it reads the panel's trackColor, textColor, secondaryTextColor
     * and compact fields while drawing.
     */
    public class SpeedBarView extends View {
        public float speed = 0f;
        public int speedLimit = -1;
        public String street;
        public final Paint speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint limitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public SpeedBarView(Context context) {
            super(context);
            speedPaint.setTypeface(FontLoader.getDefaultTypeface(context));
            speedPaint.setTextAlign(Paint.Align.CENTER);
            unitPaint.setTypeface(FontLoader.getDefaultRegular(context));
            unitPaint.setTextAlign(Paint.Align.LEFT);
            labelPaint.setTypeface(FontLoader.getDefaultRegular(context));
            labelPaint.setTextAlign(Paint.Align.CENTER);
            fillPaint.setStyle(Paint.Style.FILL);
            needlePaint.setColor(0xFFFF5252);
            needlePaint.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
            needlePaint.setStrokeCap(Paint.Cap.ROUND);
            limitPaint.setColor(0xFFFF5252);
            limitPaint.setTypeface(FontLoader.getDefaultTypeface(context));
            limitPaint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Uses exact float comparison, so only an unchanged speed and limit skip the repaint.
         */
        public void setSpeed(float speed, int limit) {
            if (this.speed == speed && this.speedLimit == limit) return;
            this.speed = speed;
            this.speedLimit = limit;
            invalidate();
        }

        public void setStreet(String name) {
            // Turning empty into null makes "" and null compare equal, and lets onDraw's street ==
            // null test cover both.
            if (name == null || name.isEmpty()) name = null;
            if (Objects.equals(name, street)) return;
            street = name;
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            // Nothing is drawn before layout has given the view a size.
            if (w <= 0 || h <= 0) return;

            UnitUtils u = UnitUtils.getInstance();
            // The bar is 16% of the view height, clamped between 14 and 22 scaled px. At scale 1,
            // h=100 gives 16, while h=200 gives 32, clamped to 22.
            float barHeight = Math.max(DisplayUtils.getScaledPx(14), Math.min(DisplayUtils.getScaledPx(22), h * 0.16f));
            float barBottom = h - DisplayUtils.getScaledPx(2);
            float barTop = barBottom - barHeight;
            // The street name replaces the bar unless a limit is known and the speed is near or above it
            if ((speedLimit > 0 && getSpeedColor(0) != 0) || street == null) {
                float segmentGap = DisplayUtils.getScaledPx(4);
                // Uses at least 10 segments, or one per 26 px, with 180 as full scale. For
                // example, w=520 gives 20 segments, each (520 − 76) / 20 = 22.2 px wide; at speed
                // 90, round(20 × 0.5) = 10 segments light up.
                int segmentCount = Math.max(10, w / DisplayUtils.getScaledPx(26));
                float segmentWidth = (w - segmentGap * (segmentCount - 1)) / segmentCount;
                int activeSegments = Math.round(segmentCount * Math.max(0f, Math.min(1f, speed / 180f)));
                int activeColor = getSpeedColor(getThemeAccent());
                float radius = DisplayUtils.getScaledPx(3);

                for (int i = 0; i < segmentCount; i++) {
                    fillPaint.setColor(i < activeSegments ? activeColor : trackColor);
                    float left = i * (segmentWidth + segmentGap);
                    canvas.drawRoundRect(left, barTop, left + segmentWidth, barBottom, radius, radius, fillPaint);
                }

                if (speedLimit > 0) {
                    // The needle sits at limit/180 of the width, kept 4 px from each edge. For
                    // example, limit 50 on w=520 gives x = 144.4.
                    float lx = w * Math.min(1f, speedLimit / 180f);
                    float clampedX = Math.max(DisplayUtils.getScaledPx(4), Math.min(w - DisplayUtils.getScaledPx(4), lx));
                    canvas.drawLine(clampedX,
                            barTop - DisplayUtils.getScaledPx(4),
                            clampedX,
                            barBottom + DisplayUtils.getScaledPx(2),
                            needlePaint);
                    limitPaint.setTextSize(DisplayUtils.getScaledPx(14));
                    // The limit is converted to the display unit and drawn 8 px above the bar. Its
                    // x is clamped 12 px from the edges so the centered digits are not cut off.
                    canvas.drawText(String.valueOf((int) Math.round(u.toSpeedValue(speedLimit))),
                            Math.max(DisplayUtils.getScaledPx(12), Math.min(w - DisplayUtils.getScaledPx(12), clampedX)),
                            barTop - DisplayUtils.getScaledPx(8),
                            limitPaint);
                }
            } else {
                if (street != null) {
                    labelPaint.setColor(secondaryTextColor);
                    DisplayUtils.fitTextSize(labelPaint, street,
                            w * 0.96f, barHeight * 1.05f, DisplayUtils.getScaledPx(15));
                    CharSequence label = street;
                    // fitTextSize runs first, and the name is ellipsized only if it is still wider
                    // than 96% of the view at that size.
                    if (labelPaint.measureText(label.toString()) > w * 0.96f) {
                        TextPaint textPaint = new TextPaint(labelPaint);
                        label = TextUtils.ellipsize(street, textPaint, w * 0.96f, TextUtils.TruncateAt.END);
                    }
                    // Subtracting half of ascent plus descent centers the glyphs vertically on the
                    // middle of the bar.
                    float baseline = ((barTop + barBottom) / 2f)
                            - ((labelPaint.ascent() + labelPaint.descent()) / 2f);
                    canvas.drawText(label.toString(), w / 2f, baseline, labelPaint);
                }
            }

            // The speed digits get the space above the bar minus 22 px kept for the limit label,
            // with a floor of 30 px.
            float reservedTop = barTop - DisplayUtils.getScaledPx(22);
            float speedBoxHeight = Math.max(DisplayUtils.getScaledPx(30), reservedTop);
            String speedString = String.valueOf((int)Math.round(u.toSpeedValue(speed)));
            String unitLabel = u.getSpeedUnitLabel();

            // The unit label is 16% of the speed box height, clamped between 15 and 18 scaled px.
            unitPaint.setTextSize(Math.max(DisplayUtils.getScaledPx(15), Math.min(DisplayUtils.getScaledPx(18), speedBoxHeight * 0.16f)));
            unitPaint.setColor(secondaryTextColor);
            float centerX = w / 2f;
            // Speed text is centered at 52% of the height above the bar.
            float speedCenterY = barTop * 0.52f;
            boolean stacked = compact;
            if (stacked) {
                unitPaint.setTextAlign(Paint.Align.CENTER);
                float unitHeight = unitPaint.descent() - unitPaint.ascent();
                float usableSpeedHeight = Math.max(DisplayUtils.getScaledPx(24), speedBoxHeight * 0.84f - unitHeight);
                // Fitting against "000" for speeds of up to three digits keeps the font size
                // steady as, for example, 9 becomes 10. Longer strings are fitted as they are.
                String digitSample = speedString.length() > 3 ? speedString : "000";
                DisplayUtils.fitTextSize(speedPaint, digitSample, w * 0.92f - DisplayUtils.getScaledPx(2),
                        usableSpeedHeight, DisplayUtils.getScaledPx(24));
                speedPaint.setColor(getSpeedColor(textColor));

                float speedHeight = speedPaint.descent() - speedPaint.ascent();
                float groupHeight = speedHeight + unitHeight;
                float top = speedCenterY - (groupHeight / 2f);
                // Because ascent is negative, top − ascent is the speed baseline. The unit's
                // baseline is set so its ascent starts just below the speed's descent.
                float speedBaseline = top - speedPaint.ascent();
                float unitBaseline = speedBaseline + speedPaint.descent() - unitPaint.ascent();
                canvas.drawText(speedString, centerX, speedBaseline, speedPaint);
                canvas.drawText(unitLabel, centerX, unitBaseline, unitPaint);
            } else {
                unitPaint.setTextAlign(Paint.Align.LEFT);
                float unitWidth = unitPaint.measureText(unitLabel) + DisplayUtils.getScaledPx(8);
                // Reserving the unit width on both sides keeps the number centered while the unit
                // sits to its right.
                float maxSpeedWidth = w - (unitWidth * 2f) - DisplayUtils.getScaledPx(8);
                DisplayUtils.fitTextSize(speedPaint, speedString, maxSpeedWidth, speedBoxHeight * 0.84f,
                        DisplayUtils.getScaledPx(24));
                speedPaint.setColor(getSpeedColor(textColor));

                // Offsets the baseline by half of ascent plus descent so the digits are centered
                // on speedCenterY.
                float speedBaseline = speedCenterY - (speedPaint.ascent() + speedPaint.descent()) / 2f;
                canvas.drawText(speedString, centerX, speedBaseline, speedPaint);
                float speedWidth = speedPaint.measureText(speedString);
                // The unit shares the digits' baseline, 8 px to the right of their right edge.
                canvas.drawText(unitLabel, centerX + speedWidth / 2f + DisplayUtils.getScaledPx(8), speedBaseline, unitPaint);
            }
        }

        public final int getSpeedColor(int defaultColor) {
            // Without a positive speed and a positive limit, the default color is kept.
            if (!(speed > 0f && speedLimit > 0)) return defaultColor;
            UnitUtils u = UnitUtils.getInstance();
            int rounded = (int)Math.round(u.toSpeedValue(speed));
            int okLimit = (int)Math.round(u.toSpeedValue(speedLimit));
            // The comparison runs on rounded display-unit values, with a tolerance of 10 converted
            // and at least 1. Where toSpeedValue returns its input and the limit is 50, speeds 40
            // to 50 are orange and 51 or more are red.
            int tolerance = Math.max(1, (int)Math.round(u.toSpeedValue(10.0)));
            if (rounded > okLimit) return 0xFFFF5252;
            if (rounded >= okLimit - tolerance) return 0xFFFF9800;
            return defaultColor;
        }
    }

}
