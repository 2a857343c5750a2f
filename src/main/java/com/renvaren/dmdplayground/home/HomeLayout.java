/*
 * Builds a three-column home screen from plain Android views and fills it with panels or
 * rider-chosen cards. The constructor reads theme colours, builds a root LinearLayout with three
 * columns, and in full mode fills them with shortcuts, media plus notifications, and indicators
 * plus profile selector. Each column holds one LongPressView frame, and a held press on an empty
 * spot is reported through HomeLayoutListener. relayoutColumns owns the root's orientation and
 * margins from the landscape and expanded flags. showColumns and showCards swap column content
 * from the HomeRowStore config. The onResume, onPause and onStop calls forward to the panels that
 * exist.
 */
package com.renvaren.dmdplayground.home;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import com.renvaren.dmdplayground.R;

import com.renvaren.dmdplayground.devices.DevicesView;
import com.renvaren.dmdplayground.devices.maintenance.MaintenanceCard;
import com.renvaren.dmdplayground.devices.remote.bmw.BmwSensorReceiver;
import com.renvaren.dmdplayground.devices.maintenance.MaintenanceStore;
import com.renvaren.dmdplayground.home.views.AppShortcutsView;
import com.renvaren.dmdplayground.home.views.FavoriteLocationsView;
import com.renvaren.dmdplayground.home.views.FuelGaugeCard;
import com.renvaren.dmdplayground.home.views.GaugeCluster;
import com.renvaren.dmdplayground.home.views.HomeDashboardView;
import com.renvaren.dmdplayground.home.views.HomeIndicators;
import com.renvaren.dmdplayground.home.views.HomeRowStore;
import com.renvaren.dmdplayground.home.views.MediaCardView;
import com.renvaren.dmdplayground.home.views.ProfileSelectorView;
import com.renvaren.dmdplayground.devices.ui.DeviceDialogs;
import com.renvaren.dmdplayground.home.views.TpmsTilesView;
import com.renvaren.dmdplayground.home.views.NotificationWidget;
import com.renvaren.dmdplayground.home.views.ObdGaugePanel;
import com.renvaren.dmdplayground.home.views.TripStatsView;
import com.renvaren.dmdplayground.home.views.WeatherCardView;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;

public class HomeLayout implements Lifecycle {

    public final Context context;
    public final LinearLayout root;
    public final boolean fullMode;
    public HomeIndicators infoPanel;
    public MediaCardView mediaPanel;
    public FavoriteLocationsView overlayPanel;
    public ProfileSelectorView settingsPanel;
    public LinearLayout firstColumn;
    public LinearLayout secondColumn;
    public LinearLayout thirdColumn;

    public AppShortcutsView playerPanel;
    public FrameLayout secondFrame;
    public FrameLayout thirdFrame;
    public FrameLayout firstFrame;

    /**
     * Drives both the root's orientation and which margin helper relayoutColumns uses;
     * setLandscape changes it and relays out only when the value differs.
     */
    public boolean landscape = false;
    /**
     * When true, the last visible column gets a trailing margin of one full screen unit instead of
     * zero.
     */
    public boolean expanded = false;

    public HomeLayoutListener listener;
    /** The phone's notifications, under the media card. */
    public NotificationWidget notificationCard;
    /** The OBD gauges card, when the rider chose it. */
    public ObdGaugePanel obdCard;
    /** The trip card when chosen; MapScreen feeds it the selected trip's snapshots. */
    public TripStatsView tripCard;

    /**
     * Defaults to full mode, so the three default panels are built and placed.
     */
    public HomeLayout(Context context) {
        this(context, true);
    }

    public HomeLayout(Context context, boolean fullMode) {
        this.context = context;
        this.fullMode = fullMode;
        // Must run before createRootLayout, because createColumn calls createBackground, which
        // reads fillColor loaded here.
        loadDisplaySettings();
        this.root = createRootLayout();
        // In full mode the panels fill the columns; otherwise the columns stay empty and only the
        // root gets the highlight colour and click handling.
        if (fullMode) {
            createPanels();
        } else {
            styleRoot();
        }
    }

    private int dpToPx(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }

    public int edgeSpacing;

    /**
     * Half the stroke width, floored at 1 so a margin never collapses to zero: a stroke of 5 gives
     * 2, and a stroke of 1 gives 0, which becomes 1.
     */
    public static int getHalfScreenUnit() {
        return Math.max(1, DisplayUtils.getStrokeWidth() / 2);
    }

    /**
     * Static accessor the anonymous listener and LongPressView use to read the current listener at
     * event time, so a listener set after construction is still reached.
     */
    public static HomeLayoutListener getListener(HomeLayout homeLayout) {
        return homeLayout.listener;
    }

    public static int getScreenUnit() {
        return DisplayUtils.getStrokeWidth();
    }

    public AppShortcutsView getPlayerPanel() {
        return playerPanel;
    }

    /**
     * Called from the constructor and again from reset, so a theme change is picked up before new
     * backgrounds are made.
     */
    private void loadDisplaySettings() {
        edgeSpacing = ThemeManager.getPrimaryColor();
        minHeight = ThemeManager.getOnSurfaceColor();
        fillColor = ThemeManager.getShadowColor();
    }

    /**
     * Passes the same flag to each panel that exists; panels still null are skipped and get no
     * catch-up value later.
     */
    public void setPanelsEnabled(boolean z) {
        AppShortcutsView appShortcutsView = playerPanel;
        if (appShortcutsView != null) {
            appShortcutsView.setHidden(z);
        }
        MediaCardView mediaCardView = mediaPanel;
        if (mediaCardView != null) {
            mediaCardView.setCompact(z);
        }
        HomeIndicators homeIndicators = infoPanel;
        if (homeIndicators != null) {
            homeIndicators.setAltitudeHidden(z);
        }
        ProfileSelectorView profileSelectorView = settingsPanel;
        if (profileSelectorView != null) {
            profileSelectorView.setCompact(z);
        }
    }

    public void setListener(HomeLayoutListener homeLayoutListener) {
        this.listener = homeLayoutListener;
    }

    /**
     * Column numbers run from 1 to 3 as in getColumnLayout; any other number does nothing.
     */
    public void setColumnVisible(int i, boolean z) {
        View columnLayout = getColumnLayout(i);
        if (columnLayout == null) {
            return;
        }
        // 0 is View.VISIBLE and 8 is View.GONE; a GONE column takes no space, so the margins are
        // worked out again only when the visibility really changes.
        int i2 = z ? 0 : 8;
        if (columnLayout.getVisibility() != i2) {
            columnLayout.setVisibility(i2);
            relayoutColumns(root);
        }

    }

    public void setPlayerActive(boolean z) {
        AppShortcutsView appShortcutsView = playerPanel;
        if (appShortcutsView != null) {
            appShortcutsView.setExpanded(z);
        }
    }

    /**
     * Replaces whatever the column's frame held; passing null just empties it, like clearColumn.
     */
    public void setColumnContent(int i, View view) {
        ViewGroup columnFrame = getColumnFrame(i);
        if (columnFrame == null) {
            return;
        }
        columnFrame.removeAllViews();
        if (view != null) {
            // A view can have only one parent, so one still inside another frame is taken out
            // before being added here, where it fills the frame.
            if (view.getParent() != null) {
                ((FrameLayout) view.getParent()).removeView(view);
            }
            columnFrame.addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    /**
     * Portrait helper: the column fills the width, and a zero height with weight 1 shares the
     * root's height equally among visible columns, with the leading and trailing margins on top
     * and bottom.
     */
    public final void applyRowWeights(LinearLayout linearLayout, int topMargin, int bottomMargin, int sideMargin) {
        if (linearLayout == null) {
            return;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        layoutParams.setMargins(sideMargin, topMargin, sideMargin, bottomMargin);
        linearLayout.setLayoutParams(layoutParams);
    }

    /**
     * Landscape helper: a zero width with weight 1 splits the root's width equally, with leading
     * and trailing margins on left and right.
     */
    public final void applyColumnWeights(LinearLayout linearLayout, int leftMargin, int rightMargin, int verticalMargin) {
        if (linearLayout == null) {
            return;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        layoutParams.setMargins(leftMargin, verticalMargin, rightMargin, verticalMargin);
        linearLayout.setLayoutParams(layoutParams);
    }

    /**
     * The root is relaid out only on a real change, but every existing panel is told the flag on
     * each call.
     */
    public void setLandscape(boolean isLandscape) {
        if (landscape != isLandscape) {
            landscape = isLandscape;
            relayoutColumns(root);
        }

        if (playerPanel != null) {
            playerPanel.setCompact(isLandscape);
        }

        if (mediaPanel != null) {
            mediaPanel.setExpanded(isLandscape);
        }

        if (infoPanel != null) {
            infoPanel.setCompact(isLandscape);
        }

        if (overlayPanel != null) {
            overlayPanel.setHighlighted(isLandscape);
        }

        if (settingsPanel != null) {
            settingsPanel.setVertical(isLandscape);
        }
    }

    /**
     * Only the trailing margin of the last visible column depends on this flag, so nothing is
     * relaid out when it is unchanged.
     */
    public void setExpanded(boolean isExpanded) {
        if (expanded == isExpanded) {
            return;
        }
        expanded = isExpanded;
        relayoutColumns(root);
    }

    // The first visible column gets no leading margin; the last visible one gets a trailing margin only when expanded.
    public final void relayoutColumns(LinearLayout linearLayout) {
        // Null is ignored because applyOrientation may be called with any layout.
        if (linearLayout == null) {
            return;
        }

        int screenUnit = getScreenUnit();
        // Landscape uses the full unit between columns. Example with a stroke of 4 in portrait and
        // all three columns visible: column 1 gets top 0 and bottom 2, column 2 gets 2 and 2, and
        // column 3 gets top 2 and bottom 0, or 4 when expanded.
        int halfScreenUnit = landscape ? screenUnit : getHalfScreenUnit();
        LinearLayout[] columns = new LinearLayout[]{firstColumn, secondColumn, thirdColumn};

        // First pass finds the first and last columns that are not GONE; both stay -1 when none
        // are, so every column then gets half-unit margins on both sides.
        int firstVisibleIndex = -1;
        int lastVisibleIndex = -1;
        for (int i = 0; i < columns.length; i++) {
            LinearLayout column = columns[i];
            if (column == null || column.getVisibility() == View.GONE) {
                continue;
            }
            if (firstVisibleIndex < 0) {
                firstVisibleIndex = i;
            }
            lastVisibleIndex = i;
        }

        linearLayout.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // Hidden columns still get new layout params so they are correct when shown again; GONE
        // keeps them from taking space now.
        for (int i = 0; i < columns.length; i++) {
            LinearLayout column = columns[i];
            if (column == null) {
                continue;
            }
            int leadingMargin = i == firstVisibleIndex ? 0 : halfScreenUnit;
            int trailingMargin = i == lastVisibleIndex ? (expanded ? screenUnit : 0) : halfScreenUnit;
            if (landscape) {
                applyColumnWeights(column, leadingMargin, trailingMargin, 0);
            } else {
                applyRowWeights(column, leadingMargin, trailingMargin, 0);
            }
        }
    }

    /**
     * Records the value and reapplies the layout using the landscape and expanded flags; the
     * stored number is not read when the margins are worked out.
     */
    public final void applyOrientation(LinearLayout linearLayout, int i) {
        if (linearLayout == null) {
            return;
        }
        this.orientation = i;
        relayoutColumns(linearLayout);
    }

    /**
     * A clickable root consumes touches on its own background, so taps between columns don't fall
     * through to views behind it.
     */
    public final void styleRoot() {
        root.setBackgroundColor(ThemeManager.getHighlightColor());
        root.setClickable(true);
        root.setFocusable(false);
    }

    public void clearColumn(int i) {
        ViewGroup columnFrame = getColumnFrame(i);
        if (columnFrame == null) {
            return;
        }
        columnFrame.removeAllViews();
    }

    /**
     * Rebuilds themed state after a theme change. Each frame gets a fresh drawable built from the
     * reloaded fill colour, and each existing panel resets itself.
     */
    @Override
    public void reset() {
        loadDisplaySettings();

        if (firstFrame != null) {
            firstFrame.setBackground(createBackground());
        }

        if (secondFrame != null) {
            secondFrame.setBackground(createBackground());
        }

        if (thirdFrame != null) {
            thirdFrame.setBackground(createBackground());
        }

        // Full mode never styles the root, so only the reduced layout re-reads the highlight
        // colour.
        if (!fullMode) {
            styleRoot();
        }

        if (playerPanel != null) {
            playerPanel.reset();
        }

        if (mediaPanel != null) {
            mediaPanel.reset();
        }

        if (infoPanel != null) {
            infoPanel.reset();
        }

        if (overlayPanel != null) {
            overlayPanel.reset();
        }

        if (settingsPanel != null) {
            settingsPanel.reset();
        }
    }

    /**
     * The column fields are set before applyOrientation because relayoutColumns reads them, and
     * each frame field is the column's only child, the LongPressView from createColumn.
     */
    public final LinearLayout createRootLayout() {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        firstColumn = createColumn(1);
        secondColumn = createColumn(2);
        thirdColumn = createColumn(3);
        // Only the first column is raised, drawing it above its neighbours.
        firstColumn.setElevation(dpToPx(2));
        firstFrame = (FrameLayout) firstColumn.getChildAt(0);
        secondFrame = (FrameLayout) secondColumn.getChildAt(0);
        thirdFrame = (FrameLayout) thirdColumn.getChildAt(0);
        linearLayout.addView(firstColumn);
        linearLayout.addView(secondColumn);
        linearLayout.addView(thirdColumn);
        // The current orientation is stored and the first layout pass runs here, before any panel
        // is placed.
        applyOrientation(linearLayout, this.context.getResources().getConfiguration().orientation);
        // While the dashboard is on screen it holds the map's panel, so the map's bounds are not
        // its own and stored placements are not applied to them.
        linearLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // A static flag, so it reflects whichever dashboard root was most recently
                // attached or detached.
                HomeDashboardView.boundsChanged = true;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                HomeDashboardView.boundsChanged = false;
            }
        });
        return linearLayout;
    }

    public int fillColor;
    public int minHeight;
    public int orientation;

    /**
     * A new drawable on each call, so frames never share one background instance: a 12dp rounded
     * rectangle in the theme fill colour.
     */
    public final GradientDrawable createBackground() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(dpToPx(12));
        gradientDrawable.setColor(fillColor);
        return gradientDrawable;
    }

    /**
     * A horizontal LinearLayout wrapping a single full-size LongPressView that carries this
     * column's 1-to-3 index for long-press reports.
     */
    public final LinearLayout createColumn(int panelIndex) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup longPressView = new LongPressView(this.context, panelIndex);
        longPressView.setBackground(createBackground());
        longPressView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        linearLayout.addView(longPressView);
        return linearLayout;
    }

    /**
     * Created lazily and only in full mode; it is marked highlighted on creation because
     * setLandscape reaches only panels that already exist.
     */
    public FavoriteLocationsView getOverlayPanel() {
        if (!fullMode) {
            return null;
        }
        if (overlayPanel == null) {
            this.overlayPanel = new FavoriteLocationsView(this.context);
            if (landscape) {
                overlayPanel.setHighlighted(true);
            }
        }
        return overlayPanel;
    }

    /**
     * Same lazy pattern as the overlay panel; in landscape the new selector starts vertical.
     * infoColumn also calls this to place the selector.
     */
    public ProfileSelectorView getSettingsPanel() {
        if (!fullMode) {
            return null;
        }
        if (settingsPanel == null) {
            this.settingsPanel = new ProfileSelectorView(this.context);
            if (landscape) {
                this.settingsPanel.setVertical(true);
            }
        }
        return settingsPanel;
    }

    public HomeIndicators getInfoPanel() {
        return infoPanel;
    }

    public MediaCardView getMediaPanel() {
        return mediaPanel;
    }

    /**
     * Maps 1, 2 and 3 to the LongPressView frames; any other index returns null, which every
     * caller treats as a no-op.
     */
    public final FrameLayout getColumnFrame(int columnIndex) {
        switch (columnIndex) {
            case 1:
                return firstFrame;
            case 2:
                return secondFrame;
            case 3:
                return thirdFrame;
            default:
                return null;
        }
    }

    public View getRootView() {
        return root;
    }

    public final LinearLayout getColumnLayout(int i) {
        switch (i) {
            case 1:
                return firstColumn;
            case 2:
                return secondColumn;
            case 3:
                return thirdColumn;
            default:
                return null;
        }
    }

    /**
     * True once getOverlayPanel has created the panel; the panel is never dropped, so this stays
     * true afterwards.
     */
    public boolean isOverlayShown() {
        return overlayPanel != null;
    }

    public final void createPanels() {
        playerPanel = new AppShortcutsView(context);

        // Maps the shortcut callbacks onto HomeLayoutListener: view-all to onDismissed, slot click
        // to onScrolled, slot long click to onFlinged and empty-slot click to onItemSelected, each
        // passing the slot index.
        playerPanel.setListener(new AppShortcutsView.ShortcutListener() {
            @Override
            public void onViewAllClick() {
                if (getListener(HomeLayout.this) != null) {
                    getListener(HomeLayout.this).onDismissed();
                }
            }

            @Override
            public void onSlotClick(int index) {
                if (getListener(HomeLayout.this) != null) {
                    getListener(HomeLayout.this).onScrolled(index);
                }
            }

            @Override
            public void onSlotLongClick(int index) {
                if (getListener(HomeLayout.this) != null) {
                    getListener(HomeLayout.this).onFlinged(index);
                }
            }

            @Override
            public void onEmptySlotClick(int index) {
                if (getListener(HomeLayout.this) != null) {
                    getListener(HomeLayout.this).onItemSelected(index);
                }
            }
        });

        setColumnContent(1, playerPanel.getView());

        mediaPanel = new MediaCardView(context);
        // The phone's notifications (NotificationWidget) share the media column, below the player.
        notificationCard = new NotificationWidget(context);
        // Media card and notifications each get a zero height with weight 1, so they split the
        // second column in half.
        LinearLayout mediaColumn = new LinearLayout(context);
        mediaColumn.setOrientation(LinearLayout.VERTICAL);
        mediaColumn.addView(mediaPanel.getRootView(), new LinearLayout.LayoutParams(-1, 0, 1.0f));
        mediaColumn.addView(notificationCard.getRootView(), new LinearLayout.LayoutParams(-1, 0, 1.0f));
        this.mediaColumn = mediaColumn;
        setColumnContent(2, mediaColumn);

        infoPanel = new HomeIndicators(context);
        // infoPanel must exist before infoColumn runs, since infoColumn adds its root view.
        setColumnContent(3, infoColumn());
    }

    /** The shortcuts, media and notifications column, kept for a return from the chosen cards. */
    public LinearLayout mediaColumn;

    /** The indicators over the rider profiles' selector (the settings panel). */
    public final LinearLayout infoColumn() {
        // A new column on every call, so each of infoPanel's root and the settings panel is
        // detached from the previous column first; both get equal weight, one above the other.
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        for (View view : new View[]{infoPanel.getRootView(), getSettingsPanel()}) {
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            column.addView(view, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        }
        return column;
    }

    /** Settings › Home: the chosen cards on or off, and each card's column. */
    public void showCardSettings(DevicesView devices) {
        // The lambda builds the option list, reloading the config on each build, so the menu
        // reflects what is saved.
        DeviceDialogs.showMenu(context, context.getString(R.string.j2_home_cards), () -> {
            HomeRowStore.HomeConfig config = HomeRowStore.load(context);
            // Copies shared by every toggle in this build, so several toggles in one menu add up
            // before each save.
            List<HomeRowStore.HomeAddon> left = new ArrayList<>(config.leftCards);
            List<HomeRowStore.HomeAddon> right = new ArrayList<>(config.rightCards);
            List<DeviceDialogs.MenuOption> options = new ArrayList<>();
            // Switching custom cards on or off saves at once and rebuilds the columns.
            options.add(new DeviceDialogs.ToggleOption(context.getString(R.string.j2_home_custom_cards), config.customCards, on -> {
                HomeRowStore.setCustomCards(context, on);
                showColumns(devices);
            }));
            for (HomeRowStore.HomeAddon addon : HomeRowStore.HomeAddon.values()) {
                // CLOCK and ALTITUDE get no toggles; createCard also returns null for them, so
                // they never become cards.
                if (addon == HomeRowStore.HomeAddon.CLOCK || addon == HomeRowStore.HomeAddon.ALTITUDE) continue;
                // Each add-on gets a left toggle and a right toggle, checked when that side's list
                // holds it; the side toggles also receive the custom-cards setting loaded with the
                // config.
                for (boolean leftSide : new boolean[]{true, false}) {
                    List<HomeRowStore.HomeAddon> side = leftSide ? left : right;
                    List<HomeRowStore.HomeAddon> other = leftSide ? right : left;
                    options.add(new DeviceDialogs.ToggleOption(context.getString(leftSide ? R.string.j2_home_card_left : R.string.j2_home_card_right,
                            context.getString(addon.resId)), side.contains(addon), on -> {
                        // Removing from both lists first keeps an add-on on at most one side.
                        // Example: WEATHER is on the left and its right toggle is switched on, so
                        // it leaves the left list and joins the right; switching a toggle off
                        // leaves it on neither.
                        side.remove(addon);
                        other.remove(addon);
                        if (on) side.add(addon);
                        HomeRowStore.setCards(context, left, right);
                        showColumns(devices);
                    }, config.customCards));
                }
            }
            return options;
        });
    }

    /** The chosen cards, or the shortcuts, media and indicators without them. */
    public void showColumns(DevicesView devices) {
        // Reads the saved setting each time, so it follows the latest value written by the
        // settings menu.
        if (HomeRowStore.load(context).customCards) {
            showCards(devices);
            return;
        }
        // The default layout reuses the same player view, media column object and indicators,
        // moving them back into the frames.
        setColumnContent(1, playerPanel.getView());
        setColumnContent(2, mediaColumn);
        setColumnContent(3, infoColumn());
    }

    /**
     * The add-on cards the rider chose (HomeRowStore): with custom cards on, the left ones fill the
     * first column and the right ones the third, fed by the saved devices' sources; the centre
     * column keeps the indicators (clock, altitude). CLOCK has no card view here.
     */
    public void showCards(DevicesView devices) {
        // Ignored outside full mode or with custom cards off; in both cases the current columns
        // are left unchanged.
        HomeRowStore.HomeConfig config = HomeRowStore.load(context);
        if (!fullMode || !config.customCards) {
            return;
        }
        setColumnContent(1, cardColumn(config.leftCards, devices));
        setColumnContent(2, infoColumn());
        setColumnContent(3, cardColumn(config.rightCards, devices));
    }

    /**
     * Builds a vertical column of cards in list order. Each gets an equal share of the height and
     * half a screen unit above and below, so the gap between two cards is one half unit doubled.
     */
    public final LinearLayout cardColumn(List<HomeRowStore.HomeAddon> addons, DevicesView devices) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        for (HomeRowStore.HomeAddon addon : addons) {
            View card = createCard(addon, devices);
            if (card == null) {
                continue;
            }
            // The MEDIA case returns the shared media card, which may still sit in mediaColumn, so
            // it is detached before being added here.
            if (card.getParent() != null) {
                ((ViewGroup) card.getParent()).removeView(card);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1.0f);
            params.setMargins(0, getHalfScreenUnit(), 0, getHalfScreenUnit());
            column.addView(card, params);
        }
        return column;
    }

    /**
     * Builds one card per call from the saved devices' sources. TRIP and OBD also keep their card
     * in a field so other code can reach the latest one, replacing any earlier card.
     */
    public final View createCard(HomeRowStore.HomeAddon addon, DevicesView devices) {
        switch (addon) {
            case TRIP:
                tripCard = new TripStatsView(context);
                return tripCard.getView();
            case WEATHER:
                return new WeatherCardView(context).getView();
            case MEDIA:
                return mediaPanel.getRootView();
            case TPMS:
                TpmsTilesView tiles = new TpmsTilesView(context);
                tiles.setTpmsManager(devices.tpmsHub);
                return tiles.getView();
            // The source is set before refresh so the card's first refresh reads from it.
            case FUEL:
                FuelGaugeCard fuel = new FuelGaugeCard(context);
                fuel.fuelSource = devices.fuel;
                fuel.refresh();
                return fuel.getRootView();
            case BMW:
                GaugeCluster gauges = new GaugeCluster(context);
                gauges.setTpmsManager(devices.tpmsManager);
                // The BMW box's readings (Wired Devices app) reach the gauges while they are shown.
                BmwSensorReceiver bmw = new BmwSensorReceiver();
                // The receiver's readings go straight to the gauge cluster.
                bmw.setListener(gauges::setBmwState);
                // The receiver runs only while the gauges are attached to a window; it starts on
                // each attach and stops on each detach.
                gauges.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View v) { bmw.start(context); }
                    @Override public void onViewDetachedFromWindow(View v) { bmw.stop(context); }
                });
                return gauges.getView();
            // Uses the devices' maintenance store when there is one, otherwise a new store for
            // this context.
            case MAINTENANCE:
                return new MaintenanceCard(context, devices.maintenance != null
                        ? devices.maintenance : new MaintenanceStore(context));
            case OBD:
                obdCard = new ObdGaugePanel(context);
                obdCard.setDevice(devices.obdClient);
                return obdCard.getContainer();
            default:
                return null;
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        // The new orientation is stored and the layout pass rerun; the existing panels other than
        // the media card are then told about the change.
        applyOrientation(root, configuration.orientation);

        if (playerPanel != null) {
            playerPanel.onConfigurationChanged(configuration);
        }

        if (infoPanel != null) {
            infoPanel.onConfigurationChanged(configuration);
        }

        if (overlayPanel != null) {
            overlayPanel.onConfigurationChanged(configuration);
        }

        if (settingsPanel != null) {
            settingsPanel.onConfigurationChanged(configuration);
        }
    }

    /**
     * Only panels that exist are resumed; the overlay panel starts refreshing only after
     * getOverlayPanel has created it.
     */
    public void onResume() {
        if (mediaPanel != null) {
            mediaPanel.resume();
        }

        if (infoPanel != null) {
            infoPanel.onStart();
        }

        if (overlayPanel != null) {
            overlayPanel.startRefreshing();
        }
    }

    public void onPause() {
        if (mediaPanel != null) {
            mediaPanel.pause2();
        }

        if (infoPanel != null) {
            infoPanel.onStart();
        }

        if (overlayPanel != null) {
            overlayPanel.stopRefreshing();
        }
    }

    /**
     * Releases the media card and stops the indicators and the overlay's refreshing.
     */
    public void onStop() {
        if (mediaPanel != null) {
            mediaPanel.release();
        }

        if (infoPanel != null) {
            infoPanel.onStop();
        }

        if (overlayPanel != null) {
            overlayPanel.stopRefreshing();
        }
    }

    /**
     * Column frame that reports a held press on its own area through onLongPress, but only when no
     * long-clickable child lies under the finger, so children's own long presses still win.
     */
    public class LongPressView extends FrameLayout {
        /**
         * Runs after the system long-press timeout unless the gesture moves or ends first; it sets
         * longPressed so the rest of the gesture is taken from the children.
         */
        public final Runnable longPressTask;
        public final int panelIndex;
        /**
         * True from the moment the task fires until the gesture's UP or CANCEL; while true the
         * frame intercepts and consumes events.
         */
        public boolean longPressed;
        /**
         * True only while the task is posted and not yet run or cancelled; MOVE checks it so the
         * slop test runs only while a press is waiting.
         */
        public boolean longPressPending;
        public float downX;
        public float downY;

        public LongPressView(Context context, int panelIndex) {
            super(context);
            // Gives haptic feedback, then reports this frame's 1-to-3 index; nothing is reported
            // when no listener is set.
            longPressTask = () -> {
                longPressPending = false;
                longPressed = true;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                if (HomeLayout.getListener(outerHomeLayout()) != null) {
                    HomeLayout.getListener(outerHomeLayout()).onLongPress(panelIndex);
                }
            };
            this.panelIndex = panelIndex;
        }

        // True when a visible long-clickable descendant lies under the given point.
        public final boolean isLongClickableAt(View child, float touchX, float touchY) {
            // Only ViewGroups can hold children; a plain view passed in yields false.
            if (!(child instanceof ViewGroup)) {
                return false;
            }
            ViewGroup viewGroup = (ViewGroup) child;
            // Walks children last to first, so the topmost drawn child is checked first. Touch
            // points are turned into child coordinates by subtracting left and top: a touch at
            // (50,30) on a child at left 40, top 10, sized 100x100 becomes (10,20), which is
            // inside.
            for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                View grandChild = viewGroup.getChildAt(i);
                if (grandChild.getVisibility() != View.VISIBLE) {
                    continue;
                }
                float childX = touchX - grandChild.getLeft();
                float childY = touchY - grandChild.getTop();
                if (childX < 0 || childY < 0) {
                    continue;
                }
                // The edges count as inside: a local x equal to the width still passes.
                if (childX > grandChild.getWidth() || childY > grandChild.getHeight()) {
                    continue;
                }
                if (grandChild.isLongClickable()) {
                    return true;
                }
                if (isLongClickableAt(grandChild, childX, childY)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                // Each new gesture clears the last result and any leftover task before deciding
                // whether to arm a new one.
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    longPressed = false;
                    removeCallbacks(longPressTask);
                    // The check starts at this frame itself, so its direct children are tested
                    // first.
                    boolean childLongClickable = isLongClickableAt(this, downX, downY);
                    longPressPending = !childLongClickable;
                    if (!childLongClickable) {
                        postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                    }
                    break;
                // Moving farther than the system touch slop in either axis turns the press into a
                // drag and cancels the pending task.
                case MotionEvent.ACTION_MOVE:
                    if (!longPressPending) {
                        break;
                    }
                    int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                        longPressPending = false;
                        removeCallbacks(longPressTask);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    longPressPending = false;
                    removeCallbacks(longPressTask);
                    break;
            }
            // Returns false until the task fires; after that the next event is intercepted,
            // children get CANCEL, and onTouchEvent receives the rest of the gesture.
            return longPressed;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consumes the whole rest of a long-pressed gesture and resets the flag when it ends,
            // so children never see its UP.
            if (longPressed) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    longPressed = false;
                }
                return true;
            }
            return super.onTouchEvent(event);
        }

        private HomeLayout outerHomeLayout() {
            return HomeLayout.this;
        }
    }

    /**
     * Callbacks for the home screen: the first four come from the shortcuts panel with a slot
     * index, onLongPress from a column frame with its 1-to-3 index; every call site checks the
     * listener for null first.
     */
    public interface HomeLayoutListener {
        void onDismissed();

        void onScrolled(int index);

        void onFlinged(int index);

        void onItemSelected(int index);

        void onLongPress(int index);
    }
}
