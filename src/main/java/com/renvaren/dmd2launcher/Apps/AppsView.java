/*
 * Shows an app drawer screen: it inflates a layout once, attaches it to the controller's view
 * container, and fills a grid from an app list observed on a ViewModel. Each list is filtered and
 * sorted on a worker thread, then posted back to the main thread. After the first load, the grid's
 * adapter and filteredData share one list, and later updates clear and refill that list in place.
 * Long-press dialogs, a settings view, a filter dialog and remote-controller navigation between a
 * favorites widget and the grid all live here. unloadView and onPause hide the screen but keep its
 * views; destroyView drops everything, so the next loadView builds it again.
 */
package com.renvaren.dmd2launcher.Apps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.renvaren.dmd2launcher.Apps.Filter.AppsFilterDialog;
import com.renvaren.dmd2launcher.Apps.Filter.AppsFilterDialogInterface;
import com.renvaren.dmd2launcher.Apps.List.AppsListViewModel;
import com.renvaren.dmd2launcher.Apps.Settings.AppsSettingsInterface;
import com.renvaren.dmd2launcher.Apps.Settings.AppsSettingsView;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.Home.Widgets.Apps.AppsSelectorAdapter;
import com.renvaren.dmd2launcher.Home.Widgets.Apps.AppsWidget;
import com.renvaren.dmd2launcher.Home.Widgets.Widget;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * reloadList is this class's AppsSettingsInterface method, and the settings view created in
 * loadView receives this instance through that interface.
 */
public class AppsView implements AppsSettingsInterface{
    private static final String TAG = "AppsView";

    /**
     * The single source of context, inflater, preferences, worker and main-thread execution,
     * database, dialogs and app list for every method here.
     */
    private final ModulesController modulesController;
    /**
     * Non-null once loadView has inflated the layout; unloadView keeps it for reuse and only
     * destroyView sets it back to null.
     */
    private View layoutView;
    /**
     * Besides holding the list source, a non-null value tells loadApps that the observer is
     * already registered.
     */
    private AppsListViewModel viewModel;
    /**
     * At most one long-press dialog is kept; any open one is closed before another opens and when
     * the screen hides.
     */
    private DMDDialog appOptionsDialog = null;
    private ProgressBar loading_spinner;
    private AppsSelectorAdapter adapterListAdapter;
    private GridView AppsGrid;
    /**
     * Kept so destroyView can remove exactly this observer from the LiveData.
     */
    private Observer<List<AppData>> appsObserver;
    /**
     * After the first load this is the same list object the adapter displays, so updates must
     * mutate it rather than replace it.
     */
    private List<AppData> filteredData;
    private AppsSettingsView settingsView;
    private AppsFilterDialog appsFilterDialog;
    /**
     * Lets onPause run its cleanup once per resume; loadView sets it through onResume.
     */
    private boolean isResumed = false;
    // 0 = nothing selected, 1 = favorites widget, 2 = apps grid
    private int selectedPanel = 0;
    /**
     * Receives key presses and controller lock mode while selectedPanel is 1.
     */
    private Widget favoritesWidget;

    /**
     * Only stores the controller; no view exists until loadView runs.
     */
    public AppsView(ModulesController modulesController) {
        this.modulesController = modulesController;
    }



    /**
     * Builds and returns a new filtered and sorted list, leaving the filteredData field untouched,
     * so it can run on a worker thread. Null entries are always dropped, and an empty or null
     * input gives an empty list.
     */
    private List<AppData> getFilteredAppData(List<AppData> toFilterData) {
        List<AppData> filteredData = new ArrayList<>();

        if (toFilterData != null && !toFilterData.isEmpty()) {
            // With the hide filter on, only apps whose database entry allows the drawer are kept;
            // otherwise every non-null app passes.
            if (modulesController.getPreferencesHelper().getAppHideFilterState()) {
                for (AppData app : toFilterData) {
                    if (app != null && app.getNotificationDbEntry().getShowOnDrawer()) {
                        filteredData.add(app);
                    }
                }
            } else {
                for (AppData app : toFilterData) {
                    if (app != null) {
                        filteredData.add(app);
                    }
                }
            }
        }

        // Lists of zero or one item are returned as they are, since there is nothing to order.
        if (filteredData != null && !filteredData.isEmpty() && filteredData.size() > 1) {
            Comparator<AppData> baseComparator;
            // Mode 1 sorts by package, 2 by install date, 3 by update date; 0 and any other value,
            // for example 7, fall back to the label comparator.
            switch (modulesController.getPreferencesHelper().getAppSortingMode()) {
                case 1: {
                    baseComparator = AppData.BY_PACKAGE_SANS_TLD;
                    break;
                }
                case 2: {
                    baseComparator = AppData.BY_INSTALL_DATE_ASC;
                    break;
                }
                case 3: {
                    baseComparator = AppData.BY_UPDATE_DATE_ASC;
                    break;
                }
                case 0:
                default: {
                    baseComparator = AppData.BY_LABEL;
                    break;
                }
            }
            Comparator<AppData> comparatorToUse;
            // Direction 1 wraps the chosen comparator with reverseOrder, so a list the base
            // comparator puts as X, Y, Z comes out Z, Y, X; any other direction keeps the base
            // order.
            if (modulesController.getPreferencesHelper().getAppSortingDirection() == 1) {
                comparatorToUse = Collections.reverseOrder(baseComparator);
            } else {
                comparatorToUse = baseComparator;
            }
            filteredData.sort(comparatorToUse);
        }
        return filteredData;
    }

    /**
     * The first call inflates the layout and wires listeners, the settings icon and the favorites
     * widget; later calls reuse those views and just show the spinner again. Both paths then
     * attach the layout, load the apps and mark the view resumed.
     */
    public void loadView() {
        if (layoutView == null) {
            layoutView = modulesController.getInflater().inflate(R.layout.apps, (ViewGroup) modulesController.getViewsContainer(), false);
            // In landscape with theme 1 the top container gets the light background. The tag
            // records which drawable was applied, so the same resource is not set again.
            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape) && modulesController.getPreferencesHelper().getTheme() == 1) {
                ConstraintLayout mainContainer = layoutView.findViewById(R.id.obd_view_main_container);
                if (mainContainer.getTag() == null || !mainContainer.getTag().equals(R.drawable.apps_view_top_background_light)) {
                    modulesController.getMainThreadHandler().post(() -> {
                        mainContainer.setTag(R.drawable.apps_view_top_background_light);
                        mainContainer.setBackgroundResource(R.drawable.apps_view_top_background_light);
                    });
                }
            }
            AppsGrid = layoutView.findViewById(R.id.appsGrid);
            loading_spinner = layoutView.findViewById(R.id.loading_spinner);
            // Stays visible until the first filtered list reaches the grid; loadApps hides it.
            loading_spinner.setVisibility(View.VISIBLE);

            ConstraintLayout favoritesWidgetPlace = layoutView.findViewById(R.id.favorites_widget_container);

            // getLaunchIntentForPackage gives null for a package with no launchable activity, and
            // then the click does nothing; any exception while starting is only logged.
            AppsGrid.setOnItemClickListener((parent, view, position, id) -> {
                AppData clickedApp = (AppData) parent.getItemAtPosition(position);
                try {
                    Intent launch = modulesController.getContext().getPackageManager().getLaunchIntentForPackage(clickedApp.getPackageName());
                    if (launch != null) {
                        modulesController.getContext().startActivity(launch);
                    }
                } catch (Exception e) {
                    Log.v("DMD2", "App Start Error: " + e.getMessage());
                }
            });

            // Any dialog still open from an earlier long press is closed before the new one is
            // built.
            AppsGrid.setOnItemLongClickListener((parent, view, position, id) -> {
                if (appOptionsDialog != null) {
                    appOptionsDialog.close();
                    appOptionsDialog = null;
                }
                AppData longPressedApp = (AppData) parent.getItemAtPosition(position);
                // The dialog reports the pressed button's text, which is compared with the
                // uninstall and hide strings; cancel matches neither, so it only closes the
                // dialog.
                dialogOutput dialogOutput = s -> {
                    if (appOptionsDialog != null) {
                        appOptionsDialog.close();
                        appOptionsDialog = null;
                    }
                    // The uninstall request uses ACTION_DELETE with a package: URI and is started
                    // from the host context cast to Activity, so that context must be an Activity.
                    if (s.equals(modulesController.getContext().getResources().getString(R.string.apps_long_press_actions_dialog_uninstall))) {
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
                        uninstallIntent.setData(Uri.parse("package:" + longPressedApp.getPackageName()));
                        ((Activity)modulesController.getContext()).startActivityForResult(uninstallIntent, 0);
                    } else if (s.equals(modulesController.getContext().getResources().getString(R.string.apps_long_press_actions_dialog_hide))) {
                        // Hiding updates the in-memory entry at once and writes the flag to the
                        // database on a worker thread. The app is then removed from the adapter's
                        // shared list, so the grid updates without running the filter again.
                        longPressedApp.getNotificationDbEntry().setShowOnDrawer(false);
                        Runnable mThread0 = () -> modulesController.getDatabase().daoApps().updateShowOnDrawerStateByPackageName(longPressedApp.getPackageName(), false);
                        modulesController.runMultiThread(mThread0);
                        if (adapterListAdapter != null) {
                            filteredData.remove(longPressedApp);
                            adapterListAdapter.notifyDataSetChanged();
                        }
                    }
                };

                // Title is the app label; the three button labels are the ones compared in the
                // callback above, and the app icon is shown in the dialog.
                appOptionsDialog = modulesController.getDialogManager().threeButtonDialog(dialogOutput,
                        longPressedApp.getLabel(),
                        modulesController.getContext().getResources().getString(R.string.apps_long_press_actions_dialog_text),
                        modulesController.getContext().getResources().getString(R.string.apps_long_press_actions_dialog_uninstall),
                        modulesController.getContext().getResources().getString(R.string.apps_long_press_actions_dialog_hide),
                        modulesController.getContext().getResources().getString(R.string.apps_long_press_actions_dialog_cancel),
                        longPressedApp.getIcon(),
                        true);
                // Returning true consumes the long press, so the item click listener does not also
                // launch the app.
                return true;
            });

            AppCompatImageView settings_icon = layoutView.findViewById(R.id.apps_settings_icon);
            settings_icon.setContentDescription(modulesController.getContext().getString(R.string.settings));
            // After the press animation, a new AppsSettingsView is built on the main thread each
            // time the icon is tapped, with this instance as its callback.
            settings_icon.setOnClickListener(view -> {
                Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                    modulesController.getViewsContainer().setVisibility(View.VISIBLE);
                    settingsView = new AppsSettingsView(modulesController,this);
                    settingsView.loadView();
                }), settings_icon);
            });

            // The favorites widget is built inside its own container on the apps_favorites panel
            // and is what onKeyPress drives while selectedPanel is 1.
            favoritesWidget = new AppsWidget(modulesController,favoritesWidgetPlace, WidgetData.WidgetPanels.apps_favorites,0);
            favoritesWidget.loadView();
        } else{
            // Reuse path: the grid already has its adapter, so only the spinner is shown until
            // loadApps hides it.
            loading_spinner.setVisibility(View.VISIBLE);
        }
        // ViewGroup.addView throws if the view already has a parent, so the layout is removed from
        // any previous parent first.
        detachFromParent(layoutView);
        ((ViewGroup) modulesController.getViewsContainer()).addView(layoutView);
        // Loading runs before onResume, so the resumed flag is set only after the observer exists.
        loadApps();
        this.onResume();
    }

    /**
     * The ViewModel and observer are set up only once; if they already exist the grid holds data
     * and only the spinner is hidden.
     */
    private void loadApps() {
        if (viewModel == null) {
            // Using the host activity as ViewModelStoreOwner returns the same AppsListViewModel
            // for that activity until destroyView clears it.
            viewModel = new ViewModelProvider((ViewModelStoreOwner) modulesController.getContext()).get(AppsListViewModel.class);
            appsObserver = allApps -> {
                // An empty list changes nothing, so the grid keeps its current content and the
                // spinner stays as it is.
                if (allApps.isEmpty()) {
                    Log.v(TAG, "list was empty, nothing to do");
                } else {
                    // The first non-empty list builds the adapter; each later list refills the
                    // shared list that adapter already holds.
                    if (adapterListAdapter == null) {
                        // Filtering and sorting run on a worker thread; only the result is handed
                        // to the main thread to touch views.
                        modulesController.runMultiThread(() -> {
                            List<AppData> mFiltered = getFilteredAppData(allApps);
                            modulesController.getMainThreadHandler().post(() -> {
                                // A null grid means destroyView ran while filtering was in
                                // progress, so the result is dropped.
                                if (AppsGrid == null) {
                                    return;
                                }
                                // The adapter is built on filteredData, which the later branches
                                // refill in place on the main thread before notifyDataSetChanged.
                                filteredData = mFiltered;
                                adapterListAdapter = new AppsSelectorAdapter(modulesController.getContext(), R.layout.home_widgets_apps_selector_item, filteredData);
                                AppsGrid.setAdapter(adapterListAdapter);
                                loading_spinner.setVisibility(View.GONE);
                            });
                        });
                    } else {
                        modulesController.runMultiThread(() -> {
                            List<AppData> mFiltered = getFilteredAppData(allApps);
                            modulesController.getMainThreadHandler().post(() -> {
                                // The adapter may have been released by destroyView while the
                                // worker thread ran, in which case the result is dropped.
                                if (adapterListAdapter == null) {
                                    return;
                                }
                                filteredData.clear();
                                filteredData.addAll(mFiltered);
                                adapterListAdapter.notifyDataSetChanged();
                                loading_spinner.setVisibility(View.GONE);
                            });
                        });
                    }
                }
            };
            // The observer is bound to the activity's lifecycle; LiveData sends it the latest
            // value once it is active, if a value has been set.
            viewModel.getUpdatedList().observe((LifecycleOwner) modulesController.getContext(), appsObserver);
        } else {
            // The observer already exists, so the grid holds data and there is nothing to wait
            // for.
            loading_spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Full teardown: listeners, adapter, dialogs, settings view, widget lock and observer are
     * released, and the layout is dropped, so the next loadView inflates everything again.
     */
    public void destroyView() {
        if (layoutView != null) {
            selectedPanel = 0;

            if (appOptionsDialog != null) {
                appOptionsDialog.close();
                appOptionsDialog = null;
            }

            // Highlights are cleared and listeners and adapter detached before the grid reference
            // is dropped.
            if (AppsGrid != null) {
                if(AppsGrid.getChildCount() > 0){
                    clearSelection();
                }
                AppsGrid.setOnItemClickListener(null);
                AppsGrid.setOnItemLongClickListener(null);
                AppsGrid.setAdapter(null);
                AppsGrid = null;
            }
            adapterListAdapter = null;
            filteredData = null;
            loading_spinner = null;

            if(favoritesWidget != null){
                favoritesWidget.exitControllerLockedMode();
                favoritesWidget = null;
            }

            if(settingsView != null){
                settingsView.unloadView();
                settingsView = null;
            }
            if(appsFilterDialog != null){
                appsFilterDialog.removeDialog(modulesController);
                appsFilterDialog = null;
            }
            // The observer is removed and the ViewModel cleared and set to null, so a later
            // loadApps registers a fresh observer instead of taking the reuse branch.
            if (viewModel != null && appsObserver != null) {
                viewModel.getUpdatedList().removeObserver(appsObserver);
                appsObserver = null;
                viewModel.clear$lifecycle_viewmodel_release();
                viewModel = null;
            }
            detachFromParent(layoutView);
            layoutView = null;
        }
    }

    /**
     * Hides the screen but keeps the layout, grid, adapter, ViewModel and observer, so the next
     * loadView reattaches them without inflating or filtering again.
     */
    public void unloadView() {
        if (layoutView != null) {
            selectedPanel = 0;

            if (appOptionsDialog != null) {
                appOptionsDialog.close();
                appOptionsDialog = null;
            }
            if(appsFilterDialog != null){
                appsFilterDialog.removeDialog(modulesController);
                appsFilterDialog = null;
            }
            if(settingsView != null){
                settingsView.unloadView();
                settingsView = null;
            }

            // Only the controller lock is released; the widget object stays for reuse.
            if(favoritesWidget != null){
                favoritesWidget.exitControllerLockedMode();
            }

            if(AppsGrid != null) {
                if (AppsGrid.getChildCount() > 0) {
                    clearSelection();
                }
            }

            if (loading_spinner != null)
                loading_spinner.setVisibility(View.GONE);
            detachFromParent(layoutView);
        }
    }

    /**
     * Joystick directions are accepted and ignored.
     */
    public void onJoystick(String direction) {
    }

    public boolean getIsResume(){
        return isResumed;
    }
    /**
     * Only sets the flag; views and data are handled by loadView.
     */
    public void onResume() {
        if (!isResumed) {
            isResumed = true;
        }
    }

    /**
     * Runs only when resumed; it closes dialogs and the settings view, releases the widget lock,
     * clears grid highlights and hides the spinner, but leaves the layout attached.
     */
    public void onPause() {
        if (isResumed) {
            isResumed = false;
            selectedPanel = 0;

            if (appOptionsDialog != null) {
                appOptionsDialog.close();
                appOptionsDialog = null;
            }
            if(appsFilterDialog != null){
                appsFilterDialog.removeDialog(modulesController);
                appsFilterDialog = null;
            }
            if(settingsView != null){
                settingsView.unloadView();
                settingsView = null;
            }

            if(favoritesWidget != null){
                favoritesWidget.exitControllerLockedMode();
            }

            if(AppsGrid != null) {
                if (AppsGrid.getChildCount() > 0) {
                    clearSelection();
                }
            }

            if (loading_spinner != null)
                loading_spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Closes any settings view, then opens the filter dialog. Its callback filters the
     * controller's app list on the calling thread, unlike reloadList.
     */
    public void startAppFilterDialog(){
        if(settingsView != null){
            settingsView.unloadView();
            settingsView = null;
        }
        // When the dialog finishes, it is removed and the shared list refilled, but only if the
        // adapter exists.
        AppsFilterDialogInterface afdi = () -> {
            appsFilterDialog.removeDialog(modulesController);
            appsFilterDialog = null;
            if (adapterListAdapter != null) {
                List<AppData> mFiltered = getFilteredAppData(modulesController.getApps().getAppsList());
                filteredData.clear();
                filteredData.addAll(mFiltered);
                adapterListAdapter.notifyDataSetChanged();
            }
        };
        // The dialog is kept in appsFilterDialog so unloadView, onPause and destroyView can remove
        // it.
        appsFilterDialog = new AppsFilterDialog(afdi, modulesController,
                modulesController.getContext().getString(R.string.apps_filter_dialog_dialog_title),
                modulesController.getContext().getString(R.string.settings_notifications_app_selection_dialog_button1),
                modulesController.getContext().getString(R.string.settings_notifications_app_selection_dialog_button2));
    }
    /**
     * Works only when the grid has children. selectedPanel moves between 1 (favorites widget) and
     * 2 (grid). The first key from 0 only enters the favorites panel, and the key itself is not
     * acted on.
     */
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes key) {
        if(AppsGrid != null) {
            if (AppsGrid.getChildCount() > 0) {
                if(selectedPanel == 0){
                    selectedPanel = 1;
                    favoritesWidget.enterControllerLockedMode();
                    return;
                }
                switch (key) {
                    case up: {
                        if (selectedPanel == 2) {
                            clearSelection();
                            // Up moves one row back. With 4 columns at position 6 it selects 2; at
                            // position 2, 2 − 4 = −2, so focus goes back to the favorites widget
                            // instead.
                            if ((AppsGrid.getSelectedItemPosition() - AppsGrid.getNumColumns()) > -1) {
                                AppsGrid.requestFocusFromTouch();
                                AppsGrid.setSelection(AppsGrid.getSelectedItemPosition() - AppsGrid.getNumColumns());
                                // The selected child exists only after layout, so the highlight is
                                // set in a posted runnable that checks again for null.
                                AppsGrid.post(() -> {
                                    if (AppsGrid != null && AppsGrid.getSelectedView() != null) {
                                        AppsGrid.getSelectedView().setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    }
                                });
                            } else {
                                selectedPanel = 1;
                                AppsGrid.requestFocusFromTouch();
                                AppsGrid.setSelection(0);
                                clearSelection();
                                favoritesWidget.enterControllerLockedMode();
                            }
                        }
                        break;
                    }

                    // Down from favorites enters the grid at item 0; inside the grid it moves one
                    // row forward.
                    case down: {
                        if(selectedPanel == 1){
                            favoritesWidget.exitControllerLockedMode();
                            selectedPanel = 2;
                            AppsGrid.requestFocusFromTouch();
                            AppsGrid.setSelection(0);
                            AppsGrid.post(() -> {
                                if (AppsGrid != null && AppsGrid.getSelectedView() != null) {
                                    // The first item is marked checked as well as highlighted when
                                    // the grid is entered from favorites.
                                    AppsGrid.setItemChecked(0, true);
                                    AppsGrid.getSelectedView().setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                }
                            });
                        } else{
                            clearSelection();
                            // Past the end, the selection clamps to the last item. With 10 items
                            // and 4 columns at position 7, 7 + 4 = 11 > 9, so item 9 is selected.
                            if ((AppsGrid.getSelectedItemPosition() + AppsGrid.getNumColumns()) > (AppsGrid.getCount() - 1)) {
                                AppsGrid.requestFocusFromTouch();
                                AppsGrid.setSelection(AppsGrid.getCount() - 1);
                                AppsGrid.post(() -> {
                                    if (AppsGrid != null && AppsGrid.getSelectedView() != null) {
                                        AppsGrid.getSelectedView().setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    }
                                });
                            } else {
                                AppsGrid.requestFocusFromTouch();
                                AppsGrid.setSelection(AppsGrid.getSelectedItemPosition() + AppsGrid.getNumColumns());
                                AppsGrid.post(() -> {
                                    if (AppsGrid != null && AppsGrid.getSelectedView() != null) {
                                        AppsGrid.getSelectedView().setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                    }
                                });
                            }
                        }
                        break;

                    }

                    // In favorites, left goes to the widget. In the grid it steps back one item,
                    // and at item 0 it returns focus to favorites.
                    case left: {
                        if(selectedPanel == 1){
                            favoritesWidget.onKeyPress(key);
                            return;
                        }
                        if ((AppsGrid.getSelectedItemPosition()) > 0) {
                            clearSelection();
                            AppsGrid.requestFocusFromTouch();
                            AppsGrid.setSelection(AppsGrid.getSelectedItemPosition() - 1);
                            AppsGrid.post(() -> {
                                if (AppsGrid != null && AppsGrid.getSelectedView() != null) {
                                    AppsGrid.getSelectedView().setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                }
                            });
                        } else{
                            selectedPanel = 1;
                            AppsGrid.requestFocusFromTouch();
                            AppsGrid.setSelection(0);
                            clearSelection();
                            favoritesWidget.enterControllerLockedMode();
                        }
                        break;
                    }

                    case right: {
                        if(selectedPanel == 1){
                            favoritesWidget.onKeyPress(key);
                            return;
                        }
                        // Right steps forward one item and does nothing on the last one.
                        if ((AppsGrid.getSelectedItemPosition() + 1) < AppsGrid.getCount()) {
                            clearSelection();
                            AppsGrid.requestFocusFromTouch();
                            AppsGrid.setSelection(AppsGrid.getSelectedItemPosition() + 1);
                            AppsGrid.post(() -> {
                                if (AppsGrid != null && AppsGrid.getSelectedView() != null) {
                                    AppsGrid.getSelectedView().setBackgroundResource(R.drawable.apps_round_contour_selected_accent);
                                }
                            });
                        }

                        break;
                    }

                    // In the grid this launches the selected app; any lookup or launch exception
                    // is logged. In favorites the key goes to the widget.
                    case button_1: {
                        if(selectedPanel == 2){
                            if (AppsGrid != null && AppsGrid.getAdapter() != null) {
                                try {
                                    if ((AppsGrid.getAdapter().getCount() != 0) && (AppsGrid.getAdapter().getCount() >= AppsGrid.getSelectedItemPosition())) {
                                        AppData clickedApp = (AppData) AppsGrid.getAdapter().getItem(AppsGrid.getSelectedItemPosition());
                                        try {
                                            Intent launch = modulesController.getContext().getPackageManager().getLaunchIntentForPackage(clickedApp.getPackageName());
                                            modulesController.getContext().startActivity(launch);
                                        } catch (Exception e) {
                                            Log.v("DMD2", "App Start Error: " + e.getMessage());
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.v("DMD2", e.toString());
                                }
                            }
                        }else{
                            favoritesWidget.onKeyPress(key);
                        }
                        break;
                    }

                    // Releases the widget lock and clears highlights but leaves selectedPanel as
                    // it is, so the next key continues from that panel.
                    case button_2: {
                        if(favoritesWidget != null){
                            favoritesWidget.exitControllerLockedMode();
                        }
                        clearSelection();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only resets the grid's current child views, which are the ones it has laid out, back to a
     * transparent background.
     */
    private void clearSelection(){
        if(AppsGrid != null){
            int totalItems = AppsGrid.getChildCount();
            for (int i = 0; i < totalItems; i++) {
                View childView = AppsGrid.getChildAt(i);
                if(childView != null){
                    childView.setBackgroundResource(android.R.color.transparent);
                }
            }
        }
    }

    /**
     * Does nothing when v is null or its parent is not a ViewGroup.
     */
    private void detachFromParent(View v){
        if (v != null) {
            ViewParent parent = v.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(v);
            }
        }
    }

    /**
     * Filters the controller's app list on a worker thread and refills the shared list on the main
     * thread. It does nothing before the adapter exists, and checks again after posting because
     * destroyView may have released the adapter.
     */
    @Override
    public void reloadList() {
        if(adapterListAdapter != null){
            modulesController.runMultiThread(() -> {
                    List<AppData> mFiltered = getFilteredAppData(modulesController.getApps().getAppsList());
                    modulesController.getMainThreadHandler().post(() -> {
                        if (adapterListAdapter != null) {
                            filteredData.clear();
                            filteredData.addAll(mFiltered);
                            adapterListAdapter.notifyDataSetChanged();
                        }
                    });
            });
        }
    }
}
