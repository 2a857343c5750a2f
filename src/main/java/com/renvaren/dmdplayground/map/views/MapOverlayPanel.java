/*
 * Builds a floating info panel entirely in code and drives it through a show, update and countdown
 * cycle for one running phase. show() makes the panel visible and resets its texts;
 * updateProgress() and setCountdown() do nothing unless it is visible, so show() must come first.
 * setCountdown() posts the shared hideRunnable, and show() cancels it. The visible flag and the
 * stored total are shared by all three. A global layout listener sets the panel width to a half or
 * a quarter of the parent and caps its height to what the parent leaves free.
 */
package com.renvaren.dmdplayground.map.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

/**
 * Floating rounded info panel for the map view.
 * <p>
 * Built entirely in code — no XML layout. Hidden by default. The panel shows
 * a title, a status line, a progress bar, a progress text and an action button.
 */
public class MapOverlayPanel implements Resettable {

    private final Context context;
    private final FrameLayout rootView;

    private TextView titleView;
    private TextView subtitleView;
    private ProgressBarView progressBar;
    private TextView statusView;
    private TextView actionButton;
    private GradientDrawable panelBackground;

    /**
     * Read at tap time, so it may be set after the view is built. While it is null, taps on the
     * action button do nothing.
     */
    private Runnable clickAction;

    /** Whether the panel is currently visible. */
    private boolean visible = false;

    /** When set, the panel takes half of the parent width instead of a quarter. */
    private boolean compactMode = false;

    /** Total count last passed in; used for the completed state. */
    private int totalEntries = 0;

    // Theme colors.
    private int fillColor;
    private int strokeColor;
    private int textColor;
    private int subTextColor;
    private int accentColor;
    private int trackColor;
    private int warningColor;

    /**
     * Kept as one instance so that removeCallbacks in show() matches the hide posted by
     * setCountdown(). A new lambda each time would not match, and the hide could not be cancelled.
     */
    private final Runnable hideRunnable = this::hide;

    public MapOverlayPanel(Context context) {
        this.context = context;
        // Must run before buildView(), which reads the color fields. Otherwise the views would get
        // the default int 0, a fully transparent color.
        initColors();
        rootView = buildView();
    }

    /** Returns the assembled view tree. */
    public View getView() {
        return rootView;
    }

    /**
     * Resets all theme-derived colors and re-applies them to views.
     */
    @Override
    public void reset() {
        initColors();

        if (panelBackground != null) {
            panelBackground.setColor(fillColor);
            // The stroke width is passed again because setStroke takes both the width and the
            // color.
            panelBackground.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        }
        if (titleView != null) titleView.setTextColor(textColor);
        if (subtitleView != null) subtitleView.setTextColor(subTextColor);
        if (statusView != null) statusView.setTextColor(textColor);
        if (actionButton != null) actionButton.setTextColor(accentColor);
        if (progressBar != null) progressBar.setColors(accentColor, trackColor);

        rootView.invalidate();
    }

    // -- Visibility and state management ------------------------------

    /** Hides the panel with a fade-out animation. */
    public void hide() {
        if (!visible) return;
        // Cleared before the fade starts, so updateProgress() and setCountdown() are ignored while
        // the panel fades out.
        visible = false;
        rootView.animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rootView.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /** Sets the click action for when the user taps the panel's action button. */
    public void setActionListener(Runnable listener) {
        this.clickAction = listener;
    }

    /** Sets the compact mode flag, which selects the panel width on the next layout. */
    public void setCompact(boolean compact) {
        this.compactMode = compact;
        // Forces a layout pass, so the global layout listener in buildView() recomputes the width
        // for the new mode.
        rootView.requestLayout();
    }

    /** Shows the panel with the given title and total entries. */
    public void show(String phaseName, int totalEntries) {
        // Kept so that the completed branch of setCountdown() can fill the bar to this total.
        this.totalEntries = totalEntries;

        // Cancels a hide still pending from an earlier setCountdown(), so a re-shown panel is not
        // hidden by the old timer.
        rootView.removeCallbacks(hideRunnable);

        titleView.setText(phaseName);
        subtitleView.setText(context.getString(ResourceIds2.panel_status_started));
        progressBar.setProgress(0, totalEntries);
        // Restores the normal color, because the warning branch of setCountdown() leaves the
        // status text in warningColor.
        statusView.setTextColor(textColor);
        statusView.setText(context.getResources().getString(ResourceIds2.panel_progress_format, 0, totalEntries));
        // setCountdown() hides the button, so it is shown again on every new phase.
        actionButton.setVisibility(View.VISIBLE);

        // Fades in only from the hidden state. If the panel is already visible, only the texts and
        // bar are refreshed.
        if (!visible) {
            visible = true;
            rootView.setVisibility(View.VISIBLE);
            rootView.setAlpha(0f);
            rootView.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setListener(null)
                    .start();
        }
    }

    /**
     * Updates the progress bar and status text.
     *
     * @param entriesReady number of entries done so far
     * @param totalEntries total number of entries
     */
    public void updateProgress(int entriesReady, int totalEntries) {
        if (!visible) return;
        this.totalEntries = totalEntries;

        // The bar clamps the fraction. For example, 15 of 12 draws a full bar while the text still
        // reads 15 and 12.
        progressBar.setProgress(entriesReady, totalEntries);
        statusView.setText(context.getResources().getString(
                ResourceIds2.panel_progress_format, entriesReady, totalEntries));
    }

    /**
     * Displays the final state and hides the panel after a delay.
     *
     * @param remainingSeconds positive to show the warning text with this value, otherwise the completed state
     */
    public void setCountdown(int remainingSeconds) {
        if (!visible) return;

        if (remainingSeconds > 0) {
            subtitleView.setText(context.getString(ResourceIds2.panel_status_warning));
            statusView.setTextColor(warningColor);
            statusView.setText(context.getResources().getString(
                    ResourceIds2.panel_warning_format, remainingSeconds));
        } else {
            subtitleView.setText(context.getString(ResourceIds2.panel_status_done));
            // Forces a full bar even if the last update stopped short of the total.
            progressBar.setProgress(totalEntries, totalEntries);
            statusView.setText(context.getResources().getString(
                    ResourceIds2.panel_progress_format,
                    totalEntries, totalEntries));
        }
        actionButton.setVisibility(View.GONE);

        // The hide fires after 6000 ms for a warning and 2500 ms when done. If several hides are
        // posted, only the first has an effect, because hide() returns once visible is false.
        rootView.postDelayed(hideRunnable, remainingSeconds > 0 ? 6000 : 2500);
    }

    // -- View construction --------------------------------------------

    private FrameLayout buildView() {
        FrameLayout root = new FrameLayout(context);

        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Anchors the panel to the top-right corner, 12 scaled pixels from the top and end edges.
        rootParams.gravity = Gravity.END | Gravity.TOP;
        rootParams.setMargins(0, DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(12), 0);
        root.setLayoutParams(rootParams);

        // Rounded panel background with a thin border.
        panelBackground = new GradientDrawable();
        panelBackground.setShape(GradientDrawable.RECTANGLE);
        panelBackground.setColor(fillColor);
        panelBackground.setCornerRadius(DisplayUtils.getScaledPx(12));
        panelBackground.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        root.setBackground(panelBackground);
        // Clips the children to the rounded background outline, so content cannot draw past the
        // corners.
        root.setClipToOutline(true);

        // Runs after every layout pass and is never removed. It adjusts only the layout params,
        // never the content.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View parent = (View) root.getParent();
                // Skipped until the panel is attached to a parent that has been measured.
                if (parent == null || parent.getWidth() <= 0) return;

                // For a parent 1080 px wide this gives 270 px, or 540 px in compact mode.
                int pw = compactMode ? parent.getWidth() / 2 : parent.getWidth() / 4;

                // Reserves 160 plus 12 scaled pixels of the parent height and keeps at least 120
                // scaled pixels. At a scale of 1, a 600 px parent gives 428, and a 250 px parent
                // gives -52, which is raised to 120.
                int avail = parent.getHeight() - DisplayUtils.getScaledPx(160) - DisplayUtils.getScaledPx(12);
                if (avail < DisplayUtils.getScaledPx(120)) avail = DisplayUtils.getScaledPx(120);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) root.getLayoutParams();
                // setLayoutParams causes another layout and so another call here. Writing only on
                // a real change stops that from looping.
                boolean changed = false;
                if (lp.width != pw) { lp.width = pw; changed = true; }
                // A panel taller than the space is fixed to it. A capped panel that is now shorter
                // goes back to WRAP_CONTENT; one exactly equal to the space keeps its fixed
                // height.
                if (root.getHeight() > avail) {
                    lp.height = avail;
                    changed = true;
                } else if (lp.height != FrameLayout.LayoutParams.WRAP_CONTENT && root.getHeight() < avail) {
                    lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    changed = true;
                }
                if (changed) root.setLayoutParams(lp);
            }
        });

        int hPad = DisplayUtils.getScaledPx(12);
        int vPad = DisplayUtils.getScaledPx(10);
        int spacing = DisplayUtils.getScaledPx(8);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(hPad, vPad, hPad, vPad);

        titleView = new TextView(context);
        titleView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(titleView);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(16f));
        titleView.setTextColor(textColor);
        titleView.setSingleLine(true);
        // Keeps long phase names on one line and cuts them off with an ellipsis at the end.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        column.addView(titleView);
        addSpacer(column, spacing);

        subtitleView = new TextView(context);
        subtitleView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(subtitleView);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15f));
        subtitleView.setTextColor(subTextColor);
        column.addView(subtitleView);
        addSpacer(column, spacing);

        // Starts with the current theme colors; reset() later pushes new ones through setColors().
        progressBar = new ProgressBarView(context, accentColor, trackColor);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.getScaledPx(6));
        progressBar.setLayoutParams(progressParams);
        column.addView(progressBar);
        addSpacer(column, spacing);

        statusView = new TextView(context);
        statusView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(statusView);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15f));
        statusView.setTextColor(textColor);
        column.addView(statusView);
        addSpacer(column, spacing);

        actionButton = new TextView(context);
        actionButton.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(actionButton);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15f));
        actionButton.setTextColor(accentColor);
        actionButton.setText(context.getString(ResourceIds2.panel_action));
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setPadding(0, DisplayUtils.getScaledPx(2), 0, DisplayUtils.getScaledPx(2));
        actionButton.setOnClickListener(v -> {
            if (clickAction != null) clickAction.run();
        });
        column.addView(actionButton);

        root.addView(column);
        // Stays GONE until show() fades it in.
        root.setVisibility(View.GONE);
        return root;
    }

    private void initColors() {
        // Each color is one of two literal ARGB values chosen through ThemeManager; the stroke and
        // the track use the same pair.
        fillColor = ThemeManager.resolveColorAlt(0xD9141424, 0xD9FFFFFF);
        strokeColor = ThemeManager.resolveColorAlt(0x33FFFFFF, 0x33000000);
        textColor = ThemeManager.resolveColorAlt(0xFFFFFFFF, 0xFF15202B);
        subTextColor = ThemeManager.resolveColorAlt(0x99FFFFFF, 0x99000000);
        // The accent drives both the action text and the progress fill.
        accentColor = ThemeManager.getPrimaryColor();
        trackColor = ThemeManager.resolveColorAlt(0x33FFFFFF, 0x33000000);
        warningColor = ThemeManager.resolveColor(0xFFFFB300, ThemeManager.getAccentYellow());
    }

    /** Adds a transparent spacer view of the given height to the column. */
    public final void addSpacer(LinearLayout parent, int height) {
        View spacer = new View(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height));
        parent.addView(spacer);
    }

    // -- Inner class --------------------------------------------------

    /** A simple progress bar with rounded ends, drawn manually on a Canvas. */
    public static class ProgressBarView extends View {

        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A fraction from 0 to 1 of the bar width; it stays 0 until setProgress is first called.
         */
        private float progress = 0f;

        public ProgressBarView(Context context, int fillColor, int trackColor) {
            super(context);
            fillPaint.setColor(fillColor);
            trackPaint.setColor(trackColor);
        }

        /** Updates the fill and track colors and re-draws the view. */
        public void setColors(int fillColor, int trackColor) {
            fillPaint.setColor(fillColor);
            trackPaint.setColor(trackColor);
            invalidate();
        }

        /** Sets the progress as a fraction of total (0 to 1). */
        public void setProgress(int current, int total) {
            // For example, 3 of 12 gives 0.25, 15 of 12 is clamped to 1, and a total of 0 or less
            // gives 0. A negative current gives a negative fraction, which onDraw does not draw.
            this.progress = total > 0 ? Math.min(1f, (float) current / total) : 0f;
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // Half the height as the radius turns both ends of each rectangle into semicircles.
            float radius = h / 2f;

            // The track is drawn first across the full width, so the fill paints over its left
            // part.
            canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, trackPaint);

            // For example, a 200 px bar at 0.25 fills 50 px, and at 0 no fill is drawn.
            float filled = w * progress;
            if (filled > 0) {
                canvas.drawRoundRect(new RectF(0, 0, filled, h), radius, radius, fillPaint);
            }
        }
    }
}
