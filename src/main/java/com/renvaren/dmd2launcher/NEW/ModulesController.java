/*
 * Owns the activity-wide resources and hands them to the launcher's modules. The constructor
 * builds the Room database and finds the views container, map container and dialogs layout under
 * the main root. It also creates the location service manager. Every other module is built lazily
 * on first request, receives this controller, and is then reused. The activity's onResume,
 * onPause, onScreenOff and onDestroy are forwarded here to resume, pause or stop the map, menu,
 * location and OBD parts, and onDestroy closes the database.
 */
package com.renvaren.dmd2launcher.NEW;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.room.Room;

import com.renvaren.dmd2_crash_report.SessionLogger;
import com.renvaren.dmd2_dialogs.dialogs;
import com.renvaren.dmd2_location.LocationServiceManager;
import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2launcher.BuildConfig;
import com.renvaren.dmd2launcher.NEW.Apps.AppsList;
import com.renvaren.dmd2launcher.NEW.Home.Widgets.Indicators.SensorList;
import com.renvaren.dmd2launcher.NEW.Home.WidgetsManager;
import com.renvaren.dmd2launcher.NEW.Map.Map;
import com.renvaren.dmd2launcher.NEW.Menu.Menu;
import com.renvaren.dmd2launcher.NEW.OBD.ObdServiceManager;
import com.renvaren.dmd2launcher.NEW.OBD.ObdView;
import com.renvaren.dmd2launcher.NEW.RoomDB.DBMain;
import com.renvaren.dmd2launcher.NEW.Settings.Settings;
import com.renvaren.dmd2launcher.NEW.Utility.NotificationListener.NotificationService;
import com.renvaren.dmd2launcher.NEW.Utility.PreferencesHelper;
import com.renvaren.dmd2launcher.R;

public class ModulesController {

    private final Activity activity;
    /**
     * The same object as activity, held under its Context type.
     */
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * One database instance shared by all modules for the life of this controller; closed in
     * onDestroy.
     */
    private final DBMain DbMain;
    private final View mapViewContainer;
    private final View viewsContainer;
    private final View mainRoot;
    private final ConstraintLayout dialogsView;
    private final ControllerManager controllerManager;
    private dialogs dialogManager;
    private PreferencesHelper preferencesHelper;
    private final LocationServiceManager locationServiceManager;
    private ObdServiceManager obdServiceManager;
    private Menu menu;
    private AppsList apps;
    private SensorList sensorList;
    private Map map;
    private ObdView obdView;
    private WidgetsManager widgetsManager;
    private Settings settingsView;
    private final FragmentManager fragmentManager;

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public ControllerManager getControllerManager() {
        return controllerManager;
    }

    public DBMain getDatabase() {
        return DbMain;
    }

    public View getViewsContainer() {
        return viewsContainer;
    }

    public View getMapViewContainer() {
        return mapViewContainer;
    }

    public View getMainViewRoot() {
        return mainRoot;
    }

    public ConstraintLayout getDialogsView() {
        return dialogsView;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public ModulesController(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull View mainViewRoot, ControllerManager controllerManager, FragmentManager fragmentManager) {
        this.activity = activity;
        this.context = activity;
        this.fragmentManager = fragmentManager;
        // Room builds the database object here and opens the file named dmd2_database on first
        // use.
        this.DbMain = Room.databaseBuilder(activity.getApplicationContext(), DBMain.class, "dmd2_database").build();
        this.inflater = inflater;
        this.mainRoot = mainViewRoot;
        // These lookups rely on the main root containing these three ids; a missing id leaves its
        // field null.
        this.viewsContainer = mainViewRoot.findViewById(R.id.views_container);
        this.mapViewContainer = mainViewRoot.findViewById(R.id.map_container);
        this.dialogsView = mainViewRoot.findViewById(R.id.dialogs);
        this.controllerManager = controllerManager;
        // An explicit launcher intent for the Main activity, handed to the location service
        // manager along with a session logger.
        Intent intent = new Intent(activity, Main.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        locationServiceManager = new LocationServiceManager(activity, intent, new SessionLogger(activity, BuildConfig.VERSION_NAME, "false"));
    }

    public dialogs getDialogManager() {
        if (dialogManager == null) {
            // Built on the first call from the inflater, dialogs layout and controller manager,
            // then reused; the later getters follow the same pattern.
            dialogManager = new dialogs(getInflater(), getDialogsView(), getControllerManager());
        }
        return dialogManager;
    }

    public PreferencesHelper getPreferencesHelper() {
        if (preferencesHelper == null) {
            preferencesHelper = new PreferencesHelper(getContext());
        }
        return preferencesHelper;
    }

    public LocationServiceManager getLocationServiceManager() {
        return locationServiceManager;
    }

    public ObdServiceManager getObdServiceManager() {
        if (obdServiceManager == null) {
            // Needs the preferences, so it also creates the PreferencesHelper if that does not yet
            // exist.
            obdServiceManager = new ObdServiceManager(getContext(), getPreferencesHelper().getPreferences());
        }
        return obdServiceManager;
    }

    public final Menu getMenu() {
        if (menu == null) {
            menu = new Menu(this, (ViewGroup) getMainViewRoot().findViewById(R.id.menu));
        }
        return menu;
    }

    public AppsList getApps() {
        if (apps == null) {
            // Constructing AppsList starts its background app scan at once.
            apps = new AppsList(this);
        }
        return apps;
    }

    public SensorList getSensors() {
        if (sensorList == null) {
            sensorList = new SensorList(this);
        }
        return sensorList;
    }

    public WidgetsManager getWidgetsManager() {
        if (widgetsManager == null) {
            widgetsManager = new WidgetsManager(this);
        }
        return widgetsManager;
    }

    public final Map getMap() {
        if (map == null) {
            map = new Map(this, (ViewGroup) getMapViewContainer());
        }
        return map;
    }

    public ObdView getOBD() {
        if (obdView == null) {
            obdView = new ObdView(this);
        }
        return obdView;
    }

    public Settings getSettingsView() {
        if (settingsView == null) {
            settingsView = new Settings(this);
        }
        return settingsView;
    }

    /**
     * The getters used here create the map, menu or OBD manager if they were never requested, so
     * pausing always works on real objects.
     */
    public void onPause() {
        getMap().onPause();
        getMenu().onPause();
        // Services are only unbound here; in this class they are stopped only in onScreenOff and
        // onDestroy.
        getLocationServiceManager().unbindService(false);
        getObdServiceManager().unbindOBDService();
    }

    public void onScreenOff() {
        getLocationServiceManager().stopService();
        getObdServiceManager().stopOBDService();
    }

    public void onResume() {
        // Called only for its side effect: the first resume builds AppsList, which starts the app
        // scan.
        getApps();
        getMap().onResume();
        getMenu().onResume();
        // The location service is bound only when both fine and coarse location are granted;
        // otherwise resume goes on without it.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLocationServiceManager().bindService();
        }
        getObdServiceManager().appOnResume();
    }

    public void onDestroy() {
        getMap().onDestroy();
        try {
            // Stopping the notification listener can throw, so the error is caught and logged and
            // shutdown goes on to the services below.
            Intent i = new Intent(getActivity(), NotificationService.class);
            getActivity().stopService(i);
        } catch (Exception E) {
            Log.v("DMD2", "Notification Listener Exception: " + E);
        }
        getObdServiceManager().stopOBDService();
        getLocationServiceManager().stopService();
        // Closed last, after the modules have stopped; getDatabase must not be used once this has
        // run.
        DbMain.close();
    }
}
