/*
 * Manages Android app widgets for home panel slots: it allocates ids, drives the picker, bind and
 * configure steps, and stores each slot's widget id in profile preferences. A pick is a multi-step
 * flow whose state lives in instance fields. startWidgetSelectDialog records the target slot and
 * callback, and the picker is launched. requestBindWidget, createWidget, postWidgetConfiguration
 * and canceledWidgetCreation carry the flow on. Each path that ends the pick saves or discards the
 * id, then clears the pending state. Only one pick is tracked at a time; returnView rebuilds a
 * slot's host view from its saved id.
 */
package com.renvaren.dmd2launcher.Home.Widgets.SystemWidgets;

import android.app.Activity;
import android.app.ActivityOptions;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.Home.Widgets.SystemWidgets.WidgetPickerActivity.PickAppWidgetActivity;
import com.renvaren.dmd2launcher.ModulesController;

public class SystemWidgetManager {
    private final ModulesController modulesController;
    private final AppWidgetManager appWidgetManager;
    private final AppWidgetHost appWidgetHost;
    /**
     * Target slot and callback of the pick in progress; removePendingWidget clears the panel and
     * the callback but leaves the position.
     */
    private WidgetData.WidgetPanels panelToLoad;
    private int panelPosition;
    private SystemWidgetLoadInterface loadInterface;

    /**
     * True only while a pick is pending; every result handler checks it through
     * getWidgetLoadDestinationId and does nothing when it is false.
     */
    private boolean widgetLoadStarted = false;

    /**
     * Also used as the AppWidgetHost id in the constructor.
     */
    private final static int WIDGET_SELECTER_REQUEST_ID = 911675645;
    private final static int WIDGET_CREATE_REQUEST_ID = 911675644;

    public SystemWidgetManager(final ModulesController modulesController){
        this.modulesController = modulesController;
        if (modulesController.getContext() != null){
            appWidgetManager = AppWidgetManager.getInstance(modulesController.getContext().getApplicationContext());
            // startListening lets the host receive widget updates; stopWidgetManager stops it.
            appWidgetHost = new AppWidgetHost(modulesController.getContext().getApplicationContext(), WIDGET_SELECTER_REQUEST_ID);
            appWidgetHost.startListening();
        } else {
            Log.w("SystemWidgetManager", "Context is null during initialization, widget manager not fully initialized");
            appWidgetManager = null;
            appWidgetHost = null;
        }
    }

    public void stopWidgetManager(){
        if (appWidgetHost!=null){
            try {
                appWidgetHost.stopListening();
            }catch (Exception e){
                Log.v("DMD2",e.toString());
            }
        }
    }

    /**
     * Returns the panel ordinal plus one, so that 0 can mean no pick is pending; the panel with
     * ordinal 0 gives 1.
     */
    public int getWidgetLoadDestinationId(){

        if (!widgetLoadStarted){
            return 0;
        }

        if (panelToLoad==null){
            return 0;
        }

        return panelToLoad.ordinal() + 1;
    }

    /**
     * Stores the id under SystemWidgetSaved_<ordinal+1>_<position>, so ordinal 2 at position 0
     * uses SystemWidgetSaved_3_0. A different id already stored for the slot is first deleted from
     * the host, while saving the same id again keeps it.
     */
    private void saveWidgetReference(WidgetData.WidgetPanels panel,int panelPosition,int widgetId) {

        int panelInt = panel.ordinal() + 1;

        int oldWidgetId = getSavedWidgetReference(panel, panelPosition);
        if (oldWidgetId != 0 && oldWidgetId != widgetId) {
            appWidgetHost.deleteAppWidgetId(oldWidgetId);
        }

        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putInt("SystemWidgetSaved" + "_" + panelInt + "_" + panelPosition, widgetId).apply();
    }

    /**
     * Returns 0 when nothing is saved for the slot, which callers treat as empty.
     */
    public int getSavedWidgetReference(WidgetData.WidgetPanels panel,int panelPosition) {

        int panelInt = panel.ordinal() + 1;
        return modulesController.getPreferencesHelper().getPreferencesProfile().getInt("SystemWidgetSaved" + "_" + panelInt + "_" + panelPosition, 0);
    }


    /**
     * Returns without launching, and with no pick pending, when the host or the context is
     * missing. The context must be an Activity for the launch; any exception resets the started
     * flag.
     */
    public void startWidgetSelectDialog(WidgetData.WidgetPanels panel, int panelPosition, SystemWidgetLoadInterface loadInterface) {

        try {
            if (appWidgetHost == null || modulesController.getContext() == null) {
                Log.w("SystemWidgetManager", "Cannot start widget dialog - manager not initialized or context is null");
                widgetLoadStarted = false;
                return;
            }
            
        widgetLoadStarted = true;
        this.panelToLoad = panel;
        this.panelPosition = panelPosition;
        this.loadInterface = loadInterface;

        // The slot's old id is kept until a new id is saved for the slot, and released then.

        int appWidgetId = appWidgetHost.allocateAppWidgetId();

        Intent intent = new Intent(modulesController.getContext(), PickAppWidgetActivity.class);
        // The freshly allocated id is passed to the picker activity in the standard app widget id
        // extra.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        ((Activity) modulesController.getContext()).startActivityForResult(intent, WIDGET_SELECTER_REQUEST_ID);
        
        } catch (Exception e) {
            Log.w("SystemWidgetManager", "Error starting widget dialog: " + e.getMessage());
            widgetLoadStarted = false;
        }
    }

    /**
     * Reads the id (INVALID_APPWIDGET_ID when absent) and provider from the picker result, then
     * after 500 ms on the main thread asks the system to bind them, with request code 11.
     */
    public void requestBindWidget(Activity activity, Intent data) {

        final int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        final ComponentName componentName = data.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER);

        modulesController.getMainThreadHandler().postDelayed(() -> {
            Intent launchIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, componentName);
            activity.startActivityForResult(launchIntent, 11);
        },500);

    }

    /**
     * A provider with no configure activity is saved and loaded at once. Otherwise its configure
     * activity is started and the pick stays pending for postWidgetConfiguration or
     * canceledWidgetCreation. An id of -200 ends the pick as failed.
     */
    public void createWidget(int appWidgetId) {

        if (getWidgetLoadDestinationId()>0){
            try {
                if (appWidgetId != -200) {

                    if (appWidgetManager.getAppWidgetInfo(appWidgetId).configure == null) {
                        saveWidgetReference(panelToLoad,panelPosition, appWidgetId);

                        if (loadInterface!=null){
                            loadInterface.loadWidgetToView(true);
                        }

                        removePendingWidget();

                    } else {

                        // From Android 14 the options allow the configure activity to be started
                        // from the background; earlier versions pass no options.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

                            Bundle options = ActivityOptions.makeBasic()
                                    .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                                    .toBundle();
                            appWidgetHost.startAppWidgetConfigureActivityForResult((Activity)modulesController.getContext(), appWidgetId, 0, WIDGET_CREATE_REQUEST_ID, options);

                        } else {

                            appWidgetHost.startAppWidgetConfigureActivityForResult((Activity)modulesController.getContext(), appWidgetId, 0, WIDGET_CREATE_REQUEST_ID, null);

                        }

                    }
                } else {
                    if (loadInterface!=null){
                        loadInterface.loadWidgetToView(false);
                    }
                    removePendingWidget();
                }
            } catch (Exception e) {
                // Any failure, including missing provider info, reports false and drops the
                // pending pick.
                Log.v("DMD2", e.toString());
                if (loadInterface!=null){
                    loadInterface.loadWidgetToView(false);
                }
                removePendingWidget();
            }
        }
    }

    /**
     * panelPosition is not reset, but nothing reads it while widgetLoadStarted is false.
     */
    private void removePendingWidget() {
        widgetLoadStarted = false;
        panelToLoad = null;
        loadInterface = null;
    }

    /**
     * Saves the bundle's id for the pending slot and reloads it; a bundle without the id ends the
     * pick as failed.
     */
    public void postWidgetConfiguration(final Bundle bundle) {

        if (getWidgetLoadDestinationId()>0){
            try {
                final int appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,-200);

                if (appWidgetId != -200) {

                    saveWidgetReference(panelToLoad,panelPosition, appWidgetId);

                    if (loadInterface!=null){
                        loadInterface.loadWidgetToView(true);
                    }

                    removePendingWidget();

                }else{
                    if (loadInterface!=null){
                        loadInterface.loadWidgetToView(false);
                    }
                    removePendingWidget();
                }

            }catch (Exception e){
                Log.v("DMD2",e.toString());
                if (loadInterface!=null){
                    loadInterface.loadWidgetToView(false);
                }
                removePendingWidget();
            }
        }



    }

    /**
     * Deletes the bundle's id from the host when one is present, then reports false and clears the
     * pick even if the deletion throws.
     */
    public void canceledWidgetCreation(Bundle bundle) {

        if (getWidgetLoadDestinationId()>0){
            try {
                final int appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,-200);

                if (appWidgetId != -200) {
                    appWidgetHost.deleteAppWidgetId(appWidgetId);
                }

            }catch (Exception e){
                Log.v("DMD2",e.toString());
            }
            if (loadInterface!=null){
                loadInterface.loadWidgetToView(false);
            }
            removePendingWidget();
        }


    }

    /**
     * Builds a new host view from the saved id on every call. Returns null if the manager is not
     * set up, nothing is saved, the provider info is gone or creation throws.
     */
    public AppWidgetHostView returnView(WidgetData.WidgetPanels panel, int position){
        
        if (appWidgetManager == null || appWidgetHost == null) {
            Log.w("SystemWidgetManager", "Widget manager not initialized, cannot return view");
            return null;
        }

        if (modulesController.getContext() == null) {
            Log.w("SystemWidgetManager", "Context is null, cannot return view");
            return null;
        }

        if (getSavedWidgetReference(panel,position)>0){

            try {
                AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(getSavedWidgetReference(panel,position));

                if (appWidgetInfo!=null){
                    // Horizontal-only resizing is written onto the info object before the view is
                    // created from it.
                    appWidgetInfo.resizeMode = AppWidgetProviderInfo.RESIZE_HORIZONTAL;

                    AppWidgetHostView hostView = appWidgetHost.createView(modulesController.getContext().getApplicationContext(), getSavedWidgetReference(panel,position), appWidgetInfo);

                    hostView.setAppWidget(getSavedWidgetReference(panel,position), appWidgetInfo);

                    return hostView;
                }
            }catch (Exception e){
                Log.v("DMD2",e.toString());
            }

        }

        return null;
    }


}
