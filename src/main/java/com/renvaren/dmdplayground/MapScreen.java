package com.renvaren.dmdplayground;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.home.HomeLayout;
import com.renvaren.dmdplayground.map.MapModule;
import com.renvaren.dmdplayground.roadbook.RoadbookController;
import com.renvaren.dmdplayground.views.BottomNavView;
import com.renvaren.dmdplayground.views.DialogManager;
import com.renvaren.dmdplayground.views.FocusNavigator;

import java.io.File;

/**
 * The controller MainActivity creates: it builds the parts of the program (map, home dashboard,
 * roadbook, dialogs), shows the screen of the selected bottom tab in the chrome's primary panel
 * and registers the device and storage receivers. Work that belongs to a part is handed on to it.
 */
public class MapScreen {

    public final MainActivity activity;
    public final DmdPanelLayout chrome;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final DialogManager dialogManager;
    public final MapModule mapModule;
    public final HomeLayout home;
    public final RoadbookController roadbook;
    public BottomNavView bottomNav;
    /** The tab whose screen is shown. */
    public BottomNavView.Tab currentTab = BottomNavView.Tab.MAP;
    public BottomNavView.Tab viewMode = BottomNavView.Tab.MAP;

    public final DeviceReconnectReceiver deviceReconnectReceiver;
    public final MapBroadcastReceiver mapBroadcastReceiver;
    public boolean inForeground;

    public MapScreen(MainActivity activity, DmdPanelLayout chrome) {
        this.activity = activity;
        this.chrome = chrome;
        this.dialogManager = new DialogManager(activity);
        this.mapModule = new MapModule(activity, true);
        this.home = new HomeLayout(activity);
        this.roadbook = new RoadbookController(activity);
        bottomNav = new BottomNavView(activity, this::setMode);
        chrome.getToolbar().addView(bottomNav, new LinearLayout.LayoutParams(-1, -2));
        selectTab(this, BottomNavView.Tab.MAP);

        deviceReconnectReceiver = new DeviceReconnectReceiver(this);
        IntentFilter devices = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        devices.addAction(Intent.ACTION_SCREEN_ON);
        devices.addAction(Intent.ACTION_POWER_CONNECTED);
        devices.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        devices.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        devices.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        activity.registerReceiver(deviceReconnectReceiver, devices, Context.RECEIVER_NOT_EXPORTED);
        mapBroadcastReceiver = new MapBroadcastReceiver(this);
        IntentFilter storage = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        storage.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        storage.addAction(Intent.ACTION_MEDIA_EJECT);
        storage.addDataScheme("file");
        activity.registerReceiver(mapBroadcastReceiver, storage, Context.RECEIVER_NOT_EXPORTED);
    }

    // ---- tabs ----

    /** Shows the screen of the tab in the primary panel. */
    public void setMode(BottomNavView.Tab tab) {
        View screen = viewOf(tab);
        FrameLayout panel = chrome.getPrimaryPanel();
        if (screen == null || panel == null) return;
        currentTab = viewMode = tab;
        if (screen.getParent() != panel) {
            if (screen.getParent() instanceof ViewGroup) ((ViewGroup) screen.getParent()).removeView(screen);
            panel.removeAllViews();
            panel.addView(screen, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    public final View viewOf(BottomNavView.Tab tab) {
        switch (tab) {
            case HOME: return home.getRootView();
            case MAP: return mapModule.getMapView();
            case ROADBOOK: return roadbook.getContainer();
            default: return null;
        }
    }

    public BottomNavView.Tab getCurrentTab() {
        return currentTab;
    }

    public static BottomNavView.Tab getCurrentTab(MapScreen screen) {
        return screen.currentTab;
    }

    public static void selectTab(MapScreen screen, BottomNavView.Tab tab) {
        if (screen.bottomNav != null) screen.bottomNav.selectTab(tab);
        else screen.setMode(tab);
    }

    public BottomNavView getBottomNav() {
        return bottomNav;
    }

    public static BottomNavView getBottomNav(MapScreen screen) {
        return screen.bottomNav;
    }

    // ---- what MainActivity hands on ----

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    public View getMapView() {
        return mapModule.getMapView();
    }

    /** Remote and D-pad keys move the focus inside the newest overlay or dialog. */
    public boolean handleFocusNavigationKey(KeyEvent event) {
        return FocusNavigator.dispatchKey(event);
    }

    /** Back closes the open dialog first. */
    public void handleBackPressed() {
        if (dialogManager.isShowing()) dialogManager.dismissCurrent();
    }

    /** Opens a picked roadbook document on the ROADBOOK tab. */
    public void openRoadbook(File file) {
        selectTab(this, BottomNavView.Tab.ROADBOOK);
        roadbook.loadFile(file);
    }

    public void pauseMap() {
        mapModule.pause();
    }

    public void resumeMap() {
        mapModule.resume();
    }

    public void pauseModules() {
        inForeground = false;
        home.onPause();
        roadbook.onPause();
    }

    public void resumeModules() {
        inForeground = true;
        home.onResume();
        roadbook.onResume();
    }

    public void stopModules() {
        home.onStop();
    }

    public void destroy() {
        try {
            activity.unregisterReceiver(deviceReconnectReceiver);
            activity.unregisterReceiver(mapBroadcastReceiver);
        } catch (IllegalArgumentException alreadyGone) {
            // not registered
        }
        mapModule.destroy();
    }

    // ---- what the bridges hand on ----

    public static Handler getMainHandler(MapScreen screen) {
        return screen.mainHandler;
    }

    public static Context getContext(MapScreen screen) {
        return screen.activity;
    }

    public static boolean isInForeground(MapScreen screen) {
        return screen.inForeground;
    }
}
