/*
 * Builds a map track display settings screen in code and keeps its state in public fields. The
 * screen has a title bar with a back action, four mode rows, and an extra block shown only in
 * modes 1 and 3. That block holds a tracking switch, two option rows, a scale slider and a color
 * palette. Below it come two route color sections and the display, label and optional second
 * toggles. Each user action writes a field, notifies the Listener if one is set, then removes and
 * recreates the affected views from the fields. reset and setHasSecondToggle rebuild the whole
 * tree through rebuildLayout.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.gpx.ColorMarkers;
import com.renvaren.dmdplayground.map.gpx.ColorOverrides;
import com.renvaren.dmdplayground.profile.ScopedDotUtil;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.utils.ThemeUtils;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;

import java.util.Arrays;
import java.util.Locale;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Owns the root FrameLayout returned by getView. Every child view is recreated from the fields
 * below, so the fields, not the views, hold the current settings.
 */
public class TrackDisplaySettingsView implements Resettable {
    /**
     * Used by every builder to create views and to resolve strings and resources.
     */
    public final Context context;
    /**
     * Created once in the constructor and kept for the object's life; rebuildLayout empties and
     * refills it rather than replacing it.
     */
    public final FrameLayout rootLayout;
    /**
     * Container for the tracking block. It is assigned in createSettingsSection, and
     * refreshExtraSection does nothing while it is null.
     */
    public LinearLayout extraLayout;
    /**
     * Set by createScaleRow and cleared by refreshExtraSection, so the slider callback only
     * touches the preview of the row currently on screen.
     */
    public ImageView sizeImage;
    public TextView sizeText;
    public LinearLayout primaryRouteLayout;
    public LinearLayout secondaryRouteLayout;
    /**
     * Slot i holds the row for mode i, filled by createModeItem; updateModeSelection walks all
     * four slots.
     */
    public final LinearLayout[] modeLayouts = new LinearLayout[4];
    public final ImageView[] modeIcons = new ImageView[4];
    /**
     * Two slots for the tracking options. refreshExtraSection nulls them before each rebuild, and
     * createOptionItem refills them only when tracking is on.
     */
    public final LinearLayout[] optionLayouts = new LinearLayout[2];
    public final ImageView[] optionIcons = new ImageView[2];

    /**
     * Always 0 to 3, because both the constructor and selectMode pass through clampIndex; values 1
     * and 3 make the extra block visible.
     */
    public int selectedMode;
    public boolean showWaypoints;
    public boolean showTrackNames;
    public boolean trackingEnabled;
    /**
     * Only 0 or 1; the constructor maps any other input to 0.
     */
    public int selectedOption;
    /**
     * The slider writes 1 + progress × 0.5, so values set from the slider fall between 1 and 10 in
     * steps of 0.5.
     */
    public float scale;
    /**
     * ARGB color used for the scale preview and the palette highlight; the palette compares it
     * with alpha stripped.
     */
    public int selectedColor;
    /**
     * Never null. An empty string means the route color is off; otherwise the string is handed to
     * ColorOverrides.parseColorOrDefault when the section is drawn.
     */
    public String routeAName;
    public String routeBName;
    public boolean labelsEnabled;
    /**
     * Expansion flags survive rebuildLayout because it never resets them. Opening the scale header
     * closes the color palette and the other way round.
     */
    public boolean primaryExpanded;
    public boolean secondaryExpanded;
    public boolean scaleExpanded;
    public boolean colorExpanded;
    public Listener listener;

    public ThemeToggle waypointToggle;
    public ThemeToggle primaryToggle;
    public ThemeToggle secondToggle;
    public ThemeToggle trackToggle;
    public ThemeToggle labelToggle;
    /**
     * Stored even while no second toggle row exists, so the next rebuild creates the row in the
     * right state.
     */
    public boolean secondEnabled;
    /**
     * Starts false, and the constructor builds the layout before any caller can change it, so the
     * first layout never has the second toggle row.
     */
    public boolean hasSecondToggle;
    /**
     * The six theme colors are filled by loadColors at the start of each rebuildLayout and read by
     * every builder afterwards.
     */
    public int colorPrimary;
    public int colorOnPrimary;
    public int colorMuted;
    public int colorBackground;
    public int colorSurface;
    public int colorHighlight;
    /**
     * The only state field with a non-default start value; it seeds primaryToggle on each rebuild.
     */
    public boolean primaryEnabled = true;

    /**
     * Normalizes inputs before building: the mode is clamped, the option is forced to 0 or 1, and
     * null route names become empty strings. Only then is the first layout built.
     */
    public TrackDisplaySettingsView(Context context, int mode, boolean showWaypoints, boolean showTrackNames, boolean tracking,
                            int option, float scale, int color, String routeA, String routeB, boolean labelsEnabled) {
        this.context = context;
        // Out-of-range modes become 0; for example 5 and -1 both select mode 0.
        this.selectedMode = clampIndex(mode);
        this.showWaypoints = showWaypoints;
        this.showTrackNames = showTrackNames;
        this.trackingEnabled = tracking;
        this.selectedOption = option == 1 ? 1 : 0;
        this.scale = scale;
        this.selectedColor = color;
        this.routeAName = routeA == null ? "" : routeA;
        this.routeBName = routeB == null ? "" : routeB;
        this.labelsEnabled = labelsEnabled;

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Must run after every field above is set, because the builders read those fields to
        // choose initial toggle states and selections.
        rebuildLayout();
    }

    /**
     * Returns the value unchanged when it lies in 0..3, else 0. It does not clamp to the nearest
     * end, so 7 gives 0, not 3.
     */
    public static int clampIndex(int value) {
        return value >= 0 && value <= 3 ? value : 0;
    }

    public View getView() {
        return rootLayout;
    }

    /**
     * Returns a fresh drawable on each call, so sections never share one background instance.
     */
    private GradientDrawable createRoundedBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        bg.setColor(colorSurface);
        return bg;
    }

    /**
     * Builds the top bar. The back button and the whole bar both fire onBack, so a tap anywhere on
     * the bar leaves the screen.
     */
    private LinearLayout createTitleRow() {
        LinearLayout headerLayout = new LinearLayout(context);
        UiStyles.styleBar(headerLayout);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backButton);
        backButton.setOnClickListener(v -> {
            // The listener is read when the tap happens, not when the bar is built, so setting it
            // after construction still works.
            if (listener != null) {
                listener.onBack();
            }
        });
        headerLayout.addView(backButton);

        TextView titleText = new TextView(context);
        titleText.setText(ResourceIds2.resTitleMapSettings);
        titleText.setTextColor(colorOnPrimary);
        titleText.setTextSize(DisplayUtils.applyScale(18));
        titleText.setTypeface(getBoldTypeface());
        FontLoader.applyTextFlags(titleText);
        titleText.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        headerLayout.addView(titleText);

        headerLayout.setClickable(true);
        headerLayout.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBack();
            }
        });
        DisplayUtils.attachPressFeedback(headerLayout);
        return headerLayout;
    }

    /**
     * Delegates to SettingsRowFactory; used for the route rows and the display and label toggles.
     * The nearby switch rows use createSwitchRow instead.
     */
    private LinearLayout createToggleRow(String title, String description, Drawable drawable, ThemeToggle toggle) {
        return SettingsRowFactory.createActionRow(context, title, description, drawable, toggle);
    }

    /**
     * Paints one row and its round icon as selected or not. A selected row gets the highlight
     * background and a primary-filled circle with an on-primary ring; an unselected row gets the
     * surface color and a transparent circle with a muted ring. Null arguments are skipped, which
     * matters because the option slots are null while tracking is off.
     */
    public final void updateSelection(LinearLayout container, ImageView icon, boolean selected) {
        if (container == null || icon == null) {
            return;
        }
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(DisplayUtils.getScaledPx(8));
        background.setColor(selected ? colorHighlight : colorSurface);
        container.setBackground(background);
        GradientDrawable accent = new GradientDrawable();
        accent.setShape(GradientDrawable.OVAL);
        if (selected) {
            accent.setColor(colorPrimary);
            accent.setStroke(DisplayUtils.getScaledPx(2), colorOnPrimary);
        } else {
            accent.setColor(Color.TRANSPARENT);
            accent.setStroke(DisplayUtils.getScaledPx(2), colorMuted);
        }
        icon.setBackground(accent);
    }

    /**
     * Must run after all four mode rows exist; otherwise the missing ones are silently left
     * unpainted.
     */
    public final void updateModeSelection() {
        for (int i = 0; i < modeLayouts.length; i++) {
            updateSelection(modeLayouts[i], modeIcons[i], i == selectedMode);
        }
    }

    /**
     * Paints both option slots from selectedOption. It is called after both option rows are built
     * and again on each option tap.
     */
    public final void updateOptionSelection() {
        for (int i = 0; i < optionLayouts.length; i++) {
            updateSelection(optionLayouts[i], optionIcons[i], i == selectedOption);
        }
    }

    /**
     * Draws a V pointing down in the muted color; callers rotate it 180 degrees to show an open
     * state. With a 24px size, center is 12 and offset is 4.8, so the path runs (7.2, 9.6) to (12,
     * 14.4) to (16.8, 9.6).
     */
    public final Drawable createChevron() {
        int size = DisplayUtils.getScaledPx(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colorMuted);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        float center = size / 2f;
        float offset = size * 0.2f;
        Path chevron = new Path();
        chevron.moveTo(center - offset, center - offset * 0.5f);
        chevron.lineTo(center, center + offset * 0.5f);
        chevron.lineTo(center + offset, center - offset * 0.5f);
        canvas.drawPath(chevron, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws two filled rounded rectangles in the primary color: a short strip across the upper
     * left and a larger block below it that overlaps the strip's lower half.
     */
    public final Drawable createTrackIcon() {
        int size = DisplayUtils.getScaledPx(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colorPrimary);
        paint.setStyle(Paint.Style.FILL);
        float left = size * 0.08f;
        float top = size * 0.2f;
        float right = size * 0.48f;
        float bottom = size * 0.4f;
        canvas.drawRoundRect(left, top, right, bottom, size * 0.06f, size * 0.06f, paint);
        left = size * 0.08f;
        top = size * 0.3f;
        right = size * 0.92f;
        bottom = size * 0.82f;
        canvas.drawRoundRect(left, top, right, bottom, size * 0.08f, size * 0.08f, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * mutate gives this drawable its own state, so setTint does not recolor other drawables loaded
     * from the same resource. The result is null if the resource cannot be loaded, and it is
     * passed on as is.
     */
    public final Drawable createAccentIcon() {
        Drawable drawable = AppCompatResources.getDrawable(context, ResourceIds.accentIcon);
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.setTint(colorPrimary);
        }
        return drawable;
    }

    /**
     * Builds a row with a weighted text column on the left and the toggle's container on the
     * right. A tap anywhere on the row calls toggle.toggle, so the row acts as one large switch.
     */
    public final LinearLayout createSwitchRow(String title, String description, ThemeToggle toggle) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams containerParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(0, DisplayUtils.getScaledPx(8), 0, 0);
        container.setLayoutParams(containerParams);
        container.setPadding(
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(8));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(DisplayUtils.getScaledPx(8));
        background.setColor(colorSurface);
        container.setBackground(background);

        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the text take all the space the toggle leaves, pushing the
        // toggle to the right edge.
        textContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextColor(colorOnPrimary);
        titleText.setTextSize(DisplayUtils.applyScale(14));
        titleText.setTypeface(getBoldTypeface());
        FontLoader.applyTextFlags(titleText);
        textContainer.addView(titleText);

        TextView descriptionText = new TextView(context);
        descriptionText.setText(description);
        descriptionText.setTextColor(colorMuted);
        descriptionText.setTextSize(DisplayUtils.applyScale(15));
        descriptionText.setTypeface(getRegularTypeface());
        FontLoader.applyTextFlags(descriptionText);
        textContainer.addView(descriptionText);

        container.addView(textContainer);
        container.addView(toggle.getContainer());

        container.setClickable(true);
        container.setOnClickListener(v -> toggle.toggle());
        DisplayUtils.attachPressFeedback(container);
        return container;
    }

    /**
     * Draws a stroke path in the given color on a 40-unit square. The up variant is a four-point
     * zigzag rising to the right. The down variant is a three-point peak with filled dots at both
     * ends. refreshRouteSection passes primary as up, so route A and route B get different shapes.
     */
    public final Drawable createTrendIcon(int color, boolean up) {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width scales with the bitmap: for a 40px bitmap it is 4.4px, and the end dots
        // have radius 3.6px.
        paint.setStrokeWidth(size * 0.11f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        if (up) {
            path.moveTo(size * 0.18f, size * 0.70f);
            path.lineTo(size * 0.38f, size * 0.34f);
            path.lineTo(size * 0.58f, size * 0.66f);
            path.lineTo(size * 0.82f, size * 0.30f);
        } else {
            path.moveTo(size * 0.22f, size * 0.68f);
            path.lineTo(size * 0.50f, size * 0.36f);
            path.lineTo(size * 0.78f, size * 0.64f);
        }
        canvas.drawPath(path, paint);

        if (!up) {
            paint.setStyle(Paint.Style.FILL);
            float radius = size * 0.09f;
            canvas.drawCircle(size * 0.22f, size * 0.68f, radius, paint);
            canvas.drawCircle(size * 0.78f, size * 0.64f, radius, paint);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Typeface getBoldTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }

    /**
     * Builds this class's own hint text with side and bottom margins; the section headings use
     * SettingsRowFactory.createHintText instead.
     */
    public final TextView createHintText() {
        TextView hintText = new TextView(context);
        hintText.setText(ResourceIds2.resHintText);
        hintText.setTextColor(colorMuted);
        hintText.setTextSize(DisplayUtils.applyScale(15));
        hintText.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(hintText);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                DisplayUtils.getScaledPx(4),
                0,
                DisplayUtils.getScaledPx(4),
                DisplayUtils.getScaledPx(8));
        hintText.setLayoutParams(params);
        return hintText;
    }

    /**
     * Fills a rounded rectangle the size of the swatch views in refreshRouteSection and
     * createColorRow, so the image fills its view.
     */
    public final Drawable createColorSwatch(int color) {
        int width = DisplayUtils.getScaledPx(48);
        int height = DisplayUtils.getScaledPx(32);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        float radius = DisplayUtils.getScaledPx(6);
        canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Multiplies each RGB channel by 0.35, truncates, and forces full alpha. For example, channels
     * 128, 64, 192 become 44, 22, 67. Any color whose RGB equals the default palette entry from
     * buildPaletteColors skips the math and returns a fixed color, whatever its alpha.
     */
    public static int darkenColor(int color) {
        if ((color & 0x00FFFFFF) == 0x0040C4FF) {
            return 0xFF0D3C61;
        }
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        float factor = 0.35f;
        r = (int) (r * factor);
        g = (int) (g * factor);
        b = (int) (b * factor);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Whole numbers print with no decimals: 3.0 gives "3". Other values print with one decimal in
     * the device locale, so 2.5 may show as "2,5" in locales that use a comma.
     */
    public static String formatScale(float value) {
        if (value == Math.rint(value)) {
            return String.valueOf(Math.round(value));
        }
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    /**
     * Draws the scale preview as two lines on top of each other: a thicker darkened outline, then
     * the inner line in the chosen color. Both widths grow with scale, screen density and the
     * DisplayUtils scale, and both are capped at the bitmap height.
     */
    public final Drawable createScaleDrawable(float scale, int color) {
        int width = DisplayUtils.getScaledPx(64);
        int height = DisplayUtils.getScaledPx(36);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);

        float dp = context.getResources().getDisplayMetrics().density;
        float uiScale = DisplayUtils.isInitialized() ? DisplayUtils.getInstance().getScale() : 1.0f;
        float strokeScale = dp * uiScale;
        float centerY = height / 2f;
        // Worked case: scale 2, density 2, UI scale 1 gives strokeScale 2. The outline is (1.6 +
        // 2) × 2 × 2 = 14.4px and the inner line is 2 × 2 × 2 = 8px, so the outline shows 3.2px on
        // each side.
        float outerStroke = Math.min(height, (1.6f + scale) * 2f * strokeScale);
        float innerStroke = Math.min(height, scale * 2f * strokeScale);
        // The line ends are inset by half the outline width plus a small margin, so the round caps
        // stay inside the bitmap.
        float startX = (outerStroke / 2f) + DisplayUtils.getScaledPx(2);
        float endX = width - (outerStroke / 2f) - DisplayUtils.getScaledPx(2);
        // If thick strokes push the ends past each other, the line shrinks to zero length and
        // draws only as its round caps.
        if (endX < startX) {
            endX = startX;
        }

        paint.setColor(0xFF000000 | darkenColor(color));
        paint.setStrokeWidth(outerStroke);
        canvas.drawLine(startX, centerY, endX, centerY, paint);

        paint.setColor(color);
        paint.setStrokeWidth(innerStroke);
        canvas.drawLine(startX, centerY, endX, centerY, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * The left margin is always 16 scaled px; the caller picks the top margin. This indents the
     * tracking rows under the mode list.
     */
    public final LinearLayout.LayoutParams createMarginParams(int topMarginDp) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(topMarginDp),
                0,
                0);
        return params;
    }

    /**
     * Returns an array as long as ColorMarkers.PALETTE. Slot 0 is the fixed default, and the
     * following slots are filled in order from the palette. Entries whose RGB matches the skipped
     * value are left out, and copying stops once the array is full.
     */
    public static int[] buildPaletteColors() {
        int[] palette = ColorMarkers.PALETTE;
        int count = palette.length;
        int[] result = new int[count];
        // First entry is the default color; the rest come from the palette without its 0x444444 entry
        result[0] = 0xFF40C4FF;
        int idx = 1;
        for (int c : palette) {
            if ((c & 0x00FFFFFF) == 0x00444444) continue;
            // Because slot 0 is taken by the default, at most count - 1 palette entries fit; this
            // check stops the copy there.
            if (idx >= count) break;
            result[idx++] = c;
        }
        return result;
    }

    /**
     * Builds a grid of up to 12 cells (3 rows of 4) from ColorMarkers.PALETTE for one route. It
     * highlights the cell whose full ARGB value equals currentColor exactly. Unlike
     * createPaletteSection, alpha is compared here too.
     */
    public final LinearLayout createColorGrid(boolean primary, int currentColor) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(0, 0, 0, DisplayUtils.getScaledPx(8));
        container.setLayoutParams(containerParams);
        container.setPadding(
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getScaledPx(12));
        container.setBackground(createRoundedBackground());
        final int PAD = DisplayUtils.getScaledPx(8);
        final int COLS = 4;
        final int ROWS = 3;
        for (int row = 0; row < ROWS; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, DisplayUtils.getScaledPx(4), 0, DisplayUtils.getScaledPx(4));
            rowLayout.setLayoutParams(rowParams);
            for (int col = 0; col < COLS; col++) {
                int idx = row * COLS + col;
                // The inner break ends a row early when the palette has fewer than 12 colors;
                // later rows are still added, but with no cells.
                if (idx >= ColorMarkers.PALETTE.length) break;
                int color = ColorMarkers.PALETTE[idx];
                FrameLayout cell = new FrameLayout(context);
                int inch = DisplayUtils.getScaledPx(40);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(inch, inch);
                cellParams.setMargins(PAD, 0, PAD, 0);
                cell.setLayoutParams(cellParams);
                ImageView swatch = new ImageView(context);
                swatch.setImageDrawable(ColorMarkers.createMarkerDrawable(context, color, color == currentColor));
                swatch.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                cell.addView(swatch);
                cell.setClickable(true);
                // A tap stores the cell color as hex text for that route, which also notifies the
                // listener. It then closes the grid and redraws the section, so the chosen color
                // appears in the header.
                cell.setOnClickListener(v -> {
                    String hex = ColorMarkers.formatHexColor(color);
                    updateRouteName(primary, hex);
                    if (primary) primaryExpanded = false;
                    else secondaryExpanded = false;
                    refreshRouteSection(primary);
                });
                DisplayUtils.attachPressFeedback(cell);
                rowLayout.addView(cell);
            }
            container.addView(rowLayout);
        }
        return container;
    }

    /**
     * Builds a row of icon, title and description from string resource ids. The icon must stay the
     * first child, because createOptionItem and createModeItem fetch it with getChildAt(0) to
     * paint the selection. Callers attach the click listener.
     */
    public final LinearLayout createOptionRow(int titleRes, int descriptionRes) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams containerParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(
                0,
                DisplayUtils.getScaledPx(3),
                0,
                DisplayUtils.getScaledPx(3));
        container.setLayoutParams(containerParams);
        container.setPadding(
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(8));

        ImageView iconView = new ImageView(context);
        LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(
                        DisplayUtils.getScaledPx(18),
                        DisplayUtils.getScaledPx(18));
        iconParams.setMargins(0, 0, DisplayUtils.getScaledPx(12), 0);
        iconView.setLayoutParams(iconParams);
        container.addView(iconView);

        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView titleText = new TextView(context);
        titleText.setText(titleRes);
        titleText.setTextColor(colorOnPrimary);
        titleText.setTextSize(DisplayUtils.applyScale(14));
        titleText.setTypeface(getBoldTypeface());
        FontLoader.applyTextFlags(titleText);
        textContainer.addView(titleText);

        TextView descriptionText = new TextView(context);
        descriptionText.setText(descriptionRes);
        descriptionText.setTextColor(colorMuted);
        descriptionText.setTextSize(DisplayUtils.applyScale(15));
        descriptionText.setTypeface(getRegularTypeface());
        FontLoader.applyTextFlags(descriptionText);
        textContainer.addView(descriptionText);

        container.addView(textContainer);
        container.setClickable(true);
        DisplayUtils.attachPressFeedback(container);
        return container;
    }

    private Typeface getRegularTypeface() {
        return FontLoader.getDefaultRegular(context);
    }

    /**
     * Compares RGB only, so any alpha on the default color still maps to the "none" string; all
     * other colors are named by ColorMarkers.colorName.
     */
    public final String getColorName(int color) {
        if ((color & 0x00FFFFFF) == 0x0040C4FF) {
            return context.getString(ResourceIds2.resNoneColorName);
        }
        return ColorMarkers.colorName(context, color);
    }

    /**
     * Builds the header for the tracking color: label, current color name, swatch, and a chevron
     * that points up while the palette is open.
     */
    public final LinearLayout createColorRow() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setLayoutParams(createMarginParams(6));
        container.setPadding(
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(10),
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.getScaledPx(8));
        bg.setColor(colorSurface);
        container.setBackground(bg);

        TextView labelText = new TextView(context);
        labelText.setText(ResourceIds2.resColorLabel);
        labelText.setTextColor(colorOnPrimary);
        labelText.setTextSize(DisplayUtils.applyScale(14));
        labelText.setTypeface(getBoldTypeface());
        FontLoader.applyTextFlags(labelText);
        labelText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        container.addView(labelText);

        TextView valueText = new TextView(context);
        valueText.setText(getColorName(selectedColor));
        valueText.setTextColor(colorMuted);
        valueText.setTextSize(DisplayUtils.applyScale(15));
        valueText.setTypeface(getRegularTypeface());
        FontLoader.applyTextFlags(valueText);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        valueParams.setMargins(
                DisplayUtils.getScaledPx(8),
                0,
                DisplayUtils.getScaledPx(8),
                0);
        valueText.setLayoutParams(valueParams);
        container.addView(valueText);

        ImageView swatchView = new ImageView(context);
        swatchView.setImageDrawable(createColorSwatch(selectedColor));
        swatchView.setLayoutParams(new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(48),
                DisplayUtils.getScaledPx(32)));
        container.addView(swatchView);

        ImageView chevronView = new ImageView(context);
        chevronView.setImageDrawable(createChevron());
        chevronView.setRotation(colorExpanded ? 180f : 0f);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(24),
                DisplayUtils.getScaledPx(24));
        chevronParams.setMargins(DisplayUtils.getScaledPx(8), 0, 0, 0);
        chevronView.setLayoutParams(chevronParams);
        container.addView(chevronView);

        container.setClickable(true);
        // Opening the palette closes the scale slider so only one expands at a time, then the
        // whole tracking block is rebuilt to show the change.
        container.setOnClickListener(v -> {
            colorExpanded = !colorExpanded;
            if (colorExpanded) {
                scaleExpanded = false;
            }
            refreshExtraSection();
        });
        DisplayUtils.attachPressFeedback(container);
        return container;
    }

    /**
     * Lays out buildPaletteColors in rows of four, with rows = ceil(length / 4). For example, 12
     * colors make 3 full rows and 13 colors add a fourth row with one cell.
     */
    public final LinearLayout createPaletteSection() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(createMarginParams(6));
        container.setPadding(
                DisplayUtils.getScaledPx(4),
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getScaledPx(4),
                DisplayUtils.getScaledPx(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.getScaledPx(8));
        bg.setColor(colorSurface);
        container.setBackground(bg);

        int[] paletteColors = buildPaletteColors();
        final int inch_sz = DisplayUtils.getScaledPx(40);
        final int pad = DisplayUtils.getScaledPx(8);
        final int cols = 4;
        final int rows = (paletteColors.length + cols - 1) / cols;

        for (int row = 0; row < rows; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, DisplayUtils.getScaledPx(4), 0, DisplayUtils.getScaledPx(4));
            rowLayout.setLayoutParams(rowParams);
            for (int col = 0; col < cols; col++) {
                int idx = row * cols + col;
                if (idx >= paletteColors.length) break;
                int color = paletteColors[idx];
                FrameLayout cell = new FrameLayout(context);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(inch_sz, inch_sz);
                cellParams.setMargins(pad, 0, pad, 0);
                cell.setLayoutParams(cellParams);

                ImageView swatch = new ImageView(context);
                // Highlight if this color is selected (strip alpha for comparison)
                boolean isSelected = (color & 0x00FFFFFF) == (selectedColor & 0x00FFFFFF);
                swatch.setImageDrawable(ColorMarkers.createMarkerDrawable(context, color, isSelected));
                swatch.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                cell.addView(swatch);

                cell.setClickable(true);
                // Stores the chosen color, closes the palette, notifies the listener, then
                // rebuilds the block. The rebuild also redraws the scale preview in the new color.
                cell.setOnClickListener(v -> {
                    selectedColor = color;
                    colorExpanded = false;
                    if (listener != null) {
                        listener.onColorChanged(color);
                    }
                    refreshExtraSection();
                });
                DisplayUtils.attachPressFeedback(cell);
                rowLayout.addView(cell);
            }
            container.addView(rowLayout);
        }
        return container;
    }

    /**
     * Always stores a non-null name, even with no listener. The listener receives null instead of
     * an empty string, so a cleared route is reported as null.
     */
    public final void updateRouteName(boolean primary, String name) {
        if (name == null) {
            name = "";
        }
        if (primary) {
            routeAName = name;
        } else {
            routeBName = name;
        }
        if (listener == null) {
            return;
        }
        if (name.isEmpty()) {
            name = null;
        }
        if (primary) {
            listener.onRouteAChanged(name);
        } else {
            listener.onRouteBChanged(name);
        }
    }

    /**
     * Recreates one route section from scratch: a toggle row, and when the route has a name, a
     * color header plus an optional grid. The shown color comes from parsing the stored name,
     * falling back to a fixed per-route default. Does nothing until rebuildLayout has created the
     * section container.
     */
    public final void refreshRouteSection(boolean primary) {
        LinearLayout section = primary ? primaryRouteLayout : secondaryRouteLayout;
        if (section == null) {
            return;
        }
        // Clearing first is why the toggle, grid and header listeners can call this method from
        // inside their own callbacks: each call replaces the views that fired.
        section.removeAllViews();
        String routeName = primary ? routeAName : routeBName;
        final boolean hasName = !routeName.isEmpty();
        final int defaultColor = primary ? 0xFF0000FF : 0xFFFF8800;
        // With no name, the default color is shown and the toggle starts off. Turning the toggle
        // on writes the default's hex form, so the route gets a name from that moment on.
        final int displayColor = hasName ? ColorOverrides.parseColorOrDefault(routeName, defaultColor) : defaultColor;

        ThemeToggle toggle = new ThemeToggle(context, hasName);
        toggle.setListener(enabled -> {
            // Turning off stores an empty string, which the listener receives as null. Turning on
            // stores the color currently displayed.
            String name = enabled ? ColorMarkers.formatHexColor(displayColor) : "";
            updateRouteName(primary, name);
            if (primary) {
                primaryExpanded = false;
            } else {
                secondaryExpanded = false;
            }
            refreshRouteSection(primary);
        });
        String title = context.getString(primary ? ResourceIds2.resRouteATitle : ResourceIds2.resRouteBTitle);
        String desc = context.getString(primary ? ResourceIds2.resRouteADesc : ResourceIds2.resRouteBDesc);
        section.addView(createToggleRow(title, desc, createTrendIcon(displayColor, primary), toggle));

        // The header and grid exist only while the route has a name, so an expanded flag has no
        // visible effect for a route that is off.
        if (hasName) {
            LinearLayout header = new LinearLayout(context);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(
                    DisplayUtils.getScaledPx(16),
                    DisplayUtils.getScaledPx(12),
                    DisplayUtils.getScaledPx(16),
                    DisplayUtils.getScaledPx(12));
            header.setBackground(createRoundedBackground());
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, DisplayUtils.getScaledPx(8));
            header.setLayoutParams(params);

            ImageView colorView = new ImageView(context);
            colorView.setImageDrawable(createColorSwatch(displayColor));
            LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(
                    DisplayUtils.getScaledPx(48),
                    DisplayUtils.getScaledPx(32));
            colorParams.setMargins(0, 0, DisplayUtils.getScaledPx(12), 0);
            colorView.setLayoutParams(colorParams);
            header.addView(colorView);

            TextView nameText = new TextView(context);
            nameText.setText(ColorMarkers.colorName(context, displayColor));
            nameText.setTextColor(colorOnPrimary);
            nameText.setTextSize(DisplayUtils.applyScale(16));
            nameText.setTypeface(getBoldTypeface());
            FontLoader.applyTextFlags(nameText);
            nameText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            header.addView(nameText);

            ImageView chevronView = new ImageView(context);
            chevronView.setImageDrawable(createChevron());
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                    DisplayUtils.getScaledPx(24),
                    DisplayUtils.getScaledPx(24));
            chevronView.setLayoutParams(chevronParams);
            header.addView(chevronView);

            header.setClickable(true);
            // Flips only this route's flag and redraws; the other route's section is left as it
            // is.
            header.setOnClickListener(v -> {
                if (primary) {
                    primaryExpanded = !primaryExpanded;
                } else {
                    secondaryExpanded = !secondaryExpanded;
                }
                refreshRouteSection(primary);
            });
            DisplayUtils.attachPressFeedback(header);
            section.addView(header);

            boolean expanded = primary ? primaryExpanded : secondaryExpanded;
            if (expanded) {
                LinearLayout grid = createColorGrid(primary, displayColor);
                section.addView(grid);
            }
        }
    }

    /**
     * Rebuilds the tracking block from the fields. It first drops the cached preview views and
     * option slots so nothing points at detached views. The block is hidden when the mode has no
     * extra settings. With tracking off, only the tracking switch is shown.
     */
    public final void refreshExtraSection() {
        if (extraLayout == null) {
            return;
        }
        extraLayout.removeAllViews();
        sizeImage = null;
        sizeText = null;
        Arrays.fill(optionLayouts, null);
        Arrays.fill(optionIcons, null);

        if (!isExtraVisible()) {
            extraLayout.setVisibility(View.GONE);
            return;
        }
        extraLayout.setVisibility(View.VISIBLE);

        ThemeToggle toggle = new ThemeToggle(context, trackingEnabled);
        // Turning tracking off also closes both expandable panels, so they start closed when
        // tracking is turned back on.
        toggle.setListener(enabled -> {
            trackingEnabled = enabled;
            if (!enabled) {
                scaleExpanded = false;
                colorExpanded = false;
            }
            if (listener != null) {
                listener.onTrackingToggled(enabled);
            }
            refreshExtraSection();
        });
        extraLayout.addView(createSwitchRow(
                context.getString(ResourceIds2.resTrackingTitle),
                context.getString(ResourceIds2.resTrackingDesc),
                toggle));

        if (trackingEnabled) {
            LinearLayout option1 = createOptionItem(0,
                    ResourceIds2.resOption0Title,
                    ResourceIds2.resOption0Desc);
            extraLayout.addView(option1);

            LinearLayout option2 = createOptionItem(1,
                    ResourceIds2.resOption1Title,
                    ResourceIds2.resOption1Desc);
            extraLayout.addView(option2);
            // Runs after both option rows exist, so both slots are painted in one pass.
            updateOptionSelection();

            LinearLayout scaleRow = createScaleRow();
            extraLayout.addView(scaleRow);

            LinearLayout colorRow = createColorRow();
            extraLayout.addView(colorRow);

            if (colorExpanded) {
                LinearLayout paletteSection = createPaletteSection();
                extraLayout.addView(paletteSection);
            }
        }
    }

    /**
     * Only modes 1 and 3 show the tracking block; selectMode calls refreshExtraSection so the
     * block follows every mode change.
     */
    public final boolean isExtraVisible() {
        return selectedMode == 1 || selectedMode == 3;
    }

    /**
     * Builds the scale header with a live preview and value. The slider is added only while
     * scaleExpanded is true. It also repoints sizeImage and sizeText at the new views, which the
     * slider callback updates.
     */
    public final LinearLayout createScaleRow() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(createMarginParams(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.getScaledPx(8));
        bg.setColor(colorSurface);
        container.setBackground(bg);

        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        headerLayout.setMinimumHeight(DisplayUtils.getScaledPx(52));
        headerLayout.setPadding(
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(8));

        TextView labelText = new TextView(context);
        labelText.setText(ResourceIds2.resScaleLabel);
        labelText.setTextColor(colorOnPrimary);
        labelText.setTextSize(DisplayUtils.applyScale(14));
        labelText.setTypeface(getBoldTypeface());
        FontLoader.applyTextFlags(labelText);
        labelText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        headerLayout.addView(labelText);

        sizeImage = new ImageView(context);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(64),
                DisplayUtils.getScaledPx(36));
        imageParams.setMargins(
                DisplayUtils.getScaledPx(8),
                0,
                DisplayUtils.getScaledPx(8),
                0);
        sizeImage.setLayoutParams(imageParams);
        sizeImage.setImageDrawable(createScaleDrawable(scale, selectedColor));
        headerLayout.addView(sizeImage);

        sizeText = new TextView(context);
        sizeText.setText(formatScale(scale));
        sizeText.setTextColor(colorPrimary);
        sizeText.setTextSize(DisplayUtils.applyScale(16));
        sizeText.setTypeface(getBoldTypeface());
        FontLoader.applyTextFlags(sizeText);
        headerLayout.addView(sizeText);

        ImageView chevronView = new ImageView(context);
        chevronView.setImageDrawable(createChevron());
        chevronView.setRotation(scaleExpanded ? 180f : 0f);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(24),
                DisplayUtils.getScaledPx(24));
        chevronParams.setMargins(DisplayUtils.getScaledPx(8), 0, 0, 0);
        chevronView.setLayoutParams(chevronParams);
        headerLayout.addView(chevronView);

        headerLayout.setClickable(true);
        // Opening the slider closes the color palette, mirroring createColorRow, then the whole
        // block is rebuilt.
        headerLayout.setOnClickListener(v -> {
            scaleExpanded = !scaleExpanded;
            if (scaleExpanded) {
                colorExpanded = false;
            }
            refreshExtraSection();
        });
        DisplayUtils.attachPressFeedback(headerLayout);
        container.addView(headerLayout);

        if (!scaleExpanded) {
            return container;
        }

        SeekBar seekBar = new SeekBar(context);
        float maxScale = 18f;
        // A max of 18 in steps of 0.5 starting at 1 covers scales 1 to 10.
        seekBar.setMax(Math.round(maxScale));
        // Inverse of the mapping in onProgressChanged: for example, scale 3.5 gives (3.5 - 1) /
        // 0.5 = 5.
        seekBar.setProgress(Math.round((scale - 1f) / 0.5f));
        seekBar.setPadding(
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(16));
        ThemeUtils.tintSeekBar(seekBar);
        seekBar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.getScaledPx(64)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set in code, such as the initial setProgress, is ignored so it does not
                // report a change back to the listener.
                if (!fromUser) {
                    return;
                }
                // Updates the preview in place rather than rebuilding, so the slider keeps its
                // touch during a drag.
                scale = 1f + progress * 0.5f;
                if (sizeText != null) {
                    sizeText.setText(formatScale(scale));
                }
                if (sizeImage != null) {
                    sizeImage.setImageDrawable(createScaleDrawable(scale, selectedColor));
                }
                if (listener != null) {
                    listener.onScaleChanged(scale);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        container.addView(seekBar);
        return container;
    }

    /**
     * Wraps createOptionRow with a margin and a selecting click, then records the row and its icon
     * in the slot for targetIndex. targetIndex must be 0 or 1 to fit the arrays. A tap on the
     * option already selected does nothing and does not notify.
     */
    public final LinearLayout createOptionItem(int targetIndex, int titleRes, int descriptionRes) {
        LinearLayout item = createOptionRow(titleRes, descriptionRes);
        item.setLayoutParams(createMarginParams(6));
        item.setOnClickListener(v -> {
            if (selectedOption != targetIndex) {
                selectedOption = targetIndex;
                updateOptionSelection();
                if (listener != null) {
                    listener.onOptionChanged(targetIndex);
                }
            }
        });
        optionLayouts[targetIndex] = item;
        optionIcons[targetIndex] = (ImageView) item.getChildAt(0);
        return item;
    }

    /**
     * Like createOptionItem but for the four modes, and it keeps the row's own margins. The tap is
     * routed through selectMode.
     */
    public final LinearLayout createModeItem(int targetIndex, int titleRes, int descriptionRes) {
        LinearLayout item = createOptionRow(titleRes, descriptionRes);
        item.setOnClickListener(v -> selectMode(targetIndex));
        modeLayouts[targetIndex] = item;
        modeIcons[targetIndex] = (ImageView) item.getChildAt(0);
        return item;
    }

    /**
     * Ignores a repeat of the current mode. Otherwise it clamps, repaints the four rows, rebuilds
     * the tracking block, and reports the clamped value. An out-of-range index therefore lands on
     * mode 0.
     */
    public final void selectMode(int targetIndex) {
        if (targetIndex == selectedMode) {
            return;
        }
        selectedMode = clampIndex(targetIndex);
        updateModeSelection();
        refreshExtraSection();
        if (listener != null) {
            listener.onModeChanged(selectedMode);
        }
    }

    /**
     * Rebuilds everything from the fields. loadColors runs first because every builder reads the
     * color fields. The settings section must come before the route sections, since it assigns
     * extraLayout and the mode slots. Each route container is assigned before its refresh, which
     * otherwise returns early.
     */
    private void rebuildLayout() {
        loadColors();
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(colorBackground);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.addView(createTitleRow());

        FadingScrollView scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Zero height with weight 1 makes the scroll area fill the space left below the title bar.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(
                DisplayUtils.getPadding(),
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getPadding(),
                DisplayUtils.getScaledPx(16));

        contentLayout.addView(createSettingsSection());
        contentLayout.addView(SettingsRowFactory.createHintText(context,
                context.getString(ResourceIds2.resSectionRoutes),
                DisplayUtils.getScaledPx(16)));

        primaryRouteLayout = new LinearLayout(context);
        primaryRouteLayout.setOrientation(LinearLayout.VERTICAL);
        primaryRouteLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshRouteSection(true);
        contentLayout.addView(primaryRouteLayout);

        secondaryRouteLayout = new LinearLayout(context);
        secondaryRouteLayout.setOrientation(LinearLayout.VERTICAL);
        secondaryRouteLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshRouteSection(false);
        contentLayout.addView(secondaryRouteLayout);

        contentLayout.addView(createHintText());

        contentLayout.addView(SettingsRowFactory.createHintText(context,
                context.getString(ResourceIds2.resSectionDisplay),
                DisplayUtils.getScaledPx(16)));

        // Toggles are recreated on each rebuild and the fields are repointed to them, so
        // setPrimaryEnabled and setSecondEnabled always reach the toggle on screen.
        primaryToggle = new ThemeToggle(context, primaryEnabled);
        primaryToggle.setListener(enabled -> {
            primaryEnabled = enabled;
            if (listener != null) {
                listener.onPrimaryToggled(enabled);
            }
        });
        contentLayout.addView(createToggleRow(
                context.getString(ResourceIds2.resPrimaryTitle),
                context.getString(ResourceIds2.resPrimaryDesc),
                createTrackIcon(),
                primaryToggle));

        contentLayout.addView(SettingsRowFactory.createHintText(context,
                context.getString(ResourceIds2.resSectionLabels),
                DisplayUtils.getScaledPx(16)));

        labelToggle = new ThemeToggle(context, labelsEnabled);
        labelToggle.setListener(enabled -> {
            labelsEnabled = enabled;
            if (listener != null) {
                listener.onLabelsToggled(enabled);
            }
        });
        contentLayout.addView(createToggleRow(
                context.getString(ResourceIds2.resLabelsTitle),
                context.getString(ResourceIds2.resLabelsDesc),
                createAccentIcon(),
                labelToggle));

        // The second toggle row exists only when hasSecondToggle is true. Otherwise the field is
        // nulled so setSecondEnabled does not update a detached toggle.
        if (hasSecondToggle) {
            secondToggle = new ThemeToggle(context, secondEnabled);
            secondToggle.setListener(enabled -> {
                secondEnabled = enabled;
                if (listener != null) {
                    listener.onSecondToggled(enabled);
                }
            });
            contentLayout.addView(createToggleRow(
                    context.getString(ResourceIds2.resSecondTitle),
                    context.getString(ResourceIds2.resSecondDesc),
                    createAccentIcon(),
                    secondToggle));
        } else {
            secondToggle = null;
        }
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);
        rootLayout.addView(mainLayout);

        ScopedDotUtil.hideDot(rootLayout);
    }

    /**
     * Each color pairs a literal fallback with a ThemeManager getter; resolveColor decides which
     * one is used. Reloading on every rebuild lets reset pick up theme changes.
     */
    private void loadColors() {
        colorPrimary = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        colorOnPrimary = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        colorMuted = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        colorBackground = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
        colorSurface = ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor());
        colorHighlight = ThemeManager.resolveColor(0xFF005A80, ThemeManager.getCheckedColor());
    }

    /**
     * Builds the mode card and assigns the mode slots and extraLayout as a side effect. It
     * includes the tracking block and the waypoint and track name switches, in that order from top
     * to bottom.
     */
    public final LinearLayout createSettingsSection() {
        LinearLayout settingsSection = new LinearLayout(context);
        settingsSection.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(8));
        settingsSection.setLayoutParams(params);
        settingsSection.setPadding(
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(12));
        settingsSection.setBackground(createRoundedBackground());

        TextView sectionTitle = new TextView(context);
        sectionTitle.setText(ResourceIds2.resHeaderTitle);
        sectionTitle.setTextColor(colorOnPrimary);
        sectionTitle.setTextSize(DisplayUtils.applyScale(16));
        sectionTitle.setTypeface(getBoldTypeface());
        FontLoader.applyTextFlags(sectionTitle);
        settingsSection.addView(sectionTitle);

        TextView sectionDescription = new TextView(context);
        sectionDescription.setText(ResourceIds2.resHeaderDesc);
        sectionDescription.setTextColor(colorMuted);
        sectionDescription.setTextSize(DisplayUtils.applyScale(15));
        sectionDescription.setTypeface(getRegularTypeface());
        FontLoader.applyTextFlags(sectionDescription);
        LinearLayout.LayoutParams descriptionParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descriptionParams.setMargins(0, DisplayUtils.getScaledPx(2), 0, DisplayUtils.getScaledPx(10));
        sectionDescription.setLayoutParams(descriptionParams);
        settingsSection.addView(sectionDescription);

        LinearLayout mode0 = createModeItem(0, ResourceIds2.resMode0Title, ResourceIds2.resMode0Desc);
        settingsSection.addView(mode0);

        LinearLayout mode1 = createModeItem(1, ResourceIds2.resMode1Title, ResourceIds2.resMode1Desc);
        settingsSection.addView(mode1);

        LinearLayout mode2 = createModeItem(2, ResourceIds2.resMode2Title, ResourceIds2.resMode2Desc);
        settingsSection.addView(mode2);

        LinearLayout mode3 = createModeItem(3, ResourceIds2.resMode3Title, ResourceIds2.resMode3Desc);
        settingsSection.addView(mode3);

        // Runs only after all four mode rows exist, so every slot is painted.
        updateModeSelection();

        extraLayout = new LinearLayout(context);
        extraLayout.setOrientation(LinearLayout.VERTICAL);
        extraLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        settingsSection.addView(extraLayout);
        // extraLayout is assigned just above, so this first refresh fills the block instead of
        // returning early.
        refreshExtraSection();

        waypointToggle = new ThemeToggle(context, showWaypoints);
        waypointToggle.setListener(enabled -> {
            showWaypoints = enabled;
            if (listener != null) {
                listener.onWaypointsToggled(enabled);
            }
        });
        settingsSection.addView(createSwitchRow(
                context.getString(ResourceIds2.resWaypointsTitle),
                context.getString(ResourceIds2.resWaypointsDesc),
                waypointToggle));

        trackToggle = new ThemeToggle(context, showTrackNames);
        trackToggle.setListener(enabled -> {
            showTrackNames = enabled;
            if (listener != null) {
                listener.onTrackNamesChanged(enabled);
            }
        });
        settingsSection.addView(createSwitchRow(
                context.getString(ResourceIds2.resTrackNamesTitle),
                context.getString(ResourceIds2.resTrackNamesDesc),
                trackToggle));
        return settingsSection;
    }

    /**
     * Rebuilds from the current field values, so the view reloads theme colors but keeps the
     * user's current settings instead of restoring constructor arguments.
     */
    @Override
    public void reset() {
        rebuildLayout();
    }

    /**
     * Until a listener is set, changes still update the fields but no callbacks are made.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Always stores the value; the toggle is updated only when the second row currently exists.
     */
    public void setSecondEnabled(boolean enabled) {
        secondEnabled = enabled;
        if (secondToggle != null) {
            secondToggle.setOn(enabled);
        }
    }

    /**
     * Rebuilds only when the flag changes, because that is the only way to add or remove the
     * second toggle row.
     */
    public void setHasSecondToggle(boolean has) {
        if (has == hasSecondToggle) {
            return;
        }
        hasSecondToggle = has;
        rebuildLayout();
    }

    /**
     * Updates the field and, once the layout exists, the toggle on screen.
     */
    public void setPrimaryEnabled(boolean enabled) {
        primaryEnabled = enabled;
        if (primaryToggle != null) {
            primaryToggle.setOn(enabled);
        }
    }

    /**
     * Callbacks made after a user change, once the matching field already holds the new value.
     * Route callbacks receive null when a route is cleared; mode and option callbacks report the
     * new index.
     */
    public interface Listener {
        void onBack();

        void onWaypointsToggled(boolean enabled);

        void onTrackNamesChanged(boolean enabled);

        void onLabelsToggled(boolean enabled);

        void onTrackingToggled(boolean enabled);

        void onOptionChanged(int optionIndex);

        void onScaleChanged(float scale);

        void onColorChanged(int colorArgb);

        void onRouteAChanged(String name);

        void onRouteBChanged(String name);

        void onModeChanged(int modeIndex);

        void onPrimaryToggled(boolean enabled);

        void onSecondToggled(boolean enabled);
    }
}
