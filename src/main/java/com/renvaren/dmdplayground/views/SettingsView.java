/*
 * Builds and rebuilds a settings screen in code inside one FrameLayout, in three modes: a root
 * menu, a detail list of setting rows, and a search page that shows results from a supplied list
 * of items. Every mode change or reset sets the rootMode and searchMode flags and then calls
 * rebuildViews. That method reloads theme colours, drops all child views and row references, and
 * creates a fresh header, rows and icons. State that must outlast a rebuild (selected key, search
 * text, update status text and colour, map badge flag) is kept in fields and applied again during
 * the build. Row taps highlight the row through selectItem and report its key to the
 * SettingsListener, search results report their item, and the header back actions call onBack.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.map.offline.BadgeViews;
import com.renvaren.dmdplayground.settingssearch.SearchTextMatcher;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.NotificationFilter;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.StyledEditText;
import com.renvaren.dmdplayground.utils.UiFactory;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.utils.FontLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Implements Resettable so an outside reset rebuilds the current page. The fields are public, but
 * only the setters below also push a change into the live views. A bare field write shows up only
 * after the next rebuild, because the build methods read the fields at that point.
 */
public class SettingsView implements Resettable{

    /**
     * Horizontal padding of each setting card in dp, converted through DisplayUtils.getScaledPx in
     * createRowLayout. The card's vertical padding is a separate 12.
     */
    private static final int PADDING_DP = 16;

    /**
     * Receives row, result and back events. Every call site checks it for null, so a view with no
     * listener still builds and highlights rows but reports nothing.
     */
    public SettingsListener listener;

    /**
     * Filled by loadColors at the start of each rebuild and read by the row, text and icon
     * builders. Every bitmap icon therefore carries the theme that was in force at the last
     * rebuild.
     */
    public int backgroundColor;
    public int cardColor;
    public int selectedColor;
    public int textColor;
    public int secondaryTextColor;
    public int accentColor;

    /**
     * Key of the highlighted row. It is kept across rebuilds but applied again at the end of
     * rebuildViews only in the detail list.
     */
    public String selectedKey;
    public final FrameLayout root;
    /**
     * Non-null only in search mode, where it is the list that populateSearchResults fills. The
     * other modes set it to null, so a late text change adds nothing.
     */
    public LinearLayout resultsContainer;
    /**
     * Current search input. It is set by createSearchBar and nulled in root and detail modes, and
     * openSearch focuses it after the rebuild.
     */
    public StyledEditText searchField;
    /**
     * Cached search items, fetched lazily from itemsSupplier on the first non-empty query.
     * setItemsSupplier and resetToRoot drop the cache, so the next query fetches again.
     */
    public List<SearchTextMatcher.SearchItem> items;

    /**
     * Stored so they survive rebuilds: createRowLayout applies them to the new app_update summary
     * when they are non-null. A null colour leaves that summary in secondaryTextColor.
     */
    public String updateStatusText;
    public Integer updateStatusColor;
    /**
     * Summary views of the app_update and notification_apps rows, captured by createRowLayout.
     * Setters and refreshNotificationCount use them to change the text without a rebuild.
     */
    public TextView updateStatusView;
    public TextView notificationCountView;
    /**
     * Whether the root map row shows its dot badge. mapView is that badge; addRootItems recreates
     * it and every rebuild first sets it to null.
     */
    public boolean mapEnabled = false;
    public View mapView;

    public final boolean embedded;
    public final Context context;
    /**
     * Maps each row key to its card, not the outer wrapper, for selectItem. It is cleared on each
     * rebuild and refilled by createRowLayout; a later row with the same key replaces the earlier
     * entry.
     */
    public final Map<String, LinearLayout> rowsByKey = new HashMap<>();
    public Supplier<List<SearchTextMatcher.SearchItem>> itemsSupplier;
    /**
     * Mode flags read by rebuildViews. searchMode is checked before rootMode, so the detail list
     * shows only when both are false.
     */
    public boolean rootMode = true;
    public boolean searchMode = false;
    /**
     * Search input kept outside the field so the text survives rebuilds. createSearchBar puts it
     * back into the new field, and the field's watcher updates it on each edit.
     */
    public String searchText = "";
    /**
     * Tap counter and elapsedRealtime of the last tap on the version summary, used by
     * handleVersionClick to count rapid taps.
     */
    public int clickCount = 0;
    public long lastClickTime = 0;

    /**
     * onBack comes from either header back action. onItemSelected carries a row key after the row
     * is highlighted, and onResultSelected carries the tapped search item.
     */
    public interface SettingsListener {
        void onBack();
        void onItemSelected(String key);
        void onResultSelected(SearchTextMatcher.SearchItem item);
    }

    /**
     * Builds the root menu at once, since field initialisers have already set rootMode true and
     * searchMode false. The root FrameLayout stays the same object across rebuilds and only its
     * children are replaced, so a caller can attach it once through getRootView.
     */
    public SettingsView(Context context, boolean embedded) {
        this.embedded = embedded;
        this.context = context;
        this.root = new FrameLayout(context);
        this.root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        rebuildViews();
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing items means a search already on screen shows results from the new supplier only
     * after the next text change or rebuild, because results are not repopulated here.
     */
    public void setItemsSupplier(Supplier<List<SearchTextMatcher.SearchItem>> supplier) {
        this.itemsSupplier = supplier;
        this.items = null;
    }

    /**
     * Recomputes the blocked-app count text. It has an effect only while the detail list is built,
     * because rebuildViews nulls notificationCountView and only the notification_apps row sets it
     * again.
     */
    public void refreshNotificationCount() {
        if (notificationCountView != null)
            notificationCountView.setText(getNotificationText());
    }

    /**
     * Drops and recreates the whole view tree for the current mode. Colours load first because
     * every background, text and icon below is drawn from them. References into the old tree are
     * cleared so refreshNotificationCount and setMapEnabled don't write to detached views. The new
     * tree is a bar on top of a scroll view that holds the list.
     */
    private void rebuildViews() {
        loadColors();
        root.removeAllViews();
        rowsByKey.clear();
        notificationCountView = null;
        mapView = null;
        root.setBackgroundColor(backgroundColor);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // In search mode the top is an input bar; otherwise it is a title bar with back and search
        // buttons.
        content.addView(searchMode ? createSearchBar() : createSearchHeader());

        FadingScrollView scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // Height 0 with weight 1 lets the scroll view take all the vertical space left under the
        // bar. fillViewport stretches a short list to that height.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        );
        scrollView.setLayoutParams(scrollParams);
        scrollView.setFillViewport(true);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // Responsive padding
        int padding = DisplayUtils.getPadding();
        list.setPadding(padding, DisplayUtils.getScaledPx(8),
                padding, DisplayUtils.getScaledPx(16));

        // searchMode is tested first, so a search stays on screen even if showDetailPage or
        // showRootMenu changed rootMode in the meantime.
        if (searchMode) {
            resultsContainer = list;
            // The list must become resultsContainer before filling, because populateSearchResults
            // writes only into that field and returns at once while it is null.
            populateSearchResults();
        } else if (rootMode) {
            resultsContainer = null;
            searchField = null;
            addRootItems(list);
        } else {
            // Detail list. Each row's key string is the only identity passed to onItemSelected and
            // the lookup key for selectItem, so a key used here must be the one the listener
            // expects.
            resultsContainer = null;
            searchField = null;

            // Add theme setting first
            list.addView(createItemRow(
                    "app_theme",
                    context.getString(R.string.appThemeTitle),
                    context.getString(R.string.appThemeSummary),
                    createThemeIcon()
            ));

            list.addView(createItemRow(
                    "localizations",
                    context.getString(R.string.localizationsTitle),
                    context.getString(R.string.localizationsSummary),
                    createGlobeIcon()
            ));

            // Reuses the globe icon of the localizations row; each call draws a new bitmap, so the
            // two rows share no drawable.
            list.addView(createItemRow("background_activity",
                    context.getString(R.string.background_activity_title),
                    context.getString(R.string.background_activity_summary),
                    createGlobeIcon()
            ));

            list.addView(createItemRow(
                    "display",
                    context.getString(R.string.displayTitle),
                    context.getString(R.string.displaySummary),
                    createDisplayIcon()
            ));

            list.addView(createItemRow(
                    "menu_speedo",
                    context.getString(R.string.menu_speedo_title),
                    context.getString(R.string.menu_speedo_summary),
                    createSpeedoIcon()
            ));

            list.addView(createItemRow(
                    "app_sections",
                    context.getString(R.string.appSectionsTitle),
                    context.getString(R.string.appSectionsSummary),
                    createAppSectionsIcon()
            ));

            list.addView(createItemRow(
                    "auto_profile",
                    context.getString(R.string.auto_profile_title),
                    context.getString(R.string.auto_profile_summary),
                    createAutoProfileIcon()
            ));

            list.addView(createItemRow(
                    "audio",
                    context.getString(R.string.audio_title),
                    context.getString(R.string.audio_summary),
                    createAudioIcon()
            ));

            // The summary here is the live blocked-app count. createRowLayout keeps a reference to
            // this summary, so refreshNotificationCount can update it in place.
            list.addView(createItemRow(
                    "notification_apps",
                    context.getString(R.string.notification_apps_title),
                    getNotificationText(),
                    createNotificationIcon()
            ));

            // Falls back to "?" when the package lookup throws, so the summary format always gets
            // an argument.
            String versionName = "?";
            try { versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; } catch (Exception ignored) {}
            // Built without a chevron. Its summary gets the version tap handling and any stored
            // update status, both set up by key in createRowLayout.
            list.addView(createRowLayout(
                    "app_update",
                    context.getString(R.string.appUpdateTitle),
                    context.getString(R.string.appUpdateSummaryFormat, versionName),
                    createUpdateIcon(),
                    false
            ));

            // Add license setting
            list.addView(createItemRow(
                    "license",
                    context.getString(R.string.licenseTitle),
                    context.getString(R.string.licenseSummary),
                    createLicenseIcon()
            ));
            // Added only when LicenseChecker.isMdt865Device() returns false. Otherwise the key has
            // no rowsByKey entry, and selecting it highlights nothing.
            if (!LicenseChecker.isMdt865Device()) {
                list.addView(createItemRow("apk_notice",
                        context.getString(R.string.apkNoticeTitle),
                        context.getString(R.string.apkNoticeSummary),
                        createLicenseIcon()
                ));
            }
            list.addView(createItemRow(
                    "report_issue",
                    context.getString(R.string.reportIssueTitle),
                    context.getString(R.string.reportIssueSummary),
                    createReportIcon()
            ));
            list.addView(createItemRow(
                    "replay_tour",
                    context.getString(R.string.replay_tour_title),
                    context.getString(R.string.replay_tour_summary),
                    createPlayIcon()
            ));
            // Like app_update, the map_data and open_source rows omit the chevron, but they still
            // highlight and report their key on tap.
            list.addView(createRowLayout(
                    "map_data",
                    context.getString(R.string.mapDataTitle),
                    context.getString(R.string.mapDataSummary),
                    createMapDataIcon(),
                    false
            ));
            list.addView(createRowLayout(
                    "open_source",
                    context.getString(R.string.openSourceTitle),
                    context.getString(R.string.openSourceSummary),
                    createCodeIcon(),
                    false
            ));
        }

        scrollView.addView(list);
        content.addView(scrollView);
        root.addView(content);
        // Applies the stored highlight again only in the detail list. In root and search mode
        // selectedKey is kept unchanged, and no row is highlighted after a rebuild, not even a
        // root row with that key.
        if (!searchMode && !rootMode && selectedKey != null) selectItem(selectedKey);
    }

    /**
     * Fills the root menu with four chevron rows and attaches the dot badge to the map row.
     */
    public final void addRootItems(LinearLayout list) {
        list.addView(createItemRow(
                "root_global",
                context.getString(R.string.rootGlobalTitle),
                context.getString(R.string.rootGlobalSummary),
                createGlobeIcon()
        ));
        list.addView(createItemRow(
                "root_home",
                context.getString(R.string.rootHomeTitle),
                context.getString(R.string.rootHomeSummary),
                createHomeIcon()
        ));
        // Kept in a local because the badge is laid over it before the row goes into the list.
        LinearLayout mapRow = createItemRow(
                "root_map",
                context.getString(R.string.rootMapTitle),
                context.getString(R.string.rootMapSummary),
                createMapIcon()
        );
        // Dot badge attached to the row's icon.
        mapView = BadgeViews.createDot(context);
        // Child 0 of the wrapper returned by createRowLayout is the card, so the badge is placed
        // over the card's corner with a scaled offset of 8.
        BadgeViews.overlayCornerBadge(mapRow.getChildAt(0), mapView, DisplayUtils.getScaledPx(8));
        // Applies the stored flag, so a badge turned on before this rebuild shows again on the new
        // dot.
        BadgeViews.setVisible(mapView, mapEnabled);
        list.addView(mapRow);
        list.addView(createItemRow(
                "root_roadbook",
                context.getString(R.string.rootRoadbookTitle),
                context.getString(R.string.rootRoadbookSummary),
                createRoadbookIcon()
        ));
    }

    /**
     * Chevron variant; the detail rows built with false elsewhere are the same row without it.
     */
    private LinearLayout createItemRow(String key, String title, String summary, Drawable icon) {
        return createRowLayout(key, title, summary, icon, true);
    }

    /**
     * Builds one setting row: a vertical wrapper carrying 8 dp top and bottom margins, around a
     * horizontal card with an icon, a weighted text block and an optional chevron. The wrapper is
     * returned for adding to a list. The card gets the click handler, the background swaps for
     * selection and the rowsByKey entry. A tap highlights the row first and then calls
     * onItemSelected.
     */
    public final LinearLayout createRowLayout(String key, String title, String summary, Drawable icon, boolean showChevron) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        wrapperParams.setMargins(0, DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(8));
        wrapper.setLayoutParams(wrapperParams);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Responsive minimum height - use dp instead of pixels
        card.setMinimumHeight(DisplayUtils.getScaledPx(72));

        // Responsive padding using dp
        int cardPadding = DisplayUtils.getScaledPx(PADDING_DP);

        card.setPadding(cardPadding, DisplayUtils.getScaledPx(12), cardPadding, DisplayUtils.getScaledPx(12));
        card.setBackground(createCardBackground());
        card.setClickable(true);

        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(40),
                DisplayUtils.getScaledPx(40)
        );
        iconParams.setMargins(0, 0, DisplayUtils.getScaledPx(16), 0);
        iconView.setLayoutParams(iconParams);
        card.addView(iconView);

        LinearLayout textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the text block all the width between the 40 dp icon with its
        // 16 dp margin and the chevron, so long titles wrap instead of pushing the chevron out.
        textBlock.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        ));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(textColor);
        titleView.setTextSize(DisplayUtils.applyScale(18));
        titleView.setTypeface(getTitleTypeface());
        FontLoader.applyTextFlags(titleView);
        textBlock.addView(titleView);

        TextView summaryView = new TextView(context);
        summaryView.setText(summary);
        summaryView.setTextColor(secondaryTextColor);
        summaryView.setTextSize(DisplayUtils.applyScale(15));
        summaryView.setTypeface(getBodyTypeface());
        FontLoader.applyTextFlags(summaryView);
        textBlock.addView(summaryView);
        // The notification row's summary is remembered so refreshNotificationCount can rewrite it.
        if ("notification_apps".equals(key)) notificationCountView = summaryView;
        // The update row's summary is remembered for the status setters and gets any stored status
        // back after a rebuild. It handles taps itself: handleVersionClick decides whether a tap
        // counts toward the hidden toggle or falls through to the card's own click through
        // performClick.
        if ("app_update".equals(key)) {
            updateStatusView = summaryView;
            if (updateStatusText != null) summaryView.setText(updateStatusText);
            if (updateStatusColor != null) summaryView.setTextColor(updateStatusColor);
            summaryView.setClickable(true);
            summaryView.setOnClickListener(v -> {
                if (!handleVersionClick()) card.performClick();
            });
        }
        card.addView(textBlock);

        if (showChevron) {
            ImageView chevronView = new ImageView(context);
            chevronView.setImageDrawable(createChevronIcon());
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                    DisplayUtils.getScaledPx(24),
                    DisplayUtils.getScaledPx(24)
            );
            chevronView.setLayoutParams(chevronParams);
            card.addView(chevronView);
        }

        // The card is registered rather than the wrapper, because selectItem swaps the card's
        // background. put replaces any earlier row with the same key.
        rowsByKey.put(key, card);
        // Highlights before notifying, so the listener already sees selectedKey set to this key.
        card.setOnClickListener(v -> {
            selectItem(key);
            if (listener != null) {
                listener.onItemSelected(key);
            }
        });
        DisplayUtils.attachPressFeedback(card);

        wrapper.addView(card);
        return wrapper;
    }

    /**
     * Counts rapid taps on the version summary and flips a dev_device flag on the seventh. A tap
     * within 3000 ms of the last is rapid; a slower tap restarts the count at 1 and returns false,
     * so the caller runs the normal row click. Rapid taps below seven return true and are
     * swallowed. Example with taps every 0.5 s from 10.0 s: the first returns false and opens the
     * row, taps two to six return true, and the seventh toggles the flag, resets the count and
     * returns true.
     */
    public final boolean handleVersionClick() {
        long now = SystemClock.elapsedRealtime();
        boolean rapid = now - lastClickTime <= 3000;
        if (!rapid) clickCount = 0;
        lastClickTime = now;
        clickCount++;
        if (clickCount < 7) return rapid;
        clickCount = 0;
        // The flag lives in the crash_reporter preferences and is inverted on each seventh tap, so
        // seven more rapid taps turn it back. apply writes it in the background, while
        // CrashReporter gets the new value at once.
        SharedPreferences prefs = context.getSharedPreferences("crash_reporter", Context.MODE_PRIVATE);
        boolean enabled = !prefs.getBoolean("dev_device", false);
        prefs.edit().putBoolean("dev_device", enabled).apply();
        CrashReporter.setDevDevice(enabled);
        DMDApplication.showToast(context.getString(enabled ? R.string.devDeviceEnabled : R.string.devDeviceDisabled));
        return true;
    }

    /**
     * Stored first so a later rebuild shows the same text; the current summary is updated too when
     * one has been built.
     */
    public void setUpdateStatus(String status) {
        updateStatusText = status;
        if (updateStatusView != null) updateStatusView.setText(status);
    }

    /** The row's mark goes: the update row's coloured status returns to the plain summary colour. */
    public void clearBadge(String key) {
        // Only the app_update row has this coloured state, so any other key returns at once.
        if (!"app_update".equals(key)) return;
        // Nulling the stored colour keeps later rebuilds from applying it again.
        updateStatusColor = null;
        if (updateStatusView != null) updateStatusView.setTextColor(secondaryTextColor);
    }

    /**
     * Stored for rebuilds and pushed to the current summary; clearBadge undoes it.
     */
    public void setUpdateStatusColor(int color) {
        updateStatusColor = color;
        if (updateStatusView != null) updateStatusView.setTextColor(color);
    }

    /**
     * Returns a new drawable on each call, so selectItem can swap one card's background without
     * affecting others. It uses the same 12 dp corners as the selected background, so a highlight
     * changes only the colour.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(cardColor);
        drawable.setCornerRadius(DisplayUtils.getScaledPx(12));
        return drawable;
    }

    private GradientDrawable createSelectedBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(selectedColor);
        drawable.setCornerRadius(DisplayUtils.getScaledPx(12));
        return drawable;
    }

    /**
     * Each colour pairs a fixed ARGB default with a ThemeManager value through resolveColor. It
     * runs at the start of every rebuild, so a theme change shows after the next reset or mode
     * switch.
     */
    private void loadColors() {
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        secondaryTextColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
        cardColor = ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor());
        selectedColor = ThemeManager.resolveColor(0xFF005A80, ThemeManager.getSelectedBackgroundColor());
    }

    /**
     * Titles use FontLoader's default typeface and body text its default regular one, both for
     * this context.
     */
    private Typeface getTitleTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }

    private Typeface getBodyTypeface() {
        return FontLoader.getDefaultRegular(context);
    }

    /**
     * Draws a stroked speech bubble with three dots in the accent colour. For a 40 px size, pad is
     * 4.8, right 35.2, bottom 32.32 and the corner radius 6.4. The tail leaves the bottom edge at
     * x 17.6, dips below it and returns at x 9.92 before the lower-left corner.
     */
    public final Drawable createReportIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size * 0.5f;
        float pad = size * 0.12f;
        float right = size - pad;
        float bottom = size - pad * 1.6f;
        float tail = size * 0.16f;
        float br = size * 0.16f;

        // bubble outline with small tail at bottom-left
        android.graphics.Path bubble = new android.graphics.Path();
        // The outline runs clockwise from the top edge. Each quadTo rounds a corner, using the
        // corner point itself as the control point.
        bubble.moveTo(pad + br, pad);
        bubble.lineTo(right - br, pad);
        bubble.quadTo(right, pad, right, pad + br);
        bubble.lineTo(right, bottom - br);
        bubble.quadTo(right, bottom, right - br, bottom);
        bubble.lineTo(pad + size * 0.32f, bottom);
        bubble.lineTo(pad + size * 0.18f, bottom + size * 0.20f);
        bubble.lineTo(pad + tail * 0.8f, bottom);
        bubble.quadTo(pad, bottom, pad, bottom - br);
        bubble.lineTo(pad, pad + br);
        bubble.quadTo(pad, pad, pad + br, pad);
        bubble.close();
        canvas.drawPath(bubble, paint);

        // three dots (feedback)
        paint.setStyle(Paint.Style.FILL);
        // Dots sit 45% of the way down the bubble body, 4.8 + 27.52 × 0.45 ≈ 17.2 for a 40 px
        // icon, with centres at cx and cx ± 5.6.
        float dotR = size * 0.035f;
        float dotY = pad + (bottom - pad) * 0.45f;
        float spacing = size * 0.14f;
        canvas.drawCircle(cx - spacing, dotY, dotR, paint);
        canvas.drawCircle(cx, dotY, dotR, paint);
        canvas.drawCircle(cx + spacing, dotY, dotR, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a stroked globe: an outer circle of radius 0.38 of the size, an equator, a meridian
     * ellipse 0.9 radius wide, and latitude lines half a radius above and below. The circle's
     * half-width at that height is about 0.866 radius, so ending those lines at 0.85 radius keeps
     * them just inside.
     */
    private Drawable createGlobeIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        
        float centerX = size / 2f;
        float centerY = size / 2f;
        float radius = size * 0.38f;
        
        // Globe circle
        canvas.drawCircle(centerX, centerY, radius, paint);
        
        // Horizontal line
        canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, paint);
        
        // Vertical ellipse (globe meridian)
        android.graphics.RectF ellipse = new android.graphics.RectF(
            centerX - radius * 0.45f, centerY - radius,
            centerX + radius * 0.45f, centerY + radius
        );
        canvas.drawOval(ellipse, paint);
        
        // Parallel lines (latitude)
        float latOffset = radius * 0.5f;
        canvas.drawLine(centerX - radius * 0.85f, centerY - latOffset, 
                       centerX + radius * 0.85f, centerY - latOffset, paint);
        canvas.drawLine(centerX - radius * 0.85f, centerY + latOffset, 
                       centerX + radius * 0.85f, centerY + latOffset, paint);
        
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public final Drawable createDisplayIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        
        float padding = size * 0.1f;
        float left = padding;
        float top = padding;
        float right = size - padding;
        float bottom = size * 0.65f;
        
        RectF screenRect = new RectF(left, top, right, bottom);
        float radius = DisplayUtils.getScaledPx(3);
        canvas.drawRoundRect(screenRect, radius, radius, paint);
        
        float stand = size * 0.78f;
        canvas.drawLine(size / 2f, bottom, size / 2f, stand, paint);
        
        float standWidth = size * 0.3f;
        canvas.drawLine(size / 2f - standWidth, stand, size / 2f + standWidth, stand, paint);
        
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a gauge: an open arc starting at 200° and sweeping 140° to 340°, a needle at the
     * middle angle and a filled hub. Canvas angles run clockwise from the positive x axis with y
     * downwards, so the middle angle of 270° points straight up. For 40 px the radius is 13.6 and
     * the needle ends at (20, 10.48).
     */
    private Drawable createSpeedoIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float r = size * 0.34f;
        RectF arc = new RectF(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(arc, 200f, 140f, false, paint);

        float angle = 200f + 140f * 0.5f;
        float rad = (float) Math.toRadians(angle);
        float nx = cx + (float) Math.cos(rad) * r * 0.7f;
        float ny = cy + (float) Math.sin(rad) * r * 0.7f;
        canvas.drawLine(cx, cy, nx, ny, paint);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, DisplayUtils.scaleDp(2.5f), paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a circle outline and fills its right half. drawArc from -90° sweeping 180° with
     * useCenter true closes the half through the centre.
     */
    private Drawable createThemeIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float centerX = size / 2f;
        float centerY = size / 2f;
        float radius = size * 0.34f;
        float left = centerX - radius;
        float right = centerX + radius;

        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        // Using left for both x and y works only because centerX equals centerY, which gives the
        // circle's bounding square.
        RectF half = new RectF(left, left, right, right);
        canvas.drawArc(half, -90f, 180f, true, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Right-pointing chevron in the secondary text colour, 24 scaled px to match the chevron
     * ImageView. Its arms reach chevronSize above and below centre, 6 px each for a 24 px bitmap.
     */
    private Drawable createChevronIcon() {
        int size = DisplayUtils.getScaledPx(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(secondaryTextColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        
        float centerX = size / 2f;
        float centerY = size / 2f;
        float chevronSize = size * 0.25f;
        
        // Draw chevron (>)
        Path path = new Path();
        path.moveTo(centerX - chevronSize * 0.5f, centerY - chevronSize);
        path.lineTo(centerX + chevronSize * 0.5f, centerY);
        path.lineTo(centerX - chevronSize * 0.5f, centerY + chevronSize);
        
        canvas.drawPath(path, paint);
        
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Drawable createNotificationIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float top = size * 0.18f;
        float bottom = size * 0.7f;
        float halfWidth = size * 0.28f;

        android.graphics.Path bell = new android.graphics.Path();
        bell.moveTo(cx - halfWidth, bottom);
        bell.quadTo(cx - halfWidth, top + size * 0.1f, cx, top);
        bell.quadTo(cx + halfWidth, top + size * 0.1f, cx + halfWidth, bottom);
        bell.close();
        canvas.drawPath(bell, paint);

        canvas.drawLine(cx - halfWidth - DisplayUtils.getScaledPx(2), bottom, cx + halfWidth + DisplayUtils.getScaledPx(2), bottom, paint);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, size * 0.79f, DisplayUtils.getScaledPx(3), paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Builds the search input bar. The back button closes search. The field is filled from
     * searchText before its watcher is added, so filling it does not start a search by itself;
     * each later edit stores the text and repopulates the results. The field is saved to
     * searchField so openSearch can focus it.
     */
    public final LinearLayout createSearchBar() {
        LinearLayout bar = new LinearLayout(context);
        UiStyles.styleBar(bar);

        ImageButton back = new ImageButton(context);
        back.setImageDrawable(createBackIcon());
        UiStyles.styleIconButton(back);
        back.setContentDescription(context.getString(R.string.searchCloseDescription));
        back.setOnClickListener(v -> closeSearch());
        bar.addView(back);

        StyledEditText field = new StyledEditText(context);
        field.setHint(R.string.searchHint);
        field.setHintTextColor(secondaryTextColor);
        field.setTextColor(textColor);
        field.setTextSize(DisplayUtils.applyScale(16));
        field.setTypeface(getBodyTypeface());
        FontLoader.applyTextFlags(field);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        GradientDrawable fieldBg = UiFactory.createRoundedBackground(8);
        // The stroke is at least 1 px even when scaling rounds the 1 dp value down to 0.
        fieldBg.setStroke(Math.max(1, DisplayUtils.getScaledPx(1)), UiFactory.getStrokeColor());
        field.setBackground(fieldBg);
        field.setPadding(DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(8),
                DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.setMarginStart(DisplayUtils.getScaledPx(12));
        field.setLayoutParams(params);
        field.setText(searchText);
        field.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                String value = s.toString();
                // Skips repopulating when the text equals the stored value.
                if (value.equals(searchText)) return;
                searchText = value;
                populateSearchResults();
            }
        });
        bar.addView(field);
        searchField = field;
        return bar;
    }

    /**
     * Title bar for root and detail modes. Both the back button and a tap anywhere else on the bar
     * call onBack. The search button opens search instead, because its own click listener takes
     * its taps.
     */
    private LinearLayout createSearchHeader() {
        LinearLayout header = new LinearLayout(context);
        UiStyles.styleBar(header);

        ImageButton back = new ImageButton(context);
        back.setImageDrawable(createBackIcon());
        UiStyles.styleIconButton(back);
        back.setOnClickListener(v -> { if (listener != null) listener.onBack(); });
        header.addView(back);

        TextView title = new TextView(context);
        title.setText(R.string.searchTitle);
        title.setTextColor(textColor);
        title.setTextSize(DisplayUtils.applyScale(18));
        title.setTypeface(getTitleTypeface());
        FontLoader.applyTextFlags(title);
        title.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(title);

        ImageButton searchButton = new ImageButton(context);
        searchButton.setImageDrawable(createSearchIcon());
        UiStyles.styleIconButton(searchButton);
        searchButton.setContentDescription(context.getString(R.string.searchButtonDescription));
        searchButton.setOnClickListener(v -> openSearch());
        header.addView(searchButton);
        header.setClickable(true);
        header.setOnClickListener(v -> { if (listener != null) listener.onBack(); });
        DisplayUtils.attachPressFeedback(header);
        return header;
    }

    /**
     * Fills resultsContainer from the current searchText. A blank or whitespace-only query shows
     * the prompt and leaves items alone. Otherwise the items are loaded once from the supplier and
     * cached, matched by SearchTextMatcher.search against the trimmed query, and shown as one row
     * each, or as a no-results message naming the query. For example, "  map " searches for "map".
     */
    public final void populateSearchResults() {
        if (resultsContainer == null) return;
        resultsContainer.removeAllViews();
        String q = searchText == null ? "" : searchText.trim();
        if (q.isEmpty()) {
            resultsContainer.addView(createEmptyMessage(context.getString(R.string.searchPrompt)));
            return;
        }
        // Fetches only when no cached list exists; with no supplier set, items stays null and is
        // passed to the matcher as it is.
        if (items == null && itemsSupplier != null) items = itemsSupplier.get();
        java.util.List<SearchTextMatcher.SearchItem> results = SearchTextMatcher.search(items, q);
        if (results.isEmpty()) {
            resultsContainer.addView(createEmptyMessage(context.getString(R.string.searchNoResults, q)));
            return;
        }
        for (SearchTextMatcher.SearchItem item : results) {
            resultsContainer.addView(createResultRow(item));
        }
    }

    /**
     * Centred message in the secondary colour with 24 scaled px above it, used for both the prompt
     * and the no-results text.
     */
    public final TextView createEmptyMessage(String text) {
        TextView v = new TextView(context);
        v.setText(text);
        v.setTextColor(secondaryTextColor);
        v.setTextSize(DisplayUtils.applyScale(15));
        v.setTypeface(getBodyTypeface());
        FontLoader.applyTextFlags(v);
        v.setGravity(Gravity.CENTER_HORIZONTAL);
        v.setPadding(DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(8), 0);
        return v;
    }

    /**
     * Builds one tappable search result: the title, a summary in the accent colour when non-empty,
     * and a hint in the secondary colour capped at two lines with an ellipsis. item.summary is
     * read without a null check while hint is checked, so results need a non-null summary. A tap
     * only calls onResultSelected; results are not added to rowsByKey and never get the selected
     * background.
     */
    public final View createResultRow(SearchTextMatcher.SearchItem item) {
        LinearLayout wrap = new LinearLayout(context);
        wrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapParams.setMargins(0, DisplayUtils.getScaledPx(6), 0, DisplayUtils.getScaledPx(6));
        wrap.setLayoutParams(wrapParams);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setMinimumHeight(DisplayUtils.getScaledPx(64));
        card.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(10),
                DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(10));
        card.setBackground(createCardBackground());
        card.setClickable(true);
        card.setFocusable(true);

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView title = new TextView(context);
        title.setText(item.title);
        title.setTextColor(textColor);
        title.setTextSize(DisplayUtils.applyScale(17));
        title.setTypeface(getTitleTypeface());
        FontLoader.applyTextFlags(title);
        text.addView(title);
        if (!item.summary.isEmpty()) {
            TextView summary = new TextView(context);
            summary.setText(item.summary);
            summary.setTextColor(accentColor);
            summary.setTextSize(DisplayUtils.applyScale(15));
            summary.setTypeface(getBodyTypeface());
            FontLoader.applyTextFlags(summary);
            text.addView(summary);
        }
        if (item.hint != null && !item.hint.isEmpty()) {
            TextView hint = new TextView(context);
            hint.setText(item.hint);
            hint.setTextColor(secondaryTextColor);
            hint.setTextSize(DisplayUtils.applyScale(15));
            hint.setTypeface(getBodyTypeface());
            FontLoader.applyTextFlags(hint);
            hint.setMaxLines(2);
            hint.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(hint);
        }
        card.addView(text);
        ImageView chevron = new ImageView(context);
        chevron.setImageDrawable(createChevronIcon());
        chevron.setLayoutParams(new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(24)));
        card.addView(chevron);
        card.setOnClickListener(v -> { if (listener != null) listener.onResultSelected(item); });
        DisplayUtils.attachPressFeedback(card);
        wrap.addView(card);
        return wrap;
    }

    /**
     * Left-pointing mirror of the chevron, in the primary text colour at 28 scaled px, used by
     * both kinds of header.
     */
    private Drawable createBackIcon() {
        int size = DisplayUtils.getScaledPx(28);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float arrowSize = size * 0.3f;
        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(cx + arrowSize * 0.5f, cy - arrowSize);
        path.lineTo(cx - arrowSize * 0.5f, cy);
        path.lineTo(cx + arrowSize * 0.5f, cy + arrowSize);
        canvas.drawPath(path, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Shield with a check mark. The outline starts at the top centre, drops to the sides inset 15%
     * of the size, and runs down to a shoulder at 55% of the height. It then curves across to the
     * other side through a control point 8% of the shield width below the bottom padding line,
     * which gives the rounded base.
     */
    public final Drawable createLicenseIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size * 0.5f;
        float padding = size * 0.06f;

        // Shield outline: pointed top, rounded bottom
        float left = padding;
        float right = size - padding;
        float top = padding;
        float shieldWidth = right - left;
        float rounding = shieldWidth * 0.15f;
        float inset = size * 0.15f;
        float bottomPoint = size - padding;
        float shoulderY = top + (bottomPoint - top) * 0.55f;

        android.graphics.Path shield = new android.graphics.Path();
        shield.moveTo(cx, top);
        shield.lineTo(inset, top + rounding);
        shield.lineTo(inset, shoulderY);
        shield.quadTo(cx, bottomPoint + shieldWidth * 0.08f, size - inset, shoulderY);
        shield.lineTo(size - inset, top + rounding);
        shield.close();
        canvas.drawPath(shield, paint);

        // Check mark inside shield
        paint.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
        float checkY = top + shieldWidth * 0.42f;
        float checkSize = size * 0.13f;
        canvas.drawLine(cx - checkSize, checkY, cx - checkSize * 0.15f, checkY + checkSize * 0.85f, paint);
        canvas.drawLine(cx - checkSize * 0.15f, checkY + checkSize * 0.85f, cx + checkSize * 1.1f, checkY - checkSize * 0.6f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Stroked circle with a filled triangle running from x 0.42 to 0.68 of the size, its point at
     * the vertical centre. A separate fill paint keeps the circle's stroke settings untouched.
     */
    public final Drawable createPlayIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.scaleDp(2.5f));

        float cx = size * 0.5f;
        float cy = size * 0.5f;
        float r = size * 0.38f;
        canvas.drawCircle(cx, cy, r, paint);

        // Filled play triangle
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(accentColor);
        fillPaint.setStyle(Paint.Style.FILL);
        float tx = size * 0.42f;
        android.graphics.Path p = new android.graphics.Path();
        p.moveTo(tx, size * 0.34f);
        p.lineTo(tx, size * 0.66f);
        p.lineTo(size * 0.68f, cy);
        p.close();
        canvas.drawPath(p, fillPaint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Circle with an inner arc of radius 0.17 of the size, starting at 45° and sweeping 270°
     * clockwise to 315°. This leaves a 90° gap centred on the right.
     */
    public final Drawable createMapDataIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float cx = size * 0.5f;
        float cy = size * 0.5f;
        float r = size * 0.38f;
        canvas.drawCircle(cx, cy, r, paint);

        float arcPad = size * 0.17f;
        android.graphics.RectF arc = new android.graphics.RectF(
                cx - arcPad, cy - arcPad, cx + arcPad, cy + arcPad);
        canvas.drawArc(arc, 45f, 270f, false, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Root-menu icons use 28 scaled px and the primary text colour instead of the accent. The roof
     * is an open polyline from the middle-left up to the top centre and down again. The body is a
     * rounded rectangle from 46% to 84% of the height, which starts below the roof lines.
     */
    public final Drawable createHomeIcon() {
        int size = DisplayUtils.getScaledPx(28);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.scaleDp(1.8f));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        float cx = size * 0.5f;
        float left = size * 0.16f;
        float right = size * 0.84f;
        float mid = size * 0.5f;
        float top = size * 0.18f;
        float bodyTop = size * 0.46f;
        float bottom = size * 0.84f;
        float bodyLeft = size * 0.26f;
        float bodyRight = size * 0.74f;

        android.graphics.Path roof = new android.graphics.Path();
        roof.moveTo(left, mid);
        roof.lineTo(cx, top);
        roof.lineTo(right, mid);
        canvas.drawPath(roof, paint);

        RectF body = new RectF(bodyLeft, bodyTop, bodyRight, bottom);
        float corner = DisplayUtils.getScaledPx(2);
        canvas.drawRoundRect(body, corner, corner, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Folded map: the outline zig-zags along the top and bottom. Folds at 38% and 62% of the width
     * alternate between the higher and the lower edge, and a vertical line is drawn at each fold.
     */
    public final Drawable createMapIcon() {
        int size = DisplayUtils.getScaledPx(28);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.scaleDp(1.8f));
        paint.setStrokeJoin(Paint.Join.ROUND);

        float left = size * 0.14f;
        float right = size * 0.86f;
        float top = size * 0.24f;
        float bottom = size * 0.84f;
        float fold1 = size * 0.38f;
        float fold2 = size * 0.62f;
        float yTop = size * 0.16f;
        float yBot = size * 0.76f;

        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(left, top);
        path.lineTo(fold1, yTop);
        path.lineTo(fold2, top);
        path.lineTo(right, yTop);
        path.lineTo(right, yBot);
        path.lineTo(fold2, bottom);
        path.lineTo(fold1, yBot);
        path.lineTo(left, bottom);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawLine(fold1, yTop, fold1, yBot, paint);
        canvas.drawLine(fold2, top, fold2, bottom, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Sheet with three text lines; the last ends at 52% of the width so it reads as a short line.
     */
    public final Drawable createRoadbookIcon() {
        int size = DisplayUtils.getScaledPx(28);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.scaleDp(1.8f));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // A sheet of paper with a few lines of text.
        RectF sheet = new RectF(size * 0.22f, size * 0.12f, size * 0.78f, size * 0.88f);
        canvas.drawRoundRect(sheet, DisplayUtils.getScaledPx(3), DisplayUtils.getScaledPx(3), paint);

        float lineLeft = size * 0.32f;
        float lineRight = size * 0.68f;
        canvas.drawLine(lineLeft, size * 0.32f, lineRight, size * 0.32f, paint);
        canvas.drawLine(lineLeft, size * 0.50f, lineRight, size * 0.50f, paint);
        canvas.drawLine(lineLeft, size * 0.68f, size * 0.52f, size * 0.68f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Circle with a down arrow. The shaft spans 0.45 r above and below centre, and the two head
     * lines meet at the tip, each reaching back 0.35 r up and sideways.
     */
    public final Drawable createUpdateIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float cy = size / 2f;
        float r = size * 0.38f;
        canvas.drawCircle(cx, cy, r, paint);

        // Down arrow inside
        paint.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
        float arrowLen = r * 0.45f;
        float headSize = r * 0.35f;
        float tipY = cy + arrowLen;
        
        // Shaft
        canvas.drawLine(cx, cy - arrowLen, cx, tipY, paint);
        // Head
        canvas.drawLine(cx - headSize, tipY - headSize, cx, tipY, paint);
        canvas.drawLine(cx + headSize, tipY - headSize, cx, tipY, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Open path: upper-left diagonally to lower-right, on to the bottom tip at 86% of the height,
     * straight up to the top tip at 14%, down to the upper-right, then across to lower-left, with
     * no close.
     */
    public final Drawable createAutoProfileIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float mid = size * 0.5f;
        float far = size * 0.68f;
        float near = size * 0.32f;

        // Bluetooth-style rune
        Path path = new Path();
        path.moveTo(near, near);
        path.lineTo(far, far);
        path.lineTo(mid, size * 0.86f);
        path.lineTo(mid, size * 0.14f);
        path.lineTo(far, near);
        path.lineTo(near, far);
        canvas.drawPath(path, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Rounded box split by a line at 62% of its height, with three dots centred between that line
     * and the bottom. For 40 px, pad is 4.8 and step 7.6, so the dots sit at x 12.4, 20 and 27.6
     * and y 30.
     */
    public final Drawable createAppSectionsIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float pad = size * 0.12f;
        RectF rect = new RectF(pad, pad, size - pad, size - pad);
        canvas.drawRoundRect(rect, DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4), paint);
        float lineY = size * 0.62f;
        canvas.drawLine(pad, lineY, size - pad, lineY, paint);

        float cy = (lineY + (size - pad)) / 2f;
        paint.setStyle(Paint.Style.FILL);
        float dot = size * 0.055f;
        float step = (size - pad * 2f) * 0.25f;
        for (int i = 0; i < 3; i++) {
            float cx = pad + step * (i + 1);
            canvas.drawCircle(cx, cy, dot, paint);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Speaker drawn as one closed path: a box from 14% to 34% of the width, widening into a cone
     * that spans 20% to 80% of the height at 55%. Two 90° arcs centred on the rightward direction
     * draw the sound waves, the outer one larger and further right.
     */
    public final Drawable createAudioIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cy = size / 2f;
        float leftX = size * 0.14f;
        float midX = size * 0.34f;
        float rightX = size * 0.55f;
        float topY = size * 0.2f;
        float bottomY = size * 0.8f;

        Path speaker = new Path();
        speaker.moveTo(leftX, cy - size * 0.13f);
        speaker.lineTo(midX, cy - size * 0.13f);
        speaker.lineTo(rightX, topY);
        speaker.lineTo(rightX, bottomY);
        speaker.lineTo(midX, cy + size * 0.13f);
        speaker.lineTo(leftX, cy + size * 0.13f);
        speaker.close();
        canvas.drawPath(speaker, paint);

        float waveLeft = size * 0.6f;
        canvas.drawArc(waveLeft, size * 0.32f, size * 0.76f, size * 0.68f, -45f, 90f, false, paint);
        canvas.drawArc(size * 0.66f, size * 0.22f, size * 0.9f, size * 0.78f, -45f, 90f, false, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Returns the text only while searching. Outside search mode it reports an empty query even if
     * searchText holds a value.
     */
    public String getSearchQuery() { return searchMode && searchText != null ? searchText : ""; }

    public boolean isSearchMode() { return searchMode; }

    /**
     * Rebuilds the current page without touching the mode flags, search text or selection, so
     * colours and texts are refreshed on the same page.
     */
    @Override
    public void reset() {
        rebuildViews();
    }

    /**
     * Moves the highlight: the previous key's card gets a new normal background, then the new
     * key's card gets the selected one. A key with no registered card is still stored, and null
     * clears the highlight. rowsByKey holds only cards from the current build, so a key with no
     * card there changes nothing visible.
     */
    public void selectItem(String key) {
        if (selectedKey != null) {
            LinearLayout prev = rowsByKey.get(selectedKey);
            if (prev != null) {
                prev.setBackground(createCardBackground());
            }
        }
        selectedKey = key;
        if (selectedKey != null) {
            LinearLayout current = rowsByKey.get(selectedKey);
            if (current != null) {
                current.setBackground(createSelectedBackground());
            }
        }
    }

    public void clearSelection() {
        selectItem(null);
    }

    /**
     * Magnifier: a lens of radius 0.27 centred at (0.42, 0.42) of the size, and a handle from 0.62
     * to 0.86 along the diagonal. The lens edge on that diagonal lies at about 0.42 + 0.27/√2 ≈
     * 0.61, so the handle starts just outside it.
     */
    private Drawable createSearchIcon() {
        int size = DisplayUtils.getScaledPx(26);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.scaleDp(2.2f));
        paint.setStrokeCap(Paint.Cap.ROUND);

        float r = size * 0.27f;
        float cx = size * 0.42f;
        float cy = size * 0.42f;
        canvas.drawCircle(cx, cy, r, paint);

        float tx = size * 0.62f;
        float ty = size * 0.62f;
        canvas.drawLine(tx, ty, size * 0.86f, size * 0.86f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Circle with "< >" brackets. The second moveTo starts a new subpath, so the two brackets are
     * drawn apart rather than joined by a line.
     */
    public final Drawable createCodeIcon() {
        int size = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.scaleDp(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float c = size * 0.5f;
        canvas.drawCircle(c, c, size * 0.38f, paint);

        // Angle brackets "< >"
        android.graphics.Path brackets = new android.graphics.Path();
        float innerLeft = size * 0.42f;
        float top = size * 0.36f;
        brackets.moveTo(innerLeft, top);
        brackets.lineTo(size * 0.3f, c);
        float bottom = size * 0.64f;
        brackets.lineTo(innerLeft, bottom);
        float innerRight = size * 0.58f;
        brackets.moveTo(innerRight, top);
        brackets.lineTo(size * 0.7f, c);
        brackets.lineTo(innerRight, bottom);
        canvas.drawPath(brackets, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Returns the same FrameLayout for the view's whole lifetime; rebuilds replace only its
     * children.
     */
    public View getRootView() {
        return root;
    }

    public boolean isNotRootMode() { return !rootMode; }

    /**
     * Returns to the root menu from any mode and clears the search text and the cached items, so
     * the next search pulls fresh data from the supplier. selectedKey and the update status are
     * kept.
     */
    public void resetToRoot() {
        rootMode = true;
        searchMode = false;
        searchText = "";
        items = null;
        rebuildViews();
    }

    /**
     * Stores the flag for later rebuilds and shows or hides the current badge. Outside the root
     * menu mapView was nulled by the rebuild, so the flag shows when addRootItems next builds the
     * badge.
     */
    public void setMapEnabled(boolean enabled) {
        mapEnabled = enabled;
        BadgeViews.setVisible(mapView, enabled);
    }

    /**
     * Opens search filled with query, null becoming empty, and shows its results at once, since
     * rebuildViews in search mode calls populateSearchResults. Unlike openSearch, it does not
     * request focus.
     */
    public void startSearch(String query) {
        searchMode = true;
        searchText = query == null ? "" : query;
        rebuildViews();
    }

    /**
     * Switches to the detail list. If search is open it stays open, because searchMode is not
     * cleared here or in showRootMenu.
     */
    public void showDetailPage() {
        rootMode = false;
        rebuildViews();
    }

    public void showRootMenu() {
        rootMode = true;
        rebuildViews();
    }

    /**
     * Zero blocked packages uses the dedicated none string. Any other count goes through the
     * plural resource with the count as its format argument, so 3 picks the quantity form for 3
     * and fills in 3.
     */
    public final String getNotificationText() {
        int count = NotificationFilter.getBlockedPackagesView(context).size();
        return count == 0 ? context.getString(R.string.notificationAppsNone) : context.getResources().getQuantityString(R.plurals.notificationAppsCount, count, count);
    }

    /**
     * Enters search keeping any stored searchText, then posts the focus request so it runs after
     * the rebuilt tree is in place. The runnable reads searchField when it runs and checks it
     * again, because a rebuild into another mode in between sets it to null.
     */
    public void openSearch() {
        searchMode = true;
        rebuildViews();
        if (searchField != null) searchField.post(() -> { if (searchField != null) searchField.requestFocus(); });
    }

    /**
     * Leaves search and clears the text, then rebuilds into the root or detail page depending on
     * rootMode, which is left as it was.
     */
    public void closeSearch() {
        searchMode = false;
        searchText = "";
        rebuildViews();
    }

}
