/*
 * Renders a weather summary card from values in a private SharedPreferences store: a gradient
 * background, a canvas-drawn icon, current temperature, condition, location, up to four hourly
 * items, and high, low, humidity and sunset lines. The constructor builds the whole view tree
 * once, and updateViews then re-reads the store and refills it on construction, on window attach,
 * on reset, on reload and when the expanded state changes. Two flags, isExpanded and isCollapsed,
 * decide through applyLayoutState which parts show and how the hourly items are oriented. The
 * nested WeatherIconView draws a sun, moon, cloud, rain, snow or bolt from a numeric weather code
 * with one shared Paint.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.UnitUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherCardView implements Lifecycle {

    /**
     * Colours for the arrowed high and low lines and for the dimmer secondary text in the right
     * column.
     */
    private static final int TEXT_WHITE   = 0xFFFFFFFF;
    private static final int TEXT_SUBTLE  = 0x99FFFFFF;
    private static final int TEXT_HIGH    = 0xFFFF8A5C;
    private static final int TEXT_LOW     = 0xFF6FB6FF;

    /**
     * Every view field is created once in the constructor and only has its content, visibility or
     * layout changed afterwards.
     */
    public final Context           context;
    public final FrameLayout       root;
    public final GradientDrawable  bgDrawable;

    public final LinearLayout      mainRow;
    public final WeatherIconView   weatherIcon;

    public final TextView          tvTemperature;
    public final TextView          tvCondition;
    public final TextView          tvLocationName;

    public final LinearLayout      hourlyRow;

    public final TextView          tvHigh;
    public final TextView          tvLow;
    public final TextView          tvHumidity;
    public final TextView          tvSunset;

    public final LinearLayout      rightColumn;
    public final TextView          tvUnavailable;
    /**
     * No code here writes to this store; the card only reads keys such as fetch_time, temperature,
     * daily_code, weather_code and hourly_forecast_json from it.
     */
    public final SharedPreferences prefs;

    public interface OnCardClickListener {
        void onCardClick();
    }

    /**
     * When null, a tap on the card does nothing.
     */
    public OnCardClickListener     clickListener;
    /**
     * Expanded wins over collapsed: compact mode needs isCollapsed true and isExpanded false.
     */
    public boolean                 isExpanded = false;
    public boolean                 isCollapsed = false;

    /**
     * Views are added in display order, so the row reads icon, left column, hourly row, right
     * column, with the unavailable message stacked over the row in the FrameLayout.
     */
    public WeatherCardView(Context context) {
        this.context = context;
        this.prefs   = context.getSharedPreferences("WeatherDetailData", Context.MODE_PRIVATE);

        root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Code -1 and day give the neutral palette until updateViews sets the real colours.
        bgDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                scaledBackgroundColors(-1, false));
        bgDrawable.setCornerRadius(DisplayUtils.getScaledPx(12));
        root.setBackground(bgDrawable);

        // Main horizontal row
        mainRow = new LinearLayout(context);
        mainRow.setOrientation(LinearLayout.HORIZONTAL);
        mainRow.setGravity(Gravity.CENTER_VERTICAL);
        mainRow.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int hPad = DisplayUtils.getScaledPx(14);
        int vPad = DisplayUtils.getScaledPx(8);
        mainRow.setPadding(hPad, vPad, hPad, vPad);
        root.addView(mainRow);

        // Weather icon — drawn on Canvas
        weatherIcon = new WeatherIconView(context);
        int iconSize = DisplayUtils.getScaledPx(52);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconLp.rightMargin = DisplayUtils.getScaledPx(14);
        iconLp.gravity = Gravity.CENTER_VERTICAL;
        weatherIcon.setLayoutParams(iconLp);
        mainRow.addView(weatherIcon);

        // Left: location, temperature, condition
        LinearLayout leftCol = new LinearLayout(context);
        leftCol.setOrientation(LinearLayout.VERTICAL);
        leftCol.setGravity(Gravity.CENTER_VERTICAL);

        // The shared cap keeps long location or condition text ellipsized instead of squeezing the
        // hourly row.
        int sideTextMaxWidth = DisplayUtils.getScaledPx(150);

        tvLocationName = new TextView(context);
        tvLocationName.setTextColor(0xCCFFFFFF);
        tvLocationName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15f));
        tvLocationName.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(tvLocationName);
        tvLocationName.setSingleLine(true);
        tvLocationName.setEllipsize(TextUtils.TruncateAt.END);
        tvLocationName.setMaxWidth(sideTextMaxWidth);
        tvLocationName.setIncludeFontPadding(false);
        leftCol.addView(tvLocationName);

        tvTemperature = new TextView(context);
        tvTemperature.setTextColor(TEXT_WHITE);
        tvTemperature.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(42f));
        tvTemperature.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(tvTemperature);
        tvTemperature.setSingleLine(true);
        tvTemperature.setIncludeFontPadding(false);
        leftCol.addView(tvTemperature);

        tvCondition = new TextView(context);
        tvCondition.setTextColor(0xCCFFFFFF);
        tvCondition.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(16f));
        tvCondition.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(tvCondition);
        tvCondition.setSingleLine(true);
        tvCondition.setEllipsize(TextUtils.TruncateAt.END);
        tvCondition.setMaxWidth(sideTextMaxWidth);
        tvCondition.setIncludeFontPadding(false);
        leftCol.addView(tvCondition);

        mainRow.addView(leftCol);

        // Center: hourly forecast row
        hourlyRow = new LinearLayout(context);
        hourlyRow.setOrientation(LinearLayout.HORIZONTAL);
        hourlyRow.setGravity(Gravity.CENTER);
        // Zero width with weight 1 gives the hourly row all the space that the fixed-size icon,
        // left column and right column leave.
        LinearLayout.LayoutParams hourlyLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        hourlyLp.setMargins(DisplayUtils.getScaledPx(26), 0, DisplayUtils.getScaledPx(8), 0);
        hourlyRow.setLayoutParams(hourlyLp);
        mainRow.addView(hourlyRow);

        // Right column
        rightColumn = new LinearLayout(context);
        rightColumn.setOrientation(LinearLayout.VERTICAL);
        rightColumn.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        rightColumn.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // High and low start empty; updateViews fills them or hides them.
        tvHigh  = createStyledText("", TEXT_HIGH);
        tvHigh.setGravity(Gravity.END);
        rightColumn.addView(tvHigh);

        tvLow   = createStyledText("", TEXT_LOW);
        tvLow.setGravity(Gravity.END);
        ((LinearLayout.LayoutParams) tvLow.getLayoutParams()).topMargin = DisplayUtils.getScaledPx(2);
        rightColumn.addView(tvLow);

        tvHumidity = new TextView(context);
        styleSmallText(tvHumidity);
        tvHumidity.setGravity(Gravity.END);
        ((LinearLayout.LayoutParams) tvHumidity.getLayoutParams()).topMargin = DisplayUtils.getScaledPx(4);
        rightColumn.addView(tvHumidity);

        tvSunset = new TextView(context);
        styleSmallText(tvSunset);
        tvSunset.setGravity(Gravity.END);
        ((LinearLayout.LayoutParams) tvSunset.getLayoutParams()).topMargin = DisplayUtils.getScaledPx(3);
        rightColumn.addView(tvSunset);

        mainRow.addView(rightColumn);

        // "Weather not available yet" message (hidden by default)
        tvUnavailable = new TextView(context);
        tvUnavailable.setText("Weather not available yet");
        tvUnavailable.setTextColor(0xCCFFFFFF);
        tvUnavailable.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(16f));
        tvUnavailable.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(tvUnavailable);
        tvUnavailable.setGravity(Gravity.CENTER);
        tvUnavailable.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tvUnavailable.setVisibility(View.GONE);
        root.addView(tvUnavailable);

        root.setClickable(true);
        DisplayUtils.attachPressFeedback(root);
        root.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onCardClick();
        });
        // Refreshing on attach picks up store values written while the card was detached.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { updateViews(); }
            @Override public void onViewDetachedFromWindow(View v) { }
        });
        // Fills the card at once so it is never shown blank before attach.
        updateViews();
    }

    @Override
    public void reset() {
        updateViews();
    }

    public View getView() {
        return root;
    }

    public void reload() {
        updateViews();
    }

    public void setClickListener(OnCardClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * A full refresh is needed, not just applyLayoutState, because the hourly items are rebuilt
     * with horizontal or vertical orientation from isExpanded.
     */
    public void setExpanded(boolean expanded) {
        if (isExpanded == expanded) return;
        isExpanded = expanded;
        updateViews();
    }

    /**
     * While expanded, collapsing changes nothing visible, so only the flag is stored; the later
     * updateViews after setExpanded(false) applies it.
     */
    public void setCollapsed(boolean collapsed) {
        if (isCollapsed != collapsed) {
            isCollapsed = collapsed;
            if (!isExpanded) {
                applyLayoutState();
            }
        }
    }

    public void updateViews() {
        // Only the presence of fetch_time is checked, so other keys may be missing and fall back
        // to the defaults below.
        boolean hasData = prefs.contains("fetch_time");

        if (!hasData) {
            mainRow.setVisibility(View.GONE);
            tvUnavailable.setVisibility(View.VISIBLE);
            return;
        }

        mainRow.setVisibility(View.VISIBLE);
        tvUnavailable.setVisibility(View.GONE);

        float temp = prefs.getFloat("temperature", 0f);
        // The daily code is preferred; if absent the current weather_code is used, and if both are
        // missing -1 gives the unknown palette, a dash as condition and a blank icon.
        int code = prefs.getInt("daily_code",
                prefs.getInt("weather_code", -1));
        boolean isNight = prefs.getBoolean("is_night", false);
        String locationName = prefs.getString("location_name", "");
        // NaN defaults mark a missing daily high or low so its line can be hidden instead of
        // showing zero.
        float dailyMax = prefs.getFloat("max_temp", Float.NaN);
        float dailyMin = prefs.getFloat("min_temp", Float.NaN);
        // A negative humidity, including the -1 default, hides the humidity line.
        int humidity = prefs.getInt("humidity", -1);
        String sunset = prefs.getString("sunset", "");

        // The colours follow the daily or current code and the night flag, darkened by
        // scaledBackgroundColors.
        bgDrawable.setColors(scaledBackgroundColors(code, isNight));
        weatherIcon.setWeather(code, isNight);

        UnitUtils units = UnitUtils.getInstance();

        tvTemperature.setText(formatTemperature(units, temp));

        tvCondition.setText(describeWeather(code));

        // An empty name hides the view, so the temperature moves up into its space.
        tvLocationName.setText(locationName != null ? locationName : "");
        tvLocationName.setVisibility(locationName != null && !locationName.isEmpty()
                ? View.VISIBLE : View.GONE);

        // For example a max_temp of 24.0 shows an up arrow followed by
        // units.temperatureWithUnit(24.0); a missing key leaves NaN and the line goes away.
        if (!Float.isNaN(dailyMax)) {
            tvHigh.setText("\u2191 " + units.temperatureWithUnit(dailyMax));
            tvHigh.setVisibility(View.VISIBLE);
        } else {
            tvHigh.setVisibility(View.GONE);
        }

        if (!Float.isNaN(dailyMin)) {
            tvLow.setText("\u2193 " + units.temperatureWithUnit(dailyMin));
            tvLow.setVisibility(View.VISIBLE);
        } else {
            tvLow.setVisibility(View.GONE);
        }

        if (humidity >= 0) {
            tvHumidity.setText("\uD83D\uDCA7 " + humidity + "%");
            tvHumidity.setVisibility(View.VISIBLE);
        } else {
            tvHumidity.setVisibility(View.GONE);
        }

        if (sunset != null && !sunset.isEmpty()) {
            tvSunset.setText("\u2600 " + sunset);
            tvSunset.setVisibility(View.VISIBLE);
        } else {
            tvSunset.setVisibility(View.GONE);
        }

        // Layout state is applied last so the compact or expanded settings hold over the
        // visibilities just set on this pass.
        fillHourlyRow(isNight);
        applyLayoutState();
    }

    public final void applyLayoutState() {
        // Compact mode drops the hourly row and right column and leaves icon, temperature,
        // condition and location.
        boolean compactMode = isCollapsed && !isExpanded;
        rightColumn.setVisibility(compactMode ? View.GONE : View.VISIBLE);
        hourlyRow.setVisibility(compactMode ? View.GONE : View.VISIBLE);
        // The expanded state changes both the row gravity and what
        // DisplayUtils.configureLinearLayout does to the row.
        mainRow.setGravity(isExpanded ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
        DisplayUtils.configureLinearLayout(mainRow, isExpanded);
    }

    public final void fillHourlyRow(boolean isNight) {
        // Clearing first keeps repeated refreshes from piling up items.
        hourlyRow.removeAllViews();

        String json = prefs.getString("hourly_forecast_json", "");
        // With no forecast the row stays empty but is still configured for the current expanded
        // state.
        if (json == null || json.isEmpty()) {
            DisplayUtils.configureLinearLayout(hourlyRow, isExpanded);
            return;
        }

        try {
            JSONArray hours = new JSONArray(json);
            UnitUtils units = UnitUtils.getInstance();
            // At most the first four entries are shown; an array of two gives two items, each
            // taking an equal share of the width.
            int count = Math.min(4, hours.length());
            for (int i = 0; i < count; i++) {
                JSONObject h = hours.getJSONObject(i);
                // Missing fields fall back to an empty label, code -1 (blank icon) and NaN
                // temperature (empty text).
                String timeLabel = h.optString("label", "");
                int code = h.optInt("code", -1);
                double temp = h.optDouble("temp", Double.NaN);
                hourlyRow.addView(createHourlyItem(timeLabel, code, temp, isNight, units, isExpanded));
            }
        } catch (Throwable ignored) {
            hourlyRow.removeAllViews();
        }
        DisplayUtils.configureLinearLayout(hourlyRow, isExpanded);
    }

    // ═══════════════════════════════════════════════════
    // Helpers
    // ═══════════════════════════════════════════════════

    public final TextView createStyledText(String text, int color) {
        // Builds the larger right-column text used for high and low, with wrap-content
        // LinearLayout params that callers then adjust.
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(17f));
        tv.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(tv);
        tv.setSingleLine(true);
        tv.setIncludeFontPadding(false);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    /**
     * Gives an existing TextView the small, subtle style and wrap-content LinearLayout params,
     * replacing any params it had.
     */
    public final void styleSmallText(TextView tv) {
        tv.setTextColor(TEXT_SUBTLE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15f));
        tv.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(tv);
        tv.setSingleLine(true);
        tv.setIncludeFontPadding(false);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shortens an hourly label: text before the first colon plus h, otherwise at most five
     * characters; null gives an empty string.
     */
    public static String shortTime(String time) {
        if (time == null) return "";
        String trimmed = time.trim();
        int colon = trimmed.indexOf(':');
        // For example 14:00 becomes 14h and a padded 09:30 becomes 09h; a label starting with a
        // colon fails the colon > 0 test and falls to the length rule.
        if (colon > 0) return trimmed.substring(0, colon) + "h";
        // For example a label of Now stays Now, while Tomorrow is cut to Tomor.
        return trimmed.length() > 5 ? trimmed.substring(0, 5) : trimmed;
    }

    /**
     * Builds the large current temperature: the value from units.toFahrenheit rounded to a whole
     * number, then the unit symbol at half size.
     */
    public final CharSequence formatTemperature(UnitUtils units, double temp) {
        String valueText = String.valueOf(Math.round(units.toFahrenheit(temp)));
        String unit = units.getTemperatureSymbol();
        SpannableString spannable = new SpannableString(valueText + unit);
        // The span covers only the symbol: for a value text of 72 it starts at index 2 and runs
        // for the symbol length.
        int start = valueText.length();
        spannable.setSpan(new RelativeSizeSpan(0.5f), start, start + unit.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Builds one weighted hourly item; horizontalLayout, passed as isExpanded, puts time, icon and
     * temperature side by side, otherwise stacks them.
     */
    public final LinearLayout createHourlyItem(String timeLabel, int code, double temp, boolean isNight,
                                               UnitUtils units, boolean horizontalLayout) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(horizontalLayout ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        itemLp.setMargins(DisplayUtils.getScaledPx(2), 0, DisplayUtils.getScaledPx(2), 0);
        item.setLayoutParams(itemLp);

        TextView tvTime = new TextView(context);
        tvTime.setText(shortTime(timeLabel));
        tvTime.setTextColor(0x99FFFFFF);
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15f));
        tvTime.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(tvTime);
        tvTime.setSingleLine(true);
        tvTime.setGravity(Gravity.CENTER);
        // Side by side the time gets a fixed width so icons line up across items; stacked it fills
        // the item width and centres.
        tvTime.setLayoutParams(horizontalLayout
                ? new LinearLayout.LayoutParams(DisplayUtils.getScaledPx(36), ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.addView(tvTime);

        WeatherIconView icon = new WeatherIconView(context);
        icon.setWeather(code, isNight);
        icon.setScale(1.4f);
        // The icon is smaller side by side and gets left and right gaps, while stacked it gets top
        // and bottom gaps and centres.
        int iconSize = horizontalLayout ? DisplayUtils.getScaledPx(26) : DisplayUtils.getScaledPx(30);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        if (horizontalLayout) {
            iconLp.leftMargin = DisplayUtils.getScaledPx(8);
            iconLp.rightMargin = DisplayUtils.getScaledPx(10);
        } else {
            iconLp.topMargin = DisplayUtils.getScaledPx(2);
            iconLp.bottomMargin = DisplayUtils.getScaledPx(2);
            iconLp.gravity = Gravity.CENTER_HORIZONTAL;
        }
        icon.setLayoutParams(iconLp);
        item.addView(icon);

        TextView tvTemp = new TextView(context);
        // A NaN temperature, from a missing temp field, leaves the text empty but keeps the item.
        tvTemp.setText(Double.isNaN(temp) ? "" : units.temperatureWithUnit((float) temp));
        tvTemp.setTextColor(TEXT_WHITE);
        tvTemp.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(17f));
        tvTemp.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(tvTemp);
        tvTemp.setSingleLine(true);
        tvTemp.setGravity(Gravity.CENTER);
        tvTemp.setLayoutParams(horizontalLayout
                ? new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.addView(tvTemp);

        return item;
    }

    /**
     * Picks a three-stop gradient by code range; a new array is returned each call, so
     * scaledBackgroundColors can change it in place.
     */
    public static int[] backgroundColors(int code, boolean isNight) {
        // Night is checked first, so every code shares the night palette after dark.
        if (isNight) {
            return new int[]{0xFF12182B, 0xFF1B2742, 0xFF26365C};
        } else if (code < 0) {
            return new int[]{0xFF1D4F7A, 0xFF2E6AA6, 0xFF4A90C2};
        } else if (code <= 1) {
            return new int[]{0xFF123A66, 0xFF2A6AA6, 0xFF57A8D6};
        } else if (code <= 3) {
            return new int[]{0xFF2A4A6E, 0xFF3F6C98, 0xFF6494BB};
        } else if (code <= 48) {
            return new int[]{0xFF394655, 0xFF4C5A6B, 0xFF6C7989};
        } else if (code <= 67 || (code >= 80 && code <= 82)) {
            return new int[]{0xFF24405C, 0xFF31506E, 0xFF456178};
        } else if (code <= 77 || (code >= 85 && code <= 86)) {
            return new int[]{0xFF3A4A63, 0xFF53658A, 0xFF7E8FB0};
        }
        // Remaining codes, such as 78, 83 or 95 and above, get the last palette.
        return new int[]{0xFF1C2436, 0xFF2A3550, 0xFF3A4666};
    }

    /**
     * Maps a code to a condition label; codes at or above 95 give Thunderstorm.
     */
    public static String describeWeather(int code) {
        if (code < 0)                     return "—";
        if (code == 0)                    return "Clear sky";
        if (code == 1)                    return "Mainly clear";
        if (code == 2)                    return "Partly cloudy";
        if (code == 3)                    return "Overcast";
        if (code >= 45  && code <= 48)    return "Fog";
        if (code >= 51  && code <= 57)    return "Drizzle";
        if (code >= 61  && code <= 67)    return "Rain";
        if (code >= 71  && code <= 77)    return "Snow";
        if (code >= 80  && code <= 82)    return "Rain showers";
        if (code >= 85  && code <= 86)    return "Snow showers";
        if (code >= 95)                   return "Thunderstorm";
        // Codes in the gaps, such as 4 to 44, 49 to 50, 58 to 60, 68 to 70, 78 to 79, 83 to 84 and
        // 87 to 94, give Cloudy.
        return "Cloudy";
    }

    /**
     * Multiplies each colour channel by factor and keeps alpha; with factor 0.70 a channel of 255
     * becomes 179 and 200 becomes 140.
     */
    public static int scaleColor(int argb, float factor) {
        // The unsigned shift keeps alpha in 0 to 255 even when the top bit is set.
        int a = (argb >>> 24) & 0xFF;
        int r = Math.round(((argb >> 16) & 0xFF) * factor);
        int g = Math.round(((argb >> 8) & 0xFF) * factor);
        int b = Math.round((argb & 0xFF) * factor);
        // Channels are not clamped, so this stays within a byte per channel only for factors up to
        // 1, such as the 0.70 used here.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Darkens every stop of the chosen palette to 70 percent brightness.
     */
    public static int[] scaledBackgroundColors(int code, boolean isNight) {
        int[] colors = backgroundColors(code, isNight);
        for (int i = 0; i < colors.length; i++) {
            colors[i] = scaleColor(colors[i], 0.70f);
        }
        return colors;
    }

    // ═══════════════════════════════════════════════════
    // Canvas-drawn weather icon
    // ═══════════════════════════════════════════════════

    public static class WeatherIconView extends View {
        /**
         * One Paint serves every shape, so each drawing step sets its own style, colour and stroke
         * before drawing.
         */
        public final Paint paint  = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF cloudRect = new RectF();
        /**
         * The default -1 matches none of the drawing conditions, so the view stays blank until
         * setWeather is called.
         */
        public int  weatherCode = -1;
        public boolean isNight  = false;
        /**
         * Multiplies only the sun, moon and cloud sizes; rain, snow and bolt offsets use s alone.
         */
        public float  scale = 1f;

        public WeatherIconView(Context ctx) {
            super(ctx);
        }

        /**
         * Both setters invalidate so the next frame redraws with the new values.
         */
        public void setWeather(int code, boolean night) {
            this.weatherCode = code;
            this.isNight     = night;
            invalidate();
        }

        public void setScale(float scale) {
            this.scale = scale;
            invalidate();
        }

        @Override
        public void onDraw(Canvas c) {
            int w   = getWidth();
            int h   = getHeight();
            float cx = w / 2f;
            float cy = h / 2f;
            // s is half the shorter side, and every offset below is a fraction of it; a 52 by 52
            // view gives s = 26.
            float s  = Math.min(w, h) * 0.50f;

            // Codes 0 and 1 get a full-size centred sun or moon; code 2 gets a smaller one moved
            // up and left with a cloud in front.
            boolean clear = weatherCode >= 0 && weatherCode <= 1;
            boolean cloud = weatherCode == 2;
            boolean rain  = (weatherCode >= 51 && weatherCode <= 67) || (weatherCode >= 80 && weatherCode <= 82);
            boolean snow  = (weatherCode >= 71 && weatherCode <= 77) || (weatherCode >= 85 && weatherCode <= 86);
            boolean storm = weatherCode >= 95;

            // SUN or MOON
            if (clear || cloud) {
                // For a clear sky at scale 1 and s = 26 the radius is 10.4; partly cloudy uses
                // 7.8.
                float r  = s * (cloud ? 0.30f : 0.40f) * scale;
                float sx = cx - (cloud ? s * 0.22f : 0f);
                float sy = cy - (cloud ? s * 0.22f : 0f);

                paint.setStyle(Paint.Style.FILL);
                if (isNight) {
                    paint.setColor(0xFFE9EEFC);
                    c.drawCircle(sx, sy, r, paint);
                    paint.setColor(0x00000000);
                    // CLEAR mode erases the pixels of an offset circle from the disc just drawn,
                    // leaving a crescent.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    c.drawCircle(sx + r * 0.50f, sy - r * 0.35f, r * 0.85f, paint);
                    // The mode is reset so later shapes that reuse the paint draw normally.
                    paint.setXfermode(null);
                } else {
                    paint.setColor(0xFFFFD24A);
                    c.drawCircle(sx, sy, r, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(DisplayUtils.scaleDp(2f));
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    int rays = 8;
                    float inner = r + DisplayUtils.getScaledPx(2);
                    float outer = r + DisplayUtils.getScaledPx(6);
                    // Eight short rays are spaced 45 degrees apart, running from 2 to 6 scaled
                    // pixels outside the disc.
                    for (int i = 0; i < rays; i++) {
                        double a = i * (2 * Math.PI) / rays;
                        float x1 = sx + inner * (float) Math.cos(a);
                        float y1 = sy + inner * (float) Math.sin(a);
                        float x2 = sx + outer * (float) Math.cos(a);
                        float y2 = sy + outer * (float) Math.sin(a);
                        c.drawLine(x1, y1, x2, y2, paint);
                    }
                }
            }

            // CLOUD
            if (cloud || rain || snow || storm || (weatherCode >= 3 && weatherCode <= 48)) {
                // With code 2 the cloud sits lower and to the right so it overlaps the corner of
                // the sun.
                float cloudCx = cloud ? cx + s * 0.08f : cx - s * 0.02f;
                float cloudCy = cloud ? cy + s * 0.18f : cy - s * 0.05f;
                drawCloud(c, cloudCx, cloudCy, s * 0.55f * scale);
            }

            // RAIN DROPS
            if (rain || storm) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(DisplayUtils.scaleDp(2f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(0xFF8FC6FF);
                // Three slanted strokes at offsets -0.28s, 0 and 0.28s from centre hang below the
                // cloud; storm codes also draw them.
                for (int i = -1; i <= 1; i++) {
                    float dx = cx + i * s * 0.28f;
                    c.drawLine(dx, cy + s * 0.55f, dx - s * 0.08f, cy + s * 0.80f, paint);
                }
            }

            // SNOW
            if (snow) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFE8F2FF);
                // Three dots sit on the same horizontal offsets as the rain strokes.
                for (int i = -1; i <= 1; i++) {
                    float dx = cx + i * s * 0.28f;
                    c.drawCircle(dx, cy + s * 0.68f, DisplayUtils.scaleDp(2f), paint);
                }
            }

            // THUNDER
            if (storm) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFD24A);
                // A lightning polygon is traced from below the cloud downward and closed, then
                // filled with the sun colour.
                android.graphics.Path bolt = new android.graphics.Path();
                bolt.moveTo(cx + s * 0.05f, cy + s * 0.45f);
                bolt.lineTo(cx - s * 0.12f, cy + s * 0.78f);
                bolt.lineTo(cx + s * 0.02f, cy + s * 0.78f);
                bolt.lineTo(cx - s * 0.08f, cy + s * 1.05f);
                bolt.lineTo(cx + s * 0.20f, cy + s * 0.62f);
                bolt.lineTo(cx + s * 0.06f, cy + s * 0.62f);
                bolt.close();
                c.drawPath(bolt, paint);
            }
        }

        /**
         * Draws a cloud of radius r centred on cx, cy from three overlapping circles over a
         * rounded rectangular base.
         */
        public final void drawCloud(Canvas c, float cx, float cy, float r) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFDCE6F2);
            c.drawCircle(cx - r * 0.35f, cy,            r * 0.30f, paint);
            c.drawCircle(cx + r * 0.05f, cy - r * 0.12f, r * 0.38f, paint);
            c.drawCircle(cx + r * 0.42f, cy,            r * 0.28f, paint);
            // The base spans 1.2r in width and runs from cy down to 0.42r below it, giving the
            // cloud a flat bottom.
            cloudRect.set(cx - r * 0.6f, cy, cx + r * 0.6f, cy + r * 0.42f);
            c.drawRoundRect(cloudRect, r * 0.2f, r * 0.2f, paint);
        }
    }
}
