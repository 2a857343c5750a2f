/*
 * Builds a horizontal card that mirrors an Insta360Client: a left column with an icon and title
 * line above a row of status, battery, capture detail and free storage, and a custom-drawn record
 * button on the right. The constructor runs loadColors() before buildLayout(), because the layout
 * bakes those colours into the background gradient, the text views and the button ring.
 * buildLayout() ends with updateState(), so the card shows the client's state as soon as it is
 * built. updateState() reads the client on each call and only changes text, colour and visibility
 * of views that already exist. reset() repeats the colour load and a full rebuild, so a palette
 * change reaches every view. A tap on the card goes to the ActionListener, while a tap on the
 * record button calls toggleRecording() on the client directly.
 */
package com.renvaren.dmdplayground.devices.camera.insta360.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.devices.camera.insta360.Insta360Client;
import com.renvaren.dmdplayground.devices.camera.insta360.CameraLens;
import com.renvaren.dmdplayground.devices.camera.insta360.CaptureMode;
import com.renvaren.dmdplayground.devices.camera.insta360.ModeListBuilder;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;

/**
 * Status card for an Insta360 camera. The left column shows the camera name on
 * the top line and the status plus live capture details (battery / mode /
 * storage) on the bottom line. The right side hosts a record button.
 */
public class CameraStatusView extends LinearLayout implements Lifecycle {

    /**
     * May be null; every read in updateState() and the record click checks for null first, and the
     * card then takes the IDLE path with battery, detail and storage hidden.
     */
    public final Insta360Client camera;
    /**
     * Falls back to "Insta360" when the constructor gets null; buildLayout() shows this in
     * modeText.
     */
    public final String title;
    public interface ActionListener {
        void onTap();
    }

    /**
     * Holds the title line, not the capture mode; the mode label is written to detailText.
     */
    public TextView modeText;
    public TextView statusText;
    public TextView batteryText;
    public TextView detailText;
    public TextView storageText;
    /**
     * The only separator kept as a field, because updateState() shows and hides it together with
     * storageText.
     */
    public TextView separatorText;
    public RecordButton recordButton;

    /**
     * Read at click time, so setCallback() can be called after construction.
     */
    public ActionListener actionListener;

    // Colours resolved in loadColors() against the active palette.
    public int bgStart;
    public int bgEnd;
    public int borderColor;
    public int textColor;
    public int dimColor;

    /**
     * Colours must be loaded before buildLayout(), which reads them; the RecordButton keeps its
     * ring colour for its whole life.
     */
    public CameraStatusView(Context context, Insta360Client camera, String title) {
        super(context);
        this.camera = camera;
        this.title = title != null ? title : "Insta360";
        loadColors();
        buildLayout(context);
    }

    /** Formats a byte count as whole GB, or as MB below 1 GB. */
    public static String formatBytes(long bytes) {
        // Integer division truncates in binary units: 1,610,612,736 bytes gives gb = 1 and "1 GB",
        // while 524,288,000 bytes gives gb = 0 and "500 MB". Zero or negative input yields "0 MB";
        // updateState() only passes values above zero.
        final long gb = bytes / (1024L * 1024L * 1024L);
        if (gb >= 1) return gb + " GB";
        return (bytes / (1024L * 1024L)) + " MB";
    }

    /**
     * Called from the constructor and from reset(); reset() clears all children first, since a
     * second call would otherwise append a duplicate card. Each call also reassigns every view
     * field, so references taken earlier point at detached views.
     */
    private void buildLayout(Context ctx) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(12));

        // Gradient runs from bgStart at the top to bgEnd at the bottom, with a 1-scaled-px border
        // in borderColor.
        final GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{bgStart, bgEnd});
        bg.setStroke(DisplayUtils.getScaledPx(1), borderColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(16));
        setBackground(bg);

        setClickable(true);
        setOnClickListener(v -> {
            if (actionListener != null) actionListener.onTap();
        });
        DisplayUtils.attachPressFeedback(this);

        // ── Left column ──
        final LinearLayout left = new LinearLayout(ctx);
        left.setOrientation(VERTICAL);
        // Zero width with weight 1 lets the left column take all width the fixed-size record
        // button leaves over.
        LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        left.setLayoutParams(lp);

        // Line 1: 📷 Name
        final LinearLayout nameRow = new LinearLayout(ctx);
        nameRow.setOrientation(HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView icon = new TextView(ctx);
        icon.setText("\uD83D\uDCF7");
        icon.setTextSize(DisplayUtils.applyScale(22));
        icon.setPadding(0, 0, DisplayUtils.getScaledPx(10), 0);
        nameRow.addView(icon);

        modeText = new TextView(ctx);
        modeText.setText(title);
        modeText.setTextColor(textColor);
        modeText.setTextSize(DisplayUtils.applyScale(16));
        modeText.setTypeface(FontLoader.getDefaultTypeface(ctx));
        FontLoader.applyTextFlags(modeText);
        modeText.setSingleLine(true);
        modeText.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(modeText);
        left.addView(nameRow);

        // Line 2: [status] [sep] [battery] [sep] [mode + lens] [sep] [storage]
        final LinearLayout statsRow = new LinearLayout(ctx);
        statsRow.setOrientation(HORIZONTAL);
        statsRow.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams slp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Indents the stats row by 32 scaled px and leaves a 2 px gap under the name row.
        slp.setMargins(DisplayUtils.getScaledPx(32), DisplayUtils.getScaledPx(2), 0, 0);
        statsRow.setLayoutParams(slp);

        statusText = new TextView(ctx);
        statusText.setTextSize(DisplayUtils.applyScale(15));
        statusText.setTypeface(FontLoader.getDefaultRegular(ctx));
        FontLoader.applyTextFlags(statusText);
        statsRow.addView(statusText);

        TextView s1 = new TextView(ctx);
        s1.setText(" · ");
        s1.setTextColor(dimColor);
        s1.setTextSize(DisplayUtils.applyScale(15));
        statsRow.addView(s1);

        batteryText = new TextView(ctx);
        batteryText.setTextSize(DisplayUtils.applyScale(15));
        batteryText.setTextColor(dimColor);
        batteryText.setTypeface(FontLoader.getDefaultRegular(ctx));
        FontLoader.applyTextFlags(batteryText);
        statsRow.addView(batteryText);

        TextView s2 = new TextView(ctx);
        s2.setText(" · ");
        s2.setTextColor(dimColor);
        s2.setTextSize(DisplayUtils.applyScale(15));
        statsRow.addView(s2);

        detailText = new TextView(ctx);
        detailText.setTextSize(DisplayUtils.applyScale(15));
        detailText.setTextColor(textColor);
        detailText.setTypeface(FontLoader.getDefaultRegular(ctx));
        FontLoader.applyTextFlags(detailText);
        statsRow.addView(detailText);

        separatorText = new TextView(ctx);
        separatorText.setText(" · ");
        separatorText.setTextColor(dimColor);
        separatorText.setTextSize(DisplayUtils.applyScale(15));
        statsRow.addView(separatorText);

        storageText = new TextView(ctx);
        storageText.setTextSize(DisplayUtils.applyScale(15));
        storageText.setTextColor(dimColor);
        storageText.setTypeface(FontLoader.getDefaultRegular(ctx));
        FontLoader.applyTextFlags(storageText);
        statsRow.addView(storageText);

        left.addView(statsRow);
        addView(left);

        // ── Record button ──
        recordButton = new RecordButton(ctx, textColor);
        // Square 56-scaled-px button; onDraw() takes its radius from the smaller side, so a
        // non-square size would still draw a circle.
        int btnSize = DisplayUtils.getScaledPx(56);
        recordButton.setLayoutParams(new LayoutParams(btnSize, btnSize));
        recordButton.setOnClickListener(v -> {
            Log.d("INSTA360-CLIENT",
                    "recordButton click — client=" +
                            (camera == null ? "null" : camera.getState()));
            // The check comes after the log, so a click with no client is still logged as "null".
            if (camera == null) return;
            camera.toggleRecording();
        });
        addView(recordButton);

        updateState();
    }

    private void loadColors() {
        // Each colour pairs a fixed ARGB value with a palette getter; rerun through reset() after
        // a palette change, because built views keep the values captured here.
        bgEnd       = ThemeManager.resolveColor(0xFF0F1220, ThemeManager.getCardColor());
        bgStart     = ThemeManager.resolveColor(0xFF141830, ThemeManager.getDividerColor());
        borderColor = ThemeManager.resolveColor(0xFF2A2F45, ThemeManager.getOverlayColor());
        textColor   = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        dimColor    = ThemeManager.resolveColor(0xFF8A95B5, ThemeManager.getHintColor());
    }

    /** Refresh the details from the current Insta360Client state. */
    public void updateState() {
        // Recording flag and connection state are read once and used for every view below, so the
        // whole card reflects one snapshot.
        final boolean recording = camera != null && camera.isRecording();
        final Insta360Client.ConnectionState state = camera != null
                ? camera.getState()
                : Insta360Client.ConnectionState.IDLE;
        final boolean ready = state == Insta360Client.ConnectionState.READY;
        final boolean connecting = state == Insta360Client.ConnectionState.CONNECTING;

        final int statusColor;
        final int statusRes;
        // Branch order decides the label: a pending record request wins over everything, then
        // ready and recording, then ready alone, then any state other than CONNECTING (including
        // IDLE for a null client), and CONNECTING last.
        if (camera != null && camera.isRecordRequested()) {
            statusRes = ResourceIds2.resRecording;
            statusColor = 0xFFFFC107;        // amber
        } else if (ready && recording) {
            statusRes = ResourceIds2.resReadyCharging;
            statusColor = 0xFFFF3B30;
        } else if (ready) {
            statusRes = ResourceIds2.resReady;
            statusColor = 0xFF4CAF50;
        } else if (!connecting) {
            statusRes = ResourceIds2.resEmpty;
            statusColor = 0xFFFF9800;        // orange
        } else {
            statusRes = ResourceIds2.resConnecting;
            statusColor = 0xFFFFC107;
        }
        statusText.setText(statusRes);
        statusText.setTextColor(statusColor);

        // -1 stands for no client; any negative level takes the else branch.
        final int battery = camera != null ? camera.getBatteryLevel() : -1;
        if (battery >= 0) {
            String lbl = battery + "%";
            if (camera != null && camera.isCharging()) lbl += "⚡";
            batteryText.setText(lbl);
            int bc;
            // Example: 31 and above keeps dimColor, 30 falls to the amber branch, 15 falls to the
            // last branch.
            if (battery > 30)      bc = dimColor;
            else if (battery > 15) bc = 0xFFFFC107;
            else                   bc = 0xFFFF3B30;
            batteryText.setTextColor(bc);
            batteryText.setVisibility(VISIBLE);
        } else {
            batteryText.setText("—");
            // With no known level, the dash appears only while ready; otherwise the battery slot
            // is removed from the row.
            batteryText.setVisibility(ready ? VISIBLE : GONE);
        }

        final CaptureMode mode = camera != null ? camera.getCaptureMode() : null;
        final boolean hdr = camera != null && camera.isHdrActive();
        // mode is non-null only when camera is, so the camera calls inside this branch always run
        // on a client.
        if (mode != null && ModeListBuilder.isSupported(mode)) {
            // When HDR is active its label replaces the mode label.
            String detail = hdr ? getContext().getString(ResourceIds2.resHdr) : ModeListBuilder.getLabel(getContext(), mode);
            // Lens suffix for the front or rear lens.
            CameraLens lens = camera.getLens();
            // Other lens values add no suffix. Example: HDR active, rear lens and road mode give
            // "<HDR label> · <rear label> · <road mode label>".
            if (lens == CameraLens.FRONT || lens == CameraLens.REAR) {
                detail += " · " + getContext().getString(lens.labelRes);
            }
            if (camera.isRoadModeActive()) {
                detail += " · " + getContext().getString(ResourceIds2.resRoadMode);
            }
            detailText.setText(detail);
            detailText.setVisibility(VISIBLE);
        } else {
            detailText.setVisibility(GONE);
        }

        final long freeSpace = camera != null ? camera.getFreeSpace() : 0;
        // Storage needs both ready and positive free space; a null client gives 0, which hides the
        // text and its separator.
        if (ready && freeSpace > 0) {
            storageText.setText(formatBytes(freeSpace));
            storageText.setVisibility(VISIBLE);
            separatorText.setVisibility(VISIBLE);
        } else {
            storageText.setVisibility(GONE);
            separatorText.setVisibility(GONE);
        }

        // Updated last so the button repaints from the same ready and recording values used above.
        recordButton.setState(ready, recording);
    }

    // Per-view lifecycle: refresh theme + reinflate.
    @Override
    public void reset() {
        // Colours are reloaded before the rebuild so the new views pick up the current palette.
        loadColors();
        removeAllViews();
        buildLayout(getContext());
    }

    public void setCallback(ActionListener l) {
        this.actionListener = l;
    }

    /**
     * Custom-drawn record button: a ring plus a filled inner shape — rounded square
     * while recording, circle otherwise. Drawn faint when the camera isn't ready.
     */
    public static final class RecordButton extends View {
        /**
         * Paint and rect are reused on every draw so onDraw() allocates nothing.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF rect = new RectF();
        public boolean enabled = false;
        public boolean recording = false;
        public final int ringColor;

        public RecordButton(Context ctx, int ringColor) {
            super(ctx);
            // Strip alpha — onDraw adds it back depending on the ready state.
            this.ringColor = 0xFFFFFF & ringColor;
            setClickable(true);
            DisplayUtils.attachPressFeedback(this);
        }

        /**
         * invalidate() schedules onDraw(), which reads both flags.
         */
        public void setState(boolean ready, boolean recording) {
            this.enabled = ready;
            this.recording = recording;
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            final int w = getWidth(), h = getHeight();
            final float cx = w / 2f, cy = h / 2f;
            // Inset by the 2-scaled-px stroke width so the ring, centred on r, stays inside the
            // view bounds.
            final float r = Math.min(w, h) / 2f - DisplayUtils.getScaledPx(2);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
            paint.setColor(ringColor | (enabled ? 0xFF000000 : 0x66000000));
            canvas.drawCircle(cx, cy, r, paint);

            paint.setStyle(Paint.Style.FILL);
            // Full red when ready, faint red otherwise.
            paint.setColor(enabled ? 0xFFFF3B30 : 0x55FF3B30);
            if (recording) {
                // A square of side 0.9 r has half-width 0.45 r, well inside the ring; the idle
                // circle instead uses radius r minus 5 scaled px.
                final float inner = r * 0.9f;
                rect.set(cx - inner / 2, cy - inner / 2, cx + inner / 2, cy + inner / 2);
                final float corner = DisplayUtils.getScaledPx(3);
                canvas.drawRoundRect(rect, corner, corner, paint);
            } else {
                canvas.drawCircle(cx, cy, r - DisplayUtils.getScaledPx(5), paint);
            }
        }
    }
}
