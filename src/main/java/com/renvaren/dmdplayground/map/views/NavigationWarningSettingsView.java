/*
 * Builds, in code, a full-screen settings page with a header (back button and title) and a
 * scrolling column of three toggle rows. Each row has a small icon drawn onto a bitmap in the
 * current accent color. The constructor creates the root frame and calls buildLayout, which loads
 * theme colors, clears the root and recreates every child view and toggle. The second and third
 * toggles start from MapWarningSettings and write their changes back to it. The first toggle
 * starts from the constructor flag and is only reported through the Listener, and reset rebuilds
 * the page while carrying that first toggle's state across.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.alerts.MapWarningSettings;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;

public class NavigationWarningSettingsView implements Resettable {

    /**
     * Callbacks for the host. The toggle callbacks come from listeners that are set again on every
     * rebuild.
     */
    public interface Listener {
        void onBack();
        void onPrimaryToggled(boolean on);
        void onTertiaryToggled(boolean on);
    }

    public final Context context;
    public final MapWarningSettings settings;
    /**
     * May stay null, so every callback site checks it first. The lambdas read this field when they
     * run, so a listener set after construction or after reset still receives events.
     */
    public Listener listener;

    public final FrameLayout rootLayout;
    public ThemeToggle primaryToggle;
    public ThemeToggle secondaryToggle;
    public ThemeToggle tertiaryToggle;

    /**
     * Read once at construction. It only chooses which title and summary strings the third row
     * shows, so a change in license state needs a new instance.
     */
    public final boolean licensed;
    public final boolean defaultEnabled;

    public int accentColor, labelColor, dividerColor, backgroundColor;

    public NavigationWarningSettingsView(Context context, boolean defaultEnabled) {
        this.context = context;
        settings = new MapWarningSettings(context);
        licensed = LicenseChecker.isMdt781Device();
        this.defaultEnabled = defaultEnabled;

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The root must exist before this call, since buildLayout clears it and refills it.
        buildLayout();
    }

    /**
     * Can run more than once. Colors are reloaded first so the text and icons pick up the current
     * theme, and the root is emptied before new views are added; all three toggle fields are
     * replaced each time.
     */
    private void buildLayout() {
        loadColors();
        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(backgroundColor);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        column.addView(createHeaderRow());

        FadingScrollView scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // A zero height with weight 1 lets the scroll view take the height left below the header
        // row, and fillViewport stretches short content to that height.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        scrollView.setFillViewport(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(DisplayUtils.getPadding(), DisplayUtils.getScaledPx(8),
                DisplayUtils.getPadding(), DisplayUtils.getScaledPx(16));

        // Section header
        TextView sectionHeader = new TextView(context);
        sectionHeader.setText(ResourceIds2.sectionTitle);
        sectionHeader.setTextColor(accentColor);
        sectionHeader.setTextSize(DisplayUtils.applyScale(15f));
        sectionHeader.setTypeface(getTypeface());
        FontLoader.applyTextFlags(sectionHeader);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(0, DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(12));
        sectionHeader.setLayoutParams(headerParams);
        SettingsRowFactory.applyHorizontalPadding(sectionHeader);
        content.addView(sectionHeader);

        // Primary toggle
        primaryToggle = new ThemeToggle(context, defaultEnabled);
        // This class does not store this value, and a rebuild sets it back to defaultEnabled
        // unless reset restores it.
        primaryToggle.setListener(on -> {
            if (listener != null) listener.onPrimaryToggled(on);
        });
        content.addView(createToggleRow(
                context.getString(ResourceIds2.primaryOptionTitle),
                context.getString(ResourceIds2.primaryOptionSummary),
                createSoundIcon(),
                primaryToggle));

        // Nav-mid reminder toggle, persisted directly to the settings
        secondaryToggle = new ThemeToggle(context, settings.isNavMidReminder());
        // Each new state goes straight to the settings object, and no listener callback is made
        // for this row.
        secondaryToggle.setListener(settings::setNavMidReminder);
        content.addView(createToggleRow(
                context.getString(ResourceIds2.navMidReminderTitle),
                context.getString(ResourceIds2.navMidReminderSummary),
                createSoundIcon(),
                secondaryToggle));

        // Nav flash toggle: persisted immediately and reported to the listener.
        // Title and description depend on the license state.
        String flashTitle = licensed
                ? context.getString(ResourceIds2.navFlashTitleLicensed)
                : context.getString(ResourceIds2.navFlashTitleUnlicensed);
        String flashDesc = licensed
                ? context.getString(ResourceIds2.navFlashSummaryLicensed)
                : context.getString(ResourceIds2.navFlashSummaryUnlicensed);
        // The start state comes from stored settings, so a rebuild shows the last saved value
        // without any restore step.
        tertiaryToggle = new ThemeToggle(context, settings.isNavFlash());
        // The value is stored before the host is told, so a listener that reads the settings sees
        // the new value.
        tertiaryToggle.setListener(on -> {
            settings.setNavFlash(on);
            if (listener != null) listener.onTertiaryToggled(on);
        });
        content.addView(createToggleRow(
                flashTitle,
                flashDesc,
                createCheckIcon(),
                tertiaryToggle));

        scrollView.addView(content);
        column.addView(scrollView);
        rootLayout.addView(column);
    }

    /**
     * Returns a filled six-point polygon in the accent color, centered in a square bitmap. The
     * colors must already be loaded, which buildLayout does before it creates any rows.
     */
    private Drawable createCheckIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.FILL);

        float s = size, cx = s / 2f, cy = s / 2f;

        // For a 40 px square, cx = cy = 20, w = 10 and h = 16, so the shape spans x from 10 to 30
        // and y from 4 to 36.
        float w = s * 0.25f, h = s * 0.40f;

        // filled zig-zag bolt shape
        Path check = new Path();
        // With those numbers the points are (22,4), (10,23.2), (19,23.2), (16,36), (30,16.8) and
        // (21,16.8), and close() joins the last point back to the start.
        check.moveTo(cx + w * 0.2f, cy - h);
        check.lineTo(cx - w, cy + h * 0.2f);
        check.lineTo(cx - w * 0.1f, cy + h * 0.2f);
        check.lineTo(cx - w * 0.4f, cy + h);
        check.lineTo(cx + w, cy - h * 0.2f);
        check.lineTo(cx + w * 0.1f, cy - h * 0.2f);
        check.close();

        canvas.drawPath(check, paint);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    private LinearLayout createHeaderRow() {
        LinearLayout row = new LinearLayout(context);
        UiStyles.styleBar(row);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backButton);
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onBack();
        });
        row.addView(backButton);

        TextView title = new TextView(context);
        title.setText(ResourceIds2.screenTitle);
        title.setTextColor(labelColor);
        title.setTextSize(DisplayUtils.applyScale(18f));
        title.setTypeface(getTypeface());
        FontLoader.applyTextFlags(title);
        title.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        // A zero width with weight 1 makes the title take all the width the back button leaves.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(title);

        return row;
    }

    /**
     * The icon is a stroked outline, not a fill. At 40 px the stroke is 2.8 px wide with round
     * caps and joins.
     */
    private Drawable createSoundIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.07f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float s = size;
        // The center sits left of the middle (15.2 at 40 px) to leave room for the arcs on the
        // right.
        float cx = s * 0.38f, cy = s / 2f;

        float speakerHalfH = s * 0.13f;
        float speakerW = s * 0.14f;

        Path trapezoid = new Path();
        // At 40 px, speakerHalfH is 5.2 and speakerW is 5.6. The narrow part runs from x 9.6 to
        // 16.88 at a half-height of 5.2, and the wide end at x 24.16 reaches 11.44 above and below
        // the center.
        float bodyRight = cx + speakerW * 1.6f;
        trapezoid.moveTo(cx - speakerW, cy - speakerHalfH);
        trapezoid.lineTo(cx + speakerW * 0.3f, cy - speakerHalfH);
        trapezoid.lineTo(bodyRight, cy - speakerHalfH * 2.2f);
        trapezoid.lineTo(bodyRight, cy + speakerHalfH * 2.2f);
        trapezoid.lineTo(cx + speakerW * 0.3f, cy + speakerHalfH);
        trapezoid.lineTo(cx - speakerW, cy + speakerHalfH);
        trapezoid.close();
        canvas.drawPath(trapezoid, paint);

        float wx = cx + speakerW * 2.2f;
        float arcW = s * 0.10f;
        RectF arc1 = new RectF(
                wx - arcW, cy - speakerW, wx + arcW, cy + speakerW);
        // Angles are in degrees clockwise from the positive x axis, so starting at -50 and
        // sweeping 100 gives an arc that bulges toward the right. Passing false draws no lines to
        // the center. At 40 px, wx is 27.52 and this oval spans x 23.52 to 31.52 and y 14.4 to
        // 25.6.
        canvas.drawArc(arc1, -50, 100, false, paint);

        // This is the larger outer arc, drawn with the same angles. At 40 px it spans x 25.92 to
        // 36.32 and y 9.6 to 30.4.
        RectF arc2 = new RectF(
                wx - s * 0.04f, cy - s * 0.26f, wx + s * 0.22f, cy + s * 0.26f);
        canvas.drawArc(arc2, -50, 100, false, paint);

        return new BitmapDrawable(context.getResources(), bmp);
    }

    private LinearLayout createToggleRow(String title, String description, Drawable icon, ThemeToggle toggle) {
        return SettingsRowFactory.createActionRow(context, title, description, icon, toggle);
    }

    private Typeface getTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }

    private void loadColors() {
        // Each color comes from ThemeManager.resolveColor, given a fixed ARGB constant and a theme
        // color. This runs at the start of every build, so a theme change takes effect on reset.
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        labelColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        dividerColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * This changes only the visible toggle and writes nothing to settings.
     */
    public void setPrimaryChecked(boolean on) {
        if (primaryToggle != null) {
            primaryToggle.setOn(on);
        }
    }

    @Override
    public void reset() {
        // buildLayout replaces primaryToggle with one set to defaultEnabled, so the current state
        // must be read first. The null branch falls back to defaultEnabled.
        boolean primaryState = primaryToggle != null ? primaryToggle.isOn() : defaultEnabled;
        buildLayout();
        // Restore primary toggle state after rebuild
        if (primaryToggle != null) {
            primaryToggle.setOn(primaryState);
        }
    }

    public View getRootLayout() {
        return rootLayout;
    }
}
