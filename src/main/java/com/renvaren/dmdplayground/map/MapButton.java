/*
 * Builds the round, colour-coded buttons that sit over the map, one per MapButtonType, and lets
 * each be positioned through the Placement interface. The constructor reads theme colours, makes
 * an ImageButton with an oval background, wraps it in a MapOverlay for touch and edit-mode
 * handling, then renders the button face into a reused bitmap. The face is redrawn when selection,
 * badge count or theme changes: a tinted circle, a glyph from MapIconRenderer and an optional
 * count badge, with colours picked by sRGB relative luminance. Position comes from the button's
 * index and the screen orientation, and the overlay calls back into applyLayout when it resets or
 * restores layout.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.views.Placement;
import com.renvaren.dmdplayground.map.second.MapViewPrefs;
import com.renvaren.dmdplayground.utils.CameraUtils;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapButton implements Placement, Resettable {

    private static final int PILL_W_DP = 48;
    private static final int PILL_H_DP = 48;

    /**
     * Badge geometry as fractions of the button width: corner radius, horizontal text padding, and
     * a text size chosen by how many characters the count shows.
     */
    private static final float BDG_RADIUS_FRAC = 0.21f;
    private static final float BDG_PAD_H = 0.07f;
    private static final float BDG_TEXT_1CHAR = 0.25f;
    private static final float BDG_TEXT_2CHAR = 0.22f;
    private static final float BDG_TEXT_3CHAR = 0.18f;

    /**
     * darken keeps scaling a colour by DARKEN_FACTOR until its luminance is at or below this
     * threshold.
     */
    private static final double ADAPTIVE_LUM_THRESHOLD = 0.3;
    private static final float DARKEN_FACTOR = 0.9f;

    /**
     * Each type carries an opaque ARGB accent used for the circle, the ring and the badge, and for
     * the glyph unless it is darkened.
     */
    public enum MapButtonType {
        HUB_ROOT(0xFF00B4FF),
        HUB_GPX(0xFF00B4FF),
        HUB_LOCATIONS(0xFF4CAF50),
        SATELLITE(0xFF14B8A6),
        PLANNER(0xFF00B4FF),
        IMPROVE_MAP(0xFFFACC15),
        RIDER_REPORT(0xFFFACC15),
        SECOND_MAP(0xFF8B7CF6),
        RIDE_PHOTO(0xFF00B4FF);

        public final int color;

        MapButtonType(int color) {
            this.color = color;
        }

        /**
         * Builds a fresh array on each call, in declaration order.
         */
        public static MapButtonType[] allTypes() {
            return new MapButtonType[]{HUB_ROOT, HUB_GPX, HUB_LOCATIONS, SATELLITE, PLANNER, IMPROVE_MAP, RIDER_REPORT, SECOND_MAP, RIDE_PHOTO};
        }
    }

    public interface MapButtonListener {
        void onTap();

        void onLongPress();
    }

    public final String placementId;
    public final int titleRes;
    public final MapButtonType type;
    /**
     * index fixes the slot the button is laid out in (see getButtonX and getButtonY), whatever its
     * position in a list.
     */
    public final int index;
    /**
     * Only reported by isVisible; the view itself starts GONE either way.
     */
    public final boolean visible;
    public MapButtonListener listener;
    public final ImageButton button;

    public GradientDrawable backgroundDrawable;
    public final Context context;
    public final MapOverlay marker;

    public Bitmap buttonBitmap;
    public Canvas buttonCanvas;
    public Bitmap glyphBitmap;   // icon layer, 66% of the button size
    public Canvas glyphCanvas;

    // ── Colors ────────────────────────────────────────────────────────────────
    public int fillColor;
    public int strokeColor;

    // ── Selection ─────────────────────────────────────────────────────────────
    public boolean selected = false;
    /**
     * Last value applied by updateSelected; it is null until the first call, so that call always
     * redraws.
     */
    public Boolean pendingSelected = null;

    /**
     * The badge is drawn only when this is positive; counts over 99 show as 99+.
     */
    public int badgeCount = 0;

    /**
     * Order matters: loadColors must run before createButton, whose background uses fillColor and
     * strokeColor, and redraw needs button to exist because it ends with setImageBitmap.
     */
    public MapButton(Context context, String placementId, int titleRes, MapButtonType type, int index, boolean visible) {
        this.context = context;
        this.placementId = placementId;
        this.titleRes = titleRes;
        this.type = type;
        this.index = index;
        this.visible = visible;
        loadColors();
        this.button = createButton();
        marker = new MapOverlay(button, placementId);
        marker.attachTouchListener();
        marker.setBorderDrawable(backgroundDrawable);
        marker.setListener(this);
        marker.setDimOnTouch(true);
        redraw();
    }

    private ImageButton createButton() {
        ImageButton btn = new ImageButton(context);
        int w = DisplayUtils.getScaledPx(PILL_W_DP);
        int h = DisplayUtils.getScaledPx(PILL_H_DP);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.gravity = Gravity.TOP | Gravity.START;
        // Margins are the dp slot position converted to pixels; gravity TOP|START makes them
        // offsets from the top-left corner.
        lp.setMargins(DisplayUtils.getScaledPx(getButtonX()), DisplayUtils.getScaledPx(getButtonY()), 0, 0);
        btn.setLayoutParams(lp);

        // Circular background with fill and thin border
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(fillColor);
        bg.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        btn.setBackground(bg);
        backgroundDrawable = bg;

        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btn.setPadding(0, 0, 0, 0);
        btn.setVisibility(View.GONE);

        btn.setOnClickListener(v -> {
            if (listener != null) listener.onTap();
        });
        // A long press counts as consumed only when a listener handled it; returning false leaves
        // it unhandled.
        btn.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onLongPress();
                return true;
            }
            return false;
        });
        return btn;
    }


    public static boolean isPhotoAvailable(Context context) {
        return CameraUtils.hasCamera(context);
    }

    /**
     * Seven buttons are always created; the second-map and ride-photo buttons are added only when
     * memory allows and a camera exists. Indices are fixed per type, so a skipped button leaves
     * its slot empty instead of shifting later ones.
     */
    public static List<MapButton> createAll(Context context) {
        List<MapButton> list = new ArrayList<>(8);
        list.add(new MapButton(context, "hub_root_button", ResourceIds2.hubRootTitle, MapButtonType.HUB_ROOT, 0, true));
        list.add(new MapButton(context, "hub_gpx_button", ResourceIds2.hubGpxTitle, MapButtonType.HUB_GPX, 1, true));
        list.add(new MapButton(context, "hub_locations_button", ResourceIds2.hubLocationsTitle, MapButtonType.HUB_LOCATIONS, 2, true));
        list.add(new MapButton(context, "sat_view_button", ResourceIds2.satelliteViewTitle, MapButtonType.SATELLITE, 3, false));
        list.add(new MapButton(context, "planner_button", ResourceIds2.plannerTitle, MapButtonType.PLANNER, 4, true));
        list.add(new MapButton(context, "improve_map_button", ResourceIds2.improveMapTitle, MapButtonType.IMPROVE_MAP, 5, true));
        list.add(new MapButton(context, "rider_report_button", ResourceIds2.riderReportTitle, MapButtonType.RIDER_REPORT, 6, true));
        if (MapViewPrefs.hasEnoughMemory())
            list.add(new MapButton(context, "second_map_button", ResourceIds2.secondMapTitle, MapButtonType.SECOND_MAP, 7, false));
        if (isPhotoAvailable(context))
            list.add(new MapButton(context, "ride_photo_button", ResourceIds2.ridePhotoTitle, MapButtonType.RIDE_PHOTO, 8, false));
        return list;
    }

    /**
     * Converts one 0–255 sRGB channel to linear light: a straight division up to 0.03928 and the
     * 2.4 power curve above it. 255 gives 1.0 and 0 gives 0.
     */
    public static double toLinear(int c) {
        double s = c / 255.0;
        return s <= 0.03928 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
    }

    /**
     * Weights the linear channels 0.2126/0.7152/0.0722, giving 0 for black up to 1 for white;
     * alpha is ignored.
     */
    public static double luminance(int color) {
        double r = toLinear(Color.red(color));
        double g = toLinear(Color.green(color));
        double b = toLinear(Color.blue(color));
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    /**
     * Fills with luminance above 0.35 get a near-black foreground and darker ones get white.
     * HUB_ROOT's 0xFF00B4FF works out to about 0.40, so it gets the dark colour.
     */
    public static int contrastColor(int fillColor) {
        return luminance(fillColor) > 0.35 ? 0xFF0B1220 : 0xFFFFFFFF;
    }

    /**
     * At most 20 passes. The check runs before each scaling, so a colour already at or below 0.3
     * comes back unchanged. One pass on 0xFACC15 (luminance about 0.64) gives (225, 184, 19).
     */
    public static int darken(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        for (int i = 0; i < 20; i++) {
            if (luminance(Color.rgb(r, g, b)) <= ADAPTIVE_LUM_THRESHOLD) break;
            r = Math.round(r * DARKEN_FACTOR);
            g = Math.round(g * DARKEN_FACTOR);
            b = Math.round(b * DARKEN_FACTOR);
        }
        return Color.rgb(r, g, b);
    }

    /**
     * Swaps in a new alpha byte and keeps the RGB; alpha 179 is about 70 % opacity.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Both theme colours are partly transparent (0xCC fill, 0x33 stroke), so the map shows through
     * the background drawable.
     */
    private void loadColors() {
        fillColor = ThemeManager.resolveColorAlt(0xCC1A1A2E, 0xCCFFFFFF);
        strokeColor = ThemeManager.resolveColorAlt(0x33FFFFFF, 0x33000000);
    }

    /**
     * Repaints the whole face. Called from the constructor, reset, updateSelected and
     * setBadgeCount.
     */
    private void redraw() {
        int w = DisplayUtils.getScaledPx(48);
        // Bitmaps are reused while the scaled size stays the same; eraseColor(0) clears them to
        // fully transparent before drawing again.
        if (buttonBitmap == null || buttonBitmap.getWidth() != w) {
            buttonBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
            buttonCanvas = new Canvas(buttonBitmap);
        } else {
            buttonBitmap.eraseColor(0);
        }

        int base = type.color;
        // Luminance ignores alpha, so a pale translucent overlay counts as light, and the accent
        // is then darkened so the ring and glyph can still be seen against it.
        boolean overlayIsLight = luminance(fillColor) > 0.5;
        int icon = overlayIsLight ? darken(base) : base;

        // ── Filled circle background ──────────────────────────────────────────
        float cx = w / 2f, cy = w / 2f;
        float strokeW = DisplayUtils.scaleDp(1.5f);
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        // A selected button gets a solid accent disc; an unselected one gets a faint tint whose
        // alpha is a little lower on light overlays.
        circlePaint.setColor(selected ? base : withAlpha(base, overlayIsLight ? 58 : 74));
        // The radius is inset by half the stroke width so the ring drawn next stays inside the
        // bitmap.
        buttonCanvas.drawCircle(cx, cy, cx - strokeW / 2f, circlePaint);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeW);
        circlePaint.setColor(withAlpha(icon, selected ? 255 : 179));
        buttonCanvas.drawCircle(cx, cy, cx - strokeW / 2f, circlePaint);

        // ── Icon ──────────────────────────────────────────────────────────────
        int glyphColor = selected ? contrastColor(base) : icon;
        // When selected, the glyph sits on a solid accent, so it takes the contrast colour instead
        // of the accent.
        int glyphAlpha = selected ? withAlpha(glyphColor, 64) : withAlpha(glyphColor, 77);

        // The glyph layer is 66 % of the button: at w = 144 px it is 95 px, drawn at offset 24.5
        // px to centre it.
        int glyphPx = Math.round(w * 0.66f);
        if (glyphBitmap == null || glyphBitmap.getWidth() != glyphPx) {
            glyphBitmap = Bitmap.createBitmap(glyphPx, glyphPx, Bitmap.Config.ARGB_8888);
            glyphCanvas = new Canvas(glyphBitmap);
        } else {
            glyphBitmap.eraseColor(0);
        }
        MapIconRenderer.drawMapIcon(glyphCanvas, glyphPx, type, glyphColor, glyphAlpha);
        float off = (w - glyphPx) / 2f;
        buttonCanvas.drawBitmap(glyphBitmap, off, off, null);

        // The badge is drawn last so it overlaps the ring and the glyph.
        if (badgeCount > 0) drawBadge(w, base);

        button.setImageBitmap(buttonBitmap);
    }

    /**
     * Draws a pill pinned to the top-right corner, with its right edge on w and its top on 0. Its
     * half-width is at least the radius r, so short text gives a circle and wider text stretches
     * it to the left. At w = 144 px, r is about 30 px.
     */
    public final void drawBadge(int w, int base) {
        String text = badgeCount > 99 ? "99+" : String.valueOf(badgeCount);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(FontLoader.getBoldSans());
        p.setTextAlign(Paint.Align.CENTER);
        float frac = text.length() <= 1 ? BDG_TEXT_1CHAR : text.length() == 2 ? BDG_TEXT_2CHAR : BDG_TEXT_3CHAR;
        p.setTextSize(frac * w);
        float r = w * BDG_RADIUS_FRAC;
        float pillW = Math.max(r, p.measureText(text) / 2f + w * BDG_PAD_H);
        float cx = w - pillW, cy = r;
        RectF rect = new RectF(cx - pillW, cy - r, cx + pillW, cy + r);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(base);
        buttonCanvas.drawRoundRect(rect, r, r, fill);

        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(DisplayUtils.getScaledPx(1));
        // The outline is the overlay fill with its alpha forced to opaque, which sets the badge
        // apart from the ring beneath.
        fill.setColor(0xFF000000 | (fillColor));
        buttonCanvas.drawRoundRect(rect, r, r, fill);

        p.setColor(contrastColor(base));
        // ascent is negative, so subtracting half of descent plus ascent centres the text
        // vertically on cy.
        buttonCanvas.drawText(text, cx, cy - (p.descent() + p.ascent()) / 2f, p);
    }

    @Override
    public void reset() {
        // Reloads the theme colours into the existing background drawable, then repaints.
        loadColors();
        if (backgroundDrawable != null) {
            backgroundDrawable.setColor(fillColor);
            backgroundDrawable.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        }
        redraw();
    }

    public String getPlacementKey() {
        return placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public String getPlacementTitle() {
        return context.getString(titleRes);
    }

    public boolean isVisible() {
        return visible;
    }

    public View getView() {
        return button;
    }

    @Override
    public boolean isPinned() {
        return true;
    }

    @Override
    public boolean isVisibleOnMap() {
        return false;
    }

    @Override
    public List getPlacementOptions() {
        return Collections.emptyList();
    }

    @Override
    public void setPlacementSelected(boolean selected) {
        // Highlighting goes to the overlay and does not touch the selected flag drawn on the face.
        marker.setHighlighted(selected);
    }

    @Override
    public void showPlacement() {
        // Toggles the overlay's edit mode; isPlacementSelected reports that same edit state.
        if (marker.isEditing()) marker.exitEditMode();
        else marker.enterEditMode();
    }

    public void hideMarker() {
        marker.exitEditMode();
    }

    @Override
    public boolean isPlacementSelected() {
        return marker.isEditing();
    }

    @Override
    public void onDismissed() {
        // The overlay gets applyLayout as a callback to restore the default slot position;
        // relayoutWhenReady and relayout pass it the same way.
        marker.resetPosition(this::applyLayout);
    }

    public void restoreLater() {
        marker.restoreLater();
    }

    public void relayoutWhenReady() {
        marker.restoreAfterLayout(this::applyLayout);
    }

    public void relayout() {
        marker.resetCurrentScale(this::applyLayout);
    }

    /**
     * Recomputes size and margins from index and current orientation, and zeroes translation so
     * that only the margins set the position. Returns early when the button has no layout params.
     */
    public void applyLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        if (lp == null) return;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.width = lp.height = DisplayUtils.getScaledPx(PILL_W_DP);
        lp.leftMargin = DisplayUtils.getScaledPx(getButtonX());
        lp.topMargin = DisplayUtils.getScaledPx(getButtonY());
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        button.setLayoutParams(lp);
        button.setTranslationX(0f);
        button.setTranslationY(0f);
    }

    /**
     * Portrait stacks buttons in a column at x = 100 dp, 56 dp apart, starting at y = 88;
     * landscape puts them in a row at y = 100, starting at x = 12. Index 2 in portrait sits at y =
     * 88 + 2 × 56 = 200 dp.
     */
    private int getButtonX() {
        return isPortrait() ? 100 : 12 + index * (PILL_W_DP + 8);
    }

    private int getButtonY() {
        return isPortrait() ? 88 + index * (PILL_H_DP + 8) : 100;
    }

    private boolean isPortrait() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void updateSelected(boolean value) {
        // Skips the redraw when the value matches the last one applied.
        if (pendingSelected != null && pendingSelected == value) return;
        selected = value;
        pendingSelected = value;
        redraw();
    }

    public void setBadgeCount(int count) {
        // Negative counts clamp to 0, which hides the badge, and an unchanged count skips the
        // redraw.
        count = Math.max(0, count);
        if (count == badgeCount) return;
        badgeCount = count;
        redraw();
    }

    public void setListener(MapButtonListener listener) {
        this.listener = listener;
    }
}
