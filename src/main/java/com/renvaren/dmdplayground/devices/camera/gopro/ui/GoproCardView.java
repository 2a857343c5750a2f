/*
 * Builds a themed status card for one camera: a left column with the name and a detail line of
 * status, battery, mode and remaining time, and a tappable dot on the right. The constructor loads
 * colours, then builds the views; buildLayout ends by calling refresh. refresh reads the camera's
 * current state on each call and rewrites texts, colours, visibilities and the dot; within this
 * class it is only called from buildLayout, so the owner must call it when the camera changes.
 * reset reloads theme colours and rebuilds the whole subtree, replacing every view field. A null
 * camera is allowed and shows the idle, disconnected look.
 */
package com.renvaren.dmdplayground.devices.camera.gopro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.devices.camera.gopro.GoProCamera;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

/**
 * Compact status card for a GoPro device.
 * <p>
 * Displays: device icon, name, connection status, battery %, current mode,
 * remaining duration and a recording indicator dot.
 * The right-side dot starts and stops recording; a click on the card goes to the callback.
 */
public class GoproCardView extends LinearLayout implements Resettable {

    public interface CardClickListener {
        void onClick();
    }

    /**
     * May be null; every use in this class checks it first.
     */
    public final GoProCamera camera;
    /**
     * Never null: a null argument becomes "GoPro".
     */
    public final String deviceName;

    public TextView titleView;
    public TextView statusView;
    public TextView modeView;
    public TextView batteryView;
    public TextView durationView;
    public TextView durationSeparator;
    public StatusDot statusDot;

    /**
     * Read at click time, so it can be set after construction and still holds after reset.
     */
    public CardClickListener callback;

    // Cached colours
    public int gradientStart, gradientEnd, strokeColor;
    public int primaryTextColor, secondaryTextColor;

    public GoproCardView(Context context, GoProCamera camera, String deviceName) {
        super(context);
        this.camera = camera;
        this.deviceName = deviceName != null ? deviceName : "GoPro";

        // Order matters: buildLayout reads the colour fields, which would still be 0 (transparent)
        // without this call.
        loadColors();
        buildLayout(context);
    }

    /**
     * Minutes are rounded down. Examples: 45 gives "<1m", 600 gives "10m", 3725 gives 62 minutes
     * and so "1h 2m". Zero or negative input also gives "<1m", though refresh only passes positive
     * values.
     */
    private static String formatDuration(int totalSecs) {
        if (totalSecs < 60) return "<1m";
        int mins = totalSecs / 60;
        if (mins < 60) return mins + "m";
        int hrs = mins / 60;
        mins = mins % 60;
        return hrs + "h " + mins + "m";
    }

    private void buildLayout(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        int padH = DisplayUtils.getScaledPx(14);
        int padV = DisplayUtils.getScaledPx(12);
        setPadding(padH, padV, padH, padV);

        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{gradientStart, gradientEnd});
        bg.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(16));
        setBackground(bg);

        setClickable(true);
        // Reads the field when tapped, so a callback set later still works.
        setOnClickListener(v -> {
            if (callback != null) callback.onClick();
        });
        DisplayUtils.attachPressFeedback(this);

        // ── Left side: GoPro icon + name + status + battery + mode ──
        LinearLayout leftCol = new LinearLayout(context);
        leftCol.setOrientation(VERTICAL);
        // Width 0 with weight 1 makes the column take all width the fixed-size dot leaves.
        leftCol.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Row 1: icon + name
        LinearLayout nameRow = new LinearLayout(context);
        nameRow.setOrientation(HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView icon = new TextView(context);
        icon.setText("\uD83C\uDFAC"); // 🎬
        icon.setTextSize(DisplayUtils.applyScale(22f));
        icon.setPadding(0, 0, DisplayUtils.getScaledPx(10), 0);
        nameRow.addView(icon);

        titleView = new TextView(context);
        titleView.setText(deviceName);
        titleView.setTextColor(primaryTextColor);
        titleView.setTextSize(DisplayUtils.applyScale(16f));
        titleView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(titleView);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(titleView);
        leftCol.addView(nameRow);

        // Row 2: status text + battery + mode + duration (all on one line, separated)
        LinearLayout detailRow = new LinearLayout(context);
        detailRow.setOrientation(HORIZONTAL);
        detailRow.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams detailLp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailLp.setMargins(DisplayUtils.getScaledPx(32), DisplayUtils.getScaledPx(2), 0, 0);
        detailRow.setLayoutParams(detailLp);

        statusView = new TextView(context);
        statusView.setTextSize(DisplayUtils.applyScale(15f));
        statusView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(statusView);
        detailRow.addView(statusView);

        TextView sep1 = new TextView(context);
        sep1.setText(" \u00b7 ");
        sep1.setTextColor(secondaryTextColor);
        sep1.setTextSize(DisplayUtils.applyScale(15f));
        detailRow.addView(sep1);

        batteryView = new TextView(context);
        batteryView.setTextSize(DisplayUtils.applyScale(15f));
        batteryView.setTextColor(secondaryTextColor);
        batteryView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(batteryView);
        detailRow.addView(batteryView);

        TextView sep2 = new TextView(context);
        sep2.setText(" \u00b7 ");
        sep2.setTextColor(secondaryTextColor);
        sep2.setTextSize(DisplayUtils.applyScale(15f));
        detailRow.addView(sep2);

        modeView = new TextView(context);
        modeView.setTextSize(DisplayUtils.applyScale(15f));
        modeView.setTextColor(primaryTextColor);
        modeView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(modeView);
        detailRow.addView(modeView);

        // Kept as a field, unlike sep1 and sep2, because refresh hides it together with
        // durationView.
        durationSeparator = new TextView(context);
        durationSeparator.setText(" · ");
        durationSeparator.setTextColor(secondaryTextColor);
        durationSeparator.setTextSize(DisplayUtils.applyScale(15f));
        detailRow.addView(durationSeparator);

        durationView = new TextView(context);
        durationView.setTextSize(DisplayUtils.applyScale(15f));
        durationView.setTextColor(secondaryTextColor);
        durationView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(durationView);
        detailRow.addView(durationView);
        leftCol.addView(detailRow);

        addView(leftCol);

        // ── Right side: single clickable dot (the record button) ──
        statusDot = new StatusDot(context, primaryTextColor);
        // A 56-scaled-pixel square gives a large touch target; onDraw sizes the drawing to the
        // smaller side.
        int dotTapSize = DisplayUtils.getScaledPx(56);
        statusDot.setLayoutParams(new LayoutParams(dotTapSize, dotTapSize));
        // The dot is clickable itself, so taps on it toggle recording and do not reach the card
        // callback.
        statusDot.setOnClickListener(v -> {
            // With no camera the tap is swallowed and does nothing.
            if (camera == null) return;
            camera.toggleRecording();
        });
        addView(statusDot);

        // Fills the texts right away so the card never shows empty views.
        refresh();
    }

    private void loadColors() {
        gradientEnd   = ThemeManager.resolveColor(0xFF0F1220, ThemeManager.getCardColor());
        gradientStart = ThemeManager.resolveColor(0xFF141830, ThemeManager.getDividerColor());
        strokeColor   = ThemeManager.resolveColor(0xFF2A2F45, ThemeManager.getOverlayColor());
        primaryTextColor   = ThemeManager.resolveColor(Color.WHITE, ThemeManager.getOnSurfaceColor());
        secondaryTextColor = ThemeManager.resolveColor(0xFF8A95B5, ThemeManager.getHintColor());
    }

    public void refresh() {
        // With no camera the state counts as IDLE and not recording, which falls through to the
        // disconnected branch.
        boolean recording = camera != null && camera.isRecording();
        GoProCamera.CameraState state = camera != null
                ? camera.getState() : GoProCamera.CameraState.IDLE;
        boolean ready = (state == GoProCamera.CameraState.READY);

        // ── Status text ──
        boolean connecting = (state == GoProCamera.CameraState.CONNECTING
                           || state == GoProCamera.CameraState.HANDSHAKING);
        final int col;
        final int resId;
        // Checked in priority order: waking-to-record overrides everything; recording shows only
        // when also ready, so recording while not ready shows connecting or disconnected.
        if (camera != null && camera.isWakingToRecord()) {
            resId = ResourceIds2.goproStatusBusy;
            col   = 0xFFFFC107;
        } else if (ready && recording) {
            resId = ResourceIds2.goproStatusRecording;
            col   = 0xFFFF3B30;
        } else if (ready) {
            resId = ResourceIds2.goproStatusReady;
            col   = 0xFF4CAF50;
        } else if (connecting) {
            resId = ResourceIds2.goproStatusConnecting;
            col   = 0xFFFFC107;
        } else {
            resId = ResourceIds2.goproStatusDisconnected;
            col   = 0xFFFF9800;
        }

        // ── Battery display ──
        int battery = camera != null ? camera.getBatteryLevel() : -1;
        // Colour thresholds: above 30 is the secondary colour, 16 to 30 is amber, 15 and below is
        // red. Example: 31 stays secondary, 30 turns amber, 15 turns red.
        if (battery >= 0) {
            batteryView.setText(battery + "%");
            int batColor;
            if (battery > 15) {
                batColor = battery <= 30 ? 0xFFFFC107 : secondaryTextColor;
            } else {
                batColor = 0xFFFF3B30;
            }
            batteryView.setTextColor(batColor);
            batteryView.setVisibility(VISIBLE);
        } else {
            // A negative level means unknown: a dash is shown when ready, otherwise the view is
            // hidden.
            batteryView.setText("\u2014");
            batteryView.setVisibility(ready ? VISIBLE : GONE);
        }

        // ── Mode display ──
        GoProCamera.CaptureMode mode = camera != null
                ? camera.getMode() : GoProCamera.CaptureMode.VIDEO;
        final int modeResId;
        switch (mode) {
            case PHOTO:     modeResId = ResourceIds2.goproModePhoto; break;
            case TIMELAPSE: modeResId = ResourceIds2.goproModeTimelapse; break;
            case VIDEO:
            default:        modeResId = ResourceIds2.goproModeVideo; break;
        }
        modeView.setText(modeResId);

        // ── Duration display ──
        int durSec = (camera != null) ? camera.getRemainingCapacity() : -1;
        // Shown only when ready with a positive value; its separator hides with it so no stray dot
        // is left at the line's end.
        if (ready && durSec > 0) {
            durationView.setText(formatDuration(durSec));
            durationView.setVisibility(VISIBLE);
            durationSeparator.setVisibility(VISIBLE);
        } else {
            durationView.setVisibility(GONE);
            durationSeparator.setVisibility(GONE);
        }

        // Status view
        statusView.setText(resId);
        statusView.setTextColor(col);

        // Update the status dot
        statusDot.setState(ready, recording);
    }

    @Override
    public void reset() {
        // Colours are reloaded first because buildLayout reads them; removeAllViews drops the old
        // children and the view fields are reassigned to new ones, while callback is kept.
        loadColors();
        removeAllViews();
        buildLayout(getContext());
    }

    public void setCallback(CardClickListener callback) {
        this.callback = callback;
    }

    // ── GoPro status indicator ──────────────────────────────────────────
    //
    // Draws a ring with a red center: a rounded square while recording,
    // a circle otherwise. Full colour when ready, faded when not.
    //
    public static final class StatusDot extends View {

        /**
         * Shared by both shapes; style and colour are set before each draw.
         */
        public final Paint paint;
        public final RectF bounds = new RectF();
        /**
         * Holds RGB only, with alpha 0.
         */
        public final int ringColor;
        public boolean active = false;

        public StatusDot(Context context, int accentColor) {
            super(context);
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Alpha is stripped here; onDraw adds it depending on the state
            this.ringColor = accentColor & 0x00FFFFFF;
            setClickable(true);
            DisplayUtils.attachPressFeedback(this);
        }

        /**
         * True while recording, switching the center from circle to rounded square.
         */
        public boolean square = false;

        public void setState(boolean active, boolean square) {
            this.active = active;
            this.square = square;
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float cx = w / 2f;
            float cy = h / 2f;
            // Inset by the 2-pixel stroke width so the stroke, centered on the circle, stays
            // inside the view.
            float radius = Math.min(w, h) / 2f - DisplayUtils.getScaledPx(2);

            // Outer ring
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
            // Opaque when ready, about 40% alpha (0x66) otherwise.
            paint.setColor(ringColor | (active ? 0xFF000000 : 0x66000000));
            canvas.drawCircle(cx, cy, radius, paint);

            // Center fill — red rounded-square when recording, red circle otherwise
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(active ? 0xFFFF3B30 : 0x55FF3B30);
            if (square) {
                // Square side is 0.9 of the radius. Example: radius 50 gives a 45-pixel square
                // centered on the view.
                float s = radius * 0.9f;
                bounds.set(cx - s / 2f, cy - s / 2f, cx + s / 2f, cy + s / 2f);
                float cr = DisplayUtils.getScaledPx(3);
                canvas.drawRoundRect(bounds, cr, cr, paint);
            } else {
                // Filled circle sits 5 scaled pixels inside the ring.
                canvas.drawCircle(cx, cy, radius - DisplayUtils.getScaledPx(5), paint);
            }
        }
    }
}
