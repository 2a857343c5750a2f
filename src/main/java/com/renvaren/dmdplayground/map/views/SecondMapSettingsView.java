/*
 * Builds a scrollable settings screen with a header that triggers back, four layer toggles, and
 * card groups of options for layout, map type, rotation and zoom. Every value comes from one
 * LayerPrefs instance loaded in the constructor, and each change writes into that object. Most
 * changes then go through reloadSettings, which saves the whole object while keeping the stored
 * rotation flag. Rotation changes are stored alone through saveRotateToTravel. Both paths end in
 * notifyChanged. An optional selectionGate can veto switching map type to index 1, and reset
 * rebuilds from the in-memory settings with fresh theme colours.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.second.LayerPrefs;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;

/**
 * Settings page with toggle rows and tappable option rows grouped as cards.
 *
 * Usage:
 *   SecondMapSettingsView view = new SecondMapSettingsView(context);
 *   view.setListener(new SecondMapSettingsView.SettingsListener() { ... });
 *   addView(view.getView());
 */
public class SecondMapSettingsView implements Resettable {

    // ── Colors ───────────────────────────────────────────────────────────────
    public int accentColor;
    /**
     * Like accentColor, these are overwritten by loadColors at the start of every build. Option
     * rows, icons and texts copy them when created.
     */
    public int textColor;
    public int secondaryTextColor;
    public int backgroundColor;
    public int cardColor;
    public int selectedColor;

    public final Context context;
    /**
     * The single in-memory settings object. Callbacks mutate it, and reset rebuilds from it
     * without reloading storage.
     */
    public final LayerPrefs settings;
    public final FrameLayout root;

    /**
     * May be null, and every use checks for that. Callbacks read the field at click time, so a
     * listener set after construction still receives events.
     */
    public SettingsListener listener;
    /**
     * Consulted only when the map type changes to index 1 from a different value. A null gate
     * allows the change, and a gate returning false cancels it.
     */
    public java.util.function.BooleanSupplier selectionGate;

    public interface SettingsListener {
        void onChanged();
        void onBack();
    }

    public SecondMapSettingsView(Context context) {
        this.context = context;
        // Persisted preferences are read once here. Later builds use this same object.
        this.settings = LayerPrefs.load(context);
        this.root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        buildLayout();
    }

    private void buildLayout() {
        // Colours must be loaded before any view or icon is created, because each one copies a
        // colour field when it is built.
        loadColors();
        // Clearing first lets reset rebuild in place without duplicating the content.
        root.removeAllViews();
        root.setBackgroundColor(backgroundColor);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // ── Header ───────────────────────────────────────────────────
        contentLayout.addView(createHeader());

        // ── Scrollable content ──────────────────────────────────────
        FadingScrollView scroll = new FadingScrollView(context);
        com.renvaren.dmdplayground.utils.DisplayUtils.styleScrollbar(scroll);
        // A height of 0 with weight 1 makes the scroll area fill the space below the header.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        scroll.setFillViewport(true);

        LinearLayout listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setPadding(
                com.renvaren.dmdplayground.utils.DisplayUtils.getPadding(),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(8),
                com.renvaren.dmdplayground.utils.DisplayUtils.getPadding(),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(16));

        // ── Map layout ──────────────────────────────────────────────
        listLayout.addView(SettingsRowFactory.createHintText(context, context.getString(ResourceIds2.layout_header),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(8)));
        // The chosen row index is stored directly as the layout value. Returning true lets the
        // group move its highlight to that row.
        listLayout.addView(createOptionGroup(
                new int[]{ResourceIds2.layout_first_option, ResourceIds2.layout_second_option},
                new int[]{ResourceIds2.layout_first_option_summary, ResourceIds2.layout_second_option_summary},
                settings.layout,
                choice -> {
                    settings.layout = choice;
                    reloadSettings();
                    return true;
                }));

        listLayout.addView(SettingsRowFactory.createHintText(context, context.getString(ResourceIds2.layers_header),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(20)));
        // Each toggle starts from the loaded flag. Its listener writes the new value into
        // settings, then saves and notifies through reloadSettings.
        ThemeToggle navToggle = new ThemeToggle(context, settings.navLineVisible);
        navToggle.setListener(value -> {
            settings.navLineVisible = value;
            reloadSettings();
        });
        listLayout.addView(SettingsRowFactory.createActionRow(context, context.getString(ResourceIds2.nav_line_title),
                context.getString(ResourceIds2.nav_line_summary), createArrowIcon(), navToggle));

        ThemeToggle gpxTrackToggle = new ThemeToggle(context, settings.gpxLineVisible);
        gpxTrackToggle.setListener(value -> {
            settings.gpxLineVisible = value;
            reloadSettings();
        });
        listLayout.addView(SettingsRowFactory.createActionRow(context, context.getString(ResourceIds2.gpx_line_title),
                context.getString(ResourceIds2.gpx_line_summary), createRouteIcon(), gpxTrackToggle));

        ThemeToggle groupPinToggle = new ThemeToggle(context, settings.groupPinsVisible);
        groupPinToggle.setListener(value -> {
            settings.groupPinsVisible = value;
            reloadSettings();
        });
        listLayout.addView(SettingsRowFactory.createActionRow(context, context.getString(ResourceIds2.group_pins_title),
                context.getString(ResourceIds2.group_pins_summary), createTintedIcon(), groupPinToggle));

        ThemeToggle eventPinToggle = new ThemeToggle(context, settings.eventPinsVisible);
        eventPinToggle.setListener(value -> {
            settings.eventPinsVisible = value;
            reloadSettings();
        });
        listLayout.addView(SettingsRowFactory.createActionRow(context, context.getString(ResourceIds2.event_pins_title),
                context.getString(ResourceIds2.event_pins_summary), createListIcon(), eventPinToggle));

        // ── Map type ────────────────────────────────────────────────
        listLayout.addView(SettingsRowFactory.createHintText(context, context.getString(ResourceIds2.map_type_header),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(20)));
        listLayout.addView(createOptionGroup(
                new int[]{ResourceIds2.map_type_first_option, ResourceIds2.map_type_second_option},
                new int[]{ResourceIds2.map_type_first_option_summary, ResourceIds2.map_type_second_option_summary},
                settings.mapType,
                choice -> {
                    // Vetoes only when all four conditions hold. For example, if the current type
                    // is 0, the pick is 1 and the gate returns false, then nothing is stored and
                    // the highlight stays on 0. Re-picking the current type 1 never calls the
                    // gate.
                    if (choice == 1 && choice != settings.mapType
                            && selectionGate != null && !selectionGate.getAsBoolean()) {
                        // Returning false makes the group keep its previous highlight, matching
                        // the unchanged settings.
                        return false;
                    }
                    settings.mapType = choice;
                    reloadSettings();
                    return true;
                }));

        // ── Map rotation ────────────────────────────────────────────────
        listLayout.addView(SettingsRowFactory.createHintText(context, context.getString(ResourceIds2.rotation_header),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(20)));
        listLayout.addView(createOptionGroup(
                new int[]{ResourceIds2.rotation_off_option, ResourceIds2.rotation_on_option},
                new int[]{ResourceIds2.rotation_off_option_summary, ResourceIds2.rotation_on_option_summary},
                settings.rotateToTravel ? 1 : 0,
                choice -> {
                    settings.rotateToTravel = (choice == 1);
                    // Rotation is persisted only by this call, not by save. reloadSettings is
                    // skipped here, so notifyChanged is called directly.
                    LayerPrefs.saveRotateToTravel(context, settings.rotateToTravel);
                    notifyChanged();
                    return true;
                }));

        // ── Zoom preset ─────────────────────────────────────────────
        listLayout.addView(SettingsRowFactory.createHintText(context, context.getString(ResourceIds2.zoom_header),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(20)));
        listLayout.addView(createOptionGroup(
                new int[]{ResourceIds2.zoom_first_option, ResourceIds2.zoom_second_option,
                        ResourceIds2.zoom_third_option, ResourceIds2.zoom_fourth_option},
                new int[]{ResourceIds2.zoom_first_option_summary, ResourceIds2.zoom_second_option_summary,
                        ResourceIds2.zoom_third_option_summary, ResourceIds2.zoom_fourth_option_summary},
                settings.zoomMode,
                choice -> {
                    // Zoom has four rows, and the chosen index 0 to 3 becomes zoomMode.
                    settings.zoomMode = choice;
                    reloadSettings();
                    return true;
                }));

        // ── Info footer ─────────────────────────────────────────────
        TextView infoText = SettingsRowFactory.createTitleText(context, context.getString(ResourceIds2.settings_footer_text));
        listLayout.addView(infoText);

        scroll.addView(listLayout);
        contentLayout.addView(scroll);

        root.addView(contentLayout);
    }

    /**
     * The rotation flag is first replaced with the stored value, then the whole object is saved,
     * then the listener is notified. As a result, a full save writes back the rotation value
     * already in storage, and only saveRotateToTravel changes it.
     */
    private void reloadSettings() {
        settings.rotateToTravel = LayerPrefs.load(context).rotateToTravel; // keep the stored rotation value
        settings.save(context);
        notifyChanged();
    }

    // ── Header ───────────────────────────────────────────────────────────────

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        // UiStyles.styleBar applies the shared bar styling to this header.
        UiStyles.styleBar(header);

        ImageButton backBtn = new ImageButton(context);
        backBtn.setImageDrawable(com.renvaren.dmdplayground.utils.DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backBtn);
        // The back button and the bar itself both call onBack, so a tap anywhere on the header
        // leaves the page.
        backBtn.setOnClickListener(v -> {
            if (listener != null) listener.onBack();
        });
        header.addView(backBtn);

        TextView titleText = new TextView(context);
        // The resource id overload of setText resolves the string from the context's resources.
        titleText.setText(ResourceIds2.settings_title);
        titleText.setTextColor(textColor);
        titleText.setTextSize(com.renvaren.dmdplayground.utils.DisplayUtils.applyScale(18));
        titleText.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(titleText);
        titleText.setPadding(com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(12), 0, 0, 0);
        // A width of 0 with weight 1 lets the title take all width left after the back button.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleText.setLayoutParams(titleLp);
        header.addView(titleText);

        // Make whole header bar tappable
        header.setClickable(true);
        // Clicks on the bar outside the back button reach this listener. Taps on the button are
        // handled by the button's own listener.
        header.setOnClickListener(v -> {
            if (listener != null) listener.onBack();
        });
        com.renvaren.dmdplayground.utils.DisplayUtils.attachPressFeedback(header);

        return header;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private void loadColors() {
        // Each colour pairs a fixed fallback with a theme value, and ThemeManager.resolveColor
        // decides which one is used.
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        secondaryTextColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
        cardColor = ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor());
        selectedColor = ThemeManager.resolveColor(0xFF005A80, ThemeManager.getHighlightColor());
    }

    /**
     * The stroke width scales with icon size at 7 percent, so a 40-pixel bitmap gets a 2.8-pixel
     * line. accentColor is read when this method is called. Round caps and joins soften path ends
     * and corners.
     */
    public final android.graphics.Paint createStrokePaint(float size) {
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(accentColor);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.07f);
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        return p;
    }

    /**
     * Return true to accept the pick and move the highlight to it. Return false to leave the
     * highlight where it was.
     */
    public interface OptionPicker {
        boolean onPick(int index);
    }

    /**
     * Builds a rounded card with one clickable row per label. labelRes and subtitleRes are read in
     * parallel, so subtitleRes must be at least as long as labelRes, or an
     * ArrayIndexOutOfBoundsException is thrown. A selectedIndex outside the range highlights no
     * row.
     */
    public final LinearLayout createOptionGroup(int[] labelRes, int[] subtitleRes, int selectedIndex,
                                            OptionPicker pick) {
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable groupBg = new GradientDrawable();
        groupBg.setColor(cardColor);
        groupBg.setCornerRadius(com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(12));
        group.setBackground(groupBg);
        group.setPadding(
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(8),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(8),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(8),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(8));
        LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        groupLp.setMargins(0, com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(4), 0,
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(4));
        group.setLayoutParams(groupLp);

        // The click lambdas capture this array, so a click on any row can restyle every sibling
        // row.
        LinearLayout[] optionViews = new LinearLayout[labelRes.length];

        for (int i = 0; i < labelRes.length; i++) {
            LinearLayout optionView = new LinearLayout(context);
            optionView.setOrientation(LinearLayout.VERTICAL);
            optionView.setGravity(Gravity.CENTER_VERTICAL);
            optionView.setMinimumHeight(com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(52));
            optionView.setPadding(
                    com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(14),
                    com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(10),
                    com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(14),
                    com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(10));
            LinearLayout.LayoutParams optionLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            optionLp.setMargins(0, com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(3), 0,
                    com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(3));
            optionView.setLayoutParams(optionLp);

            TextView optionTitle = new TextView(context);
            optionTitle.setText(labelRes[i]);
            optionTitle.setTextColor(textColor);
            optionTitle.setTextSize(com.renvaren.dmdplayground.utils.DisplayUtils.applyScale(17));
            optionTitle.setTypeface(FontLoader.getDefaultTypeface(context));
            FontLoader.applyTextFlags(optionTitle);
            optionView.addView(optionTitle);

            TextView subtitleView = new TextView(context);
            subtitleView.setText(subtitleRes[i]);
            subtitleView.setTextColor(secondaryTextColor);
            subtitleView.setTextSize(com.renvaren.dmdplayground.utils.DisplayUtils.applyScale(15));
            subtitleView.setTypeface(FontLoader.getDefaultRegular(context));
            FontLoader.applyTextFlags(subtitleView);
            optionView.addView(subtitleView);

            // The loop index is copied into a final local so each lambda keeps its own row index.
            final int groupIndex = i;
            optionView.setClickable(true);
            optionView.setOnClickListener(v -> {
                // The highlight moves only when the picker accepts the choice, so a vetoed pick
                // leaves the card unchanged.
                if (pick.onPick(groupIndex)) highlightSelected(optionViews, groupIndex);
            });
            com.renvaren.dmdplayground.utils.DisplayUtils.attachPressFeedback(optionView);

            optionViews[i] = optionView;
            group.addView(optionView);
        }

        // Sets the initial highlight from the stored value. For example, rotation on gives index
        // 1, which highlights the second row.
        highlightSelected(optionViews, selectedIndex);

        return group;
    }

    /**
     * Draws on a square bitmap with every coordinate given as a fraction of its size, so the
     * drawing scales with getScaledPx. It draws a stroked pole, a filled flag and three filled
     * dots.
     */
    public final Drawable createListIcon() {
        int sizePx = com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float size = sizePx;
        android.graphics.Paint p = createStrokePaint(size);

        // Flag pole
        canvas.drawLine(0.26f * size, 0.12f * size, 0.26f * size, 0.62f * size, p);

        // Flag body
        p.setStyle(android.graphics.Paint.Style.FILL);
        // The paint was switched to fill just above, so the flag and dots are solid while the pole
        // stays a line.
        RectF flagRect = new RectF(0.26f * size, 0.12f * size, 0.74f * size, 0.38f * size);
        canvas.drawRoundRect(flagRect, 0.04f * size, 0.04f * size, p);

        // Base dots
        float dotY = 0.82f * size;
        // The dots sit at 22, 50 and 78 percent of the width on a shared baseline at 82 percent of
        // the height.
        float dotR = 0.08f * size;
        canvas.drawCircle(0.22f * size, dotY, dotR, p);
        canvas.drawCircle(0.50f * size, dotY, dotR, p);
        canvas.drawCircle(0.78f * size, dotY, dotR, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a stroked S-shaped route made of two cubic curves. It runs from the lower left at 16
     * and 82 percent, through the centre point at 50 and 44 percent, to the upper right at 84 and
     * 18 percent.
     */
    public final Drawable createRouteIcon() {
        int sizePx = com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float size = sizePx;
        android.graphics.Paint p = createStrokePaint(size);

        Path path = new Path();
        path.moveTo(0.16f * size, 0.82f * size);
        path.cubicTo(0.56f * size, 0.86f * size,
                0.14f * size, 0.44f * size,
                0.50f * size, 0.44f * size);
        path.cubicTo(0.84f * size, 0.44f * size,
                0.56f * size, 0.18f * size,
                0.84f * size, 0.18f * size);
        canvas.drawPath(path, p);

        // Switching to fill after the path is drawn makes the endpoint dots solid without filling
        // the curve.
        p.setStyle(android.graphics.Paint.Style.FILL);
        float dotR = 0.08f * size;
        canvas.drawCircle(0.16f * size, 0.82f * size, dotR, p);
        canvas.drawCircle(0.84f * size, 0.18f * size, dotR, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public final Drawable createTintedIcon() {
        // mutate() gives this drawable its own state, so setTint does not recolour other drawables
        // loaded from the same resource.
        Drawable icon = context.getResources().getDrawable(ResourceIds.ic_group_pins, null).mutate();
        icon.setTint(accentColor);
        return icon;
    }

    /**
     * Draws a stroked stem that rises from the bottom, turns right through a quadratic corner, and
     * runs to 70 percent of the width. A filled triangle is placed at the end.
     */
    public final Drawable createArrowIcon() {
        int sizePx = com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float size = sizePx;
        android.graphics.Paint p = createStrokePaint(size);

        // Arrow: stem from bottom-left curving to the right
        Path path = new Path();
        path.moveTo(0.30f * size, 0.88f * size);
        path.lineTo(0.30f * size, 0.46f * size);
        path.quadTo(0.30f * size, 0.30f * size, 0.48f * size, 0.30f * size);
        path.lineTo(0.70f * size, 0.30f * size);
        canvas.drawPath(path, p);

        // Filled arrowhead
        p.setStyle(android.graphics.Paint.Style.FILL);
        // The triangle has its tip at 86 percent of the width. Its base is at 66 percent of the
        // width and spans 16 to 44 percent of the height, so it overlaps the end of the stem at 70
        // percent.
        Path head = new Path();
        head.moveTo(0.86f * size, 0.30f * size);
        head.lineTo(0.66f * size, 0.16f * size);
        head.lineTo(0.66f * size, 0.44f * size);
        head.close();
        canvas.drawPath(head, p);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public View getView() {
        return root;
    }

    @Override
    public void reset() {
        // Rebuilds from the in-memory settings and fresh theme colours. Storage is not re-read.
        buildLayout();
    }

    /**
     * Gives every row a new rounded background, using selectedColor for the chosen index and
     * transparent for the rest. An index outside the array leaves every row transparent.
     */
    public final void highlightSelected(LinearLayout[] optionViews, int selectedIndex) {
        for (int i = 0; i < optionViews.length; i++) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(i == selectedIndex ? selectedColor : Color.TRANSPARENT);
            bg.setCornerRadius(com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(8));
            optionViews[i].setBackground(bg);
        }
    }

    /**
     * Called after each stored change, and does nothing when no listener is set.
     */
    public final void notifyChanged() {
        if (listener != null) listener.onChanged();
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    /**
     * The gate may be set or replaced at any time, because the map type callback reads the field
     * when a row is picked.
     */
    public void setSelectionGate(java.util.function.BooleanSupplier gate) {
        this.selectionGate = gate;
    }
}
