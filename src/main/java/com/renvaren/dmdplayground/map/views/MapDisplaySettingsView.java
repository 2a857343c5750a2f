/*
 * Builds a map display settings screen as an Android view tree held in rootLayout: a header with a
 * back button, then a scrolling list with a highlightable navigation row, up to eight on/off
 * toggle rows and two sliders backed by PositionMarkerSettings. Toggle state lives in the public
 * boolean fields. Each toggle writes its field before forwarding the new value to the optional
 * Listener, so a later buildUi (through reset) redraws the rows from the latest choices. The
 * sliders map integer SeekBar indices to stored values, write them straight to
 * PositionMarkerSettings and then notify the listener. Icons are painted at build time into fresh
 * bitmaps using the theme colors that initColors resolves.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.map.PositionMarkerSettings;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.views.FadingScrollView;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * Implements Resettable through reset(), which discards the whole view tree and rebuilds it inside
 * the same rootLayout.
 */
public class MapDisplaySettingsView implements Resettable {
    public final Context context;
    /**
     * Created once in the constructor and kept for the object's life; buildUi only replaces its
     * children, so the View handed out by getView stays valid across resets.
     */
    public final FrameLayout rootLayout;
    /**
     * Optional; every callback site checks it for null first, so UI events before setListener only
     * update local state.
     */
    public MapDisplaySettingsView.Listener listener;

    /**
     * Highlight state of the main navigation row; it survives buildUi because it is reapplied to
     * the newly created row right after creation.
     */
    public boolean mainToggleChecked;

    // State
    public boolean stateFlag;
    /**
     * Each flag seeds its ThemeToggle on every build and is overwritten by that toggle's listener,
     * so it holds the user's last choice when a reset rebuilds the rows.
     */
    public boolean showLabels;
    public boolean showTraffic;
    public boolean showGrid;
    public boolean showCompass;
    public boolean showScale;
    public boolean showHeadings;
    public boolean showTracks;
    public boolean showElevation;
    
    // Colors
    public int accentColor, textColor, hintColor, backgroundColor, warningColor;
    /**
     * Replaced on each buildUi; setStateFlag and setMainToggle act on whichever instance the
     * latest build created.
     */
    public LinearLayout mainToggle;

    /**
     * Callbacks fired from UI events on this screen; each one runs after the matching field or
     * stored setting has already been updated.
     */
    public interface Listener {
        void onBackClicked();
        /**
         * Receives the marker size percent from the first slider, from 70 to 200 in steps of 10,
         * not the slider index.
         */
        void onZoomLevelChanged(int level);
        /**
         * Receives the alpha from indexToAlpha for the second slider, from 0.8 down to about 0.0
         * in steps of 0.05.
         */
        void onScaleFactorChanged(float factor);
        void onLabelsToggled(boolean enabled);
        /**
         * Only fired when the traffic row exists, and buildUi leaves that row out when
         * LicenseChecker.isMdt781Device() is true.
         */
        void onTrafficToggled(boolean enabled);
        void onGridToggled(boolean enabled);
        void onCompassToggled(boolean enabled);
        void onScaleToggled(boolean enabled);
        /**
         * Fired after the row has already been highlighted through setMainToggle(true).
         */
        void onMainToggleClicked();
        void onHeadingsToggled(boolean enabled);
        void onTracksToggled(boolean enabled);
        void onElevationToggled(boolean enabled);
    }

    /**
     * Stores the initial toggle values before building, because buildUi reads these fields to seed
     * each ThemeToggle; flag becomes stateFlag and selects the main row's description.
     */
    public MapDisplaySettingsView(Context context, boolean flag, boolean showLabels, boolean showTraffic, boolean 
                       showGrid, boolean showCompass, boolean showScale, boolean showHeadings, boolean showTracks,
               boolean showElevation) {
        this.context = context;
        this.stateFlag = flag;
        this.showLabels = showLabels;
        this.showTraffic = showTraffic;
        this.showGrid = showGrid;
        this.showCompass = showCompass;
        this.showScale = showScale;
        this.showHeadings = showHeadings;
        this.showTracks = showTracks;
        this.showElevation = showElevation;

        // Match-parent in both directions so the screen fills its host container.
        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Runs last so every field above is set; afterwards mainToggle is non-null, which
        // setStateFlag and setMainToggle rely on.
        buildUi();
    }

    /**
     * Called at the start of every build, so a theme change takes effect on the next reset. Each
     * color passes a fixed ARGB default together with the matching ThemeManager color to
     * ThemeManager.resolveColor.
     */
    private void initColors() {
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        hintColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
        warningColor = ThemeManager.resolveColor(0xFFFFB300, ThemeManager.getHighlightColor());
    }

    /**
     * Builds the full tree from the current fields and the stored marker settings. It can run
     * repeatedly because it first clears rootLayout, so a second call replaces the rows rather
     * than adding a duplicate set.
     */
    private void buildUi() {
        // Colors must be resolved before any child is styled or any icon bitmap is painted.
        initColors();
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(backgroundColor);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        mainLayout.addView(createHeader());

        FadingScrollView scrollView = new FadingScrollView(context);
        com.renvaren.dmdplayground.utils.DisplayUtils.styleScrollbar(scrollView);
        // Height 0 with weight 1 makes the scroll area take all the height left below the header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                0, 
                1.0f
        ));
        // Stretches the content to at least the viewport height when the list is short.
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(
                DisplayUtils.getPadding(),
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getPadding(),
                DisplayUtils.getScaledPx(16)
        );

        mainToggle = SettingsRowFactory.createNavRow(
                context,
                context.getString(ResourceIds2.G80),
                getMainLabel(),
                getAccentIconDrawable(),
                v -> {
                    // Sets the highlight before notifying, so the listener already sees
                    // mainToggleChecked as true.
                    setMainToggle(true);
                    if (listener != null) listener.onMainToggleClicked();
                }
        );
        // Reapplies the highlight kept from before a rebuild onto the new row.
        SettingsRowFactory.setRowHighlight(mainToggle, mainToggleChecked);
        contentLayout.addView(mainToggle);

        // Every toggle row follows the same pattern: seed from the field, write the field back in
        // the toggle's listener, then forward the value if a Listener is set.
        ThemeToggle labelsToggle = new ThemeToggle(context, showLabels);
        labelsToggle.setListener(val -> {
            showLabels = val;
            if (listener != null) listener.onLabelsToggled(val);
        });
        contentLayout.addView(createToggleRow(
                context.getString(ResourceIds2.o90),
                context.getString(ResourceIds2.p90),
                createRulerIcon(),
                labelsToggle
        ));

        // The traffic row is skipped when this check is true; showTraffic keeps its value and
        // still seeds the toggle on any build where the row is shown.
        if (!LicenseChecker.isMdt781Device()) {
            ThemeToggle trafficToggle = new ThemeToggle(context, showTraffic);
            trafficToggle.setListener(val -> {
                showTraffic = val;
                if (listener != null) listener.onTrafficToggled(val);
            });
            contentLayout.addView(createToggleRow(
                    context.getString(ResourceIds2.i90),
                    context.getString(ResourceIds2.j90),
                    createGridIcon(),
                    trafficToggle
            ));
        }

        ThemeToggle gridToggle = new ThemeToggle(context, showGrid);
        gridToggle.setListener(val -> {
            showGrid = val;
            if (listener != null) listener.onGridToggled(val);
        });
        contentLayout.addView(createToggleRow(
                context.getString(ResourceIds2.q90),
                context.getString(ResourceIds2.r90),
                createLocateIcon(),
                gridToggle
        ));

        ThemeToggle compassToggle = new ThemeToggle(context, showCompass);
        compassToggle.setListener(val -> {
            showCompass = val;
            if (listener != null) listener.onCompassToggled(val);
        });
        contentLayout.addView(createToggleRow(
                context.getString(ResourceIds2.B80),
                context.getString(ResourceIds2.C80),
                createSpeedIcon(),
                compassToggle
        ));

        ThemeToggle scaleToggle = new ThemeToggle(context, showScale);
        scaleToggle.setListener(val -> {
            showScale = val;
            if (listener != null) listener.onScaleToggled(val);
        });
        contentLayout.addView(createToggleRow(
                context.getString(ResourceIds2.g90),
                context.getString(ResourceIds2.h90),
                createNorthIcon(),
                scaleToggle
        ));

        ThemeToggle headingsToggle = new ThemeToggle(context, showHeadings);
        headingsToggle.setListener(val -> {
            showHeadings =  val;
            if (listener != null) listener.onHeadingsToggled(val);
        });
        contentLayout.addView(createToggleRow(
                context.getString(ResourceIds2.e90),
                context.getString(ResourceIds2.f90),
                create3DIcon(),
                headingsToggle
        ));        

        ThemeToggle tracksToggle = new ThemeToggle(context, showTracks);
        tracksToggle.setListener(val -> {
            showTracks =  val;
            if (listener != null) listener.onTracksToggled(val);
        });
        contentLayout.addView(createToggleRow(
                context.getString(ResourceIds2.I90),
                context.getString(ResourceIds2.J90),
                createDirectionIcon(),
                tracksToggle
        ));        

        ThemeToggle showElevationToggle = new ThemeToggle(context, showElevation);
        showElevationToggle.setListener(val -> {
            showElevation =  val;
            if (listener != null) listener.onElevationToggled(val);
        });
        contentLayout.addView(createToggleRow(
                context.getString(ResourceIds2.s90),
                context.getString(ResourceIds2.t90),
                createLocationIcon(),
                showElevationToggle
        ));

        // The stored size percent maps to a slider index by (pct - 70) / 10, so 100% gives index 3
        // and 200% gives 13. Integer division truncates toward zero, so 75% gives 0 and 60% gives
        // -1. Negative or too-large indices are clamped into 0..13 by createSliderRow.
        int currentZoomPct = PositionMarkerSettings.getSizePercent(context);
        int initialZoomIdx = (currentZoomPct - 70) / 10;

        contentLayout.addView(createSliderRow(
                context.getString(ResourceIds2.m90),
                context.getString(ResourceIds2.n90),
                13,
                initialZoomIdx,
                i -> (i * 10 + 70) + "%",
                i -> {
                    int pct = i * 10 + 70;
                    // The new percent is stored before the listener runs, so a listener reading
                    // PositionMarkerSettings sees the update.
                    PositionMarkerSettings.setSizePercent(context, pct);
                    if (listener != null) {
                        listener.onZoomLevelChanged(pct);
                    }
                }
        ));

        // Inverse of indexToAlpha rounded to the nearest step: a stored pivot of 0.5 gives
        // round(0.3 / 0.05) = 6. A pivot outside 0.8..0.0 produces an index outside 0..16, which
        // createSliderRow clamps.
        int initialPivotIdx = Math.round((0.8f - PositionMarkerSettings.getTrackUpPivot(context)) / 0.05f);

        contentLayout.addView(createSliderRow(
                context.getString(ResourceIds2.k90),
                context.getString(ResourceIds2.l90),
                16,
                initialPivotIdx,
                i -> {
                    // The label is derived from the alpha through
                    // PositionMarkerSettings.pivotToOffset and rounded to a whole percent, so it
                    // does not show the index or the alpha itself.
                    int pct = Math.round(PositionMarkerSettings.pivotToOffset(indexToAlpha(i)));
                    return pct + "%";
                },
                i -> {
                    float alpha = indexToAlpha(i);
                    // Stored before notifying, as with the size slider, so both stay consistent
                    // for the listener.
                    PositionMarkerSettings.setTrackUpPivot(context, alpha);
                    if (listener != null) {
                        listener.onScaleFactorChanged(alpha);
                    }
                }
        ));

        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);
        rootLayout.addView(mainLayout);
        // Runs last, once the full tree is attached to rootLayout.
        com.renvaren.dmdplayground.profile.ScopedDotUtil.hideDot(rootLayout);
    }

    /**
     * Drawn by AutoZoomSettingsView's helper with the current accentColor, so it follows the
     * resolved theme color.
     */
    private Drawable getAccentIconDrawable() {
        return AutoZoomSettingsView.createCrosshairIcon(context, accentColor);
    }

    /**
     * Builds the top bar: a back button that forwards to onBackClicked, and a title that takes all
     * remaining width through weight 1.
     */
    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        com.renvaren.dmdplayground.utils.UiStyles.styleBar(header);

        ImageButton backBtn = new ImageButton(context);
        backBtn.setImageDrawable(DisplayUtils.createChevronLeft(context));
        com.renvaren.dmdplayground.utils.UiStyles.styleIconButton(backBtn);
        backBtn.setOnClickListener(v -> {
            if (listener != null) listener.onBackClicked();
        });
        header.addView(backBtn);

        TextView title = new TextView(context);
        title.setText(ResourceIds2.w90);
        title.setTextColor(textColor);
        title.setTextSize(DisplayUtils.applyScale(18));
        title.setTypeface(getTypeface());
        FontLoader.applyTextFlags(title);
        title.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(title);

        return header;
    }

    /**
     * Delegates layout to SettingsRowFactory; the toggle passed in already carries its listener,
     * so the row only hosts it.
     */
    private LinearLayout createToggleRow(String label, String description, Drawable icon, ThemeToggle toggle) {
        return SettingsRowFactory.createActionRow(context, label, description, icon, toggle);
    }

    /**
     * Builds a card with a label row (name plus live value), a description and a SeekBar from 0 to
     * max. valueFmt turns an index into the displayed text and onChanged receives each index the
     * user picks; both work in index space, so callers do all mapping to real values.
     */
    public final LinearLayout createSliderRow(String label,
                                          String description,
                                          int max,
                                          int init,
                                          IntFunction<String> valueFmt,
                                          IntConsumer onChanged) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(12)
        );

        // Rounded card whose fill comes from ThemeManager's shadow color with a translucent black
        // default.
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        bg.setColor(ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor()));
        container.setBackground(bg);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        containerParams.setMargins(0, DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(8));
        container.setLayoutParams(containerParams);

        LinearLayout labelRow = new LinearLayout(context);
        labelRow.setOrientation(LinearLayout.HORIZONTAL);
        labelRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextColor(textColor);
        labelView.setTextSize(DisplayUtils.applyScale(16));
        labelView.setTypeface(getTypeface());
        FontLoader.applyTextFlags(labelView);
        labelRow.addView(labelView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Keeps the starting index inside the SeekBar range, so a stored value the slider cannot
        // show starts at the nearest end; the value label uses the same clamped index.
        int clampedInit = Math.max(0, Math.min(max, init));

        TextView valueView = new TextView(context);
        valueView.setText(valueFmt.apply(clampedInit));
        valueView.setTextColor(accentColor);
        valueView.setTextSize(DisplayUtils.applyScale(16));
        valueView.setTypeface(getTypeface());
        FontLoader.applyTextFlags(valueView);
        labelRow.addView(valueView);

        container.addView(labelRow);

        TextView descView = new TextView(context);
        descView.setText(description);
        descView.setTextColor(hintColor);
        descView.setTextSize(DisplayUtils.applyScale(15));
        descView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(descView);
        container.addView(descView);

        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(max);
        seekBar.setProgress(clampedInit);
        seekBar.setPadding(
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(16)
        );
        seekBar.setThumbTintList(ColorStateList.valueOf(accentColor));
        seekBar.setProgressTintList(ColorStateList.valueOf(accentColor));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(ThemeManager.resolveColor(0x33FFFFFF, ThemeManager.getDisabledColor())));

        // Attached after setProgress, so the initial position never triggers onChanged.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores progress changes made in code, so only user drags update the label and
                // reach onChanged.
                if (!fromUser) return;
                // The label updates before onChanged runs.
                valueView.setText(valueFmt.apply(progress));
                onChanged.accept(progress);
            }
        });

        container.addView(seekBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.getScaledPx(64)
        ));

        return container;
    }

    /**
     * Maps the pivot slider index to a value that steps down by 0.05: 0 gives 0.8, 6 gives 0.5 and
     * 16 gives 0.0, up to float rounding. buildUi uses the inverse of this to place the initial
     * thumb.
     */
    public static float indexToAlpha(int idx) {
        return 0.8f - idx * 0.05f;
    }

    private Typeface getTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }

    /**
     * Returns the same rootLayout before and after any reset.
     */
    public View getView() {
        return rootLayout;
    }

    /**
     * Updates only the main row's description in place, without a rebuild.
     */
    public void setStateFlag(boolean flag) {
        this.stateFlag = flag;
        SettingsRowFactory.setRowDescription(mainToggle, getMainLabel());
    }

    /**
     * Changes the highlight on the current row without a rebuild; the value is also kept for the
     * next buildUi.
     */
    public final void setMainToggle(boolean val) {
        mainToggleChecked = val;
        SettingsRowFactory.setRowHighlight(mainToggle, mainToggleChecked);
    }

    public void setListener(MapDisplaySettingsView.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void reset() {
        // Rebuilds from the current fields and re-reads both slider values from
        // PositionMarkerSettings.
        buildUi();
    }

    public final String getMainLabel() {
        // Formats string resource V80 with one inner string chosen by stateFlag: v90 when true,
        // u90 when false.
        return context.getString(ResourceIds2.V80, context.getString(stateFlag ? ResourceIds2.v90 : ResourceIds2.u90));
    }

    public void clearMainToggle() {
        setMainToggle(false);
    }

    /**
     * Each icon builder paints into a new square bitmap of 40 scaled px and wraps it in a new
     * BitmapDrawable; nothing is cached, so every build creates fresh bitmaps. This one draws a
     * dashed curved route with a glow under a marker at the centre.
     */
    public final Drawable createLocationIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Curved route — enters near the bottom-left, arcs up to a rounded top-right end.
        Path route = new Path();
        route.moveTo(size * 0.22f, size * 0.90f);
        route.cubicTo(size * 0.22f, size * 0.45f,
                      size * 0.78f, size * 0.55f,
                      size * 0.78f, size * 0.10f);

        // Wider translucent layer — a soft glow around the route.
        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Keeps the accent's RGB and replaces its alpha with 0x55, about one third opaque, so the
        // glow tints with whatever color the theme picks.
        glow.setColor((accentColor & 0x00FFFFFF) | 0x55000000);
        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeWidth(DisplayUtils.getScaledPx(9));
        glow.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(route, glow);

        // Narrower dashed line on top.
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(accentColor);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(DisplayUtils.getScaledPx(2));
        line.setStrokeCap(Paint.Cap.ROUND);
        // Dashes and gaps of 3 scaled px each, starting at phase 0.
        line.setPathEffect(new DashPathEffect(
                new float[]{DisplayUtils.getScaledPx(3), DisplayUtils.getScaledPx(3)}, 0));
        canvas.drawPath(route, line);

        // Marker at the center of the icon: background-colored disc around a small filled dot.
        float cx = size * 0.5f;
        float cy = size * 0.5f;

        // The background-colored disc is drawn after the route so it hides the route around the
        // dot; a radius of 6 scaled px against the dot's 4.5 leaves a gap of about 1.5 scaled px.
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setColor(backgroundColor);
        ring.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, DisplayUtils.getScaledPx(6), ring);

        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(accentColor);
        dot.setStyle(Paint.Style.FILL);
        // Half of a 9 scaled px diameter, divided as a float so an odd pixel count is not
        // truncated.
        canvas.drawCircle(cx, cy, DisplayUtils.getScaledPx(9) / 2f, dot);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a pill-shaped outline split across the middle, with a plus in the top half and a minus
     * in the bottom half.
     */
    public final Drawable createGridIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // For a 40 px bitmap: left 12, right 28, top 4, bottom 36, so the shape is 16 wide and 32
        // tall, and a cornerRadius of 8 rounds the ends fully.
        float inset = size * 0.1f;
        float left = size * 0.3f;
        float top = inset;
        float right = size - left;
        float bottom = size - top;
        float thumbSize = (right - left);

        // The plus and minus signs are centered horizontally and sized from the shape's width.
        float markCenterX = (left + right) / 2f;
        // Half-length of each sign stroke, 3.52 px at 40 px.
        float markHalfLen = thumbSize * 0.22f;

        // Tall rounded rectangle (2:1) with fully rounded ends.
        RectF thumb = new RectF(left, top, right, bottom);
        float cornerRadius = thumbSize / 2f;
        canvas.drawRoundRect(thumb, cornerRadius, cornerRadius, paint);

        // Horizontal divider across the middle.
        float centerY = (top + bottom) / 2f;
        canvas.drawLine(left, centerY, right, centerY, paint);

        // Plus sign in the upper half, minus sign in the lower half.
        float signInset = markHalfLen;
        // Each sign is centred vertically in its half; with the 40 px numbers the plus sits at y
        // 12 and the minus at y 28.
        canvas.drawLine(markCenterX - signInset, (top + centerY) / 2f,
                        markCenterX + signInset, (top + centerY) / 2f, paint);
        canvas.drawLine(markCenterX, (top + centerY) / 2f - signInset,
                        markCenterX, (top + centerY) / 2f + signInset, paint);

        canvas.drawLine(markCenterX - signInset, (centerY + bottom) / 2f,
                        markCenterX + signInset, (centerY + bottom) / 2f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws an open circular arrow around a filled pointer shape.
     */
    public final Drawable createSpeedIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float radius = size * 0.36f;

        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        // 300° arc starting at the upper right.
        canvas.drawArc(oval, -60f, 300f, false, paint);

        // Open arrowhead at the end of the arc (240°).
        double angle = Math.toRadians(240);
        // Canvas angles run clockwise from the 3 o'clock direction, so the arc from -60 sweeping
        // 300 degrees ends at 240, upper left. At 40 px the radius is 14.4 and the tip lands at
        // about (12.8, 7.5).
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float tipX = radius * cos + cx;
        float tipY = radius * sin + cy;
        float headLen = size * 0.11f;
        // base of the arrowhead, stepped back along the arc's tangent
        float baseX = tipX + sin * headLen;
        // Moving clockwise, the direction of travel at angle θ is (-sin, cos), so stepping back
        // headLen gives baseX = tipX + sin·headLen and baseY = tipY - cos·headLen; at 40 px that
        // is about (9.0, 9.7).
        float cosLen = cos * headLen;
        // The spread follows the radius direction (cos, sin) at 0.7 of headLen, so the two wings
        // sit on either side of the arc.
        float spreadX = cosLen * 0.7f;
        float baseY = tipY - cosLen;
        float spreadY = sin * headLen * 0.7f;

        Path head = new Path();
        head.moveTo(baseX + spreadX, baseY + spreadY);
        head.lineTo(tipX, tipY);
        head.lineTo(baseX - spreadX, baseY - spreadY);
        canvas.drawPath(head, paint);

        // Filled navigation arrow in the center.
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(accentColor);
        fillPaint.setStyle(Paint.Style.FILL);
        // Four points make an upward pointer: the tip, two rear corners and a notch 0.38 dw below
        // centre; at 40 px dw is 8.
        Path diamond = new Path();
        float dw = size * 0.20f;
        diamond.moveTo(cx,      cy - dw);
        diamond.lineTo(cx + dw * 0.72f, cy + dw * 0.8f);
        diamond.lineTo(cx,      cy + dw * 0.38f);
        diamond.lineTo(cx - dw * 0.72f, cy + dw * 0.8f);
        diamond.close();
        canvas.drawPath(diamond, fillPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws the text 3D in bold with a red diagonal stroke across it.
     */
    public final Drawable create3DIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(accentColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(FontLoader.getBoldSans());
        textPaint.setTextSize(size * 0.48f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the glyphs are centred vertically on size / 2.
        float baseline = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("3D", size / 2f, baseline, textPaint);

        Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
        red.setColor(0xFFFF3B30);
        red.setStyle(Paint.Style.STROKE);
        red.setStrokeWidth(com.renvaren.dmdplayground.utils.DisplayUtils.scaleDp(2.5f));
        red.setStrokeCap(Paint.Cap.ROUND);
        float cx = size / 2f, cy = size / 2f, s = size * 0.32f;
        // Runs from lower left to upper right; at 40 px s is 12.8.
        canvas.drawLine(cx - s, cy + s, cx + s, cy - s, red);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a circle with an upward filled triangle and a red diagonal across both.
     */
    public final Drawable createNorthIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f, cy = size / 2f;
        float r = size * 0.34f;

        // Circle (Whole)
        canvas.drawCircle(cx, cy, r, paint);

        // North Arrow (Top)
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(accentColor);
        fillPaint.setStyle(Paint.Style.FILL);
        Path arrow = new Path();
        float aw = size * 0.13f;
        // The tip is 0.62 r above centre and the base 0.05 size below it; at 40 px r is 13.6, so
        // the tip is near y 11.6 and the base at y 22 with half-width 5.2.
        arrow.moveTo(cx, cy - r * 0.62f);
        arrow.lineTo(cx - aw, cy + size * 0.05f);
        arrow.lineTo(cx + aw, cy + size * 0.05f);
        arrow.close();
        canvas.drawPath(arrow, fillPaint);

        // Red diagonal strike-through
        Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
        red.setColor(0xFFFF3B30);
        red.setStyle(Paint.Style.STROKE);
        red.setStrokeWidth(com.renvaren.dmdplayground.utils.DisplayUtils.scaleDp(2.5f));
        red.setStrokeCap(Paint.Cap.ROUND);
        // s is 0.78 r, about 10.6 at 40 px, so each end lies about 15 px from centre along the
        // diagonal.
        float s = r * 0.78f;
        canvas.drawLine(cx - s, cy + s, cx + s, cy - s, red);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws the same circle and upward triangle as createNorthIcon, without the strike-through.
     */
    public final Drawable createLocateIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f, cy = size / 2f;
        float r = size * 0.34f;

        // Circle (Whole)
        canvas.drawCircle(cx, cy, r, paint);

        // North Arrow (Top)
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(accentColor);
        fillPaint.setStyle(Paint.Style.FILL);
        Path arrow = new Path();
        float aw = size * 0.13f;
        arrow.moveTo(cx, cy - r * 0.62f);
        arrow.lineTo(cx - aw, cy + size * 0.05f);
        arrow.lineTo(cx + aw, cy + size * 0.05f);
        arrow.close();
        canvas.drawPath(arrow, fillPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a circle with a needle made of two triangles that share a horizontal base through the
     * centre, the upper one in red and the lower one in the accent color.
     */
    public final Drawable createDirectionIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f, cy = size / 2f;
        float r = size * 0.34f;

        // Circle Base
        canvas.drawCircle(cx, cy, r, paint);

        // Indicator Triangle
        float ar = r * 0.74f;
        // At 40 px r is 13.6, so each point reaches about 10.1 px from centre and the shared base
        // spans 8 px.
        float aw = size * 0.10f;
        
        // Red Part (Top)
        Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setColor(0xFFFF3B30);
        redPaint.setStyle(Paint.Style.FILL);
        Path redPath = new Path();
        redPath.moveTo(cx, cy - ar);
        redPath.lineTo(cx - aw, cy);
        redPath.lineTo(cx + aw, cy);
        redPath.close();
        canvas.drawPath(redPath, redPaint);

        // Normal Part (Bottom)
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(accentColor);
        fillPaint.setStyle(Paint.Style.FILL);
        Path normalPath = new Path();
        normalPath.moveTo(cx, cy + ar);
        normalPath.lineTo(cx - aw, cy);
        normalPath.lineTo(cx + aw, cy);
        normalPath.close();
        canvas.drawPath(normalPath, fillPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a horizontal ruler: a bar with tall end ticks, a medium centre tick and short quarter
     * ticks.
     */
    public final Drawable createRulerIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        // At 40 px the bar runs from x 4.8 to 35.2, and the ticks extend 6, 4.2 and 2.4 px above
        // and below it.
        float inset = size * 0.12f;
        float left = inset;
        float right = size - inset;
        float centerY = size / 2f;
        float tickSize = size * 0.15f;

        // Main horizontal bar
        canvas.drawLine(left, centerY, right, centerY, paint);

        // End ticks
        canvas.drawLine(left, centerY - tickSize, left, centerY + tickSize, paint);
        canvas.drawLine(right, centerY - tickSize, right, centerY + tickSize, paint);

        // Middle tick
        float midX = (left + right) / 2f;
        canvas.drawLine(midX, centerY - tickSize * 0.7f, midX, centerY + tickSize * 0.7f, paint);

        // Quarter ticks
        float q1X = left + (right - left) * 0.25f;
        float q3X = left + (right - left) * 0.75f;
        float smallTick = tickSize * 0.4f;
        canvas.drawLine(q1X, centerY - smallTick, q1X, centerY + smallTick, paint);
        canvas.drawLine(q3X, centerY - smallTick, q3X, centerY + smallTick, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
