/*
 * Builds the floating pill of zoom in and zoom out buttons with a divider between them, and lets
 * the user choose stacked or side by side. The constructor resolves theme colors, builds the
 * container and buttons, wraps the container in a MapOverlay under the id zoom_buttons, and
 * applies the stored arrangement. The arrangement lives in the map_overlays preferences under a
 * separate key for each device orientation. saveOrientation writes it, while updateOrientation and
 * updatePosition read it back and relayout the container. Clicks go to the ZoomListener, and reset
 * re-resolves colors and redraws the icons.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import com.renvaren.dmdplayground.map.views.Placement;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Floating zoom in/out buttons overlay on the map.
 * Pill with zoom in first and zoom out second, stacked or side by side.
 */
public class ZoomButtonsOverlay implements Placement, Resettable {
    /**
     * Size of one button before scaling; two buttons and the 1 dp divider make the pill about 64 x
     * 113 dp stacked or 129 x 56 dp side by side.
     */
    private static final int BUTTON_WIDTH_DP = 64;
    private static final int BUTTON_HEIGHT_DP = 56;

    public interface ZoomListener {
        void onZoomIn();
        void onZoomOut();
    }

    public final Context context;
    public final LinearLayout container;
    /**
     * Wraps the container; the edit mode, highlight and position restore calls below all go
     * through it.
     */
    public final MapOverlay overlay;
    public ZoomListener zoomListener;
    /**
     * Run at the end of saveOrientation, after the new arrangement is stored and applied.
     */
    public Runnable changeListener;

    public ImageButton zoomInButton;
    public ImageButton zoomOutButton;
    public View divider;
    public GradientDrawable background;
    /**
     * Holds the stored arrangement for the current device orientation: true means side by side,
     * not that the device is in landscape.
     */
    public boolean isLandscape; // current orientation

    // Colors
    public int iconColor;
    public int panelColor;
    public int strokeColor;
    public int dividerColor;

    public ZoomButtonsOverlay(Context context) {
        this.context = context;

        // Colors must be resolved first, because createContainer paints the panel and divider with
        // them and draws the icons with iconColor.
        initColors();
        container = createContainer();

        overlay = new MapOverlay(container, "zoom_buttons");
        overlay.attachTouchListener();
        overlay.setBorderDrawable(background);
        overlay.setListener(this);

        // The divider leaves createContainer as a horizontal line, and this call turns it vertical
        // if the stored arrangement is side by side.
        updateOrientation();
    }

    public void setZoomListener(ZoomListener listener) {
        this.zoomListener = listener;
    }

    public void setChangeListener(Runnable listener) {
        this.changeListener = listener;
    }

    /**
     * Re-applies the orientation and anchors the buttons bottom-start
     * in the parent FrameLayout.
     */
    public void updatePosition() {
        // Orientation is applied first because getBottomMargin reads the same stored arrangement.
        updateOrientation();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
        // Without layout params there is nothing to anchor, though the orientation has already
        // been applied.
        if (lp == null) return;

        lp.gravity = Gravity.BOTTOM | Gravity.START;
        lp.leftMargin = DisplayUtils.getScaledPx(12);
        lp.topMargin = 0;
        lp.rightMargin = 0;
        // In landscape the margin is 12 dp for side by side and 44 dp for stacked; in portrait it
        // is 70 dp.
        lp.bottomMargin = DisplayUtils.getScaledPx(getBottomMargin());
        container.setLayoutParams(lp);
        // Clearing translation leaves gravity and margins as the only source of position.
        container.setTranslationX(0);
        container.setTranslationY(0);
    }

    @Override public boolean isPinned() {
        return true;
    }

    @Override
    public void onDismissed() {
        // Hands updatePosition to the overlay as the way back to the default anchored spot.
        overlay.resetPosition(this::updatePosition);
    }

    @Override
    public void showPlacement() {
        // Toggles edit mode, so a second call leaves it.
        if (overlay.isEditing()) overlay.exitEditMode();
        else overlay.enterEditMode();
    }

    @Override
    public boolean isPlacementSelected() {
        // Selected here means in edit mode, while setPlacementSelected only changes the highlight.
        return overlay.isEditing();
    }

    @Override
    public boolean isVisibleOnMap() {
        return false;
    }

    @Override
    public void reset() {
        // Re-resolving the colors and reapplying them to the existing drawable, divider and icons
        // lets a theme change show without rebuilding any views.
        initColors();
        if (background != null) {
            background.setColor(panelColor);
            background.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        }
        if (divider != null) divider.setBackgroundColor(dividerColor);
        // The icons are bitmaps with the color drawn in, so they are redrawn rather than tinted.
        if (zoomInButton != null) zoomInButton.setImageDrawable(createPlusIcon());
        if (zoomOutButton != null) zoomOutButton.setImageDrawable(createMinusIcon());
    }

    @Override
    public String getPlacementTitle() { return context.getString(com.renvaren.dmdplayground.R.string.t_zoom); }

    @Override
    public String getPlacementId() {
        return "zoom_buttons";
    }

    @Override
    public List<PlacementOption> getPlacementOptions() {
        // The option labelled landscape stores side by side (true) and the portrait one stacked
        // (false), and each is marked current from isLandscape.
        List<PlacementOption> options = new ArrayList<>();
        options.add(new PlacementOption(
                context.getString(com.renvaren.dmdplayground.R.string.layout_landscape), isLandscape,
                () -> saveOrientation(true)));
        options.add(new PlacementOption(
                context.getString(com.renvaren.dmdplayground.R.string.layout_portrait), !isLandscape,
                () -> saveOrientation(false)));
        return options;
    }

    /**
     * True = horizontal (side by side), False = vertical (stacked).
     * Persisted separately for portrait and landscape.
     */
    public final boolean isLandscapeLayout() {
        // With nothing stored, the default is stacked in portrait and side by side in landscape.
        boolean portrait = isPortrait();
        return context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE)
                .getBoolean(getPrefKey(portrait), !portrait);
    }

    public final void saveOrientation(boolean horizontal) {
        // Only the current orientation's key is written, so the other orientation keeps its own
        // choice.
        context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(getPrefKey(isPortrait()), horizontal)
                .apply();
        // The order is relayout, then the overlay's deferred restore, then the change listener.
        updatePosition();
        overlay.restoreLater();
        if (changeListener != null) changeListener.run();
    }

    /** Set the layout orientation and divider based on horizontal/vertical preference. */
    public final void updateOrientation() {
        isLandscape = isLandscapeLayout();
        // horizontal = children side by side (orientation=HORIZONTAL)
        container.setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (divider != null) {
            // When horizontal, divider is vertical line (width=1dp, height=match)
            divider.setLayoutParams(isLandscape
                    ? new LinearLayout.LayoutParams(DisplayUtils.getScaledPx(1), ViewGroup.LayoutParams.MATCH_PARENT)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.getScaledPx(1)));
        }
        // Width goes back to wrap content so the pill resizes to the new arrangement.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
        if (lp != null) {
            lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            container.setLayoutParams(lp);
        }
        container.requestLayout();
    }

    private void initColors() {
        // Each call passes a white icon on a dark translucent panel first and a dark icon on a
        // white translucent panel second; resolveColorAlt picks between them.
        iconColor    = ThemeManager.resolveColorAlt(0xFFFFFFFF, 0xFF15202B);
        panelColor   = ThemeManager.resolveColorAlt(0xCC1A1A2E, 0xCCFFFFFF);
        strokeColor  = ThemeManager.resolveColorAlt(0x33FFFFFF, 0x33000000);
        dividerColor = ThemeManager.resolveColorAlt(0x33FFFFFF, 0x33000000);
    }

    public final LinearLayout createContainer() {
        // Subclassed only to override touch interception; outside placement mode the default
        // behaviour lets button clicks through.
        LinearLayout container = new LinearLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Intercept ALL touch events in placement mode so MapOverlay receives them
                if (MapOverlayCard.isPlacementMode()) {
                    return true;
                }
                return super.onInterceptTouchEvent(ev);
            }
        };
        // Starts stacked, and the constructor's updateOrientation then applies the stored
        // arrangement.
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));

        // Same margins that updatePosition sets, so the first layout already sits where later
        // repositioning puts it.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
        lp.leftMargin = DisplayUtils.getScaledPx(12);
        lp.bottomMargin = DisplayUtils.getScaledPx(getBottomMargin());

        background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(panelColor);
        background.setCornerRadius(DisplayUtils.getScaledPx(12));
        background.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        container.setBackground(background);
        container.setClipChildren(true);

        // Child order zoom in, divider, zoom out puts zoom in on top when stacked and at the start
        // when side by side.
        zoomInButton = createZoomButton(true);
        container.addView(zoomInButton);

        // Divider (orientation set later by updateOrientation)
        divider = new View(context);
        divider.setBackgroundColor(dividerColor);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.getScaledPx(1)));
        container.addView(divider);

        zoomOutButton = createZoomButton(false);
        container.addView(zoomOutButton);

        return container;
    }

    // Distance in dp from the bottom edge to the bottom of the buttons:
    // 70 in portrait; in landscape 12 for horizontal and 44 for stacked buttons.
    public final int getBottomMargin() {
        if (context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            return 70;
        } else {
            return isLandscapeLayout() ? 12 : 44;
        }
    }

    private boolean isPortrait() {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * true gives zoom_buttons_port_horizontal and false gives zoom_buttons_land_horizontal.
     */
    public static String getPrefKey(boolean portrait) {
        return "zoom_buttons_" + (portrait ? "port" : "land") + "_horizontal";
    }

    /**
     * Height to reserve for the zoom buttons: 149 dp while they are shown and
     * laid out horizontally in landscape, otherwise measuredHeight.
     */
    public static int getEffectiveHeight(Context context, int measuredHeight) {
        // The buttons count as hidden on a device for which isMdt781Device is true, or when the
        // profile-scoped map_hide_zoom_buttons flag in the DMDPlayground preferences is set.
        boolean mdt781 = LicenseChecker.isMdt781Device();
        boolean hidden = mdt781 || context.getSharedPreferences(
                "DMDPlayground", Context.MODE_PRIVATE).getBoolean(
                ProfileManager.getInstance(context).scopedActiveKey("map_hide_zoom_buttons"), false);
        // True when the landscape key stores false, that is stacked in landscape; an unset key
        // counts as side by side.
        boolean parentHidden = !context.getSharedPreferences(
                "map_overlays", Context.MODE_PRIVATE).getBoolean(getPrefKey(false), true);
        // With the flag off and the landscape key unset the result is 149 dp; either condition
        // returns measuredHeight unchanged.
        return (hidden || parentHidden) ? measuredHeight : DisplayUtils.getScaledPx(149);
    }

    public final ImageButton createZoomButton(boolean isZoomIn) {
        ImageButton button = new ImageButton(context);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(BUTTON_WIDTH_DP),
                DisplayUtils.getScaledPx(BUTTON_HEIGHT_DP));
        button.setLayoutParams(lp);
        // No button background, so only the container's pill shows, and attachPressFeedback
        // supplies the pressed look.
        button.setBackground(null);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setImageDrawable(isZoomIn ? createPlusIcon() : createMinusIcon());
        button.setContentDescription(context.getString(isZoomIn ? com.renvaren.dmdplayground.R.string.map_zoom_in : com.renvaren.dmdplayground.R.string.map_zoom_out));

        // zoomListener is read at click time, so the listener may be set after the buttons exist;
        // with none set a click does nothing.
        button.setOnClickListener(v -> {
            if (zoomListener != null) {
                if (isZoomIn) zoomListener.onZoomIn();
                else zoomListener.onZoomOut();
            }
        });

        DisplayUtils.attachPressFeedback(button);

        return button;
    }

    public final Drawable createPlusIcon() {
        // A 24 dp square whose arms reach 30% of its size from the center; a 72 px bitmap gets
        // strokes from 14.4 to 57.6.
        int size = DisplayUtils.getScaledPx(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(iconColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float center = size / 2f;
        float arm = size * 0.3f;
        canvas.drawLine(center - arm, center, center + arm, center, paint);
        canvas.drawLine(center, center - arm, center, center + arm, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public final Drawable createMinusIcon() {
        int size = DisplayUtils.getScaledPx(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(iconColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float center = size / 2f;
        float arm = size * 0.3f;
        // Same geometry as the plus icon, with only the horizontal stroke.
        canvas.drawLine(center - arm, center, center + arm, center, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public View getView() {
        return container;
    }

    public void collapse() {
        overlay.exitEditMode();
    }

    @Override
    public void setPlacementSelected(boolean selected) {
        overlay.setHighlighted(selected);
    }

    public void scheduleUpdate() {
        overlay.restoreAfterLayout(this::updatePosition);
    }

    /**
     * Unlike updatePosition, this reapplies the arrangement without re-anchoring the margins, then
     * asks the overlay to restore.
     */
    public void refreshLayout() {
        updateOrientation();
        overlay.restoreLater();
    }
}
