/*
 * Builds and draws one fixed round shortcut button on the map. The class keeps the button's
 * default position, its active and badge state and its theme colors, and hands drag, resize, saved
 * positions and selection to MapButtonDragHelper. createAll makes seven instances, each with its
 * own slot. The constructor loads colors, creates the ImageButton and its background drawable,
 * wires that drawable into the drag helper and renders the first image. Every later state change
 * (setActive, setCount, applyTheme) goes through renderNow, which repaints disk, ring, glyph and
 * badge into reused bitmaps and sets the result on the button.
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

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.views.PlacementSelectable;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Controlador de los botones fijos del mapa.
 * El contenedor anade esta vista porque necesita su ImageButton, pero el tamano,
 * la posicion, el estado de seleccion y el reset quedan aqui.
 */
public class MapShortcutButton implements PlacementSelectable, Themeable {
    /** Marca visual de cada boton con su color de acento. */
    public enum Glyph {
        HUB_ROOT(0xFF00B4FF),
        HUB_GPX(0xFF00B4FF),
        HUB_LOCATIONS(0xFF4CAF50),
        SATELLITE(0xFF14B8A6),
        PLANNER(0xFF00B4FF),
        IMPROVE_MAP(0xFFFACC15),
        RIDER_REPORT(0xFFFACC15);

        /**
         * Full ARGB accent: it fills the active disk and the badge, is made translucent for the
         * inactive fill, and is darkened by deepen for strokes on light backgrounds.
         */
        final int accent;

        Glyph(int accent) {
            this.accent = accent;
        }
    }
    /** Tap and long press of the map's group shortcut: SocialView's listener under the root handler's name (MapEventHandler). */
    public interface ShortcutListener extends SocialView.ShortcutListener { }

    /**
     * Receives the button's click and long click; with no listener set, clicks do nothing and long
     * clicks are not consumed.
     */
    public interface Listener {
        void onTap();
        /** Pulsacion larga; opcional. */
        default void onLongPress() {}
    }

    /**
     * Placement ids, one per button: each is passed to MapButtonDragHelper and returned by
     * getPlacementId and getOverlayId.
     */
    public static final String ID_HUB_ROOT = "hub_root_button";
    public static final String ID_HUB_GPX = "hub_gpx_button";
    public static final String ID_HUB_LOCATIONS = "hub_locations_button";
    public static final String ID_SAT_VIEW = "sat_view_button";
    public static final String ID_PLANNER = "planner_button";
    public static final String ID_IMPROVE_MAP = "improve_map_button";
    public static final String ID_RIDER_REPORT = "rider_report_button";

    /**
     * Sets both the layout size and the bitmap size; renderNow reallocates its bitmaps when the
     * scaled pixel width of this size changes.
     */
    private static final int BUTTON_SIZE_DP = 48;
    private static final int BUTTON_MARGIN_DP = 12;
    // Separación entre slots consecutivos (step = BUTTON_SIZE_DP + SLOT_GAP_DP).
    private static final int SLOT_GAP_DP = 8;
    // Fracción del botón dedicada al icono. El borde del disco ya ocupa
    // el anillo exterior; dejar aire evita que la geometría choque con él.
    private static final float GLYPH_BOX = 0.66f;

    private final Context context;
    private final ImageButton button;
    private final MapButtonDragHelper dragHelper;
    private final String placementId;
    private final int titleRes;
    private final Glyph glyph;
    /**
     * Index 0 to 6 from createAll; the default position moves by one 56dp step per slot, along the
     * axis chosen by orientation.
     */
    private final int slot;
    private final boolean opensPanel;

    /**
     * Kept so applyTheme can recolor in place the same drawable the drag helper received as its
     * border drawable.
     */
    private GradientDrawable buttonBg;
    private int COLOR_BG_DARK;
    private int COLOR_BORDER;
    private boolean active = false;
    // Bitmaps persistentes reutilizados en cada renderNow().
    // Cada limpieza usa eraseColor y cada composicion usa un Canvas creado una vez.
    private Bitmap iconBitmap, glyphBitmap;
    private Canvas iconCanvas, glyphCanvas;
    /**
     * Null until the first setActive, so that first call always renders, even when it passes the
     * default false.
     */
    private Boolean lastActive = null;
    private int count = 0; // número mostrado en la insignia
    private Listener listener;

    private void loadThemeColors() {
        // Both colors are translucent; renderNow's light or dark test reads only their RGB,
        // because luminance ignores alpha.
        COLOR_BG_DARK = AppTheme.dynMap(0xCC1A1A2E, 0xCCFFFFFF);
        COLOR_BORDER  = AppTheme.dynMap(0x33FFFFFF, 0x33000000);
    }

    public MapShortcutButton(Context context, String placementId, int titleRes, Glyph glyph, int slot, boolean opensPanel) {
        this.context = context;
        this.placementId = placementId;
        this.titleRes = titleRes;
        this.glyph = glyph;
        this.slot = slot;
        this.opensPanel = opensPanel;

        // Must run before createButton and renderNow, which both read COLOR_BG_DARK and
        // COLOR_BORDER.
        loadThemeColors();

        this.button = createButton();
        // Created after createButton so that buttonBg, assigned there, is already set when it is
        // passed to the helper.
        this.dragHelper = new MapButtonDragHelper(this.button, placementId);

        this.dragHelper.install();
        this.dragHelper.setBorderDrawable(buttonBg);
        this.dragHelper.setPlacementRequester(this);
        this.dragHelper.setTapFeedbackEnabled(true);

        // Gives the button an image at construction, before any setActive or setCount call.
        renderNow();
    }

    /** Crea todos los botones fijos del mapa. */
    public static List<MapShortcutButton> createAll(Context context) {
        List<MapShortcutButton> buttons = new ArrayList<>(7);
        buttons.add(new MapShortcutButton(context, ID_HUB_ROOT, R.string.map_overlay_title_hub_root_button, Glyph.HUB_ROOT, 0, true));
        buttons.add(new MapShortcutButton(context, ID_HUB_GPX, R.string.map_overlay_title_hub_gpx_button, Glyph.HUB_GPX, 1, true));
        buttons.add(new MapShortcutButton(context, ID_HUB_LOCATIONS, R.string.map_overlay_title_hub_locations_button, Glyph.HUB_LOCATIONS, 2, true));
        buttons.add(new MapShortcutButton(context, ID_SAT_VIEW, R.string.map_overlay_title_sat_view_button, Glyph.SATELLITE, 3, false));
        buttons.add(new MapShortcutButton(context, ID_PLANNER, R.string.map_overlay_title_planner_button, Glyph.PLANNER, 4, true));
        buttons.add(new MapShortcutButton(context, ID_IMPROVE_MAP, R.string.map_overlay_title_improve_map_button, Glyph.IMPROVE_MAP, 5, true));
        buttons.add(new MapShortcutButton(context, ID_RIDER_REPORT, R.string.map_overlay_title_rider_report_button, Glyph.RIDER_REPORT, 6, true));
        return buttons;
    }

    /** Orientación actual en tiempo de uso; se lee en cada llamada, no al construir. */
    private boolean isPortraitNow() {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Portrait stacks the buttons in a column at left 100dp; landscape lines them up in a row at
     * top 100dp. For slot 3, landscape gives left = 12 + 3 × 56 = 180dp.
     */
    private int defaultLeftDp() {
        return isPortraitNow() ? 100 : 12 + (slot * (BUTTON_SIZE_DP + SLOT_GAP_DP));
    }

    /**
     * For slot 3, portrait gives top = 88 + 3 × 56 = 256dp.
     */
    private int defaultTopDp() {
        return isPortraitNow() ? 88 + (slot * (BUTTON_SIZE_DP + SLOT_GAP_DP)) : 100;
    }

    private ImageButton createButton() {
        ImageButton b = new ImageButton(context);
        int size = DisplayUtils.getScaledPx(BUTTON_SIZE_DP);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.TOP | Gravity.START;
        // With TOP | START gravity, the left and top margins alone place the button;
        // resetToDefaultLayout rewrites the same fields later.
        lp.setMargins(DisplayUtils.getScaledPx(defaultLeftDp()), DisplayUtils.getScaledPx(defaultTopDp()), 0, 0);
        b.setLayoutParams(lp);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(COLOR_BG_DARK);
        bg.setStroke(DisplayUtils.getScaledPx(1), COLOR_BORDER);
        b.setBackground(bg);
        buttonBg = bg;

        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        b.setPadding(0, 0, 0, 0);
        // Starts hidden; nothing in this class makes it visible.
        b.setVisibility(View.GONE);
        b.setOnClickListener(v -> {
            if (listener != null) listener.onTap();
        });
        // Returning false without a listener leaves the long click unconsumed.
        b.setOnLongClickListener(v -> {
            if (listener != null) { listener.onLongPress(); return true; }
            return false;
        });
        return b;
    }

    public void setActive(boolean active) {
        // Skips the redraw when the state is unchanged after the first call.
        if (lastActive != null && lastActive == active) return;
        this.active = active;
        lastActive = active;
        renderNow();
    }

    /** Número de la insignia; negativo o 0 = sin numero. */
    public void setCount(int count) {
        // Negative values count as 0, so setCount(-3) with no badge shown returns early without
        // redrawing.
        int clamped = Math.max(0, count);
        if (clamped == this.count) return;
        this.count = clamped;
        renderNow();
    }

    public String getOverlayId() { return placementId; }

    /** Indica si el boton abre un panel. */
    public boolean opensPanel() { return opensPanel; }

    @Override
    public boolean isResettable() { return true; }

    @Override
    public boolean isRemovable() { return false; }

    // region Render
    private void renderNow() {
        // Read on every render, so a change in display scale leads to new bitmaps instead of
        // drawing at the old size.
        int px = DisplayUtils.getScaledPx(BUTTON_SIZE_DP);

        if (iconBitmap == null || iconBitmap.getWidth() != px) {
            iconBitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            iconCanvas = new Canvas(iconBitmap);
        } else {
            iconBitmap.eraseColor(Color.TRANSPARENT);
        }

        int accent = glyph.accent;
        // Decides between light and dark treatment from the theme background: on light themes both
        // the ring and the inactive glyph use the darkened accent.
        boolean light = luminance(COLOR_BG_DARK) > 0.5;
        // El color de marca es identidad, no texto. En fondos claros se oscurece
        // solo el trazo para mantener el mismo tono y subir el contraste.
        int ink = light ? deepen(accent) : accent;
        float center = px / 2f;
        // The stroke is centered on the path, so the radius is pulled in by half the ring width.
        // With a 96px bitmap and a 3px ring, the radius is 46.5 and the outer edge of the stroke
        // lands at 48.
        float radius = center - DisplayUtils.getScaledPx(1.5f) / 2f;
        float ringWidth = DisplayUtils.getScaledPx(1.5f);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        // When inactive, the fill keeps the accent hue at alpha 58 on light themes or 74 on dark
        // ones, about 23% or 29%.
        p.setColor(active ? accent : withAlpha(accent, light ? 58 : 74));
        iconCanvas.drawCircle(center, center, radius, p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(ringWidth);
        p.setColor(withAlpha(ink, active ? 255 : 179));
        iconCanvas.drawCircle(center, center, radius, p);

        // The active glyph sits on a fully opaque accent disk, so it takes onAccent's contrast
        // color; the inactive glyph uses the ring's ink.
        int glyphColor = active ? onAccent(accent) : ink;
        int glyphShadow = withAlpha(glyphColor, active ? 64 : 77);
        // For a 96px button, 96 × 0.66 = 63.36 rounds to a 63px glyph box.
        int glyphPx = Math.round(px * GLYPH_BOX);
        if (glyphBitmap == null || glyphBitmap.getWidth() != glyphPx) {
            glyphBitmap = Bitmap.createBitmap(glyphPx, glyphPx, Bitmap.Config.ARGB_8888);
            glyphCanvas = new Canvas(glyphBitmap);
        } else {
            glyphBitmap.eraseColor(Color.TRANSPARENT);
        }
        MapShortcutIcons.draw(glyphCanvas, glyphPx, glyph, glyphColor, glyphShadow);

        // Centers the glyph box; for 96px and 63px the offset is 16.5 on both axes.
        iconCanvas.drawBitmap(glyphBitmap, (px - glyphPx) / 2f, (px - glyphPx) / 2f, null);
        // Drawn after the glyph so the badge sits on top of it in the corner.
        if (count > 0) drawCountBubble(px, accent);
        button.setImageBitmap(iconBitmap);
    }

    /** Insignia con el número en la esquina superior derecha. */
    private void drawCountBubble(int px, int accent) {
        // Caps the label at three characters, so 150 shows as "99+".
        String label = count > 99 ? "99+" : String.valueOf(count);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(FontCache.systemBold());
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text shrinks as the label grows: 25%, 22% or 18% of the button size for one, two or
        // three characters.
        float textSize = px * (label.length() <= 1 ? 0.25f : label.length() == 2 ? 0.22f : 0.18f);
        textPaint.setTextSize(textSize);

        // The pill's height is 0.42 × px, and its half-width is at least 0.21 × px, so a single
        // digit gives a circle; wider labels stretch it into a pill.
        float half = Math.max(px * 0.21f,
                textPaint.measureText(label) / 2f + px * 0.07f);
        // Sets cx = px − half and cy = 0.21 × px, so the pill's right edge and top edge touch the
        // bitmap's edges.
        float cx = px - half;
        float cy = px * 0.21f;
        RectF pill = new RectF(cx - half, cy - px * 0.21f, cx + half, cy + px * 0.21f);

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(accent);
        iconCanvas.drawRoundRect(pill, px * 0.21f, px * 0.21f, bgPaint);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(DisplayUtils.getScaledPx(1));
        // Outlines the badge in the background's RGB made fully opaque, which sets it apart from
        // the disk behind it.
        bgPaint.setColor(0xFF000000 | COLOR_BG_DARK);
        iconCanvas.drawRoundRect(pill, px * 0.21f, px * 0.21f, bgPaint);

        textPaint.setColor(onAccent(accent));
        // Ascent is negative and descent positive, so subtracting half their sum centers the text
        // vertically on cy.
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        iconCanvas.drawText(label, cx, baseline, textPaint);
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte and keeps RGB; alpha is expected to be in 0 to 255.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Relative luminance in 0 to 1, a weighted sum of the linearized red, green and blue channels.
     */
    private static double luminance(int rgb) {
        return 0.2126 * channel(Color.red(rgb))
                + 0.7152 * channel(Color.green(rgb))
                + 0.0722 * channel(Color.blue(rgb));
    }

    private static double channel(int value) {
        double c = value / 255.0;
        // Turns an 8-bit sRGB channel into linear light: the segment below 0.03928 is linear, and
        // above it a 2.4 power curve applies.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** Reduce brillo conservando el matiz hasta que el acento sea legible. */
    private static int deepen(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Each step scales RGB by 0.9, which lowers luminance by roughly 0.9^2.4 ≈ 0.78. A color
        // at 0.6 therefore needs about three steps to reach 0.30. The loop stops after 20 steps.
        for (int i = 0; i < 20 && luminance(Color.rgb(r, g, b)) > 0.30; i++) {
            r = Math.round(r * 0.90f);
            g = Math.round(g * 0.90f);
            b = Math.round(b * 0.90f);
        }
        return Color.rgb(r, g, b);
    }

    /** Contraste funcional contra el color del acento. */
    private static int onAccent(int accent) {
        // Accents brighter than 0.35 get near-black text and glyphs; darker ones get white.
        return luminance(accent) > 0.35 ? 0xFF0B1220 : 0xFFFFFFFF;
    }
    // endregion Render

    public View getView() {
        return button;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void applyTheme() {
        // Redraws after recoloring the drawable, because renderNow's light or dark choice and the
        // badge outline both depend on COLOR_BG_DARK.
        loadThemeColors();
        if (buttonBg != null) {
            buttonBg.setColor(COLOR_BG_DARK);
            buttonBg.setStroke(DisplayUtils.getScaledPx(1), COLOR_BORDER);
        }
        renderNow();
    }

    /** Vuelve al layout nativo y limpia transformaciones temporales del drag. */
    public void resetToDefaultLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        // Returns without changes until the button has layout params. The cast expects FrameLayout
        // params, as createButton sets.
        if (lp == null) return;

        lp.gravity = Gravity.TOP | Gravity.START;
        lp.width = lp.height = DisplayUtils.getScaledPx(BUTTON_SIZE_DP);
        lp.leftMargin = DisplayUtils.getScaledPx(defaultLeftDp());
        lp.topMargin = DisplayUtils.getScaledPx(defaultTopDp());
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        button.setLayoutParams(lp);

        // Clears offsets the drag may have left, so the margins alone decide the position.
        button.setTranslationX(0f);
        button.setTranslationY(0f);
    }

    public void restoreSavedPosition() { dragHelper.restoreSavedPosition(); }

    public void exitResizeMode() { dragHelper.exitResizeMode(); }

    /** Recoloca el boton en la posicion guardada del perfil activo. */
    public void reloadForActiveProfile() {
        dragHelper.reloadForActiveProfile();
    }

    // region PlacementSelectable interface
    @Override
    public String getPlacementTitle() {
        return context.getString(titleRes);
    }

    @Override
    public List<PlacementOption> getPlacementOptions() {
        // These buttons offer no extra placement options.
        return Collections.emptyList();
    }

    @Override
    public void toggleResize() {
        // Switches resize mode using the helper's current state.
        if (dragHelper.isInResizeMode()) dragHelper.exitResizeMode();
        else dragHelper.beginResizeMode();
    }

    @Override
    public boolean isResizing() { return dragHelper.isInResizeMode(); }

    @Override
    public String getPlacementId() { return placementId; }

    @Override
    public void setPlacementSelected(boolean selected) { dragHelper.setPlacementSelected(selected); }

    @Override
    public void resetPlacement() {
        // Passes resetToDefaultLayout to the helper as the callback that restores default
        // geometry.
        dragHelper.resetPlacement(this::resetToDefaultLayout);
    }

    /** Reset de la posicion solo para la orientacion actual. */
    public void resetPlacementForCurrentOrientation() {
        dragHelper.resetPlacementForCurrentOrientation(this::resetToDefaultLayout);
    }
    // endregion PlacementSelectable interface
}
