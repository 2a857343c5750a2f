/*
 * Builds a style settings screen entirely in code: a title bar with a back button sits above a
 * scrolling column, which holds an extras header card and three sections for color, opacity and
 * mode that the card's switch shows or hides together. The public fields extrasVisible,
 * selectedColor, opacity and modeEnabled hold the panel's state; the constructor seeds them and
 * every rebuild reads them. Each user action updates one field, restyles only the views it
 * affects, then reports the new value to the optional OverlayStyleListener. buildLayout recreates
 * the whole view tree from current theme colors and state, both at construction and on reset(), so
 * every view field is replaced each time.
 */
package com.renvaren.dmdplayground.recording.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.profile.ScopedDotUtil;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.utils.ThemeUtils;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;

/**
 * Panel de estilo con toggle de Extras y opciones de color, opacidad y modo.
 */
public class OverlayStylePanel implements Resettable {

    /**
     * Callbacks come only from clicks or from the public setters setModeEnabled and setOpacity,
     * and each arrives after the panel's own field and views already show the new value; building
     * or rebuilding the layout never calls them.
     */
    public interface OverlayStyleListener {
        void onColorSelected(int color);
        void onOpacityChanged(int opacity);
        void onModeChanged(boolean enabled);
        void onExtrasToggled(boolean visible);
        void onBackClicked();
    }

    /**
     * Created once in the constructor and never replaced; buildLayout only clears and refills its
     * children, so a reference taken from getRoot() stays valid across reset().
     */
    public final FrameLayout root;
    public final Context context;
    /**
     * Refilled from ThemeUtils at the start of every build; backgroundColor is taken from the
     * alternate accent color and borderColor from the surface color.
     */
    public int accentColor;
    public int textPrimaryColor;
    public int textSecondaryColor;
    public int backgroundColor;
    public int borderColor;
    /**
     * May stay null, and every call site checks it before dispatching.
     */
    public OverlayStyleListener listener;

    /**
     * Seeded by the constructor and kept across reset(), since buildLayout reads these values but
     * never reinitializes them; an opacity other than 100, 80, 60 or 40 leaves no opacity option
     * highlighted, and a selectedColor outside colorPalette gets no ring in the palette while the
     * preview still shows it.
     */
    public boolean extrasVisible;
    public int selectedColor;
    public int opacity;
    public boolean modeEnabled;

    /**
     * Reassigned on each build, so any outside reference to an older view stops reflecting the
     * panel after reset().
     */
    public LinearLayout colorSection;
    public LinearLayout opacitySection;
    public LinearLayout modeSection;
    public ThemeToggle extrasToggle;
    public View colorPreviewSwatch;
    public LinearLayout paletteView;

    /**
     * Filled by the section builders; styleOptionButton ignores null labels, so the update methods
     * are harmless before these are assigned.
     */
    public TextView disabledModeOption;
    public TextView enabledModeOption;
    public TextView opacity100Option;
    public TextView opacity80Option;
    public TextView opacity60Option;
    public TextView opacity40Option;

    /**
     * Twelve opaque ARGB entries read in order by createPalette, six per row, giving two rows; a
     * swatch is ringed only when its int equals selectedColor exactly, alpha bits included.
     */
    public static final int[] colorPalette = {
        0xFFFF0000,
        0xFF00B4FF,
        0xFFFF5722,
        0xFF4CAF50,
        0xFFFF9800,
        0xFF9C27B0,
        0xFFE91E63,
        0xFF006994,
        0xFFFFEB3B,
        0xFF000000,
        0xFF888888,
        0xFF00BCD4,
    };

    /**
     * State fields are assigned before buildLayout because the build reads them for the initial
     * section visibility, the toggle position, the swatch ring and the highlighted options; root
     * must also exist first, since buildLayout clears and fills it.
     */
    public OverlayStylePanel(Context context, boolean extrasVisible, int selectedColor, int opacity, boolean modeEnabled) {
        this.context = context;
        this.extrasVisible = extrasVisible;
        this.selectedColor = selectedColor;
        this.opacity = opacity;
        this.modeEnabled = modeEnabled;

        root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        buildLayout();
    }

    public View getRoot() {
        return root;
    }

    public void setListener(OverlayStyleListener listener) {
        this.listener = listener;
    }

    /**
     * Reading these on every build lets reset() pick up a theme that changed since the last build.
     */
    private void loadThemeColors() {
        accentColor = ThemeUtils.getAccentColor();
        textPrimaryColor = ThemeUtils.getTextPrimaryColor();
        textSecondaryColor = ThemeUtils.getTextSecondaryColor();
        backgroundColor = ThemeUtils.getAltAccentColor();
        borderColor = ThemeUtils.getSurfaceColor();
    }

    /**
     * removeAllViews keeps a rebuild from stacking a second tree on top of the first;
     * loadThemeColors must run before any builder, because those builders read the cached colors.
     */
    private void buildLayout() {
        loadThemeColors();
        root.removeAllViews();
        root.setBackgroundColor(backgroundColor);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        content.addView(createTitleBar());

        FadingScrollView scroll = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scroll);
        // A height of zero with weight 1 makes the scroll view take all the height left under the
        // title bar, and setFillViewport stretches its child to at least the visible height.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f);
        scroll.setLayoutParams(scrollParams);
        scroll.setFillViewport(true);

        LinearLayout colorSectionView = new LinearLayout(context);
        colorSectionView.setOrientation(LinearLayout.VERTICAL);
        colorSectionView.setPadding(
            DisplayUtils.getPadding(),
            DisplayUtils.getScaledPx(8),
            DisplayUtils.getPadding(),
            DisplayUtils.getScaledPx(16));

        colorSectionView.addView(createExtrasHeader());

        // All three sections take their starting visibility from extrasVisible;
        // updateExtrasVisibility later switches these same three fields together.
        colorSection = createColorSection();
        colorSection.setVisibility(extrasVisible ? View.VISIBLE : View.GONE);
        colorSectionView.addView(colorSection);

        opacitySection = createOpacitySection();
        opacitySection.setVisibility(extrasVisible ? View.VISIBLE : View.GONE);
        colorSectionView.addView(opacitySection);

        modeSection = createModeSection();
        modeSection.setVisibility(extrasVisible ? View.VISIBLE : View.GONE);
        colorSectionView.addView(modeSection);

        scroll.addView(colorSectionView);
        content.addView(scroll);

        root.addView(content);
        // Called on the root once the rebuilt tree is fully attached.
        ScopedDotUtil.hideDot(root);
    }

    private GradientDrawable createCardBackground() {
        return ThemeUtils.createOutlinedBackground(12);
    }

    /**
     * Looks up the string resource, spans the full width and adds a scaled 8 px bottom margin
     * before the option group that follows.
     */
    private TextView createSectionTitle(int resId) {
        TextView section = ThemeUtils.createLabel(context, context.getString(resId));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, DisplayUtils.getScaledPx(8));
        section.setLayoutParams(params);
        return section;
    }

    /**
     * The title takes weight 1 with zero width, so it fills whatever width the back button leaves.
     */
    private LinearLayout createTitleBar() {
        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        UiStyles.styleBar(titleBar);

        ImageButton backBtn = new ImageButton(context);
        backBtn.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backBtn);
        // With no listener set, a back tap does nothing.
        backBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackClicked();
            }
        });
        titleBar.addView(backBtn);

        TextView title = new TextView(context);
        title.setText(ResourceIds2.Ai);
        title.setTextColor(textPrimaryColor);
        title.setTextSize(DisplayUtils.applyScale(18f));
        title.setTypeface(titleTypeface());
        FontLoader.applyTextFlags(title);
        title.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f);
        title.setLayoutParams(titleParams);
        titleBar.addView(title);

        return titleBar;
    }

    /**
     * The label takes weight 1, which pushes the 28 px preview swatch to the right edge; tapping
     * the swatch opens or closes the palette, which always starts collapsed after a build.
     */
    private LinearLayout createColorSection() {
        LinearLayout sectionLayout = new LinearLayout(context);
        sectionLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sectionParams.setMargins(0, DisplayUtils.getScaledPx(16), 0, 0);
        sectionLayout.setLayoutParams(sectionParams);

        LinearLayout labelRow = new LinearLayout(context);
        labelRow.setOrientation(LinearLayout.HORIZONTAL);
        labelRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams labelRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelRowParams.setMargins(0, 0, 0, DisplayUtils.getScaledPx(8));
        labelRow.setLayoutParams(labelRowParams);

        TextView label = ThemeUtils.createLabel(context, context.getString(ResourceIds2.ei));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f);
        label.setLayoutParams(labelParams);
        labelRow.addView(label);

        int swatchSize = DisplayUtils.getScaledPx(28);
        colorPreviewSwatch = new View(context);
        LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(swatchSize, swatchSize);
        colorPreviewSwatch.setLayoutParams(swatchParams);
        // Must follow the assignment of colorPreviewSwatch just above, since updateSelectedSwatch
        // paints that view directly.
        updateSelectedSwatch();
        colorPreviewSwatch.setOnClickListener(v -> {
            if (paletteView != null) {
                // VISIBLE turns into GONE, and any other state, INVISIBLE included, turns into
                // VISIBLE.
                paletteView.setVisibility(paletteView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        labelRow.addView(colorPreviewSwatch);

        sectionLayout.addView(labelRow);

        paletteView = createPalette();
        paletteView.setVisibility(View.GONE);
        sectionLayout.addView(paletteView);

        return sectionLayout;
    }

    /**
     * A new row starts whenever i is a multiple of six: i = 0 opens the first row with no top
     * margin, i = 6 opens the second with an 8 px top margin, and i = 11 fills its last slot; row
     * is null only before i = 0, which always creates it. The swatch matching selectedColor gets a
     * 3 px ring in the primary text color, and every other swatch gets a 1 px ring in the track
     * color.
     */
    public final LinearLayout createPalette() {
        LinearLayout palette = new LinearLayout(context);
        palette.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams paletteParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        paletteParams.setMargins(0, DisplayUtils.getScaledPx(8), 0, 0);
        palette.setLayoutParams(paletteParams);

        LinearLayout row = null;
        for (int i = 0; i < colorPalette.length; i++) {
            if (i % 6 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                if (i > 0) {
                    rowParams.setMargins(0, DisplayUtils.getScaledPx(8), 0, 0);
                }
                row.setLayoutParams(rowParams);
                palette.addView(row);
            }

            final int color = colorPalette[i];
            int swatchSize = DisplayUtils.getScaledPx(32);
            View swatch = new View(context);
            LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            swatchParams.setMargins(DisplayUtils.getScaledPx(6), 0, DisplayUtils.getScaledPx(6), 0);
            swatch.setLayoutParams(swatchParams);

            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(color);
            if (color == selectedColor) {
                d.setStroke(DisplayUtils.getScaledPx(3), textPrimaryColor);
            } else {
                d.setStroke(DisplayUtils.getScaledPx(1), ThemeUtils.getTrackColor());
            }
            swatch.setBackground(d);

            // The field is set first, so both the preview and the rebuilt palette draw the new
            // selection; the palette holding this clicked swatch is replaced before the listener
            // is told.
            swatch.setOnClickListener(v -> {
                selectedColor = color;
                updateSelectedSwatch();
                refreshPalette();
                if (listener != null) listener.onColorSelected(color);
            });

            row.addView(swatch);
        }

        return palette;
    }

    /**
     * Moves the selection ring by building a fresh palette and putting it back at the same index
     * in its parent, which assumes that parent is a LinearLayout. It always leaves the palette
     * visible, and it does nothing if the palette is not attached.
     */
    public final void refreshPalette() {
        if (paletteView != null) {
            LinearLayout parent = (LinearLayout) paletteView.getParent();
            if (parent != null) {
                int index = parent.indexOfChild(paletteView);
                parent.removeView(paletteView);
                paletteView = createPalette();
                paletteView.setVisibility(View.VISIBLE);
                parent.addView(paletteView, index);
            }
        }
    }

    /**
     * Builds a new drawable on each call, filled with selectedColor and outlined by a 2 px ring in
     * the stroke color; colorPreviewSwatch must already exist.
     */
    public final void updateSelectedSwatch() {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(selectedColor);
        d.setStroke(DisplayUtils.getScaledPx(2), ThemeUtils.getStrokeColor());
        colorPreviewSwatch.setBackground(d);
    }

    /**
     * A card at least 72 scaled px tall holds the curve icon, a text column with weight 1 that
     * absorbs spare width, and a 52 x 32 px switch at the right end.
     */
    public final LinearLayout createExtrasHeader() {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(0, DisplayUtils.getScaledPx(4), 0, DisplayUtils.getScaledPx(4));
        header.setLayoutParams(headerParams);
        header.setMinimumHeight(DisplayUtils.getScaledPx(72));
        header.setPadding(
            DisplayUtils.getScaledPx(16),
            DisplayUtils.getScaledPx(12),
            DisplayUtils.getScaledPx(16),
            DisplayUtils.getScaledPx(12));
        header.setBackground(createCardBackground());

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(createCurveIcon());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(40),
                DisplayUtils.getScaledPx(40));
        iconParams.setMargins(0, 0, DisplayUtils.getScaledPx(12), 0);
        icon.setLayoutParams(iconParams);
        header.addView(icon);

        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f);
        textContainer.setLayoutParams(textParams);

        TextView title = new TextView(context);
        title.setText(ResourceIds2.gi);
        title.setTextColor(textPrimaryColor);
        title.setTextSize(DisplayUtils.applyScale(16f));
        title.setTypeface(titleTypeface());
        FontLoader.applyTextFlags(title);
        textContainer.addView(title);

        TextView subtitle = new TextView(context);
        subtitle.setText(ResourceIds2.hi);
        subtitle.setTextColor(textSecondaryColor);
        subtitle.setTextSize(DisplayUtils.applyScale(15f));
        subtitle.setTypeface(bodyTypeface());
        FontLoader.applyTextFlags(subtitle);
        textContainer.addView(subtitle);

        header.addView(textContainer);

        // Created with the current extrasVisible, so the switch's starting position matches the
        // sections' starting visibility set in buildLayout.
        extrasToggle = new ThemeToggle(context, extrasVisible);
        // The field is updated before updateExtrasVisibility reads it, and the listener receives
        // the new value.
        extrasToggle.setListener(isOn -> {
            extrasVisible = isOn;
            updateExtrasVisibility();
            if (listener != null) {
                listener.onExtrasToggled(extrasVisible);
            }
        });
        View toggleView = extrasToggle.getContainer();
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(52),
                DisplayUtils.getScaledPx(32));
        toggleParams.setMargins(DisplayUtils.getScaledPx(8), 0, 0, 0);
        toggleView.setLayoutParams(toggleParams);
        header.addView(toggleView);

        header.setClickable(true);
        // A tap anywhere on the card goes to extrasToggle.toggle(); the extras state itself
        // changes only in the toggle listener set above.
        header.setOnClickListener(v -> extrasToggle.toggle());
        DisplayUtils.attachPressFeedback(header);

        return header;
    }

    /**
     * Draws one cubic Bezier stroke on a square bitmap, using fractions of its side: with size 40
     * it starts at (4, 28), bends through controls (12, 8) and (20, 32), and ends at (36, 12).
     * Because canvas y grows downward, it runs from lower left to upper right. accentColor must
     * already be loaded, which buildLayout ensures.
     */
    public final Drawable createCurveIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(3));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        Path path = new Path();
        float p1x = size * 0.1f;
        float p1y = size * 0.7f;
        float cp1x = size * 0.3f;
        float cp1y = size * 0.2f;
        float cp2x = size * 0.5f;
        float cp2y = size * 0.8f;
        float p2x = size * 0.9f;
        float p2y = size * 0.3f;

        path.moveTo(p1x, p1y);
        path.cubicTo(cp1x, cp1y, cp2x, cp2y, p2x, p2y);
        canvas.drawPath(path, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * The disabled option is added first and the enabled one second.
     */
    public final LinearLayout createModeSection() {
        LinearLayout sectionLayout = new LinearLayout(context);
        sectionLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sectionParams.setMargins(0, DisplayUtils.getScaledPx(16), 0, 0);
        sectionLayout.setLayoutParams(sectionParams);

        sectionLayout.addView(createSectionTitle(ResourceIds2.ji));

        LinearLayout group = createOptionGroup();
        disabledModeOption = createOptionLabel(context.getString(ResourceIds2.ii));
        enabledModeOption = createOptionLabel(context.getString(ResourceIds2.fi));
        disabledModeOption.setOnClickListener(v -> setModeEnabled(false));
        enabledModeOption.setOnClickListener(v -> setModeEnabled(true));
        group.addView(disabledModeOption);
        group.addView(enabledModeOption);
        sectionLayout.addView(group);

        // Styles the options directly instead of calling setModeEnabled, so building the section
        // does not notify the listener.
        updateModeOptions();
        return sectionLayout;
    }

    /**
     * Each label sends its own fixed value to setOpacity, and updateOpacityOptions compares the
     * stored opacity against those same four numbers.
     */
    public final LinearLayout createOpacitySection() {
        LinearLayout sectionLayout = new LinearLayout(context);
        sectionLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sectionParams.setMargins(0, DisplayUtils.getScaledPx(16), 0, 0);
        sectionLayout.setLayoutParams(sectionParams);

        sectionLayout.addView(createSectionTitle(ResourceIds2.ki));

        LinearLayout group = createOptionGroup();
        opacity100Option = createOptionLabel("100%");
        opacity80Option = createOptionLabel("80%");
        opacity60Option = createOptionLabel("60%");
        opacity40Option = createOptionLabel("40%");
        opacity100Option.setOnClickListener(v -> setOpacity(100));
        opacity80Option.setOnClickListener(v -> setOpacity(80));
        opacity60Option.setOnClickListener(v -> setOpacity(60));
        opacity40Option.setOnClickListener(v -> setOpacity(40));
        group.addView(opacity100Option);
        group.addView(opacity80Option);
        group.addView(opacity60Option);
        group.addView(opacity40Option);
        sectionLayout.addView(group);

        updateOpacityOptions();
        return sectionLayout;
    }

    /**
     * A horizontal strip with a rounded background and 4 px padding; its labels have zero width
     * and weight 1, so they share its width equally.
     */
    private LinearLayout createOptionGroup() {
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.HORIZONTAL);
        group.setBackground(ThemeUtils.createRoundedBackground(8));
        group.setPadding(
            DisplayUtils.getScaledPx(4),
            DisplayUtils.getScaledPx(4),
            DisplayUtils.getScaledPx(4),
            DisplayUtils.getScaledPx(4));
        return group;
    }

    /**
     * Every label starts in the inactive style, and the update methods then restyle whichever
     * label is active.
     */
    private TextView createOptionLabel(String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(textSecondaryColor);
        label.setTextSize(DisplayUtils.applyScale(15f));
        label.setTypeface(bodyTypeface());
        FontLoader.applyTextFlags(label);
        label.setGravity(Gravity.CENTER);
        label.setPadding(
            DisplayUtils.getScaledPx(12),
            DisplayUtils.getScaledPx(8),
            DisplayUtils.getScaledPx(12),
            DisplayUtils.getScaledPx(8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f);
        label.setLayoutParams(params);
        return label;
    }

    /**
     * The active label gets a fresh rounded accent background with on-accent text; an inactive
     * label loses its background and goes back to secondary text.
     */
    private void styleOptionButton(TextView label, boolean active) {
        if (label == null) return;
        if (active) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(accentColor);
            bg.setCornerRadius(DisplayUtils.getScaledPx(6));
            label.setBackground(bg);
            label.setTextColor(ThemeUtils.getOnAccentColor());
        } else {
            label.setBackground(null);
            label.setTextColor(textSecondaryColor);
        }
    }

    /**
     * Both typefaces are fetched from FontLoader on each call rather than cached.
     */
    private Typeface titleTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }

    private Typeface bodyTypeface() {
        return FontLoader.getDefaultRegular(context);
    }

    /**
     * The listener fires even when the value is unchanged, for example when the option that is
     * already active is tapped again.
     */
    public final void setModeEnabled(boolean enabled) {
        modeEnabled = enabled;
        updateModeOptions();
        if (listener != null) {
            listener.onModeChanged(enabled);
        }
    }

    /**
     * Any int is stored and reported as given; a value outside the four offered steps leaves every
     * opacity option unhighlighted.
     */
    public final void setOpacity(int value) {
        opacity = value;
        updateOpacityOptions();
        if (listener != null) {
            listener.onOpacityChanged(value);
        }
    }

    public final void updateModeOptions() {
        styleOptionButton(disabledModeOption, !modeEnabled);
        styleOptionButton(enabledModeOption, modeEnabled);
    }

    /**
     * Uses exact equality, so at most one option is highlighted, and none for a value such as 90.
     */
    public final void updateOpacityOptions() {
        styleOptionButton(opacity100Option, opacity == 100);
        styleOptionButton(opacity80Option, opacity == 80);
        styleOptionButton(opacity60Option, opacity == 60);
        styleOptionButton(opacity40Option, opacity == 40);
    }

    /**
     * The header and its toggle are built before the sections, so these checks cover a toggle that
     * arrives before the section fields are assigned.
     */
    private void updateExtrasVisibility() {
        int visibility = extrasVisible ? View.VISIBLE : View.GONE;
        if (colorSection != null) colorSection.setVisibility(visibility);
        if (opacitySection != null) opacitySection.setVisibility(visibility);
        if (modeSection != null) modeSection.setVisibility(visibility);
    }

    /**
     * Rebuilds everything from the current state, not the constructor's values, so earlier choices
     * survive while the palette collapses again and every view field points to a new view.
     */
    @Override
    public void reset() {
        buildLayout();
    }
}
