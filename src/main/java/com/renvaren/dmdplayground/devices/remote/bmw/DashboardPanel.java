/*
 * Builds a dashboard page with a header row, one custom-drawn gauge view and, only while an
 * ObdDataHub is set, a scrollable three-column grid of PID tiles below the gauges. The gauge view
 * takes BMW sensor frames from its own BmwSensorReceiver through applyData and runs a 500 ms poll
 * that marks the data stale once no frame has arrived for 3 seconds. The panel and its inner
 * GaugeView share the theme color fields, the isSimpleLayout flag and the header's statusText
 * label. rebuildLayout reads those colors when it creates views, so loadColors has to run before
 * it whenever the theme changes. The grid is built again whenever the hub reports a new set of
 * names.
 */
package com.renvaren.dmdplayground.devices.remote.bmw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.devices.remote.obd.ObdDataHub;
import com.renvaren.dmdplayground.devices.remote.obd.ObdReading;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidTable;
import com.renvaren.dmdplayground.devices.remote.obd.ui.PidValueView;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UiFactory;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.core.content.res.ResourcesCompat;

/**
 * Controller for the BMW "Dashboard" view page. The gauges are drawn by a
 * single {@link GaugeView}: RPM bar on top, then GEAR / COOLANT / AMBIENT,
 * then THROTTLE and TIRE PRESSURE. When an OBD data source is set, a grid of
 * further PIDs is shown below the gauges.
 *
 * <p>The sensor connection is bound to that view: it is started when the view
 * attaches to a window, stopped when it detaches and paused while the view is
 * not visible.</p>
 *
 * <p>The layout is rebuilt with the current theme colors on {@link #reset()}.</p>
 */
public class DashboardPanel implements Resettable {

    /**
     * Callbacks for the page's controls. onButtonClick comes from the header's back chevron,
     * onIconClick from the header's list button and onItemClick from a tap on any PID tile. Each
     * is fired only while a listener is set.
     */
    public interface ActionListener {
        void onButtonClick();
        void onItemClick();
        void onIconClick();
    }

    /**
     * The order matters: entries 0 to 4 line up with panelWidths in onDraw, and the simple layout
     * fits only the first four. onDraw uses these names only to size the label text; the labels it
     * draws come from literal strings.
     */
    private static final String[] GAUGE_NAMES = {
            "GEAR",
            "COOLANT",
            "AMBIENT",
            "THROTTLE",
            "TIRE PRESSURE",
    };

    private final Context context;
    /**
     * Null until setActionListener is called. Every click handler checks for null, so clicks
     * before then do nothing.
     */
    private ActionListener listener;

    private final FrameLayout rootLayout;
    /**
     * Read from BmwSyncPrefs.isTpmsHidden in the constructor and in refreshTheme. When true, row 3
     * draws the throttle bar at full width and leaves out the tire pressure panel.
     */
    private boolean isSimpleLayout;
    /**
     * A single instance that is kept across rebuilds. rebuildLayout moves it between the plain
     * layout and the scroll wrapper, so it keeps its live state and its sensor connection.
     */
    private final GaugeView gaugeView;
    /**
     * Null when no data source is set. populatePids returns early while it is null.
     */
    private LinearLayout pidContainer;
    /**
     * Made again by every buildHeader call. updateStatus therefore always writes to the newest
     * header, and the label is null until the first rebuild.
     */
    private TextView statusText;

    // -- Dynamic OBD PID data source ------------------------------------------
    private ObdDataHub dataSource;

    /** PIDs left out of the grid because the gauges already show them. */
    private static final Set<String> HIDDEN_PIDS = new HashSet<>(Arrays.asList(
            "rpm", "gear", "coolant_temp", "ambient_temp",
            "throttle_pos", "relative_throttle"
    ));

    /**
     * Set only by loadColors, from the constructor and from reset. The header, the grid label and
     * every GaugeView draw method read them.
     */
    private int cardColor;
    private int backgroundColor;
    private int innerFillColor;
    private int strokeColor;
    private int textColor;
    private int labelColor;
    private int dimColor;
    private int translucentColor;

    /**
     * Order matters here. The colors must be loaded before rebuildLayout builds the header, and
     * gaugeView must exist before rebuildLayout places it.
     */
    public DashboardPanel(Context context) {
        this.context = context;
        loadColors();
        isSimpleLayout = BmwSyncPrefs.isTpmsHidden(context);

        gaugeView = new GaugeView(context);
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The rounded GradientDrawable set as the background in rebuildLayout gives the outline,
        // so child views are clipped to the rounded corners.
        rootLayout.setClipToOutline(true);
        // A clickable root takes the touches that land between its children instead of letting
        // them fall through to views behind the page.
        rootLayout.setClickable(true);
        rootLayout.setFocusable(true);

        rebuildLayout();
    }

    /**
     * Each color pairs a fixed value with a theme color, and ThemeManager.resolveColor picks which
     * one to use.
     */
    private void loadColors() {
        cardColor = ThemeManager.resolveColor(0xFF0B0F1A, ThemeManager.getSurfaceVariantColor());
        backgroundColor = ThemeManager.resolveColor(0xFF0F1220, ThemeManager.getCardColor());
        innerFillColor = ThemeManager.resolveColor(0xFF151830, ThemeManager.getDividerColor());
        strokeColor = ThemeManager.resolveColor(0xFF2A2F45, ThemeManager.getOverlayColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        labelColor = ThemeManager.resolveColor(0xFF8A95B5, ThemeManager.getSecondaryTextColor());
        dimColor = ThemeManager.resolveColor(0xFF5A6480, ThemeManager.getHintColor());
        // The & binds before the |, so this keeps the RGB of the surface variant color and sets
        // its alpha to 0xB0. For example, 0xFF223344 becomes 0xB0223344.
        translucentColor = ThemeManager.resolveColor(0xB00B0F1A,
                ThemeManager.getSurfaceVariantColor() & 0x00FFFFFF | 0xB0000000);
    }

    private int getAccent() {
        return ThemeManager.getPrimaryColor();
    }

    /**
     * ORs an alpha of 0x55 onto the primary color. The result is the center color of the radial
     * fill behind the gear digit.
     */
    private int getTranslucentShadow() {
        return 0x55000000 | ThemeManager.getPrimaryColorNoAlpha();
    }

    /**
     * Returns null when the drawable can't be resolved. The tint is applied only to a non-null
     * drawable.
     */
    private Drawable getListIcon() {
        android.content.res.Resources res = context.getResources();
        Drawable d = ResourcesCompat.getDrawable(res, ResourceIds.listIcon, null);
        if (d != null) d.setTint(textColor);
        return d;
    }

    /**
     * Builds the row from left to right: back chevron, title, status label and list button. The
     * title has weight 1 with zero width, so it takes the free space and pushes the status and
     * list button to the right edge. Fresh views are made on every call, and one of them replaces
     * statusText.
     */
    private LinearLayout buildHeader() {
        LinearLayout bar = new LinearLayout(context);
        UiStyles.styleBar(bar);

        ImageButton closeBtn = new ImageButton(context);
        closeBtn.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(closeBtn);
        closeBtn.setOnClickListener(v -> {
            if (listener != null) listener.onButtonClick();
        });
        bar.addView(closeBtn);

        TextView titleLabel = new TextView(context);
        titleLabel.setText(ResourceIds2.dashboardTitle);
        titleLabel.setTextColor(textColor);
        titleLabel.setTextSize(DisplayUtils.applyScale(18f));
        titleLabel.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(titleLabel);
        titleLabel.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        titleLabel.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(titleLabel);

        statusText = new TextView(context);
        // Every new header starts in the stale state. Callers run gaugeView.refreshView afterwards
        // to show the current live state.
        statusText.setText("— NO DATA —");
        statusText.setTextColor(dimColor);
        statusText.setTextSize(DisplayUtils.applyScale(14f));
        statusText.setTypeface(FontLoader.getDefaultTypeface(context));
        statusText.setLetterSpacing(0.2f);
        FontLoader.applyTextFlags(statusText);
        bar.addView(statusText);

        android.view.View listIcon = UiFactory.createIconButton(context, getListIcon(),
                context.getString(ResourceIds2.listButtonLabel));
        ((LinearLayout.LayoutParams) listIcon.getLayoutParams()).leftMargin = DisplayUtils.getScaledPx(4);
        listIcon.setOnClickListener(v -> {
            if (listener != null) listener.onIconClick();
        });
        bar.addView(listIcon);

        return bar;
    }

    /**
     * Setting the hub it already has does nothing. Otherwise the listener moves from the old hub
     * to the new one, and the layout is rebuilt to switch between the plain gauge layout and the
     * gauge-plus-grid layout. refreshView then restores the live status on the new header.
     */
    public void setDataSource(ObdDataHub source) {
        if (source == dataSource) return;
        if (dataSource != null) dataSource.removeListener(dataListener);
        dataSource = source;
        if (source != null) source.addListener(dataListener);
        rebuildLayout();
        gaugeView.refreshView();
    }

    /**
     * Readings are ignored here. Only a change in the set of available names causes a change, and
     * that change refills the PID grid.
     */
    private final ObdDataHub.ObdDataListener dataListener =
            new ObdDataHub.ObdDataListener() {
                @Override public void onReading(ObdReading reading) {}
                @Override public void onNamesChanged(Set<String> s) { populatePids(); }
            };

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * The colors are loaded again first because every view captures its colors when it is built.
     * refreshView then puts the live status back on the rebuilt header and redraws the gauges with
     * the new colors.
     */
    @Override
    public void reset() {
        loadColors();
        rebuildLayout();
        gaugeView.refreshView();
    }

    /**
     * Unlike reset, this only reads the TPMS preference again and redraws. Colors and child views
     * stay as they are.
     */
    public void refreshTheme() {
        isSimpleLayout = BmwSyncPrefs.isTpmsHidden(context);
        gaugeView.invalidate();
    }

    public View getView() {
        return rootLayout;
    }

    // -- Layout rebuild -------------------------------------------------------

    private void rebuildLayout() {
        // Only the root's direct children are removed. gaugeView can still sit deeper inside the
        // old scroll wrapper, which is why it is detached on its own below.
        rootLayout.removeAllViews();

        // In a dark theme both gradient stops are the same background color, so the fill is flat.
        // In a light theme the fill fades from a fixed dark top color to the background.
        int[] bgColors = ThemeManager.isDark()
                ? new int[]{backgroundColor, backgroundColor}
                : new int[]{0xFF141830, backgroundColor};
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, bgColors);
        bg.setCornerRadius(DisplayUtils.getScaledPx(16));
        rootLayout.setBackground(bg);

        LinearLayout contentArea = new LinearLayout(context);
        contentArea.setOrientation(LinearLayout.VERTICAL);
        contentArea.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        contentArea.addView(buildHeader());

        // Reparent single gauge view based on whether OBD data is present
        ViewGroup currentParent = gaugeView.getParent() instanceof ViewGroup ? (ViewGroup) gaugeView.getParent() : null;
        // A view can have only one parent, and addView throws IllegalStateException if it still
        // has one. The gauge view is therefore removed from its old parent before it is added to
        // the new layout.
        if (currentParent != null) currentParent.removeView(gaugeView);

        if (dataSource == null) {
            // No data source: the gauge view fills the remaining space.
            pidContainer = null;
            // A height of zero with weight 1 makes the gauge fill whatever space is left below the
            // header.
            LinearLayout.LayoutParams simpleLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            simpleLp.setMargins(DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(8));
            gaugeView.setLayoutParams(simpleLp);
            contentArea.addView(gaugeView);
        } else {
            // Data source present: gauges plus a scrollable PID grid.
            contentArea.addView(buildPidList());
        }

        rootLayout.addView(contentArea);
    }

    /**
     * Builds a ScrollView holding one vertical wrapper with three children: the gauge view, the
     * grid title and pidContainer. The scroll takes the space below the header.
     */
    private View buildPidList() {
        ScrollView scroll = new ScrollView(context);

        scroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);

        // Fixed-height dashboard gauge view at top of scroll container
        LinearLayout.LayoutParams gvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.getScaledPx(360));
        // 360 scaled px is only a starting height. The layout listener below resizes the gauge to
        // match the scroll's visible height.
        gvLp.setMargins(DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(8));
        gaugeView.setLayoutParams(gvLp);
        wrapper.addView(gaugeView);

        // Auto-fit cluster height to scroll container
        scroll.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The target is the scroll's own height minus the 8 px bottom margin. For example, a
            // 600 px tall scroll at scale 1 gives 592, so the gauges fill one screen and the grid
            // scrolls up from below them.
            int fitHeight = bottom - top - DisplayUtils.getScaledPx(8);
            if (fitHeight > 0 && gaugeView.getLayoutParams().height != fitHeight) {
                // The change is posted so it happens after the current layout pass. The inequality
                // check skips posting when the height already matches.
                gaugeView.post(() -> {
                    gaugeView.getLayoutParams().height = fitHeight;
                    gaugeView.requestLayout();
                });
            }
        });

        // PID grid label
        TextView statsLabel = new TextView(context);
        statsLabel.setText(ResourceIds2.pidGridTitle);
        statsLabel.setTextColor(labelColor);
        statsLabel.setTextSize(DisplayUtils.applyScale(14f));
        statsLabel.setTypeface(FontLoader.getDefaultTypeface(context));
        statsLabel.setLetterSpacing(0.15f);
        FontLoader.applyTextFlags(statsLabel);
        statsLabel.setPadding(DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(6),
                DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(6));
        wrapper.addView(statsLabel);

        pidContainer = new LinearLayout(context);
        pidContainer.setOrientation(LinearLayout.VERTICAL);
        pidContainer.setPadding(DisplayUtils.getScaledPx(4), 0,
                DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(8));
        wrapper.addView(pidContainer);

        // This must come after pidContainer is assigned, because populatePids returns early while
        // it is null.
        populatePids();

        scroll.addView(wrapper);
        return scroll;
    }

    /**
     * Keeps the PidTable definitions whose key the hub has and that the gauges don't already show,
     * in PidTable's order. It then lays them out in rows of three.
     */
    private void populatePids() {
        if (pidContainer == null || dataSource == null) return;

        // The grid is rebuilt from scratch on each call, so a name the hub no longer has loses its
        // tile.
        pidContainer.removeAllViews();

        List<PidDefinition> pids = new ArrayList<>();
        for (PidDefinition def : PidTable.getAllDefinitions()) {
            if (dataSource.hasName(def.key) && !HIDDEN_PIDS.contains(def.key)) {
                pids.add(def);
            }
        }

        int cols = 3;
        // Steps through the list one row at a time. Seven PIDs, for example, give rows starting at
        // 0, 3 and 6.
        for (int i = 0; i < pids.size(); i += cols) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);

            for (int c = 0; c < cols; c++) {
                int idx = i + c;
                // Zero width with weight 1 makes all three cells in a row share its width equally.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                lp.setMargins(DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4),
                        DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4));

                // A short last row is padded with Space views so its tiles keep the same width as
                // the full rows. In the seven-PID example, the last row has one tile and two
                // spaces.
                if (idx < pids.size()) {
                    PidValueView pv = new PidValueView(context, PidValueView.SizeMode.SMALL);
                    pv.bind(pids.get(idx), dataSource);
                    // Sets a floor on tile height so tiles in different rows line up even when
                    // their content is short.
                    pv.setMinimumHeight(DisplayUtils.getScaledPx(84));
                    pv.setListener(view -> {
                        if (listener != null) listener.onItemClick();
                    });
                    row.addView(pv, lp);
                } else {
                    row.addView(new android.widget.Space(context), lp);
                }
            }

            pidContainer.addView(row);
        }
    }

    // -- Lifecycle ------------------------------------------------------------

    /** Stops listening to the current data source. */
    public void stopListening() {
        // Only the hub listener is removed here. The gauge view's sensor connection stays tied to
        // attach and detach.
        if (dataSource != null) dataSource.removeListener(dataListener);
    }

    // -- Cluster view ---------------------------------------------------------

    private class GaugeView extends View {
        /**
         * True while the last sensor frame is less than 3000 ms old. Every draw method uses it to
         * choose between live colors and dimColor.
         */
        private boolean live = false;
        /**
         * Set from the frame's timestamp and compared against System.currentTimeMillis, so the
         * receiver's timestamps must use the same clock.
         */
        private long lastUpdateTime = 0;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arcBounds = new RectF();

        private int rpm = 0;
        private int gear = 0;
        private int coolantTemp = 0;
        private int ambientTemp = 0;
        private int throttlePercent = 0;
        /**
         * -1 means no reading. formatPressure shows it as "--" and getPressureColor draws it dim.
         */
        private float frontPressure = -1f;
        private float rearPressure = -1f;

        /**
         * The shared label size, recomputed on each onDraw so that all gauge labels come out the
         * same size.
         */
        private float textSize;
        private final BmwSensorReceiver connection;

        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Runs every 500 ms on the main looper. For example, with the last frame at t=10000 ms, a
         * poll at 12900 still sees live data, and the one at 13000 sees a gap of 3000, which is
         * not under 3000, so the data is stale. On the change from live to stale every reading is
         * reset, so the gauges fall back to empty. The status label is updated and the view
         * redrawn only when the live state actually changes.
         */
        private final Runnable pollTask = new Runnable() {
            @Override
            public void run() {
                boolean wasLive = live;
                live = (System.currentTimeMillis() - lastUpdateTime) < 3000;
                if (wasLive && !live) {
                    rpm = gear = coolantTemp = ambientTemp = throttlePercent = 0;
                    frontPressure = rearPressure = -1f;
                }
                if (wasLive != live) {
                    updateStatus();
                    invalidate();
                }
                // The task always schedules itself again. Only removeCallbacks in
                // onDetachedFromWindow and onVisibilityAggregated stops the loop.
                handler.postDelayed(this, 500);
            }
        };

        GaugeView(Context ctx) {
            super(ctx);
            // One receiver is kept for the life of the view. It is started and stopped on every
            // attach and detach.
            connection = new BmwSensorReceiver();
            textPaint.setTypeface(FontLoader.getDefaultTypeface(ctx));
        }

        void refreshView() { updateStatus(); invalidate(); }

        // -- Card helpers --------------------------------------------------

        private void drawCard(Canvas canvas, float left, float top, float right, float bottom) {
            int r = DisplayUtils.getScaledPx(14);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setColor(innerFillColor);
            canvas.drawRoundRect(left, top, right, bottom, r, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtils.getScaledPx(1));
            paint.setColor(strokeColor);
            canvas.drawRoundRect(left + 0.5f, top + 0.5f, right - 0.5f, bottom - 0.5f,
                    r, r, paint);
        }

        /**
         * Replaces the alpha byte and keeps the RGB. For example, withAlpha(0xFFFF3B30, 0x40)
         * gives 0x40FF3B30.
         */
        private int withAlpha(int color, int alpha) {
            return (alpha << 24) | (color & 0x00FFFFFF);
        }

        private float clamp(float v, float min, float max) {
            return Math.max(min, Math.min(max, v));
        }

        private int clampInt(int v, int min, int max) {
            return Math.max(min, Math.min(max, v));
        }

        /**
         * Maps a value to a 0 to 1 fraction. For example, a coolant of 80 in the range 30 to 130
         * gives 0.5, which becomes a 135 degree sweep. An empty or reversed range returns 0
         * instead of dividing by zero.
         */
        private float normalize(int value, int min, int max) {
            if (max <= min) return 0f;
            return clamp((value - min) / (float) (max - min), 0f, 1f);
        }

        private void drawLabel(Canvas canvas, String text, float left, float right, float y) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(labelColor);
            textPaint.setLetterSpacing(0.15f);
            // Falls back to 14 scaled px if textSize has not been computed yet.
            textPaint.setTextSize(textSize > 0 ? textSize : DisplayUtils.getScaledPx(14));
            canvas.drawText(text, (left + right) / 2f, y, textPaint);
            // textPaint is shared by every draw method, so the letter spacing is reset after the
            // label.
            textPaint.setLetterSpacing(0);
        }

        /**
         * Exactly -1 and exactly 5.1 are drawn dim. Below 1.5 gets the alarm color, 1.5 up to 1.8
         * and anything above 2.9 get the warning color, and everything else is normal.
         */
        private int getPressureColor(float psi) {
            if (psi == -1f || psi == 5.1f) return dimColor;
            if (psi < 1.5f) return 0xFFFF3B30;
            if (psi < 1.8f) return 0xFFFFC107;
            if (psi > 2.9f) return 0xFFFFC107;
            return 0xFF4CAF50;
        }

        /**
         * Uses the same two special values as getPressureColor. Every other value goes to
         * UnitUtils for unit conversion and formatting.
         */
        private String formatPressure(float psi) {
            if (psi == -1f) return "--";
            if (psi == 5.1f) return "ERR";
            return UnitUtils.getInstance().formatPressureScaled(psi);
        }

        private void updateStatus() {
            // The panel builds statusText after the gauge view exists, so this can run before
            // there is a label to update.
            if (statusText == null) return;
            statusText.setText(live ? "● LIVE" : "— NO DATA —");
            statusText.setTextColor(live ? 0xFF4CAF50 : dimColor);
        }

        // -- Composite drawing ---------------------------------------------
        //
        // Layout at height H:
        //   Row 1: RPM bar                 y=0            → 0.32*H
        //   Row 2: [GEAR][COOLANT][AMBIENT]              → 0.34*H
        //   Row 3: [THROTTLE][TIRE PRESSURE] (or one full-width gauge)
        //
        // Row 3 takes the remaining height.

        @Override
        protected void onDraw(Canvas canvas) {
            // Splits the height into three rows. For example, with height 500 and pad 8: h1 is
            // 160, row 2 starts at 168 with h2 170, and row 3 starts at 346 with h3 154. The three
            // row-2 dials share the width less two gaps. At width 600, dialW is 194, which gives
            // panels at 0–194, 202–396 and 404–598.
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) return;

            int pad = DisplayUtils.getScaledPx(8);
            int y1 = 0;
            int h1 = (int) (height * 0.32f);
            int y2 = y1 + h1 + pad;
            int h2 = (int) (height * 0.34f);
            int y3 = y2 + h2 + pad;
            int h3 = height - y3;

            drawRpmBar(canvas, 0, y1, width, h1);

            int dialW = (width - 2 * pad) / 3;
            int gearLeft = 0;
            int gearRight = dialW;
            int coolantLeft = dialW + pad;
            int coolantRight = coolantLeft + dialW;
            int ambientLeft = coolantRight + pad;
            int ambientRight = ambientLeft + dialW;

            // Starts at 14 scaled px and keeps the smallest size that fitTextSize allows for each
            // gauge name in its panel width minus 12 px. The result is one common label size,
            // never below the 11 px floor passed in.
            textSize = DisplayUtils.getScaledPx(14);
            textPaint.setLetterSpacing(0.15f);
            // The throttle panel takes 40% of the width after one gap, and tire pressure takes the
            // rest. At width 600 that is 236.8, so throttleRight is 236 and the pressure panel
            // runs from 244 to 600.
            float threePanelW = (width - pad) * 0.40f;
            float simpleLabelW = width;
            float throttleLabelW = isSimpleLayout ? simpleLabelW : (width - pad) * 0.40f;
            float[] panelWidths = new float[]{
                    dialW,
                    dialW,
                    dialW,
                    throttleLabelW,
                    width - pad - threePanelW
            };
            // The simple layout does not draw the tire pressure panel, so its name does not limit
            // the shared size.
            int labelCount = isSimpleLayout ? 4 : GAUGE_NAMES.length;
            for (int i = 0; i < labelCount; i++) {
                textSize = Math.min(textSize,
                        DisplayUtils.fitTextSize(textPaint, GAUGE_NAMES[i],
                                panelWidths[i] - DisplayUtils.getScaledPx(12),
                                DisplayUtils.getScaledPx(14),
                                DisplayUtils.getScaledPx(11)));
            }
            textPaint.setLetterSpacing(0);

            drawGearGauge(canvas, gearLeft, y2, gearRight, y2 + h2);

            UnitUtils units = UnitUtils.getInstance();
            String tempUnit = units.getTemperatureSymbol();
            // The coolant arc covers 30 to 130. Its color changes to the warning color at 100 and
            // to the alarm color at 110, and below 100 it uses the theme accent.
            drawDialGauge(canvas, coolantLeft, y2, coolantRight, y2 + h2, "COOLANT",
                    units.formatTemperatureValue(coolantTemp), tempUnit,
                    normalize(coolantTemp, 30, 130),
                    coolantTemp >= 110 ? 0xFFFF3B30 :
                            coolantTemp >= 100 ? 0xFFFFC107 : getAccent());
            // The ambient arc covers -20 to 50 and always uses the accent color.
            drawDialGauge(canvas, ambientLeft, y2, ambientRight, y2 + h2, "AMBIENT",
                    units.formatTemperatureValue(ambientTemp), tempUnit,
                    normalize(ambientTemp, -20, 50), getAccent());

            if (isSimpleLayout) {
                drawThrottleBar(canvas, 0, y3, width, y3 + h3);
            } else {
                int throttleRight = (int) (threePanelW);
                drawThrottleBar(canvas, 0, y3, throttleRight, y3 + h3);
                int pressureLeft = throttleRight + pad;
                // pressureLeft + (width - pressureLeft) is just width, so the tire panel reaches
                // the right edge.
                drawTirePressure(canvas, pressureLeft, y3, pressureLeft + (width - pressureLeft), y3 + h3);
            }
        }

        /**
         * Centers a 270 degree arc in the card above a 24 px label strip. The radius is 20 px less
         * than half the smaller side, which leaves room for the 10 px stroke and the value text.
         */
        private void drawDialGauge(Canvas canvas, float left, float top, float right, float bottom,
                                   String label, String value, String suffix, float normalized, int color) {
            drawCard(canvas, left, top, right, bottom);

            float labelH = DisplayUtils.getScaledPx(24);
            float cx = (left + right) / 2f;
            float cy = (top + bottom - labelH) / 2f;
            float radius = Math.min(right - left, bottom - top - labelH) / 2f - DisplayUtils.getScaledPx(20);
            float strokeW = DisplayUtils.getScaledPx(10);

            arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

            // Background track
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeW);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setShader(null);
            paint.setColor(strokeColor);
            // Android measures angles clockwise from the 3 o'clock position. Starting at 135
            // degrees with a 270 degree sweep runs from lower left, over the top, to lower right.
            canvas.drawArc(arcBounds, 135f, 270f, false, paint);

            // Filled arc
            float sweep = clamp(normalized, 0f, 1f) * 270f;
            if (sweep > 0) {
                paint.setColor(color);
                canvas.drawArc(arcBounds, 135f, sweep, false, paint);
            }

            // The paint is shared, so the cap is put back to BUTT for the drawing that follows.
            paint.setStrokeCap(Paint.Cap.BUTT);

            // While stale, the value shows "--" in dimColor. The arc still follows the stored
            // value, which pollTask has reset to zero.
            String displayValue = live ? value : "--";
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setLetterSpacing(0.0f);
            textPaint.setColor(live ? color : dimColor);
            float valueTextSize = Math.min(DisplayUtils.getScaledPx(36), radius * 0.72f);
            DisplayUtils.fitTextSize(textPaint, displayValue, radius * 1.25f, valueTextSize,
                    DisplayUtils.getScaledPx(18));
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Subtracting half of (ascent + descent) centers the glyphs on the target line. The
            // value sits 6 px above the dial's center so the suffix can go 26 px below it.
            float valueY = cy - DisplayUtils.getScaledPx(6)
                    - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(displayValue, cx, valueY, textPaint);

            textPaint.setColor(textColor);
            DisplayUtils.fitTextSize(textPaint, suffix, radius * 1.2f,
                    DisplayUtils.getScaledPx(18), DisplayUtils.getScaledPx(11));
            canvas.drawText(suffix, cx, valueY + DisplayUtils.getScaledPx(26), textPaint);

            drawLabel(canvas, label, left, right, bottom - DisplayUtils.getScaledPx(14));
        }

        private void drawGearGauge(Canvas canvas, float left, float top, float right, float bottom) {
            drawCard(canvas, left, top, right, bottom);

            float labelH = DisplayUtils.getScaledPx(24);
            float cx = (left + right) / 2f;
            float cy = (top + bottom - labelH) / 2f;
            // The gear disc is only 6 px smaller than the space allows because it has no arc
            // stroke.
            float radius = Math.min(right - left, bottom - top - labelH) / 2f - DisplayUtils.getScaledPx(6);

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new RadialGradient(cx, cy, radius,
                    getTranslucentShadow(),
                    ThemeManager.getPrimaryColorNoAlpha(), Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setShader(null);

            // Gear 0 shows as "N" in the accent color. Any positive gear uses the normal text
            // color.
            String gearText = gear == 0 ? "N" : String.valueOf(gear);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setLetterSpacing(0.0f);
            textPaint.setColor(live ? (gear > 0 ? textColor : getAccent()) : dimColor);
            float gearTextSize = Math.min(DisplayUtils.getScaledPx(110), radius * 1.5f);
            DisplayUtils.fitTextSize(textPaint, gearText, radius * 1.25f, gearTextSize,
                    DisplayUtils.getScaledPx(24));
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            canvas.drawText(gearText, cx, cy - (metrics.ascent + metrics.descent) / 2f, textPaint);

            drawLabel(canvas, "GEAR", left, right, bottom - DisplayUtils.getScaledPx(14));
        }

        // -- RPM bar -------------------------------------------------------

        private void drawRpmBar(Canvas canvas, float left, float top, float right, float bottom) {
            drawCard(canvas, left, top, right, bottom);

            int segs = 48;
            float warnThreshold = 9000f;
            float dangerThreshold = 11000f;
            float maxRpm = 14000f;
            float startX = left + DisplayUtils.getScaledPx(20);
            // The bar ends 42 px above the card's bottom, which leaves room for the tick labels
            // drawn 24 px below it.
            float barBottom = bottom - DisplayUtils.getScaledPx(42);
            float barHeight = DisplayUtils.getScaledPx(42);
            float barTop = barBottom - barHeight;

            // Clamping keeps the lit count between 0 and 48, even for negative readings or
            // readings above 14000.
            int clamped = clampInt(rpm, 0, (int) maxRpm);
            int activeSegs = Math.round(clamped * (float) segs / maxRpm);

            int greenSegs = Math.round(segs * (warnThreshold / maxRpm));
            int warnSegs = Math.round(segs * (dangerThreshold / maxRpm));

            float segGap = DisplayUtils.getScaledPx(2);
            float usableW = (right - DisplayUtils.getScaledPx(20) - startX)
                    - (segs - 1) * segGap;
            float segW = usableW / segs;

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            for (int i = 0; i < segs; i++) {
                boolean active = i < activeSegs;
                int c = i < greenSegs ? getAccent() : i < warnSegs ? 0xFFFFC107 : 0xFFFF3B30;

                float x = startX + i * (segW + segGap);
                // A lit segment gets a larger translucent rectangle behind it as a glow, then the
                // segment itself at full color. An unlit segment keeps its band color at a faint
                // alpha.
                if (active) {
                    paint.setColor(withAlpha(c, 0x40));
                    float glowPad = DisplayUtils.getScaledPx(3) / 2f;
                    canvas.drawRoundRect(x - glowPad, barTop - glowPad, x + segW + glowPad, barBottom + glowPad,
                            DisplayUtils.getScaledPx(3), DisplayUtils.getScaledPx(3), paint);
                    paint.setColor(c);
                } else {
                    paint.setColor(withAlpha(c, 0x22));
                }
                canvas.drawRoundRect(x, barTop, x + segW, barBottom,
                        DisplayUtils.getScaledPx(3), DisplayUtils.getScaledPx(3), paint);
            }

            // The marker sits at 11000 as a fraction of the full bar span, the same scale used for
            // the tick labels below.
            float redX = startX + (11000f / maxRpm) * (right - DisplayUtils.getScaledPx(20) - startX);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtils.scaleDp(1.5f));
            paint.setColor(withAlpha(0xFFFF3B30, 0xC0));
            canvas.drawLine(redX, barTop - DisplayUtils.getScaledPx(4),
                    redX, barBottom + DisplayUtils.getScaledPx(4), paint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(DisplayUtils.getScaledPx(14));
            textPaint.setColor(dimColor);
            int[] labels = {0, 3000, 6000, 9000, 12000};
            for (int val : labels) {
                float x = startX + (val / maxRpm) * (right - DisplayUtils.getScaledPx(20) - startX);
                String text = val == 0 ? "0" : (val / 1000) + "k";
                canvas.drawText(text, x, barBottom + DisplayUtils.getScaledPx(24), textPaint);
            }

            // The number's color uses the unclamped rpm, and the number shows the actual reading
            // even above 14000.
            int numColor = rpm >= dangerThreshold ? 0xFFFF3B30 :
                    rpm >= 9000 ? 0xFFFFC107 : textColor;
            textPaint.setColor(live ? numColor : dimColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setLetterSpacing(0.0f);
            String rpmText = String.valueOf(rpm);
            float rpmRegionH = barTop - top;
            float rpmTextSize = Math.min(DisplayUtils.getScaledPx(72), rpmRegionH * 0.62f);
            DisplayUtils.fitTextSize(textPaint, rpmText, (right - left) * 0.6f, rpmTextSize,
                    DisplayUtils.getScaledPx(20));
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            canvas.drawText(rpmText, (left + right) / 2f,
                    top + rpmRegionH / 2f - (metrics.ascent + metrics.descent) / 2f,
                    textPaint);
        }

        // -- Throttle bar --------------------------------------------------

        private void drawThrottleBar(Canvas canvas, float left, float top, float right, float bottom) {
            drawCard(canvas, left, top, right, bottom);

            float labelH = DisplayUtils.getScaledPx(24);
            float barLeft = left + DisplayUtils.getScaledPx(18);
            float barRight = right - DisplayUtils.getScaledPx(18);
            float barHeight = DisplayUtils.getScaledPx(24);
            float barTop = bottom - labelH - DisplayUtils.getScaledPx(36);
            float barBottom = barTop + barHeight;
            float radius = barHeight / 2f;

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setColor(strokeColor);
            canvas.drawRoundRect(barLeft, barTop, barRight, barBottom, radius, radius, paint);

            float normalized = clampInt(throttlePercent, 0, 100) / 100f;
            int barColor = throttlePercent >= 80 ? 0xFFFF3B30 :
                    throttlePercent >= 50 ? 0xFFFFC107 : 0xFF4CAF50;
            if (normalized > 0f) {
                float filledRight = barLeft + (barRight - barLeft) * normalized;
                paint.setShader(new LinearGradient(barLeft, barTop, filledRight, barTop,
                        withAlpha(barColor, 0xC0), barColor, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(barLeft, barTop, filledRight, barBottom, radius, radius, paint);
                paint.setShader(null);
            }

            // While stale, the text shows 0% no matter what throttlePercent holds.
            String valueText = (live ? throttlePercent : 0) + "%";
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setLetterSpacing(0.0f);
            textPaint.setColor(live ? textColor : dimColor);
            float throttleRegionH = barTop - top;
            float valueTextSize = Math.min(DisplayUtils.getScaledPx(36), throttleRegionH * 0.5f);
            DisplayUtils.fitTextSize(textPaint, valueText, barRight - barLeft,
                    valueTextSize, DisplayUtils.getScaledPx(18));
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            canvas.drawText(valueText, (barLeft + barRight) / 2f,
                    top + throttleRegionH / 2f - (metrics.ascent + metrics.descent) / 2f,
                    textPaint);

            drawLabel(canvas, "THROTTLE", left, right, bottom - DisplayUtils.getScaledPx(14));
        }

        // -- Tire pressure -------------------------------------------------

        private void drawTirePressure(Canvas canvas, float left, float top, float right, float bottom) {
            drawCard(canvas, left, top, right, bottom);

            float labelH = DisplayUtils.getScaledPx(38);
            float contentTop = top + DisplayUtils.getScaledPx(10);
            float contentBottom = bottom - labelH;
            float cx = (left + right) / 2f;

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtils.getScaledPx(1));
            paint.setShader(null);
            paint.setColor(strokeColor);
            canvas.drawLine(cx, contentTop + DisplayUtils.getScaledPx(4),
                    cx, contentBottom - DisplayUtils.getScaledPx(4), paint);

            drawTireWheel(canvas, left, contentTop, cx, contentBottom, "Front", frontPressure);
            drawTireWheel(canvas, cx, contentTop, right, contentBottom, "Rear", rearPressure);

            drawLabel(canvas, "TIRE PRESSURE", left, right, bottom - DisplayUtils.getScaledPx(14));
        }

        /**
         * Stacks three centered lines in its half of the card: the name at 20% of the height, the
         * value at 55% and the unit at 86%. Each line is fitted to the half width less 12 px.
         */
        private void drawTireWheel(Canvas canvas, float left, float top, float right, float bottom,
                                   String label, float psi) {
            int color = getPressureColor(psi);
            float cx = (left + right) / 2f;
            float h = bottom - top;
            float sideW = right - left;
            float labelSize = sideW - DisplayUtils.getScaledPx(12);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setLetterSpacing(0.0f);
            textPaint.setColor(live ? color : dimColor);
            DisplayUtils.fitTextSize(textPaint, label, labelSize,
                    DisplayUtils.getScaledPx(18), DisplayUtils.getScaledPx(11));
            Paint.FontMetrics labelMetrics = textPaint.getFontMetrics();
            canvas.drawText(label, cx, top + h * 0.20f -
                    (labelMetrics.ascent + labelMetrics.descent) / 2f, textPaint);

            String valueText = formatPressure(psi);
            textPaint.setColor(live ? color : dimColor);
            float valTextSize = Math.min(DisplayUtils.getScaledPx(44), h * 0.42f);
            DisplayUtils.fitTextSize(textPaint, valueText, labelSize,
                    valTextSize, DisplayUtils.getScaledPx(18));
            Paint.FontMetrics valMetrics = textPaint.getFontMetrics();
            canvas.drawText(valueText, cx, top + h * 0.55f -
                    (valMetrics.ascent + valMetrics.descent) / 2f, textPaint);

            String unit = UnitUtils.getInstance().getPressureUnitLabel();
            textPaint.setColor(labelColor);
            DisplayUtils.fitTextSize(textPaint, unit, labelSize,
                    DisplayUtils.getScaledPx(18), DisplayUtils.getScaledPx(11));
            Paint.FontMetrics unitMetrics = textPaint.getFontMetrics();
            canvas.drawText(unit, cx, top + h * 0.86f -
                    (unitMetrics.ascent + unitMetrics.descent) / 2f, textPaint);
        }

        // -- Lifecycle -----------------------------------------------------

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The listener is set before start, so frames that arrive as soon as the receiver
            // starts still reach applyData.
            connection.setListener(this::applyData);
            connection.start(getContext());
            handler.post(pollTask);
        }

        @Override
        protected void onDetachedFromWindow() {
            // The listener is cleared and the poll removed, so nothing updates or reschedules this
            // view after detach.
            connection.setListener(null);
            connection.stop(getContext());
            handler.removeCallbacks(pollTask);
            super.onDetachedFromWindow();
        }

        @Override
        public void onVisibilityAggregated(boolean visible) {
            super.onVisibilityAggregated(visible);
            connection.setPaused(!visible);
            // Any queued poll is removed before posting again, so attaching and becoming visible
            // never leave two copies of the poll loop running.
            handler.removeCallbacks(pollTask);
            if (visible) handler.post(pollTask);
        }

        /**
         * Copies every field from the frame and marks the view live right away, without waiting
         * for the next poll. The status label is updated only on the change from stale to live,
         * but every frame triggers a redraw.
         */
        private void applyData(BmwSensorReceiver.SensorData data) {
            rpm = data.rpm;
            gear = data.gear;
            coolantTemp = data.engineTemp;
            ambientTemp = data.ambTemp;
            throttlePercent = data.tbPosition;
            frontPressure = data.tpmsFront;
            rearPressure = data.tpmsRear;
            lastUpdateTime = data.timestamp;
            boolean wasLive = live;
            live = true;
            if (!wasLive) updateStatus();
            invalidate();
        }
    }
}
