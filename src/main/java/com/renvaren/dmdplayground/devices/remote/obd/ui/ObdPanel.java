/*
 * Builds an Android OBD screen inside a rounded FrameLayout. The root holds a vertical column with
 * three parts: a header, a custom-drawn GaugeView (a segmented RPM bar above two slot cards), and
 * a weighted container of PidValueView tiles. Theme colors are loaded before any view is built,
 * and reset reloads them and rebuilds the whole tree. The ObdClient drives the header status
 * through a ConnectionStateListener. GaugeView subscribes to the client's ObdDataHub while
 * attached to a window and redraws on relevant readings. A layout-change listener posts
 * adjustPanelSizes to size the gauge and hide grid rows that don't fit. Taps on cards and tiles
 * reach the PanelListener as slot indexes.
 */
package com.renvaren.dmdplayground.devices.remote.obd.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.remote.obd.ObdDataHub;
import com.renvaren.dmdplayground.devices.remote.obd.ObdReading;
import com.renvaren.dmdplayground.devices.remote.obd.ObdSlotConfig;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidTable;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ConnectionStateListener;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Locale;

import androidx.core.content.res.ResourcesCompat;

/**
 * OBD panel with an RPM bar and two gauge cards above a grid of PID tiles.
 */
public class ObdPanel implements Resettable {

    // ═══════════════════════════════════════════════════════════════
    // INTERFACES
    // ═══════════════════════════════════════════════════════════════

    public interface PanelListener {
        /**
         * Fired by the header's back chevron.
         */
        void onCloseClicked();

        /**
         * Fired by the settings button, which exists only when the panel is not compact.
         */
        void onSettingsClicked();

        /**
         * Fired by the expand button, which is added in both modes.
         */
        void onExpandClicked();

        /**
         * User tapped a gauge panel (any slot, or a grid tile).
         */
        void onGaugeSelected(int slotIndex);
    }

    // ═══════════════════════════════════════════════════════════════
    // FIELDS
    // ═══════════════════════════════════════════════════════════════

    public final Context context;
    /**
     * May be null; every use in this file checks for null before calling into it, and a null
     * client leaves the status at its idle text.
     */
    public final ObdClient connection;
    /**
     * May be null; slotPid and refreshPids then bind null PID definitions, which draw as empty
     * labels and "--" values.
     */
    public final ObdSlotConfig layout;
    /**
     * Compact mode selects the short title, omits the settings button and pins the status text to
     * Ok.
     */
    public final boolean compact;

    /**
     * Clipping to the outline lets the rounded background corners also clip children such as the
     * gauge and tiles.
     */
    public final FrameLayout root;
    /**
     * Holds horizontal rows of four tiles; adjustPanelSizes keeps row 0 visible and toggles the
     * rest.
     */
    public LinearLayout gaugeContainer;
    /**
     * Read back from the header's tag on each build, so it always points at the current header's
     * status view.
     */
    public TextView statusText;
    public TextView subtitleView;
    public GaugeView gaugeView;
    /**
     * Created lazily on the first build and reused afterwards, so unregisterListener removes the
     * same instance that was added.
     */
    public ConnectionStateListener stateListener;
    public PanelListener listener;
    /**
     * Replaced on every build so it always sizes the current column, header and gauge; refreshPids
     * also runs it directly.
     */
    public Runnable pendingLayout;

    /**
     * Filled by loadColors, which must run before any build because views and icons copy these
     * values when they are created.
     */
    public int backgroundColor;
    public int textColor;
    public int busyColor;
    public int okColor;
    public int dimColor;

    // ═══════════════════════════════════════════════════════════════
    // CONSTRUCTOR
    // ═══════════════════════════════════════════════════════════════

    public ObdPanel(Context context, ObdClient connection, ObdSlotConfig layout, boolean compact) {
        // loadColors runs before buildLayout because buildHeader and createExpandIcon read
        // textColor and dimColor.
        this.context = context;
        this.connection = connection;
        this.layout = layout;
        this.compact = compact;
        loadColors();

        root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setClipToOutline(true);
        // A clickable root consumes touches that no child handles, so they do not fall through to
        // views underneath the panel.
        root.setClickable(true);
        root.setFocusable(true);

        buildLayout();
    }

    // ═══════════════════════════════════════════════════════════════
    // BUILD
    // ═══════════════════════════════════════════════════════════════

    private void buildLayout() {
        // Clearing first lets reset rebuild from scratch; a detached GaugeView drops its hub
        // listener in onDetachedFromWindow.
        root.removeAllViews();

        // ── Background gradient ──
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                ThemeManager.isDark() ? new int[]{backgroundColor, backgroundColor}
                        : new int[]{0xFF141830, backgroundColor});
        // In dark theme both gradient stops are the background color, so the fill is flat;
        // otherwise it fades from a fixed top color down to it.
        bg.setCornerRadius(DisplayUtils.getScaledPx(16));
        root.setBackground(bg);

        // ── Column ──
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // ── Header ──
        LinearLayout header = buildHeader();
        // The header carries its status text as its tag
        statusText = (TextView) header.getTag();
        column.addView(header);

        // ── Gauge section (top, fixed proportional height) ──
        gaugeView = new GaugeView(context, connection, layout, slotIndex -> {
            // Receives slot 1 or 2 from GaugeView.hitSlot; the null check matters because
            // setListener may be called after construction.
            if (listener != null)
                listener.onGaugeSelected(slotIndex);
        });
        // Only a starting value: adjustPanelSizes replaces it with 45% of the space under the
        // header once real heights are known.
        LinearLayout.LayoutParams gaugeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.getScaledPx(190));  // Initial height, adjusted once laid out
        gaugeParams.setMargins(DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(8),
                DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(4));
        gaugeView.setLayoutParams(gaugeParams);
        column.addView(gaugeView);

        // ── Grid container (bottom, stretches to fill) ──
        gaugeContainer = new LinearLayout(context);
        gaugeContainer.setOrientation(LinearLayout.VERTICAL);
        gaugeContainer.setPadding(DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4),
                DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(8));
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // Zero height with weight 1 makes the container take whatever height the header and gauge
        // leave in the column.
        containerParams.weight = 1;
        gaugeContainer.setLayoutParams(containerParams);

        // Add onLayout listener to adjust gauge height proportionally
        pendingLayout = () -> adjustPanelSizes(column, header, gaugeView);

        column.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Re-run sizing only when the height changed
            if (bottom - top != oldBottom - oldTop) {
                // Posting defers sizing until after the current layout pass, because
                // adjustPanelSizes calls setLayoutParams. Changing the gauge height does not
                // change the column height, so the next pass does not post again and no loop
                // forms.
                column.post(pendingLayout);
            }
        });

        // Added after the gauge so it sits below it; the tile rows it receives are what
        // adjustPanelSizes walks by index.
        column.addView(gaugeContainer);

        // The column is attached before refreshPids runs and calls pendingLayout. On a fresh build
        // the column is not measured yet, so header and column heights are 0. adjustPanelSizes
        // then returns early, and the layout listener does the real sizing.
        root.addView(column);

        // ── PID grid ──
        refreshPids();

        // ── Connection state ──
        ObdClient c = this.connection;
        if (c != null) {
            // Built once and reused on later rebuilds; it only forwards the state and ignores the
            // message.
            if (stateListener == null) {
                stateListener = (state, msg) -> updateStatus(state);
            }
            // Registered on every build, including each reset; unregisterListener is the matching
            // removal.
            c.addListener(stateListener);
            // Seeds the header with the current state so it is correct before any callback
            // arrives.
            updateStatus(c.getState());
        }
    }

    private LinearLayout buildHeader() {
        // Child order is back button, title column, status, settings (full mode only) and expand.
        // Besides returning the header, this sets subtitleView and tags the header with the status
        // view.
        LinearLayout header = new LinearLayout(context);
        UiStyles.styleBar(header);

        // Back button (app-style chevron)
        ImageButton backBtn = new ImageButton(context);
        backBtn.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backBtn);
        backBtn.setOnClickListener(v -> {
            if (listener != null)
                listener.onCloseClicked();
        });
        header.addView(backBtn);

        // Title + vehicle subtitle
        LinearLayout titleColumn = new LinearLayout(context);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the title column absorb free space, pushing the status and
        // buttons to the right edge.
        titleColumn.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleColumn.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);

        TextView title = new TextView(context);
        title.setText(compact ? ResourceIds2.resTitleCompact : ResourceIds2.resTitleFull);
        title.setTextColor(textColor);
        title.setTextSize(DisplayUtils.applyScale(18));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(title);
        titleColumn.addView(title);

        // VIN + ECU footprint (shown when a real link is ready)
        TextView subtitle = new TextView(context);
        subtitle.setTextColor(dimColor);
        subtitle.setTextSize(DisplayUtils.applyScale(12));
        subtitle.setTypeface(FontLoader.getDefaultRegular(context));
        subtitle.setSingleLine(true);
        // Middle ellipsis keeps both ends of a long "ECU · VIN" line visible.
        subtitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        FontLoader.applyTextFlags(subtitle);
        // Stays hidden until updateStatus sees a READY state with a non-empty VIN or ECU name.
        subtitle.setVisibility(android.view.View.GONE);
        titleColumn.addView(subtitle);
        subtitleView = subtitle;

        header.addView(titleColumn);

        // Status text (right side, tagged for extraction)
        TextView status = new TextView(context);
        status.setText(ResourceIds2.resStatusIdle);
        status.setTextColor(dimColor);
        status.setTextSize(DisplayUtils.applyScale(14));
        status.setTypeface(FontLoader.getDefaultTypeface(context));
        status.setLetterSpacing(0.15f);
        FontLoader.applyTextFlags(status);
        header.addView(status);
        // buildLayout reads this tag to find the status view without another field being set here.
        header.setTag(status);

        // Settings button (full mode only)
        if (!compact) {
            // Only in full mode; compact panels go straight from status to the expand button.
            ImageButton settingsBtn = new ImageButton(context);
            settingsBtn.setImageDrawable(getTintedIcon());
            settingsBtn.setBackground(null);  // No background
            settingsBtn.setPadding(
                    DisplayUtils.getScaledPx(12),
                    DisplayUtils.getScaledPx(12),
                    DisplayUtils.getScaledPx(12),
                    DisplayUtils.getScaledPx(12)
            );
            // A 48 px square with 12 px padding on every side leaves 48 - 24 = 24 px for the icon,
            // the size createExpandIcon draws at (scale 1).
            LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(
                    DisplayUtils.getScaledPx(48),
                    DisplayUtils.getScaledPx(48)
            );
            settingsParams.leftMargin = DisplayUtils.getScaledPx(4);
            settingsBtn.setLayoutParams(settingsParams);
            settingsBtn.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSettingsClicked();
                }
            });
            DisplayUtils.attachPressFeedback(settingsBtn);
            header.addView(settingsBtn);
        }

        // Expand button (always last)
        ImageButton expandBtn = new ImageButton(context);
        // The icon bakes in the current textColor, so a reset must rebuild the header to recolor
        // it.
        expandBtn.setImageDrawable(createExpandIcon());
        expandBtn.setBackground(null);
        expandBtn.setPadding(
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(12)
        );
        LinearLayout.LayoutParams expandParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(48),
                DisplayUtils.getScaledPx(48)
        );
        expandParams.leftMargin = DisplayUtils.getScaledPx(4);
        expandBtn.setLayoutParams(expandParams);
        expandBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onExpandClicked();
            }
        });
        DisplayUtils.attachPressFeedback(expandBtn);
        header.addView(expandBtn);

        return header;
    }

    private Drawable getTintedIcon() {

        // ResourcesCompat.getDrawable can return null, so the tint is skipped then and the button
        // shows no image.
        Drawable icon = ResourcesCompat.getDrawable(
                context.getResources(), ResourceIds.settingsIcon, null);
        if (icon != null) {
            icon.setTint(textColor);
        }
        return icon;

    }

    private void loadColors() {
        // Each color comes from ThemeManager.resolveColor, given a fixed fallback and a theme
        // color; which one wins is decided there.
        backgroundColor = ThemeManager.resolveColor(0xFF0F1220, ThemeManager.getCardColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        busyColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        okColor = ThemeManager.resolveColor(0xFF4CAF50, ThemeManager.getBlueColor());
        dimColor = ThemeManager.resolveColor(0xFF5A6480, ThemeManager.getHintColor());
    }

    @Override
    public void reset() {
        // Colors are reloaded first because buildLayout recreates every view and icon from them;
        // the PanelListener field is kept across the rebuild.
        loadColors();
        buildLayout();
    }

    public final void updateStatus(ConnectionStateListener.ConnectionState state) {
        // Compact mode returns before reading the state, always showing Ok and never the subtitle.
        if (compact) {
            if (statusText != null) {
                // Compact mode: always show Ok, no matter what
                statusText.setText(ResourceIds2.resStatusOk);
                statusText.setTextColor(okColor);
            }
            if (subtitleView != null) subtitleView.setVisibility(View.GONE);
            return;
        }
        if (subtitleView != null && connection != null) {
            // Only READY shows the subtitle, for example ECU "A" and VIN "B" give "A · B", a lone
            // non-empty value is shown alone, and neither hides the line. Any other state hides
            // it.
            if (state == ConnectionStateListener.ConnectionState.READY) {
                String vin = connection.getVin();
                String ecu = connection.getEcuName();
                String line = null;
                if (vin != null && !vin.isEmpty() && ecu != null && !ecu.isEmpty()) {
                    line = ecu + " \u00b7 " + vin;
                } else if (vin != null && !vin.isEmpty()) {
                    line = vin;
                } else if (ecu != null && !ecu.isEmpty()) {
                    line = ecu;
                }
                if (line != null) {
                    subtitleView.setText(line);
                    subtitleView.setVisibility(View.VISIBLE);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        }
        // The switch needs a non-null state, and statusText is not null-checked here; buildLayout
        // sets it before its first call to this method.
        switch (state) {
            case DISCONNECTED:
                statusText.setText(ResourceIds2.resStatusDisconnected);
                statusText.setTextColor(ThemeManager.getRedColor());
                break;
            case READY:
                statusText.setText(ResourceIds2.resStatusOk);
                statusText.setTextColor(okColor);
                break;
            // Both connection-setup states share the busy text and color.
            case CONNECTING:
            case INITIALIZING:
                statusText.setText(ResourceIds2.resStatusBusy);
                statusText.setTextColor(busyColor);
                break;
            // Any state not listed above falls back to the idle text in the dim color.
            default:
                statusText.setText(ResourceIds2.resStatusIdle);
                statusText.setTextColor(dimColor);
                break;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // GAUGE RENDERER
    // ═══════════════════════════════════════════════════════════════

    public static class GaugeView extends View implements Resettable {

        /**
         * Receives 1 for the left card and 2 for the right card, matching the layout's DETAIL
         * slots drawn there.
         */
        public interface GaugeTapListener {
            void onSlotSelected(int slotIndex);
        }

        public final ObdClient connection;
        public final ObdSlotConfig layout;
        public final GaugeTapListener slotListener;
        /**
         * Recomputed on every onDraw and read by hitSlot; before the first draw both are empty, so
         * RectF.contains is false and no slot is hit.
         */
        public final android.graphics.RectF leftRect = new android.graphics.RectF();
        public final android.graphics.RectF rightRect = new android.graphics.RectF();
        /**
         * -1 means no press in progress; otherwise it is the slot that received ACTION_DOWN.
         */
        public int pressedSlot = -1;

        /**
         * Shared by every draw step, so each step sets its own style, shader, color and cap rather
         * than relying on the last step's state.
         */
        public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final android.graphics.RectF arcRect = new android.graphics.RectF();

        /**
         * Last valid values; an invalid reading leaves them in place but zeroes the matching
         * timestamp.
         */
        public int rpm = 0, coolantTemp = 0, throttlePercent = 0;
        /**
         * Zero means there is no current value to show. isRecent only tests for non-zero, so any
         * non-zero timestamp counts as current regardless of age.
         */
        public long rpmUpdatedAt = 0, coolantUpdatedAt = 0, throttleUpdatedAt = 0;

        // Theme colors
        public int backgroundColor, outlineColor, cardColor;
        public int okColor, valueColor, labelColor, dimColor;
        public int lowColor, warnColor, alertColor;

        /**
         * onReading routes to applyReading and onCleared to clearReadings; both end in
         * postInvalidate, which may be called off the UI thread.
         */
        public final ObdDataHub.ObdDataListener dataListener = new ObdDataHub.ObdDataListener() {
            @Override
            public void onReading(ObdReading reading) {
                applyReading(reading);
            }

            @Override
            public void onCleared() {
                clearReadings();
            }
        };

        public GaugeView(Context context, ObdClient connection, ObdSlotConfig layout,
                         GaugeTapListener slotListener) {
            super(context);
            this.connection = connection;
            this.layout = layout;
            this.slotListener = slotListener;
            loadColors();

            // Only the typeface is fixed here; size, alignment, color and letter spacing are set
            // by each draw step.
            textPaint.setTypeface(FontLoader.getDefaultTypeface(context));
        }

        private void loadColors() {
            backgroundColor = ThemeManager.resolveColor(0xFF0F1220, ThemeManager.getCardColor());
            outlineColor = ThemeManager.resolveColor(0xFF2A2F45, ThemeManager.getOverlayColor());
            cardColor = ThemeManager.resolveColor(0xFF151830, ThemeManager.getDividerColor());
            okColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getPrimaryColor());
            valueColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
            labelColor = ThemeManager.resolveColor(0xFF8A95B5, ThemeManager.getSecondaryTextColor());
            dimColor = ThemeManager.resolveColor(0xFF5A6480, ThemeManager.getHintColor());
            lowColor = ThemeManager.resolveColor(0xFF4CAF50, ThemeManager.getBlueColor());
            warnColor = ThemeManager.resolveColor(0xFFFFC107, ThemeManager.getAccentYellow());
            alertColor = ThemeManager.resolveColor(0xFFFF3B30, ThemeManager.getRedColor());
        }

        @Override
        public void reset() {
            // Only the colors change on reset; the cached readings and timestamps are kept.
            loadColors();
            invalidate();
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            ObdClient c = connection;
            if (c != null) {
                ObdDataHub reg = c.getCapabilityStore();
                reg.addListener(dataListener);
                applyReading(reg.getReading(PidTable.findDefinitionByName("rpm").key));
                applyReading(reg.getReading(PidTable.findDefinitionByName("coolant_temp").key));
                applyReading(reg.resolve("throttle_pos"));
            }
        }

        @Override
        public void onDetachedFromWindow() {
            // Unsubscribing on detach pairs with onAttachedToWindow, so a removed or rebuilt view
            // stops receiving readings.
            ObdClient c = connection;
            if (c != null)
                c.getCapabilityStore().removeListener(dataListener);
            super.onDetachedFromWindow();
        }

        /**
         * Readings with no protocol are ignored. A valid reading stores its value and timestamps
         * it now. An invalid one keeps the old value but zeroes the timestamp, so the draw shows 0
         * or "--" in the dim color.
         */
        public final void applyReading(ObdReading reading) {
            if (reading == null || reading.protocol == null)
                return;
            boolean ok = reading.isValid();
            long now = ok ? System.currentTimeMillis() : 0;
            switch (reading.protocol.key) {
                case "rpm":
                    if (ok)
                        rpm = (int) reading.value;
                    rpmUpdatedAt = now;
                    break;
                case "coolant_temp":
                    if (ok)
                        coolantTemp = (int) reading.value;
                    coolantUpdatedAt = now;
                    break;
                case "throttle_pos":
                // Both throttle keys re-read "throttle_pos" from the hub, so the shown percentage
                // always comes from that key. When there is no client, the incoming reading is
                // used instead.
                case "relative_throttle": {
                    ObdClient c = connection;
                    ObdReading tp = c != null ? c.getCapabilityStore().resolve("throttle_pos") : reading;
                    boolean tpOk = tp != null && tp.isValid();
                    if (tpOk)
                        throttlePercent = (int) tp.value;
                    throttleUpdatedAt = tpOk ? System.currentTimeMillis() : 0;
                    break;
                }
                // Readings for the PIDs in slots 1 and 2 only trigger a redraw, because
                // drawGenericGauge reads the hub itself. Any other key returns without
                // invalidating.
                default:
                    if (reading.protocol.key.equals(pidKey(slotPid(1)))
                        || reading.protocol.key.equals(pidKey(slotPid(2)))) {
                        break;
                    }
                    return;
            }
            postInvalidate();
        }

        public final void clearReadings() {
            // Values stay in the fields, but zero timestamps make every fixed gauge draw as empty
            // until the next valid reading.
            rpmUpdatedAt = coolantUpdatedAt = throttleUpdatedAt = 0;
            postInvalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // At scale 1, with h = 190 and w = 400: pad is 10, split is 10 + (int)(170 × 0.45) =
            // 86, and the cards start at 92. Each card is (400 - 20 - 6) / 2 = 187 wide, left
            // 10..197 and right 203..390.
            int w = getWidth(), h = getHeight();
            drawPanelBackground(canvas, 0, 0, w, h, DisplayUtils.getScaledPx(14));

            int pad = DisplayUtils.getScaledPx(10);
            int split = pad + (int) ((h - pad * 2) * 0.45f);
            int bottomTop = split + DisplayUtils.getScaledPx(6);
            drawRpmBar(canvas, pad, pad, w - pad, split);
            int gap = DisplayUtils.getScaledPx(6);
            int cellW = (w - pad * 2 - gap) / 2;
            leftRect.set(pad, bottomTop, pad + cellW, h - pad);
            rightRect.set(pad + cellW + gap, bottomTop, w - pad, h - pad);
            // The hit rectangles were just set to the same bounds, so taps map to what is drawn.
            drawPidSlot(canvas, slotPid(1), leftRect);
            drawPidSlot(canvas, slotPid(2), rightRect);
        }

        public final void drawPanelBackground(Canvas canvas, int left, int top, int right, int bottom, float radius) {
            fillPaint.setStyle(Paint.Style.FILL);
            // Mirrors the root background: a flat fill in dark theme, otherwise a gradient from a
            // fixed top color.
            fillPaint.setShader(ThemeManager.isDark()
                    ? new android.graphics.LinearGradient(0, top, 0, bottom, backgroundColor, backgroundColor,
                    android.graphics.Shader.TileMode.CLAMP)
                    : new android.graphics.LinearGradient(0, top, 0, bottom, 0xFF141830, backgroundColor,
                    android.graphics.Shader.TileMode.CLAMP));
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, fillPaint);

            // The shader must be cleared, or the outline stroke would be painted with the gradient
            // instead of outlineColor.
            fillPaint.setShader(null);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(DisplayUtils.getScaledPx(1));
            fillPaint.setColor(outlineColor);
            // Insetting by half a pixel keeps the 1 px stroke inside the bounds instead of
            // half-clipped at the edges.
            canvas.drawRoundRect(left + 0.5f, top + 0.5f, right - 0.5f, bottom - 0.5f,
                    radius, radius, fillPaint);
        }

        public final void drawRpmBar(Canvas canvas, int left, int top, int right, int bottom) {
            drawCard(canvas, left, top, right, bottom, DisplayUtils.getScaledPx(10));

            int pad = DisplayUtils.getScaledPx(14);
            textPaint.setLetterSpacing(0f);
            textPaint.setTextSize(DisplayUtils.getScaledPx(44));
            // The number column is as wide as "00000" plus 10 px at the large size, capped at 32%
            // of the card; the bar gets the rest.
            float numW = Math.min(textPaint.measureText("00000") + DisplayUtils.getScaledPx(10),
                    (right - left) * 0.32f);
            float barL = left + pad, barR = right - pad - numW;
            int baseline = top + pad + DisplayUtils.getScaledPx(13);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(DisplayUtils.getScaledPx(14));
            textPaint.setColor(dimColor);
            textPaint.setLetterSpacing(0.18f);
            canvas.drawText("RPM", barL, baseline, textPaint);
            textPaint.setLetterSpacing(0f);

            int segTop = baseline + DisplayUtils.getScaledPx(10);
            int segBot = segTop + DisplayUtils.getScaledPx(34);
            int tickY = segBot + DisplayUtils.getScaledPx(16);

            int r = isRecent(rpmUpdatedAt) ? rpm : 0;
            int maxRpm = 14000;
            // 40 segments cover 0..14000, 350 rpm each; for example 7000 rpm gives round(7000 × 40
            // / 14000) = 20 lit. Clamping lights all 40 above 14000 and none for negatives.
            int filled = Math.round(clamp(r, 0, maxRpm) * 40 / (float) maxRpm);
            // warnSeg is round(25.71) = 26 and alertSeg is round(31.43) = 31, so segments 0-25 use
            // okColor, 26-30 warnColor and 31-39 alertColor.
            int warnSeg = Math.round(9000f / maxRpm * 40);
            int alertSeg = Math.round(11000f / maxRpm * 40);
            float segGap = DisplayUtils.scaleDp(1.5f);
            // Bar width minus 39 gaps, split evenly over 40 segments.
            float segW = ((barR - barL) - segGap * 39) / 40f;

            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShader(null);
            for (int i = 0; i < 40; i++) {
                int force = i >= alertSeg ? alertColor : (i >= warnSeg ? warnColor : okColor);
                boolean on = i < filled;
                float sl = barL + i * (segW + segGap), sr = sl + segW;
                // A lit segment first gets a translucent halo 1 px larger on each side, then a
                // solid fill; unlit segments are a faint version of their zone color.
                if (on) {
                    fillPaint.setColor(withAlpha(force, 48));
                    float g = DisplayUtils.getScaledPx(2) / 2f;
                    canvas.drawRoundRect(sl - g, segTop - g, sr + g, segBot + g,
                            DisplayUtils.getScaledPx(2), DisplayUtils.getScaledPx(2), fillPaint);
                    fillPaint.setColor(force);
                } else {
                    fillPaint.setColor(withAlpha(force, 36));
                }
                canvas.drawRoundRect(sl, segTop, sr, segBot,
                        DisplayUtils.getScaledPx(2), DisplayUtils.getScaledPx(2), fillPaint);
            }

            // The marker's x is a straight linear map of 11000 onto the full bar width,
            // independent of segment gaps.
            float alertX = barL + 11000f * (barR - barL) / maxRpm;
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(DisplayUtils.getScaledPx(1));
            fillPaint.setColor(withAlpha(alertColor, 176));
            canvas.drawLine(alertX, segTop - DisplayUtils.getScaledPx(3),
                    alertX, segBot + DisplayUtils.getScaledPx(3), fillPaint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(DisplayUtils.getScaledPx(14));
            textPaint.setColor(dimColor);
            int[] ticks = {0, 3000, 6000, 9000, 12000};
            for (int t : ticks) {
                float tx = barL + (barR - barL) * (float) t / (float) maxRpm;
                // Integer division gives labels 0, 3k, 6k, 9k and 12k.
                canvas.drawText(t == 0 ? "0" : (t / 1000) + "k", tx, tickY, textPaint);
            }

            textPaint.setTextAlign(Paint.Align.RIGHT);
            // r is already 0 when the reading is stale, so the stale case shows "0" in the dim
            // color.
            textPaint.setColor(isRecent(rpmUpdatedAt)
                    ? (r >= 11000 ? alertColor : r >= 9000 ? warnColor : valueColor) : dimColor);
            textPaint.setTextSize(DisplayUtils.getScaledPx(44));
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // ascent is negative, so subtracting (ascent + descent) / 2 from the segment midline
            // centers the digits vertically on the bar.
            canvas.drawText(String.valueOf(r), right - pad, (segTop + segBot) / 2f - (fm.ascent + fm.descent) / 2f,
                    textPaint);
        }

        public final void drawPidSlot(Canvas canvas, PidDefinition pid, android.graphics.RectF bounds) {
            float l = bounds.left, t = bounds.top, r = bounds.right, b = bounds.bottom;
            // A null PID gives a null key and falls to the generic gauge, which then draws an
            // empty label and "--".
            String key = pidKey(pid);
            if ("coolant_temp".equals(key)) {
                drawCoolantGauge(canvas, l, t, r, b);
            } else if (isThrottlePid(key)) {
                drawThrottleGauge(canvas, l, t, r, b);
            } else {
                drawGenericGauge(canvas, l, t, r, b, pid);
            }
        }

        /**
         * Used by every card; it resets the shader because drawPanelBackground may have left one
         * set.
         */
        private void drawCard(Canvas canvas, float left, float top, float right, float bottom, float radius) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShader(null);
            fillPaint.setColor(cardColor);
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, fillPaint);

            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(DisplayUtils.scaleDp(0.5f));
            fillPaint.setColor(outlineColor);
            canvas.drawRoundRect(left + 0.5f, top + 0.5f, right - 0.5f, bottom - 0.5f,
                    radius, radius, fillPaint);
        }

        public final void drawCoolantGauge(Canvas canvas, float left, float top, float right, float bottom) {
            drawCard(canvas, left, top, right, bottom, DisplayUtils.getScaledPx(10));
            float baseline = top + DisplayUtils.getScaledPx(16);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(dimColor);
            textPaint.setLetterSpacing(0.18f);
            DisplayUtils.fitTextSize(textPaint, "COOLANT", (right - left) - DisplayUtils.getScaledPx(24),
                    DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(9));
            canvas.drawText("COOLANT", left + DisplayUtils.getScaledPx(14), baseline, textPaint);
            textPaint.setLetterSpacing(0f);

            float stroke = DisplayUtils.getScaledPx(7);
            float capPad = stroke / 2f + DisplayUtils.getScaledPx(4);
            float arcTop = baseline + DisplayUtils.getScaledPx(2);
            // The radius fits the space below the label and the card width, minus cap padding of 7
            // / 2 + 4 = 7.5 px on each side (scale 1). It never drops below 18 px.
            float r = Math.min((bottom - arcTop) - capPad, (right - left) - capPad * 2f) / 2f;
            if (r < DisplayUtils.getScaledPx(18)) {
                r = DisplayUtils.getScaledPx(18);
            }
            float cx = (left + right) / 2f;
            float cy = arcTop + r;

            arcRect.set(cx - r, cy - r, cx + r, cy + r);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(stroke);
            fillPaint.setStrokeCap(Paint.Cap.ROUND);
            fillPaint.setShader(null);
            fillPaint.setColor(outlineColor);
            // Canvas angles run clockwise from three o'clock, so the track starts lower-left at
            // 135° and spans 270°, leaving the gap at the bottom.
            canvas.drawArc(arcRect, 135, 270, false, fillPaint);

            boolean have = isRecent(coolantUpdatedAt);
            int c = have ? coolantTemp : 0;
            int force = c >= 110 ? alertColor : c >= 100 ? warnColor : okColor;
            // Fills over 30..130; for example 80 gives 0.5 and a 135° sweep, and 110 or more
            // switches to alertColor.
            float sweep = 270f * fractionOf(c, 30, 130);
            if (sweep > 0) {
                fillPaint.setColor(force);
                canvas.drawArc(arcRect, 135, sweep, false, fillPaint);
            }
            // Restores butt caps so later strokes, such as card outlines, are not rounded.
            fillPaint.setStrokeCap(Paint.Cap.BUTT);

            UnitUtils units = UnitUtils.getInstance();
            String value = have ? units.formatTemperatureValue(c) : "--";
            float maxW = Math.max(DisplayUtils.getScaledPx(28), Math.min(r * 0.95f,
                    DisplayUtils.getScaledPx(54)));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setLetterSpacing(0f);
            textPaint.setColor(have ? force : dimColor);
            DisplayUtils.fitTextSize(textPaint, value, r * 1.6f, maxW, DisplayUtils.getScaledPx(18));
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // The value sits 2 px above the circle's center, and the temperature symbol is drawn
            // 18 px below the value's baseline.
            float valY = cy - DisplayUtils.getScaledPx(2) - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(value, cx, valY, textPaint);
            textPaint.setColor(labelColor);
            DisplayUtils.fitTextSize(textPaint, units.getTemperatureSymbol(), r * 1.2f,
                    DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(9));
            canvas.drawText(units.getTemperatureSymbol(), cx, valY + DisplayUtils.getScaledPx(18), textPaint);
        }

        public final void drawThrottleGauge(Canvas canvas, float left, float top, float right, float bottom) {
            drawCard(canvas, left, top, right, bottom, DisplayUtils.getScaledPx(10));
            float baseline = top + DisplayUtils.getScaledPx(16);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(dimColor);
            textPaint.setLetterSpacing(0.18f);
            DisplayUtils.fitTextSize(textPaint, "THROTTLE", (right - left) - DisplayUtils.getScaledPx(24),
                    DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(9));
            canvas.drawText("THROTTLE", left + DisplayUtils.getScaledPx(14), baseline, textPaint);
            textPaint.setLetterSpacing(0f);

            boolean have = isRecent(throttleUpdatedAt);
            int pct = have ? throttlePercent : 0;

            float bodyTop = baseline;
            float barH = DisplayUtils.getScaledPx(14);
            float barY = bottom - DisplayUtils.getScaledPx(12) - barH;
            // The number area runs from the label baseline to 40 px above the bottom. For example,
            // a 90 px card gives 90 - 40 - 16 = 34, 75% is 25.5, and the size is clamped up to the
            // 32 px minimum.
            float numH = bottom - DisplayUtils.getScaledPx(40) - bodyTop;
            float numSize = Math.max(DisplayUtils.getScaledPx(32), Math.min(numH * 0.75f, DisplayUtils.getScaledPx(56)));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(numSize);
            textPaint.setColor(have ? valueColor : dimColor);
            float numCy = bodyTop + numH / 2f + DisplayUtils.getScaledPx(2);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(pct + "%", (left + right) / 2f, numCy - (fm.ascent + fm.descent) / 2f, textPaint);

            float barL = left + DisplayUtils.getScaledPx(14);
            float barR = right - DisplayUtils.getScaledPx(14);
            float br = barH / 2f;
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShader(null);
            fillPaint.setColor(outlineColor);
            canvas.drawRoundRect(barL, barY, barR, barY + barH, br, br, fillPaint);
            // No fill when the percentage is 0, which includes the stale case.
            if (pct > 0) {
                float fillR = barL + (barR - barL) * clamp(pct, 0, 100) / 100f;
                // Over 100% is clamped to the full bar width. Colors are alertColor at 80 and
                // above, warnColor at 50 and above, lowColor below that.
                int force = pct >= 80 ? alertColor : pct >= 50 ? warnColor : lowColor;
                fillPaint.setShader(new android.graphics.LinearGradient(barL, barY, fillR, barY,
                        withAlpha(force, 224), force, android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRoundRect(barL, barY, fillR, barY + barH, br, br, fillPaint);
                fillPaint.setShader(null);
            }
        }

        public final void drawGenericGauge(Canvas canvas, float left, float top, float right, float bottom,
                                      PidDefinition pid) {
            drawCard(canvas, left, top, right, bottom, DisplayUtils.getScaledPx(10));
            String label = pid != null ? pid.label.toUpperCase(Locale.getDefault()) : "";
            float baseline = top + DisplayUtils.getScaledPx(16);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(dimColor);
            textPaint.setLetterSpacing(0.18f);
            DisplayUtils.fitTextSize(textPaint, label, (right - left) - DisplayUtils.getScaledPx(24),
                    DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(9));
            canvas.drawText(label, left + DisplayUtils.getScaledPx(14), baseline, textPaint);
            textPaint.setLetterSpacing(0f);

            float stroke = DisplayUtils.getScaledPx(7);
            float capPad = stroke / 2f + DisplayUtils.getScaledPx(4);
            float arcTop = baseline + DisplayUtils.getScaledPx(2);
            float r = Math.min((bottom - arcTop) - capPad, (right - left) - capPad * 2f) / 2f;
            if (r < DisplayUtils.getScaledPx(18)) {
                r = DisplayUtils.getScaledPx(18);
            }
            float cx = (left + right) / 2f;
            float cy = arcTop + r;

            arcRect.set(cx - r, cy - r, cx + r, cy + r);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(stroke);
            fillPaint.setStrokeCap(Paint.Cap.ROUND);
            fillPaint.setShader(null);
            fillPaint.setColor(outlineColor);
            canvas.drawArc(arcRect, 135, 270, false, fillPaint);

            // Unlike the fixed gauges, the value is read from the hub on every draw; applyReading
            // invalidates when a reading for slot 1 or 2 arrives.
            ObdReading reading = pid != null && connection != null
                    ? connection.getCapabilityStore().resolve(pid.key) : null;
            boolean have = reading != null && reading.isValid();
            if (have) {
                // reading is non-null only when pid is non-null, so pid is safe to use here;
                // fractionOfFloat returns 0 when maxValue is not above minValue.
                float sweep = 270f * fractionOfFloat(reading.value, pid.minValue, pid.maxValue);
                if (sweep > 0) {
                    fillPaint.setColor(okColor);
                    canvas.drawArc(arcRect, 135, sweep, false, fillPaint);
                }
            }
            fillPaint.setStrokeCap(Paint.Cap.BUTT);

            String value = have ? PidValueView.formatValue(pid, reading.value) : "--";
            float maxW = Math.max(DisplayUtils.getScaledPx(28), Math.min(r * 0.95f,
                    DisplayUtils.getScaledPx(54)));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(have ? okColor : dimColor);
            DisplayUtils.fitTextSize(textPaint, value, r * 1.6f, maxW, DisplayUtils.getScaledPx(18));
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float valY = cy - DisplayUtils.getScaledPx(2) - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(value, cx, valY, textPaint);
            String unit = pid != null ? PidValueView.formatUnit(pid) : "";
            // The unit line is skipped when the formatted unit is empty.
            if (!unit.isEmpty()) {
                textPaint.setColor(labelColor);
                DisplayUtils.fitTextSize(textPaint, unit, r * 1.2f,
                        DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(9));
                canvas.drawText(unit, cx, valY + DisplayUtils.getScaledPx(18), textPaint);
            }
        }

        public final PidDefinition slotPid(int slot) {
            ObdSlotConfig slotLayout = layout;
            // Slots 1 and 2 of the DETAIL size feed the two cards; refreshPids starts the tile
            // grid at slot 3.
            return slotLayout != null ? slotLayout.getPid(ObdSlotConfig.SlotSize.DETAIL, slot) : null;
        }

        public static String pidKey(PidDefinition pid) {
            return pid != null ? pid.key : null;
        }

        public static boolean isThrottlePid(String key) {
            return "throttle_pos".equals(key) || "relative_throttle".equals(key);
        }

        private static int withAlpha(int color, int alpha) {
            // Replaces the alpha byte, for example color 0xFF123456 with alpha 48 (0x30) gives
            // 0x30123456.
            return (color & 0xFFFFFF) | (alpha << 24);
        }

        private static int clamp(int value, int lo, int hi) {
            return Math.max(lo, Math.min(hi, value));
        }

        public static float fractionOf(int v, int lo, int hi) {
            // Guards a zero or negative range before dividing; for example fractionOf(80, 30, 130)
            // is 0.5, and 20 clamps to 0.
            if (hi <= lo)
                return 0f;
            return Math.max(0f, Math.min(1f, (v - lo) / (float) (hi - lo)));
        }

        public static float fractionOfFloat(float v, float lo, float hi) {
            if (hi <= lo)
                return 0f;
            return Math.max(0f, Math.min(1f, (v - lo) / (hi - lo)));
        }

        public final boolean isRecent(long u) {
            return u > 0;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Without a tap listener the default View handling applies and no slot press is
            // tracked.
            if (slotListener == null)
                return super.onTouchEvent(event);
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pressedSlot = hitSlot(x, y);
                    // Returning true when a slot is hit claims the gesture, so the later ACTION_UP
                    // is delivered here.
                    return pressedSlot >= 0 || super.onTouchEvent(event);
                case MotionEvent.ACTION_UP:
                    int up = pressedSlot;
                    pressedSlot = -1;
                    // The tap fires only if the finger lifts inside the same slot it went down in;
                    // lifting elsewhere cancels it but the event is still consumed.
                    if (up >= 0 && hitSlot(x, y) == up) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        slotListener.onSlotSelected(up);
                        return true;
                    }
                    return up >= 0 || super.onTouchEvent(event);
                case MotionEvent.ACTION_CANCEL:
                    pressedSlot = -1;
                    return super.onTouchEvent(event);
                default:
                    // Moves keep being consumed while a slot press is active.
                    return pressedSlot >= 0 || super.onTouchEvent(event);
            }
        }

        public final int hitSlot(float x, float y) {
            if (leftRect.contains(x, y))
                return 1;
            if (rightRect.contains(x, y))
                return 2;
            return -1;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // EXPAND ICON
    // ═══════════════════════════════════════════════════════════════

    public final Drawable createExpandIcon() {
        // At 24 px, pad and arm are both 4.8 px, giving four L-shaped corner brackets in
        // textColor.
        int size = DisplayUtils.getScaledPx(24);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                size, size, android.graphics.Bitmap.Config.ARGB_8888);

        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float pad = size * 0.2f;
        float armLen = size * 0.2f;

        // Top-left corner
        canvas.drawLine(pad, pad + armLen, pad, pad, paint);
        canvas.drawLine(pad, pad, pad + armLen, pad, paint);

        // Top-right corner
        canvas.drawLine(size - pad - armLen, pad, size - pad, pad, paint);
        canvas.drawLine(size - pad, pad, size - pad, pad + armLen, paint);

        // Bottom-left corner
        canvas.drawLine(pad, size - pad - armLen, pad, size - pad, paint);
        canvas.drawLine(pad, size - pad, pad + armLen, size - pad, paint);

        // Bottom-right corner
        canvas.drawLine(size - pad - armLen, size - pad, size - pad, size - pad, paint);
        canvas.drawLine(size - pad, size - pad - armLen, size - pad, size - pad, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ═══════════════════════════════════════════════════════════════
    // PUBLIC API
    // ═══════════════════════════════════════════════════════════════

    public void unregisterListener() {
        // Removes only the connection-state listener; GaugeView drops its hub listener separately
        // when detached.
        ObdClient c = connection;
        if (c != null && stateListener != null) {
            c.removeListener(stateListener);
        }
    }

    /**
     * Adjusts panel sizes based on actual rendered height.
     * The gauge card gets a proportional share of the space below the header;
     * grid rows after the first are hidden when fewer than two rows fit.
     */
    public final void adjustPanelSizes(LinearLayout column, View header, View gauge) {
        // At scale 1, a 600 px column with a 60 px header leaves 540. The gauge takes max(190,
        // 243) = 243, and 540 - 243 - 12 of margins - 12 of padding = 273, which is at least 160,
        // so extra rows show. A 400 px column leaves 340, the gauge takes 190, and 126 remain, so
        // they hide.
        int totalHeight = column.getHeight();
        int headerHeight = header.getHeight();

        // Calculate available space below header
        int availableHeight = totalHeight - headerHeight;

        // Before the first measure both heights are 0, so sizing waits for the layout listener.
        if (availableHeight <= 0) return;

        LinearLayout.LayoutParams gaugeParams = (LinearLayout.LayoutParams) gauge.getLayoutParams();

        // Gauges get ~45% of the space below the header, at least 190dp
        float gaugeProportion = 0.45f;
        int preferredGaugeHeight = Math.max(DisplayUtils.getScaledPx(190),
                Math.round(availableHeight * gaugeProportion));
        int remainingHeight = availableHeight - preferredGaugeHeight
                - gaugeParams.topMargin - gaugeParams.bottomMargin
                - gaugeContainer.getPaddingTop() - gaugeContainer.getPaddingBottom();
        // Extra rows are shown once there is room for two rows of 80dp each
        boolean showCta = remainingHeight >= DisplayUtils.getScaledPx(80) * 2;

        // Update gauge if changed
        if (gaugeParams.height != preferredGaugeHeight) {
            // Set only when it differs, because setLayoutParams requests another layout pass.
            gaugeParams.height = preferredGaugeHeight;
            gauge.setLayoutParams(gaugeParams);
        }

        // The first grid row always stays; the others follow the available room.
        for (int i = 1; i < gaugeContainer.getChildCount(); i++) {
            View child = gaugeContainer.getChildAt(i);
            int target = showCta ? View.VISIBLE : View.GONE;
            // Visibility is only touched when it differs, to avoid needless relayouts.
            if (child.getVisibility() != target) {
                child.setVisibility(target);
            }
        }
    }

    public View getView() {
        return root;
    }

    public void setListener(PanelListener listener) {
        // May be called at any time; every callback site checks for a null listener.
        this.listener = listener;
    }

    public void refreshPids() {
        // Safe to call again at any point after construction; it rebuilds all rows from the
        // layout's current PIDs.
        gaugeContainer.removeAllViews();

        ObdSlotConfig.SlotSize size = ObdSlotConfig.SlotSize.DETAIL;
        // Tiles cover slots 3 to count - 1; with a count of 11 that is 8 tiles in two rows, and a
        // count of 3 or less gives no rows.
        int totalPids = size.count;

        // Redraw the gauge card so its slots reflect the current layout
        if (gaugeView != null) {
            gaugeView.invalidate();
        }

        // Skip the two gauge-card PIDs (slots 1-2); the rest are shown
        // as tiles below the gauges, four per row.
        int startSlot = 3;
        int rowCount = 4;

        LinearLayout currentRow = null;
        int pidIndex = 0;

        for (int slot = startSlot; slot < totalPids; slot++) {
            // A new row starts every four tiles; rows share the container height equally by
            // weight, and a short last row spreads its tiles across the full width.
            if (pidIndex % rowCount == 0) {
                currentRow = new LinearLayout(context);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                gaugeContainer.addView(currentRow);
            }

            PidValueView pidView = new PidValueView(context, PidValueView.SizeMode.MEDIUM);
            PidDefinition pid = layout != null ? layout.getPid(size, slot) : null;
            // Tiles get a null hub when there is no client.
            pidView.bind(pid, connection != null ? connection.getCapabilityStore() : null);
            // The loop variable is not effectively final, so it is copied. The tile reports its
            // layout slot, ignoring the index PidValueView passes.
            int tileSlot = slot;
            pidView.setListener(index -> {
                if (listener != null) listener.onGaugeSelected(tileSlot);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4),
                    DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4));
            pidView.setLayoutParams(params);
            // currentRow is never null here, because pidIndex starts at 0 and so the first pass
            // always creates a row.
            currentRow.addView(pidView);
            pidIndex++;
        }

        // Re-apply sizing after rebuilding the rows
        if (pendingLayout != null) {
            // Runs synchronously so the new rows immediately get the visibility that matches the
            // current height.
            pendingLayout.run();
        }

    }
}
