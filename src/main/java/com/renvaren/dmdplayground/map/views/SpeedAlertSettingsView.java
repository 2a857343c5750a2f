/*
 * Builds a speed-alert settings screen entirely in code inside one FrameLayout: a header bar with
 * a back button and title, then a weighted scroll area holding two section headings and three
 * toggle rows. Each toggle starts from the value stored in a MapWarningSettings instance, writes
 * every change back to it, and then forwards the change to an optional listener. Theme colors are
 * resolved at the start of each build, and reset() tears down and rebuilds the whole child tree so
 * theme and stored values are picked up again. Row icons are drawn at runtime into square bitmaps
 * 40 scaled pixels wide.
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.alerts.MapWarningSettings;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;

/**
 * Implementing Resettable lets an owner ask for a full rebuild through reset() without holding on
 * to the child views.
 */
public class SpeedAlertSettingsView implements Resettable {

    public final Context context;
    public final FrameLayout container;
    /**
     * Created once per instance; every toggle reads its initial state from this object and writes
     * changes straight back to it.
     */
    public final MapWarningSettings alerts;

    /**
     * Fixed at construction and not recomputed by reset(); it only chooses which title and
     * description strings the flash row shows.
     */
    public final boolean metric;

    /**
     * Overwritten by initColors at the start of every build, so icons and text created later in
     * that build use the current theme values.
     */
    public int accentColor;
    public int headerTextColor;
    public int dividerColor;
    public int backgroundColor;

    /**
     * Replaced with new instances on every build, so references to earlier toggles go stale after
     * reset().
     */
    public ThemeToggle switchOne;
    public ThemeToggle switchTwo;

    public ThemeToggle switchThree;
    /**
     * May be null; each callback site checks for null first, so toggles still persist their state
     * before a listener is attached.
     */
    public SettingsPanelListener listener;

    public SpeedAlertSettingsView(Context context) {
        this.context = context;
        this.alerts = new MapWarningSettings(context);

        this.metric = LicenseChecker.isMdt781Device();

        // The container must exist before buildLayout runs, because that method clears it and then
        // fills it.
        container = new FrameLayout(context);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        buildLayout();
    }

    private void buildLayout() {
        initColors();
        // Clearing first keeps repeated builds from reset() from stacking duplicate screens inside
        // the container.
        container.removeAllViews();
        container.setBackgroundColor(backgroundColor);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mainLayout.addView(createHeader());

        FadingScrollView scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Zero height with weight 1 makes the scroll view take exactly the space left below the
        // header.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        scrollParams.weight = 1;
        scrollView.setLayoutParams(scrollParams);
        // fillViewport stretches short content to at least the visible height.
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(
                DisplayUtils.getPadding(),
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getPadding(),
                DisplayUtils.getScaledPx(16));

        TextView speedWarningHeader = new TextView(context);
        speedWarningHeader.setText(ResourceIds2.speedDisplayHeader);
        speedWarningHeader.setTextColor(accentColor);
        speedWarningHeader.setTextSize(DisplayUtils.applyScale(15));
        speedWarningHeader.setTypeface(getTypeface());
        FontLoader.applyTextFlags(speedWarningHeader);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(0, DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(12));
        speedWarningHeader.setLayoutParams(headerParams);
        SettingsRowFactory.applyHorizontalPadding(speedWarningHeader);
        contentLayout.addView(speedWarningHeader);

        // Reading the stored value on every build means a rebuild shows what was last saved, not
        // the previous toggle's state.
        switchOne = new ThemeToggle(context, alerts.isSpeedShow());
        switchOne.setListener(isChecked -> {
            // The setting is saved before the listener runs, so a listener that reads alerts sees
            // the new value.
            alerts.setSpeedShow(isChecked);
            if (listener != null) {
                listener.onFirstToggled(isChecked);
            }
        });

        LinearLayout speedShowRow = createSettingRow(
                context.getString(ResourceIds2.speedShowTitle),
                context.getString(ResourceIds2.speedShowDescription),
                createSpeedIcon(),
                switchOne);
        contentLayout.addView(speedShowRow);

        TextView warningHeader = new TextView(context);
        warningHeader.setText(ResourceIds2.speedWarningHeader);
        warningHeader.setTextColor(accentColor);
        warningHeader.setTextSize(DisplayUtils.applyScale(15));
        warningHeader.setTypeface(getTypeface());
        FontLoader.applyTextFlags(warningHeader);

        LinearLayout.LayoutParams warningHeaderParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        warningHeaderParams.setMargins(0, DisplayUtils.getScaledPx(20), 0, DisplayUtils.getScaledPx(12));
        warningHeader.setLayoutParams(warningHeaderParams);
        SettingsRowFactory.applyHorizontalPadding(warningHeader);
        contentLayout.addView(warningHeader);

        // The metric flag selects the unit-specific strings; the toggle and stored setting are the
        // same in both cases.
        String speedTitle = metric ?
                context.getString(ResourceIds2.speedFlashTitleMetric) :
                context.getString(ResourceIds2.speedFlashTitleImperial);

        String speedSubtitle = metric ?
                context.getString(ResourceIds2.speedFlashDescriptionMetric) :
                context.getString(ResourceIds2.speedFlashDescriptionImperial);

        switchTwo = new ThemeToggle(context, alerts.isSpeedFlash());
        switchTwo.setListener(isChecked -> {
            alerts.setSpeedFlash(isChecked);
            if (listener != null) {
                listener.onSecondToggled(isChecked);
            }
        });

        LinearLayout speedOverRow = createSettingRow(
                speedTitle,
                speedSubtitle,
                createArrowIcon(),
                switchTwo);
        contentLayout.addView(speedOverRow);


        switchThree = new ThemeToggle(context, alerts.isSpeedVoice());
        switchThree.setListener(isChecked -> {
            alerts.setSpeedVoice(isChecked);
            if (listener != null) {
                listener.onThirdToggled(isChecked);
            }
        });

        LinearLayout speedOverVoiceRow = createSettingRow(
                context.getString(ResourceIds2.speedVoiceTitle),
                context.getString(ResourceIds2.speedVoiceDescription),
                createVolumeIcon(),
                switchThree);
        contentLayout.addView(speedOverVoiceRow);

        // Content goes into the scroll view, the scroll view into the main column, and the column
        // into the container last.
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        container.addView(mainLayout);
    }


    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        UiStyles.styleBar(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backButton);
        // The view does no navigation itself; without a listener the back button does nothing.
        backButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackClicked();
            }
        });
        header.addView(backButton);

        TextView titleView = new TextView(context);
        titleView.setText(ResourceIds2.speedAlertsTitle);
        titleView.setTextColor(headerTextColor);
        titleView.setTextSize(DisplayUtils.applyScale(18));
        titleView.setTypeface(getTypeface());
        FontLoader.applyTextFlags(titleView);
        titleView.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);

        // Zero width with weight 1 lets the title fill the row after the back button.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.weight = 1;
        titleView.setLayoutParams(titleParams);
        header.addView(titleView);

        return header;
    }

    /**
     * Thin wrapper so all three rows share the factory's layout and pass the toggle as the
     * trailing control.
     */
    private LinearLayout createSettingRow(String title, String description,
                                          Drawable drawable, ThemeToggle toggle) {
        return SettingsRowFactory.createActionRow(context, title, description, drawable, toggle);
    }

    // Filled zig-zag bolt shape in the accent color
    private Drawable createArrowIcon() {
        // For a 40 px bitmap: center 20, arrowLength 10, arrowHeight 16, so the path visits
        // (22,4), (10,23.2), (19,23.2), (16,36), (30,16.8), (21,16.8) and closes back to the top
        // point.
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.FILL);

        float centerX = size / 2f;
        float centerY = size / 2f;
        float arrowLength = size * 0.25f;
        float arrowHeight = size * 0.4f;

        Path arrowPath = new Path();
        arrowPath.moveTo(centerX + arrowLength * 0.2f, centerY - arrowHeight);
        arrowPath.lineTo(centerX - arrowLength, centerY + arrowHeight * 0.2f);
        arrowPath.lineTo(centerX - arrowLength * 0.1f, centerY + arrowHeight * 0.2f);
        arrowPath.lineTo(centerX - arrowLength * 0.4f, centerY + arrowHeight);

        arrowPath.lineTo(centerX + arrowLength, centerY - arrowHeight * 0.2f);
        arrowPath.lineTo(centerX + arrowLength * 0.1f, centerY - arrowHeight * 0.2f);

        arrowPath.close();

        canvas.drawPath(arrowPath, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // Speed-limit sign: red ring, white face and a centered "50" label
    public final Drawable createSpeedIcon() {
        // Unlike the other icons it uses fixed colors, so theme changes do not alter it. At 40 px
        // the outer circle has radius 16 and the inner 12, leaving a 4 px ring.
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFE53935);
        canvas.drawCircle(center, center, size * 0.4f, paint);

        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(center, center, size * 0.3f, paint);

        paint.setColor(0xFF000000);
        paint.setTextSize(size * 0.34f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(FontLoader.getBoldSans());

        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative and descent positive, so this shifts the baseline down by half the
        // glyph box; e.g. ascent -10 and descent 3 give textY = 20 + 3.5 = 23.5.
        float textY = center - (fm.ascent + fm.descent) / 2f;
        canvas.drawText("50", center, textY, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // Speaker body and cone with three sound-wave arcs
    private Drawable createVolumeIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.FILL);

        float center = size / 2f;

        // At 40 px the body spans x 8 to 15.2 and y 14 to 26; the cone then flares from the body's
        // right edge to x 22, reaching y 8 to 32.
        float bodyLeft = center - size * 0.30f;
        float bodyTop = center - size * 0.15f;
        float bodyRight = bodyLeft + size * 0.18f;
        float bodyBottom = center + size * 0.15f;

        canvas.drawRect(bodyLeft, bodyTop, bodyRight, bodyBottom, paint);

        Path conePath = new Path();
        float coneStart = bodyRight;
        float coneEnd = center + size * 0.05f;
        conePath.moveTo(coneStart, bodyTop);
        conePath.lineTo(coneEnd, center - size * 0.30f);
        conePath.lineTo(coneEnd, center + size * 0.30f);
        conePath.lineTo(coneStart, bodyBottom);
        conePath.close();

        canvas.drawPath(conePath, paint);

        // The same paint is reused for the arcs, so only the style, width and cap change and the
        // accent color carries over.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        for (int i = 0; i < 3; i++) {
            // Radii are 0.12, 0.19 and 0.26 of size (4.8, 7.6, 10.4 px at 40), all centered on the
            // cone tip; a start of -45 and sweep of 90 degrees draw the arc facing right.
            float arcRadius = size * (0.12f + i * 0.07f);
            RectF arcRect = new RectF(
                    coneEnd - arcRadius, center - arcRadius,
                    coneEnd + arcRadius, center + arcRadius);
            canvas.drawArc(arcRect, -45, 90, false, paint);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Typeface getTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }

    private void initColors() {
        // Each color pairs a fixed value with a ThemeManager value through resolveColor, and runs
        // on every build so reset() picks up theme changes.
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        headerTextColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        dividerColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
    }

    @Override
    public void reset() {
        buildLayout();
    }

    /**
     * The same container is returned across resets; only its children are replaced.
     */
    public View getView() {
        return container;
    }

    public void setListener(SettingsPanelListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks map to rows by display order: first is the speed display row, second the flash
     * row, third the voice row, regardless of declaration order.
     */
    public interface SettingsPanelListener {
        void onBackClicked();
        void onFirstToggled(boolean isChecked);
        void onThirdToggled(boolean isChecked);
        void onSecondToggled(boolean isChecked);
    }

}
