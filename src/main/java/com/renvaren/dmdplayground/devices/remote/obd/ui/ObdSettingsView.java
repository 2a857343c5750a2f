/*
 * Builds the OBD alert settings screen into a caller-supplied LinearLayout: a battery section with
 * three toggles, and a coolant section with a toggle, a numeric limit field and two more toggles,
 * each section closed by a hint footer. Every control reads its starting value from an
 * ObdAlertSettings owned by this object, writes changes straight back to it, and then notifies the
 * SettingsListener: battery controls call onPrimaryChanged and coolant controls call
 * onSecondaryChanged. build must run first because it resolves the theme colors that the limit row
 * and the bolt and speaker icons read from fields. The coolant limit is kept in Celsius and
 * converted only for display and parsing.
 */
package com.renvaren.dmdplayground.devices.remote.obd.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.alerts.ObdAlertSettings;
import com.renvaren.dmdplayground.StringIds;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.StyledEditText;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.utils.UnitUtils;

/**
 * Pure Java builder for OBD alert settings UI.
 * Builds the battery and coolant temperature alert settings sections.
 */
public final class ObdSettingsView {

    /**
     * Callback split by section, so the host can react to battery changes and coolant changes
     * separately; it fires only after the new value has been written to alertSettings.
     */
    public interface SettingsListener {
        void onPrimaryChanged();
        void onSecondaryChanged();
    }

    /**
     * Used for views, resources and strings; every row built here is created against this context.
     */
    public final Context context;
    /**
     * Created per view in the constructor and shared by every toggle and by the limit field, so
     * all reads and writes of the alert settings go through this one instance.
     */
    public final ObdAlertSettings alertSettings;
    /**
     * Invoked from every change handler without a null check, so it must be non-null before any
     * control is touched.
     */
    public final SettingsListener listener;
    /**
     * Read once at construction; it only selects which title and summary strings the two warning
     * rows show, and does not change which settings they write.
     */
    public final boolean premium;

    // Color fields (populated during build)
    public int iconColor;
    public int titleColor;
    public int textColor;

    /**
     * Holds no views; nothing is built until build is called with a parent.
     */
    public ObdSettingsView(Context context, SettingsListener listener) {
        this.context = context;
        this.alertSettings = new ObdAlertSettings(context);
        this.listener = listener;
        this.premium = LicenseChecker.isMdt781Device();
    }

    /**
     * Build all alert settings UI components and add to the parent layout.
     */
    public void build(LinearLayout parent) {
        // Color resolution
        iconColor = AppTheme.accent();
        // Colors are resolved at build time rather than in the constructor, so a build run after a
        // theme change picks up the current palette.
        titleColor = AppTheme.textPrimary();
        textColor = AppTheme.textSecondary();

        // This order matters: both sections create icons and text that read iconColor, titleColor
        // and textColor, and before this method runs those int fields are still 0, which is a
        // fully transparent color.
        buildAlertsSection(parent);
        buildDisplaySection(parent);
    }

    // ------------------------------------------------------------------
    // Section 1: Battery alerts
    // ------------------------------------------------------------------

    public final void buildAlertsSection(LinearLayout parent) {
        // Section header
        parent.addView(SettingsRowFactory.createTitleText(context, context.getString(StringIds.battery_alerts_header)));

        // Battery alert toggle
        ThemeToggle alertsSwitch = new ThemeToggle(context, alertSettings.isBatteryAlertEnabled());
        // Each battery toggle persists its new state before notifying, so a listener that reads
        // alertSettings sees the updated value.
        alertsSwitch.setListener(isChecked -> {
            alertSettings.setBatteryAlertEnabled(isChecked);
            listener.onPrimaryChanged();
        });
        parent.addView(SettingsRowFactory.createActionRow(context,
                context.getString(StringIds.battery_alert_title),
                context.getString(StringIds.battery_alert_summary),
                new BitmapDrawable(context.getResources(), createBatteryIcon(DisplayUtils.getScaledPx(40), iconColor)),
                alertsSwitch));

        // Warning toggle (title and summary depend on the license)
        ThemeToggle warningsSwitch = new ThemeToggle(context, alertSettings.isBatteryWarningEnabled());
        warningsSwitch.setListener(isChecked -> {
            alertSettings.setBatteryWarningEnabled(isChecked);
            listener.onPrimaryChanged();
        });
        // Only the wording depends on premium; the toggle still reads and writes the battery
        // warning setting in both cases.
        parent.addView(SettingsRowFactory.createActionRow(context,
                context.getString(premium ? StringIds.warning_title_premium : StringIds.warning_title),
                context.getString(premium ? StringIds.battery_warning_summary_premium : StringIds.battery_warning_summary),
                createBoltIcon(),
                warningsSwitch));

        // Sound alert toggle
        ThemeToggle voiceSwitch = new ThemeToggle(context, alertSettings.isBatterySoundEnabled());
        voiceSwitch.setListener(isChecked -> {
            alertSettings.setBatterySoundEnabled(isChecked);
            listener.onPrimaryChanged();
        });
        parent.addView(SettingsRowFactory.createActionRow(context,
                context.getString(StringIds.sound_alert_title),
                context.getString(StringIds.sound_alert_summary),
                createSpeakerIcon(),
                voiceSwitch));

        // Section footer
        parent.addView(SettingsRowFactory.createHintText(context, context.getString(StringIds.battery_alerts_footer), DisplayUtils.getScaledPx(4)));
    }

    // ------------------------------------------------------------------
    // Section 2: Coolant temperature alerts
    // ------------------------------------------------------------------

    public final void buildDisplaySection(LinearLayout parent) {
        // Section header
        parent.addView(SettingsRowFactory.createTitleText(context, context.getString(StringIds.coolant_alerts_header)));

        // Overheating alert toggle
        ThemeToggle tempSwitch = new ThemeToggle(context, alertSettings.isCoolantAlertEnabled());
        // Coolant controls report through onSecondaryChanged, unlike the battery rows above, so
        // the host can tell the two sections apart.
        tempSwitch.setListener(isChecked -> {
            alertSettings.setCoolantAlertEnabled(isChecked);
            listener.onSecondaryChanged();
        });
        parent.addView(SettingsRowFactory.createActionRow(context,
                context.getString(StringIds.coolant_alert_title),
                context.getString(StringIds.coolant_alert_summary),
                new BitmapDrawable(context.getResources(), createThermometerIcon(DisplayUtils.getScaledPx(40), iconColor)),
                tempSwitch));

        // Limit field
        parent.addView(createLimitInput());

        // Warning toggle (title and summary depend on the license)
        ThemeToggle warningsSwitch = new ThemeToggle(context, alertSettings.isCoolantWarningEnabled());
        warningsSwitch.setListener(isChecked -> {
            alertSettings.setCoolantWarningEnabled(isChecked);
            listener.onSecondaryChanged();
        });
        parent.addView(SettingsRowFactory.createActionRow(context,
                context.getString(premium ? StringIds.warning_title_premium : StringIds.warning_title),
                context.getString(premium ? StringIds.coolant_warning_summary_premium : StringIds.coolant_warning_summary),
                createBoltIcon(),
                warningsSwitch));

        // Sound warning
        ThemeToggle voiceSwitch = new ThemeToggle(context, alertSettings.isCoolantSoundEnabled());
        voiceSwitch.setListener(isChecked -> {
            alertSettings.setCoolantSoundEnabled(isChecked);
            listener.onSecondaryChanged();
        });
        parent.addView(SettingsRowFactory.createActionRow(context,
                context.getString(StringIds.sound_alert_title),
                context.getString(StringIds.sound_alert_summary),
                createSpeakerIcon(),
                voiceSwitch));

        // Section footer
        parent.addView(SettingsRowFactory.createHintText(context, context.getString(StringIds.coolant_alerts_footer), DisplayUtils.getScaledPx(4)));
    }

    // ------------------------------------------------------------------
    // Coolant limit helpers
    // ------------------------------------------------------------------

    public final LinearLayout createLimitInput() {
        // The unit label and the range subtitle below are computed once here, so they reflect the
        // unit in effect when the row is built, while parseTemperature queries the unit again on
        // every keystroke.
        UnitUtils tempUnitUtils = UnitUtils.getInstance();

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppTheme.surface());
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        container.setBackground(bg);
        container.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12));

        // Full width with 4 scaled px above and below, so the rounded card lines up with the
        // surrounding action rows.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        containerParams.setMargins(0, DisplayUtils.getScaledPx(4), 0, DisplayUtils.getScaledPx(4));
        container.setLayoutParams(containerParams);

        // Title
        TextView limitTitle = new TextView(context);
        limitTitle.setText(StringIds.coolant_limit_title);
        limitTitle.setTextColor(titleColor);
        limitTitle.setTextSize(16f);
        limitTitle.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(limitTitle);
        container.addView(limitTitle);

        // Subtitle with the allowed range (60-150 C, shown in the preferred unit)
        TextView subtitle = new TextView(context);
        // These bounds must match the 60 to 150 check in parseTemperature; the text only shows the
        // range, and that check is what enforces it.
        subtitle.setText(context.getString(StringIds.coolant_limit_range,
                tempUnitUtils.formatTemperature(60.0), tempUnitUtils.formatTemperature(150.0)));
        subtitle.setTextColor(textColor);
        subtitle.setTextSize(15f);
        subtitle.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(subtitle);
        subtitle.setPadding(0, DisplayUtils.getScaledPx(4), 0, DisplayUtils.getScaledPx(10));
        container.addView(subtitle);

        // Input field with unit suffix
        StyledEditText inputField = new StyledEditText(context);
        // A plain number class with no signed or decimal flag, so the keyboard offers digits only
        // and parseTemperature sees whole numbers.
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputField.setSingleLine(true);
        inputField.setTextColor(titleColor);
        inputField.setTextSize(16f);
        inputField.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(inputField);
        inputField.setPadding(DisplayUtils.getScaledPx(10), DisplayUtils.getScaledPx(10), DisplayUtils.getScaledPx(10), DisplayUtils.getScaledPx(10));
        inputField.setMinHeight(DisplayUtils.getScaledPx(48));

        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(AppTheme.surface());
        inputBg.setCornerRadius(DisplayUtils.getScaledPx(8));
        inputBg.setStroke(DisplayUtils.getScaledPx(1), AppTheme.border());
        inputField.setBackground(inputBg);

        // Set current value in the user's preferred unit
        inputField.setText(getFormattedTemperature());

        // Save valid values as they are typed
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Partial input is ignored rather than saved: typing 95 in Celsius passes through
                // 9, which parses to -1 and is skipped, before 95 is stored. The inequality check
                // skips redundant writes and callbacks, including when the focus or Done handlers
                // rewrite the field with the stored value. The initial setText happens before this
                // watcher is attached, so it never triggers a save.
                int parsed = parseTemperature(s.toString());
                if (parsed >= 0 && parsed != alertSettings.getCoolantLimitC()) {
                    alertSettings.setCoolantLimitC(parsed);
                    listener.onSecondaryChanged();
                }
            }
        });

        // When focus leaves, the field is rewritten from the stored Celsius value, discarding any
        // out-of-range or half-typed text so the field never shows a value that was not saved.
        inputField.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                inputField.setText(getFormattedTemperature());
                return;
            }
        });

        // Done normalizes the text the same way and drops focus; returning false leaves the event
        // unconsumed so the framework's default Done handling still runs.
        inputField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                inputField.setText(getFormattedTemperature());
                inputField.clearFocus();
            }
            return false;
        });

        // Wrap input + unit label in a horizontal layout
        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);

        // Zero width with weight 1 makes the input take all space the unit label leaves over, so
        // the label stays pinned at the right edge.
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        );
        inputRow.addView(inputField, inputParams);

        // Unit label (C or F)
        TextView unitLabel = new TextView(context);
        unitLabel.setText(tempUnitUtils.getTemperatureSymbol());
        unitLabel.setTextColor(textColor);
        unitLabel.setTextSize(16f);
        unitLabel.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(unitLabel);
        unitLabel.setPadding(DisplayUtils.getScaledPx(10), 0, 0, 0);
        inputRow.addView(unitLabel);

        container.addView(inputRow);

        return container;
    }

    /**
     * Parses the user-entered temperature string and returns the value in Celsius.
     * If the preferred unit is Fahrenheit, converts F to C before returning.
     * Returns the Celsius value if valid (60-150), or -1 if invalid.
     */
    public final int parseTemperature(String text) {
        // Integer.parseInt throws NumberFormatException for empty text, stray characters or values
        // beyond int range, and each of those cases returns -1, the same result as an out-of-range
        // value.
        int val;
        try {
            val = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }

        // Convert from user's preferred unit to Celsius for storage
        double celsius;
        if (UnitUtils.getInstance().isCelsius()) {
            celsius = val;
        } else {
            // Example in Fahrenheit: 212 gives (212 - 32) * 5 / 9 = 100.0, and 140 gives exactly
            // 60.0, the lowest accepted value.
            celsius = (val - 32) * 5.0 / 9.0;
        }
        // Rounding happens before the range check, so edges are judged on the rounded value: 139 F
        // is 59.44 and rounds to 59, which is rejected, while 302 F is exactly 150 and accepted
        // but 303 F is 150.56, rounds to 151 and is rejected.
        int celsiusInt = (int) Math.round(celsius);

        // Both bounds are inclusive; since -1 is outside this range it can safely serve as the
        // invalid marker that afterTextChanged checks with parsed >= 0.
        if (celsiusInt >= 60 && celsiusInt <= 150) {
            return celsiusInt;
        }
        return -1;
    }

    /**
     * Returns the current limit in Celsius, converted to the user's preferred unit as string.
     */
    public final String getFormattedTemperature() {
        // The limit is always stored in Celsius, and only the displayed text goes through
        // UnitUtils.
        return UnitUtils.getInstance().formatTemperatureValue(alertSettings.getCoolantLimitC());
    }

    // ------------------------------------------------------------------
    // Shared icon helpers
    // ------------------------------------------------------------------

    public final Drawable createBoltIcon() {
        // The bolt is drawn into a fresh square bitmap on each call, so the two warning rows never
        // share a drawable.
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(iconColor);
        paint.setStyle(Paint.Style.FILL);

        float centerX = size / 2f;
        float centerY = size / 2f;
        float boltWidth = size * 0.25f;
        float boltHeight = size * 0.4f;

        // Lightning bolt
        Path bolt = new Path();
        // Six points trace a zigzag within 0.25 of the size on each side of center horizontally
        // and 0.4 vertically; for size 40 the center is (20, 20), boltWidth is 10 and boltHeight
        // is 16, so the path starts at (22, 4) and reaches down to (16, 36).
        bolt.moveTo(centerX + boltWidth * 0.2f, centerY - boltHeight);
        bolt.lineTo(centerX - boltWidth, centerY + boltHeight * 0.2f);
        bolt.lineTo(centerX - boltWidth * 0.1f, centerY + boltHeight * 0.2f);
        bolt.lineTo(centerX - boltWidth * 0.4f, centerY + boltHeight);
        bolt.lineTo(centerX + boltWidth, centerY - boltHeight * 0.2f);
        bolt.lineTo(centerX + boltWidth * 0.1f, centerY - boltHeight * 0.2f);
        bolt.close();

        canvas.drawPath(bolt, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Uses the iconColor field like the bolt, so it also depends on build having resolved colors
     * first.
     */
    public final Drawable createSpeakerIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(iconColor);
        paint.setStyle(Paint.Style.FILL);

        float centerX = size / 2f;
        float centerY = size / 2f;
        // Width and height are both 0.3 of the size; for size 40 that is 12, so the body below
        // spans y 14 to 26 and x 8 to 15.2.
        float speakerWidth = size * 0.3f;
        float speakerHeight = size * 0.3f;

        // Speaker body
        float left = centerX - speakerWidth;
        float top = centerY - speakerHeight / 2;
        float right = left + size * 0.18f;
        float bottom = centerY + speakerHeight / 2;

        // The rectangle is drawn while the paint is still in FILL style; the style is switched to
        // STROKE only afterwards for the waves.
        canvas.drawRect(left, top, right, bottom, paint);

        // Speaker cone
        float coneX = centerX + size * 0.05f;
        Path speaker = new Path();
        speaker.moveTo(right, top);
        speaker.lineTo(coneX, left);
        speaker.lineTo(coneX, centerY + speakerWidth);
        speaker.lineTo(right, bottom);
        speaker.close();

        canvas.drawPath(speaker, paint);

        // Sound waves
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Three concentric arcs around the cone tip with radii of 0.12, 0.19 and 0.26 of the size,
        // 4.8, 7.6 and 10.4 px for size 40; each spans -45 to +45 degrees, which on Android's
        // clockwise angles is the right-facing quarter.
        for (int i = 0; i < 3; i++) {
            float radius = size * (0.12f + i * 0.07f);
            RectF wave = new RectF(
                    coneX - radius,
                    centerY - radius,
                    coneX + radius,
                    centerY + radius
            );
            canvas.drawArc(wave, -45, 90, false, paint);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Static and parameterized by size and color, so it can be called without an instance; the
     * rounded stroke caps and the outline width scale with size.
     */
    public static Bitmap createThermometerIcon(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.06f);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // The stem is centered at 0.42 of the width, left of center, leaving room for the marks on
        // the right; its rect spans plus and minus stemWidth, so setting the corner radius to
        // stemWidth fully rounds both ends.
        float centerX = size * 0.42f;
        float stemTop = size * 0.12f;
        float stemBottom = size * 0.66f;
        float bulbRadius = size * 0.13f;
        float stemWidth = size * 0.08f;

        // Thermometer stem
        canvas.drawRoundRect(
                new RectF(centerX - stemWidth, stemTop, centerX + stemWidth, stemBottom),
                stemWidth, stemWidth, paint
        );

        // Bulb at bottom
        float bulbY = size * 0.74f;
        // The bulb outline is drawn at 0.74 of the height with radius 0.13, overlapping the stem
        // bottom at 0.66 so the two outlines join.
        canvas.drawCircle(centerX, bulbY, bulbRadius, paint);

        // Fill bulb
        paint.setStyle(Paint.Style.FILL);
        // The solid fill uses stemWidth as its radius, smaller than bulbRadius, so a gap remains
        // between the fill and the outline.
        canvas.drawCircle(centerX, bulbY, stemWidth, paint);

        // Mercury line inside stem
        float mercuryTop = size * 0.36f;
        float mercuryBottom = size * 0.72f;
        canvas.drawRect(
                centerX - size * 0.03f, mercuryTop,
                centerX + size * 0.03f, mercuryBottom,
                paint
        );

        // Temperature marks on the right side
        paint.setStyle(Paint.Style.STROKE);
        // Marks sit at 0.22, 0.34 and 0.46 of the size; for size 40 that is y 8.8, 13.6 and 18.4.
        // The paint is back in STROKE here, so they draw as lines using the shared stroke width.
        for (int i = 0; i < 3; i++) {
            float markY = size * (i * 0.12f + 0.22f);
            canvas.drawLine(
                    size * 0.6f, markY,
                    mercuryBottom, markY,
                    paint
            );
        }

        return bitmap;
    }

    /**
     * Static like the thermometer, taking explicit size and color; the round stroke join keeps the
     * body corners smooth at any size.
     */
    public static Bitmap createBatteryIcon(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.07f);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // For size 40 the body spans x 5.6 to 32 and y 12 to 29.6, drawn as an outline 2.8 px
        // wide.
        float left = size * 0.14f;
        float right = size * 0.80f;
        float top = size * 0.30f;
        float bottom = size * 0.74f;

        // Battery body
        float tr = size * 0.07f;
        RectF body = new RectF(left, top, right, bottom);
        canvas.drawRoundRect(body, tr, tr, paint);

        // Terminal on the right side
        paint.setStyle(Paint.Style.FILL);
        // The terminal starts exactly at the body's right edge and is filled, which is why the
        // style changes before it; the same FILL style then applies to the bolt.
        float terminalTop = size * 0.43f;
        float terminalRadius = size * 0.03f;
        RectF terminal = new RectF(right, terminalTop, size * 0.88f, size * 0.61f);
        canvas.drawRoundRect(terminal, terminalRadius, terminalRadius, paint);

        // Charging bolt inside the body
        Path bolt = new Path();
        // The bolt sits inside the body bounds between 0.36 and 0.68 of the height and is filled
        // in the same color as the outline.
        bolt.moveTo(size * 0.5f, size * 0.36f);
        bolt.lineTo(size * 0.36f, size * 0.54f);
        bolt.lineTo(size * 0.47f, size * 0.54f);
        bolt.lineTo(terminalTop, size * 0.68f);
        bolt.lineTo(size * 0.58f, size * 0.49f);
        bolt.lineTo(size * 0.47f, size * 0.49f);
        bolt.close();
        canvas.drawPath(bolt, paint);

        return bitmap;
    }
}
