/*
 * Builds a floating panel pinned to the top end corner that shows either the next turn (icon,
 * distance, time) or a remaining-route summary, driven by progress snapshots. The constructor
 * builds a FrameLayout holding two alternative child layouts, then pulls the icon and text views
 * back out by child index. Each update picks one of five cases, shows one layout and hides the
 * other, then updateVisibility decides whether the whole panel appears. Clicks forward the
 * offRoute flag and fileKey of the last valid snapshot to the listener, and reset re-reads theme
 * colors and repaints the existing views.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.EnabledFlag;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

/**
 * Implements Resettable so that reset can re-apply theme colors to views that already exist,
 * without rebuilding them.
 */
public class TurnInstructionView implements Resettable {

    /**
     * Receives the offRoute flag and fileKey captured from the most recent valid snapshot.
     */
    public interface TurnClickListener {
        void onTurnClick(boolean flag, String value);
    }

    public final Context context;

    public final FrameLayout container;
    /**
     * Not final because createContainer assigns it; reset recolors this same drawable instead of
     * creating a new one.
     */
    public GradientDrawable background;
    public final LinearLayout mainLayout;
    public final ImageView iconView;
    public final TextView distanceText;
    public final TextView timeText;
    public final LinearLayout summaryLayout;
    public final TextView summaryDistanceText;
    public final TextView summaryTimeText;

    /**
     * Filled by initColors and read by createContainer, createPrimaryText and createSecondaryText,
     * so they must be set before any view is built.
     */
    public int backgroundColor;
    public int strokeColor;

    public int primaryColor;
    public int secondaryColor;

    public boolean active = false;
    /**
     * True after any valid update and false after clearInstruction; it gates both clicks and panel
     * visibility.
     */
    public boolean hasInstruction = false;
    /**
     * Name of the drawable currently on iconView, so repeated updates with the same maneuver skip
     * reloading it; null forces the next turn to reload.
     */
    public String currentIcon = null;
    /**
     * When true, every turn is shown as a u-turn hint instead of its own maneuver.
     */
    public boolean showUTurnText = false;
    public TurnClickListener listener;
    public boolean clickFlag = false;
    public String clickValue = null;

    public TurnInstructionView(Context context) {
        this.context = context;
        // Must run first, because the int color fields are still 0 until initColors fills them,
        // and the views below would be built with those colors.
        initColors();
        container = createContainer();
        mainLayout = createMainLayout();

        // Index 0 is the text column and index 1 the icon because createMainLayout adds them in
        // that order; reordering there breaks these casts.
        LinearLayout textLayout = (LinearLayout) mainLayout.getChildAt(0);
        iconView = (ImageView) mainLayout.getChildAt(1);
        distanceText = (TextView) textLayout.getChildAt(0);
        timeText = (TextView) textLayout.getChildAt(1);

        summaryLayout = createSummaryLayout();
        summaryDistanceText = (TextView) summaryLayout.getChildAt(0);
        summaryTimeText = (TextView) summaryLayout.getChildAt(1);

        container.addView(mainLayout);
        container.addView(summaryLayout);
        // Starts hidden; only updateVisibility makes it visible.
        container.setVisibility(View.GONE);
        container.setClickable(true);
        container.setFocusable(true);
        // Taps are ignored while no instruction is shown or no listener is set.
        container.setOnClickListener(v -> {
            if (!hasInstruction || listener == null) return;
            listener.onTurnClick(clickFlag, clickValue);
        });
        DisplayUtils.attachPressFeedback(container);
    }

    private void initColors() {
        // Each color is picked from two candidates by ThemeManager.resolveColor; reset calls this
        // again so a theme change takes effect.
        backgroundColor = ThemeManager.resolveColor(0xCC1A1A2E, 0xCCFFFFFF);
        strokeColor = ThemeManager.resolveColor(0x33FFFFFF, 0x33000000);
        primaryColor = ThemeManager.resolveColor(0xFFFFFFFF, 0xFF15202B);
        secondaryColor = ThemeManager.resolveColor(ThemeManager.getAccentColor(), ThemeManager.getPrimaryColor());
    }

    public final LinearLayout createMainLayout() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layout.setLayoutParams(params);
        // Starts hidden; update shows either this layout or the summary layout, never both.
        layout.setVisibility(View.GONE);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.END);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textLayout.setLayoutParams(textParams);

        TextView distanceText = createPrimaryText();
        TextView timeText = createSecondaryText();
        textLayout.addView(distanceText);
        textLayout.addView(timeText);
        layout.addView(textLayout);

        ImageView iconView = new ImageView(context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // The icon fills the row height, FIT_CENTER scales the drawable inside it, and
        // adjustViewBounds lets the view's width follow the drawable's aspect ratio.
        iconParams.setMarginStart(DisplayUtils.getScaledPx(8));
        iconView.setLayoutParams(iconParams);
        iconView.setAdjustViewBounds(true);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(iconView);

        return layout;
    }

    /**
     * Distance is added before time because the constructor reads them back at indices 0 and 1.
     */
    public final LinearLayout createSummaryLayout() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.END);
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        layout.setVisibility(View.GONE);

        TextView distance = createPrimaryText();
        TextView time = createSecondaryText();
        layout.addView(distance);
        layout.addView(time);
        return layout;
    }

    public final TextView createPrimaryText() {
        TextView text = new TextView(context);
        text.setTextColor(primaryColor);
        text.setGravity(Gravity.END);
        text.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // Text size is 24 scaled by DisplayUtils.applyScale; single line with an end ellipsis
        // keeps long text from wrapping.
        text.setTextSize(DisplayUtils.applyScale(24.0F));
        text.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(text);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    public final TextView createSecondaryText() {
        TextView text = new TextView(context);
        text.setTextColor(secondaryColor);
        text.setGravity(Gravity.END);
        text.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // Same setup as the primary text, but smaller at 18 scaled and in the secondary color.
        text.setTextSize(DisplayUtils.applyScale(18.0F));
        text.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(text);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    public final FrameLayout createContainer() {
        FrameLayout frame = new FrameLayout(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Places the panel in the top end corner, offset 12 scaled pixels from the top and end
        // edges.
        params.gravity = Gravity.TOP | Gravity.END;
        params.setMargins(
                0,
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(12),
                0
        );
        frame.setLayoutParams(params);

        background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(backgroundColor);
        background.setCornerRadius(DisplayUtils.getScaledPx(12));
        background.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        frame.setBackground(background);

        int px12 = DisplayUtils.getScaledPx(12);
        int px10 = DisplayUtils.getScaledPx(10);
        frame.setPadding(px12, px10, px12, px10);

        return frame;
    }

    @Override
    public void reset() {
        // Re-resolves the colors first, then pushes them onto the drawable and every text view,
        // and invalidates the container so it redraws.
        initColors();
        if (background != null) {
            background.setColor(backgroundColor);
            background.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        }
        if (distanceText != null) {
            distanceText.setTextColor(primaryColor);
        }
        if (timeText != null) {
            timeText.setTextColor(secondaryColor);
        }
        if (summaryDistanceText != null) {
            summaryDistanceText.setTextColor(primaryColor);
        }
        if (summaryTimeText != null) {
            summaryTimeText.setTextColor(secondaryColor);
        }
        container.invalidate();
    }

    public View getView() {
        return container;
    }

    public void setListener(TurnClickListener listener) {
        this.listener = listener;
    }

    public void setActive(boolean active) {
        // An unchanged value returns early and skips the visibility recalculation.
        if (this.active == active) return;
        this.active = active;
        updateVisibility();
    }

    public void hide() {
        // Clearing the instruction means a later setActive(true) keeps the panel hidden until the
        // next valid update.
        clearInstruction();
        if (container.getVisibility() != View.GONE) {
            container.setVisibility(View.GONE);
        }
    }

    public void setShowUTurnText(boolean show) {
        this.showUTurnText = show;
    }

    public void update(GpxProgressTracker.ProgressSnapshot s) {
        // A null or invalid snapshot clears everything, so the panel hides.
        if (s == null || !s.valid) {
            clearInstruction();
            updateVisibility();
            return;
        }

        // Captured before the case is chosen, so a click always reports the values of the latest
        // valid snapshot.
        clickFlag = s.offRoute;
        clickValue = s.fileKey;

        // A turn needs a non-empty maneuver name and a positive distance; for example,
        // maneuverDistKm of 0.0 falls through to the off-route and summary cases.
        boolean hasTurn = s.maneuver != null && !s.maneuver.isEmpty() && s.maneuverDistKm > 0.0;

        // The u-turn hint takes precedence over the real maneuver: the distance is blanked and the
        // hint string is shown instead.
        if (hasTurn && showUTurnText) {
            if (!"u-turn".equals(currentIcon)) {
                Drawable drawable = TurnIcons.getTurnDrawableByName(context, "u-turn", 60);
                iconView.setImageDrawable(drawable);
                currentIcon = "u-turn";
            }
            distanceText.setText("");
            timeText.setText(context.getString(ResourceIds2.uTurnHint));
            mainLayout.setVisibility(View.VISIBLE);
            summaryLayout.setVisibility(View.GONE);
            hasInstruction = true;
        } else if (hasTurn) {
            // The drawable is loaded at size 60 only when the maneuver name differs from
            // currentIcon; for example, two successive "left" updates load it once.
            if (!s.maneuver.equals(currentIcon)) {
                Drawable drawable = TurnIcons.getTurnDrawableByName(context, s.maneuver, 60);
                iconView.setImageDrawable(drawable);
                currentIcon = s.maneuver;
            }

            distanceText.setText(formatDistance(s.maneuverDistKm));
            timeText.setText(formatTime(s.fileRemainingSec));
            mainLayout.setVisibility(View.VISIBLE);
            summaryLayout.setVisibility(View.GONE);
            hasInstruction = true;
        } else if (s.offRoute && s.distanceToLine > 50.0) {
            // Off route by more than 50 m: show a u-turn with the distance back to the route
            if (!"u-turn".equals(currentIcon)) {
                Drawable drawable = TurnIcons.getTurnDrawableByName(context, "u-turn", 60);
                iconView.setImageDrawable(drawable);
                currentIcon = "u-turn";
            }
            // distanceToLine is divided by 1000 before formatDistance, which takes kilometres.
            // For example, 250 becomes 0.25.
            distanceText.setText(formatDistance(s.distanceToLine / 1000.0));
            timeText.setText(context.getString(ResourceIds2.offRouteDistanceLabel));
            mainLayout.setVisibility(View.VISIBLE);
            summaryLayout.setVisibility(View.GONE);
            hasInstruction = true;
        } else if (s.offRoute && s.fileRemainingKm <= 0.0) {
            // Reset because this layout hides the icon, so the next turn must set its drawable
            // again.
            currentIcon = null;
            summaryDistanceText.setText("\u2014");
            summaryTimeText.setText(ResourceIds2.offRouteLabel);
            mainLayout.setVisibility(View.GONE);
            summaryLayout.setVisibility(View.VISIBLE);
            hasInstruction = true;
        } else {
            // Reached when there is no turn and the rider is either on route or off route by 50 m
            // or less with distance remaining.
            currentIcon = null;
            summaryDistanceText.setText(formatDistance(s.fileRemainingKm));
            summaryTimeText.setText(formatTime(s.fileRemainingSec));
            mainLayout.setVisibility(View.GONE);
            summaryLayout.setVisibility(View.VISIBLE);
            hasInstruction = true;
        }

        // Runs after every case, so the panel's visibility always matches the active and
        // hasInstruction state.
        updateVisibility();
    }

    private String formatDistance(double distanceKm) {
        // Takes kilometres, which is why the off-route branch divides distanceToLine by 1000.
        return UnitUtils.formatDistance(distanceKm);
    }

    public final String formatTime(long time) {
        // Called with fileRemainingSec, so the value passed is a count of seconds.
        return MapOverlayPrefs.formatEta(context, time);
    }

    private void updateVisibility() {
        // All three conditions are needed; for example, active and hasInstruction both true with
        // EnabledFlag.isEnabled() also true still gives GONE.
        int targetVisibility = (active && hasInstruction && !EnabledFlag.isEnabled())
                ? View.VISIBLE
                : View.GONE;
        if (container.getVisibility() != targetVisibility) {
            container.setVisibility(targetVisibility);
        }
    }

    /**
     * Leaves the container's own visibility untouched; callers follow with updateVisibility or
     * hide.
     */
    public final void clearInstruction() {
        hasInstruction = false;
        currentIcon = null;
        clickFlag = false;
        clickValue = null;
        mainLayout.setVisibility(View.GONE);
        summaryLayout.setVisibility(View.GONE);
    }
}
