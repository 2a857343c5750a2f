/*
 * Hosts the launcher's main screen and brings it up in stages, any of which can pause until a
 * condition holds. onCreate loads the native map library, applies the saved language, selects the
 * active profile's preferences, applies the theme and picks a layout by orientation. onResume then
 * runs a chain: wait for an unlocked screen, wait for usable storage, optionally ask for a
 * profile, build the root view, view model and ModulesController once, then resume the modules.
 * HALT_APP_LOAD is shared by every stage; intents and activity results that arrive while it is set
 * are buffered and replayed at the last stage. Once running, the activity dispatches string
 * actions from the settings view model, maps hardware button broadcasts and key events to module
 * calls, and uses location callbacks to lock and unlock the touch screen automatically.
 */
package com.renvaren.dmd2launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.DialogManager;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.LocationUpdateInterface;
import com.renvaren.dmd2launcher.Map.Downloader.DownloaderManager;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.SurfaceDataExtractor;
import com.renvaren.dmd2launcher.Menu.MenuEntry;
import com.renvaren.dmd2launcher.Roadbook.Roadbook;
import com.renvaren.dmd2launcher.Settings.ItemViewModel;
import com.renvaren.dmd2launcher.Utility.AppsUpdate;
import com.renvaren.dmd2launcher.Utility.BackupAndRestore;
import com.renvaren.dmd2launcher.Utility.DefaultSettingsApply;
import com.renvaren.dmd2launcher.Utility.GoogleMapsTextHandle;
import com.renvaren.dmd2launcher.Utility.LicenseUtility.LicenseChecks;
import com.renvaren.dmd2launcher.Utility.LicenseUtility.LicenseVerifyAPI;
import com.renvaren.dmd2launcher.Utility.LicenseUtility.activateDmdEdition;
import com.renvaren.dmd2launcher.Utility.LicenseUtility.activateDmdEditionFantic;
import com.renvaren.dmd2launcher.Utility.LicenseUtility.playStoreMapPurchase;
import com.renvaren.dmd2_crash_report.CrashReport;
import com.renvaren.dmd2launcher.Utility.MoveFiles;
import com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationAppsSelectionDialog;
import com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationData;
import com.renvaren.dmd2launcher.Utility.PermissionsCheck;
import com.renvaren.dmd2launcher.Utility.SDCardUtils;
import com.renvaren.dmd2launcher.Utility.StaticMethods;
import com.renvaren.dmd2launcher.Utils.Fonts;
import com.renvaren.dmd2launcher.Utils.Information;
import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.Utils.StorageUtil;

import java.io.File;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Receives updateLocation and updateMovingState only between onResumeStep4, which registers it
 * with the location module, and onPause, which removes it again.
 */
public class Main extends AppCompatActivity implements LocationUpdateInterface  {

    public static final boolean DEBUGMODE = false;

    /**
     * Set by every updateLocation call and cleared in onDestroy; being static, it holds the latest
     * fix for any code in the process.
     */
    public static Location LAST_GOOD_LOCATION;

    /**
     * Active profile number as a string, read from the global preferences key of the same name in
     * onCreate. It forms the profile file name, so profile "2" uses the file
     * <package>_2_preferences; editProfileName knows the values "1" to "6".
     */
    public static String PREFERENCES_PROFILE_NAME="1";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; the
     * two open-file pickers use their own literal codes in the same way.
     */
    public static final int REQUEST_APPWIDGET_BOUND = 11;
    public static final int REQUEST_APPWIDGET_CREATE = 911675645;
    public static final int REQUEST_APPWIDGET_SETUP = 911675644;
    public static final int REQUEST_RESTORE_BACKUP = 1983111;

    /**
     * Passed to CrashReport when the process-wide crash handler is installed.
     */
    public static final boolean PLAY_STORE_INSTALL = true;

    static NativeHelper nativeHelper;

    /**
     * Creating the first instance loads the class, and its static initializer loads the native
     * library. A missing library surfaces as UnsatisfiedLinkError at that first new NativeHelper()
     * in onCreate; later instances do not load it again.
     */
    public static class NativeHelper {
        static {
            System.loadLibrary("vtm-jni");
        }
    }

    /**
     * Used for delayed UI steps such as the 500 ms follow-ups and the 100 ms migration poll;
     * onDestroy removes everything still queued on it.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by getModulesController and set back to null in onDestroy.
     * withModulesController tests this field directly, so view actions that need the modules do
     * nothing until onResumeStep3 has built it.
     */
    private ModulesController modulesController;
    private playStoreMapPurchase mapPurchase;

    private ConstraintLayout mainView;
    private RootViewManager rootViewManager;
    private SharedPreferences preferences;
    private SharedPreferences preferencesProfile;
    /**
     * Written on the ioExecutor thread and polled on the main thread by storageCheckWait and
     * onResumeStep3, hence volatile. While it is true, those methods read the global preferences
     * instead of the profile file.
     */
    private volatile boolean profilePrefsMigrationPending = false;
    /**
     * A single thread runs the profile file copy and delete strictly in submission order.
     * onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private ItemViewModel viewModel;
    /**
     * Filled once by ensureViewActionHandlers, on the first view-model action after startup has
     * finished.
     */
    private final EnumMap<ViewAction, Runnable> viewActionHandlers =
            new EnumMap<>(ViewAction.class);

    /**
     * Builds the controller on first use from the current viewModel, mainView and both preference
     * objects. onResumeStep3 first calls getRootViewManager, which sets mainView, and then
     * setViewModel, so the controller receives a live view model. A call made before those would
     * hand it null references. Later calls return the cached instance.
     */
    private ModulesController getModulesController() {
        if (modulesController == null) {
            modulesController = new ModulesController(
                    this,
                    mainThreadHandler,
                    getPackageManager(),
                    viewModel,
                    getLayoutInflater(),
                    mainView,
                    getSupportFragmentManager(),
                    getPreferences(),
                    getPreferencesProfile(),
                    Information.getScreenWidth(this)
            );
        }
        return modulesController;
    }

    /**
     * Opens the global settings file named <package>_preferences and caches it until onDestroy. It
     * holds the profile selection, the profile names and the flags shared across profiles.
     */
    public SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = getSharedPreferences(getPackageName()+ "_preferences", MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Opens the file of the profile named by PREFERENCES_PROFILE_NAME and caches it. The cache
     * survives a change of that static field; only showProfileSelection's in-place switch or
     * onDestroy replaces it.
     */
    public SharedPreferences getPreferencesProfile() {
        if (preferencesProfile == null) {
            SharedPreferences profilePrefs = getSharedPreferences(getPackageName() + "_" + PREFERENCES_PROFILE_NAME + "_preferences", MODE_PRIVATE);
            preferencesProfile = profilePrefs;
            // If the global preferences are already loaded, the new profile file receives their
            // use_sd_card_storage flag, so storage selection follows the global setting.
            if (preferences != null) {
                profilePrefs.edit().putBoolean("use_sd_card_storage", getPreferences().getBoolean("use_sd_card_storage",false)).apply();
            }
        }
        return preferencesProfile;
    }

    /**
     * Tests for the profile's XML file in the app's shared_prefs directory. A profile that has
     * never been written has no file yet.
     */
    private boolean isProfilePreferencesFileMissing(String profileName) {
        File prefFile = new File(getDataDir() + "/shared_prefs/" + getPackageName() + "_" + profileName + "_preferences.xml");
        return !prefFile.exists();
    }

    /**
     * Queues file work on ioExecutor for two jobs. When profile 1 has no file, the global file is
     * copied to it. When deleteTarget names a profile, that profile's three preference files are
     * deleted. It returns early only when primaryProfileMissing is false; onCreate has then
     * already cleared profilePrefsMigrationPending, so no waiter is left polling.
     */
    private void scheduleProfilePreferencesMaintenance(boolean primaryProfileMissing, String deleteTarget) {
        if (!primaryProfileMissing && deleteTarget.isEmpty()) {
            return;
        }

        ioExecutor.execute(() -> {
            if (primaryProfileMissing) {
                // The file is checked again on the worker because the copy runs later than
                // onCreate's test. If profile 1 was created in between, it is not overwritten.
                File primaryPrefs = new File(getDataDir() + "/shared_prefs/com.renvaren.dmd2launcher_1_preferences.xml");
                if (!primaryPrefs.exists()) {
                    StorageUtil.copy(
                            new File(getDataDir() + "/shared_prefs/com.renvaren.dmd2launcher_preferences.xml"),
                            primaryPrefs
                    );
                }
            }

            // Removes the main, location and map preference files of the deleted profile. Each
            // delete result is only logged. The marker is then cleared, so the deletion runs on a
            // single start.
            if (!deleteTarget.isEmpty()) {
                File deleteProfile_pref = new File(getDataDir() + "/shared_prefs/com.renvaren.dmd2launcher_" + deleteTarget + "_preferences.xml");
                File deleteProfile_pref_location = new File(getDataDir() + "/shared_prefs/com.renvaren.dmd2launcher_" + deleteTarget + "_location_preferences.xml");
                File deleteProfile_pref_map = new File(getDataDir() + "/shared_prefs/com.renvaren.dmd2launcher_" + deleteTarget + "_map_preferences.xml");
                boolean result1 = deleteProfile_pref.delete();
                boolean result2 = deleteProfile_pref_location.delete();
                boolean result3 = deleteProfile_pref_map.delete();
                Log.v("DMD2","Profile delete result: " + "1->"+result1 +" 2->"+result2 +" 3->"+result3);

                getPreferences().edit().putString("PREFERENCES_PROFILE_DELETE","").apply();
            }

            // Always reached at the end of the task. This releases onResumeStep3, which polls
            // every 100 ms while the flag is set.
            profilePrefsMigrationPending = false;
        });
    }

    /**
     * Runs before getPreferences has cached anything, so it opens the global file directly. The
     * language comes from the active profile's file when it exists, otherwise from the global
     * file, and defaults to the device language. An empty stored value keeps the system locale.
     * For example, "de" builds Locale("de"), sets it as the JVM default and pushes it into this
     * activity's Resources configuration.
     */
    private void applySavedAppLocale() {
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String profileName = prefs.getString("PREFERENCES_PROFILE_NAME", "1");
        String language;

        if (isProfilePreferencesFileMissing(profileName)) {
            language = prefs.getString("app_language", Locale.getDefault().getLanguage());
        } else {
            SharedPreferences profilePrefs = getSharedPreferences(
                    getPackageName() + "_" + profileName + "_preferences",
                    Context.MODE_PRIVATE
            );
            language = profilePrefs.getString("app_language", Locale.getDefault().getLanguage());
        }

        if (language.isEmpty()) {
            return;
        }

        Locale locale = new Locale.Builder().setLanguage(language).build();
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private PiracyChecker piracyChecker;
    /**
     * True while startup is waiting for rotation, screen unlock, storage or a profile choice. Over
     * that time view-model actions are dropped and new intents and activity results are buffered.
     * onResumeStep4 and onPause set it back to false.
     */
    private boolean HALT_APP_LOAD = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SurfaceDataExtractor.suppressCloseGuard();
        // Applies only to a fresh launcher start (no saved state, ACTION_MAIN with
        // CATEGORY_LAUNCHER) when this activity is not the root of its task. That copy is finished
        // at once, so the instance already at the root stays in front.
        if (savedInstanceState == null
                && !isTaskRoot()
                && getIntent() != null
                && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish();
            return;
        }
        // Dropping the support library's saved fragment state stops super.onCreate from restoring
        // old fragments; the modules add their own views again.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);

        // A crash leaves a report in the logs folder (one handler for the process); the reports kept
        // from earlier crashes are sent to the crash report server.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReport)) {
            new CrashReport(getApplicationContext(), BuildConfig.VERSION_NAME, PLAY_STORE_INSTALL).initialize();
        }
        CrashReport.checkPendingReports(getApplicationContext());

        // Set window to fullscreen
        Screen.SetFullScreen(this);
        // The activity field is used by the button receivers, the theme toggle and EXIT_APP;
        // onDestroy clears it.
        activity = this;

        // Load native libraries - crashes here mean a broken install, show a helpful message
        try {
            nativeHelper = new NativeHelper();
        } catch (UnsatisfiedLinkError e) {
            Log.e("DMD2", "Failed to load native VTM library: " + e.getMessage());
            // With no library, the activity has no layout. The modal dialog closes it, and if
            // onResume still runs, onResumeStep3 finds no main_view and onResumeStep4 returns
            // because modulesController is null.
            new AlertDialog.Builder(this)
                .setTitle("Installation Error")
                .setMessage("A required component could not be loaded. This usually happens when the app installation is corrupted.\n\nPlease uninstall and reinstall DMD2 from the Play Store.")
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> finish())
                .show();
            // Returning here skips locale, profile, theme and the license check.
            return;
        }

        // Adjust screen scaling
        Screen.adjustFont(this);

        // Must come before setContentView so that layouts inflated below already use the selected
        // language.
        applySavedAppLocale();

        // Force init prefs
        getPreferences();

        // Load Profile
        PREFERENCES_PROFILE_NAME = getPreferences().getString("PREFERENCES_PROFILE_NAME","1");
        // Example: an install with only the global file and PREFERENCES_PROFILE_NAME "1" gets both
        // flags true. Migration becomes pending, the copy is queued, and the startup settings
        // below come from the global file.
        boolean primaryProfileMissing = isProfilePreferencesFileMissing("1");
        boolean activeProfileMissing = isProfilePreferencesFileMissing(PREFERENCES_PROFILE_NAME);
        // Keep profile-1 fallback while an older install is migrating to the numbered profile file.
        profilePrefsMigrationPending = primaryProfileMissing && "1".equals(PREFERENCES_PROFILE_NAME);
        // The delete marker is written by showProfileSelection just before recreate, so the
        // deletion happens on the next onCreate rather than while the old profile is still open.
        scheduleProfilePreferencesMaintenance(
                primaryProfileMissing,
                getPreferences().getString("PREFERENCES_PROFILE_DELETE","")
        );

        // Reading from the global file while the active profile has no file avoids creating an
        // empty profile before the copy. Every write in the rest of onCreate goes to the same
        // object.
        SharedPreferences startupPreferences = activeProfileMissing
                ? getPreferences()
                : getPreferencesProfile();
        // Stored as strings, so a non-numeric value in color_theme or accent_color throws
        // NumberFormatException here; an absent value means theme 0.
        StaticMethods.setTheme(this,Integer.parseInt(startupPreferences.getString("color_theme","0")),Integer.parseInt(startupPreferences.getString("accent_color","0")));
        Fonts.setFontAppWide(this);

        getApplicationContext().getString(R.string.app_name);

        // SD card storage is not used on Android 11 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11 (API 30) and later always start with storage on the internal side;
                // only the global file is reset here.
                getPreferences().edit().putBoolean("use_sd_card_storage",false).apply();
        }
        // Cleared on every start in whichever preferences were selected above.
        startupPreferences.edit().putBoolean("dmd_run_as_service",false).apply();

        //Locked screen orientation
        int lockedOrientation = Integer.parseInt(startupPreferences.getString("locked_screen_orientation","0"));
        // Lock values 1 and 2 need landscape, and 3 and 4 need portrait. A device whose name
        // matches the check below always uses the portrait layout, whatever the lock says.
        int currentOrientation = getResources().getConfiguration().orientation;
        //Checking F2R device
        if (Information.getDeviceName().contains("F2R Y1000")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setContentView(R.layout.main_portrait_f2r);
        } else if ((lockedOrientation == 1 || lockedOrientation == 2) && currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            //Landscape locked, wait for the rotation before loading
            HALT_APP_LOAD = true;
            // No layout is inflated in this branch. setOrientationLock requests the locked
            // orientation, and with HALT_APP_LOAD set onResume skips the startup chain, so loading
            // resumes only after the activity comes back in the right orientation.
            StaticMethods.setOrientationLock(this,startupPreferences);
        } else if ((lockedOrientation == 3 || lockedOrientation == 4) && currentOrientation != Configuration.ORIENTATION_PORTRAIT){
            //Portrait locked, wait for the rotation before loading
            HALT_APP_LOAD = true;
            StaticMethods.setOrientationLock(this,startupPreferences);
        } else {
            //If here by this way we load contentview, normal flow
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // Chooses the inflated layout. Portrait uses the portrait layout, or the special
                // one for the matched device name. Landscape uses main_automotive on ultra-wide
                // screens and main otherwise.
                if (Information.getDeviceName().contains("F2R Y1000")) {
                    setContentView(R.layout.main_portrait_f2r);
                } else {
                    setContentView(R.layout.main_portrait);
                }
            } else {
                if (Screen.isUltraWideLandscape(this)) {
                    setContentView(R.layout.main_automotive);
                } else {
                setContentView(R.layout.main);
                }
            }

            // Reached only when the current orientation already satisfies the lock. Defaults are
            // applied once a layout exists.
            StaticMethods.setOrientationLock(this,startupPreferences);

            DefaultSettingsApply.setDefaultSettings(this,startupPreferences);
        }



        // Skipped while startup waits for rotation; the check then runs in the onCreate of the
        // correctly oriented instance.
        if (!HALT_APP_LOAD) {

            // Both outcomes set LICENSE_CHECKED, so other code can tell "checked and allowed" from
            // "checked and refused" through DO_NOT_ALLOW.
            PiracyCheckerCallback piracyCheckerCallback = new PiracyCheckerCallback() {
                @Override
                public void allow() {
                    LicenseVerifyAPI.LICENSE_CHECKED = true;
                    LicenseVerifyAPI.DO_NOT_ALLOW = false;
                }

                @Override
                public void doNotAllow(PiracyCheckerError error, PirateApp pirateApp) {
                    LicenseVerifyAPI.DO_NOT_ALLOW = true;
                    LicenseVerifyAPI.LICENSE_CHECKED = true;
                }
            };

            piracyChecker = new PiracyChecker(this);
            piracyChecker.callback(piracyCheckerCallback);
            // Configures the PiracyChecker library to check the installer against
            // InstallerID.GOOGLE_PLAY, to look for known unauthorized apps and for alternative
            // stores, with the result delivered to the callback above.
            piracyChecker.enableInstallerId(InstallerID.GOOGLE_PLAY);
            piracyChecker.enableUnauthorizedAppsCheck();
            piracyChecker.enableStoresCheck();

            piracyChecker.start();
        }
    }

    /**
     * Looks up main_view on first use and builds the manager with the profile preferences cached
     * at that moment; later calls return the same instance until onDestroy.
     */
    private RootViewManager getRootViewManager() {
        if (rootViewManager == null) {
            if (mainView == null) {
                mainView = findViewById(R.id.main_view);
            }
            rootViewManager = new RootViewManager(mainView, getPreferencesProfile());
        }
        return rootViewManager;
    }

    /**
     * The ViewModel is scoped to this activity and observed for string action ids. Observation is
     * tied to the activity lifecycle, so ids are delivered only while it is at least started.
     */
    private void setViewModel() {
        //We bind view model and listener
        viewModel = new ViewModelProvider(this).get(ItemViewModel.class);
        viewModel.getSelectedAction().observe(this, s -> {
            // Drops actions while startup is halted or after teardown has nulled the preferences
            // or root view, so handlers never run against a half-built screen.
            if (isDestroyed() || HALT_APP_LOAD || preferences == null || mainView == null) {
                return;
            }

            ensureViewActionHandlers();
            handleViewAction(s);
        });
    }

    /**
     * Registers every handler once; the non-empty map makes later calls return at once. Most
     * handlers go through withModulesController, so they do nothing until the modules exist. The
     * status-bar, file-picker, install-permission, exit and back handlers do not.
     */
    private void ensureViewActionHandlers() {
        if (!viewActionHandlers.isEmpty()) {
            return;
        }

        // This flag lives in the global file so that onResumeStep2 can read it before any profile
        // is chosen.
        registerViewAction(ViewAction.SHOW_PROFILE_TRUE, () ->
                getPreferences().edit().putBoolean("user_profiles_ask_on_start", true).apply());
        registerViewAction(ViewAction.SHOW_PROFILE_FALSE, () ->
                getPreferences().edit().putBoolean("user_profiles_ask_on_start", false).apply());
        // true means the choice recreates the activity, because the modules are already running
        // with the old profile.
        registerViewAction(ViewAction.SHOW_PROFILE_DIALOG, () -> showProfileSelection(true));
        // The dialog is stored so onPause and onDestroy can remove it through removeDialog.
        registerViewAction(ViewAction.APPS_SELECTION, () -> withModulesController(() ->
                notificationAppsSelectionDialog = new NotificationAppsSelectionDialog(
                        getModulesController(),
                        getString(R.string.settings_notifications_app_selection_dialog_title),
                        getString(R.string.settings_notifications_app_selection_dialog_button1),
                        getString(R.string.settings_notifications_app_selection_dialog_button2)
                )));
        registerViewAction(ViewAction.HIDE_APPS_DIALOG, () -> withModulesController(() ->
                getModulesController().getAppsView().startAppFilterDialog()));
        registerViewAction(ViewAction.OBD_TB_CALIBRATION, () -> withModulesController(() ->
                getModulesController().getOBD().startThrottleDialog()));
        registerViewAction(ViewAction.ROADBOOK_INVERT_COLORS_TRUE, () -> withModulesController(() ->
                getModulesController().getRoadbookView().invertColors(true)));
        registerViewAction(ViewAction.ROADBOOK_INVERT_COLORS_FALSE, () -> withModulesController(() ->
                getModulesController().getRoadbookView().invertColors(false)));
        registerViewAction(ViewAction.ROADBOOK_LOCK_DISABLES_TOUCH, () -> withModulesController(() ->
                getModulesController().getRoadbookView().lockPaperScroll(true)));
        registerViewAction(ViewAction.ROADBOOK_LOCK_ENABLES_TOUCH, () -> withModulesController(() ->
                getModulesController().getRoadbookView().lockPaperScroll(false)));
        registerViewAction(ViewAction.ROADBOOK_ADJUST_DISTANCE_CORRECTION, () -> withModulesController(() ->
                getModulesController().getRoadbookView().startDistanceCorrection()));
        registerViewAction(ViewAction.ROADBOOK_NO_INSTRUMENTS, () -> withModulesController(() ->
                getModulesController().getRoadbookView().hideInstrumentsBox(true)));
        registerViewAction(ViewAction.ROADBOOK_WITH_INSTRUMENTS, () -> withModulesController(() ->
                getModulesController().getRoadbookView().hideInstrumentsBox(false)));
        registerViewAction(ViewAction.ROADBOOK_RESET_SESSION, () -> withModulesController(() ->
                getModulesController().getRoadbookView().resetSession()));
        registerViewAction(ViewAction.ROADBOOK_ADJUST_SCROLL, () -> withModulesController(() ->
                getModulesController().getRoadbookView().startScrollAdjustment()));
        registerViewAction(ViewAction.MENU_EDIT, () -> withModulesController(() ->
                getModulesController().getSettingsView().getMenuEditorView()));
        // While DownloaderManager.DOWNLOADS_ACTIVE is set, the switch is refused with a toast.
        // Otherwise the global flag changes first and MoveFiles then moves the data.
        registerViewAction(ViewAction.MAP_STORAGE_LOCATION_ON, () -> withModulesController(() -> {
            if (!DownloaderManager.DOWNLOADS_ACTIVE) {
                getPreferences().edit().putBoolean("use_sd_card_storage", true).apply();
                MoveFiles moveFiles = new MoveFiles();
                moveFiles.moveToSD(getModulesController());
                return;
            }

            Toast toast = Toast.makeText(Main.this, getString(R.string.map_storage_location_change_error), Toast.LENGTH_LONG);
            toast.show();
        }));
        registerViewAction(ViewAction.MAP_STORAGE_LOCATION_OFF, () -> withModulesController(() -> {
            if (!DownloaderManager.DOWNLOADS_ACTIVE) {
                getPreferences().edit().putBoolean("use_sd_card_storage", false).apply();
                MoveFiles moveFiles = new MoveFiles();
                moveFiles.moveToInternal(getModulesController());
                return;
            }

            Toast toast = Toast.makeText(Main.this, getString(R.string.map_storage_location_change_error), Toast.LENGTH_LONG);
            toast.show();
        }));
        registerViewAction(ViewAction.UPDATE_ROADBOOK_VALUES, () -> withModulesController(() ->
                getModulesController().getLocationDMD().getRoadbookManager().notifyAllListenerValues()));
        registerViewAction(ViewAction.TRIP_RESET, () -> withModulesController(this::TripResetDialog));
        registerViewAction(ViewAction.HIDE_BOTTOM_SLOT, () -> withModulesController(() ->
                getModulesController().getHomeManager().hideBottomSlot()));
        registerViewAction(ViewAction.SHOW_BOTTOM_SLOT, () -> withModulesController(() ->
                getModulesController().getHomeManager().showBottomSlot()));
        registerViewAction(ViewAction.CANCEL_SOS, () -> withModulesController(() ->
                getRootViewManager().getNotificationMainActivity().cancelSOS()));
        // The task is handed to the controller's runSingleThread, and the body there only posts
        // the backup itself to the main thread.
        registerViewAction(ViewAction.BACKUP_NOW, () -> withModulesController(() ->
                modulesController.runSingleThread(() ->
                        modulesController.getMainThreadHandler().post(() -> {
                            BackupAndRestore backupAndRestore = new BackupAndRestore();
                            backupAndRestore.doBackUP(getModulesController());
                        })
                )));
        // The picker result returns with REQUEST_RESTORE_BACKUP and goes to the file import
        // handler in onActivityResult.
        registerViewAction(ViewAction.IMPORT_NOW, () -> withModulesController(() -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("application/zip");
            startActivityForResult(intent, REQUEST_RESTORE_BACKUP);
        }));
        registerViewAction(ViewAction.RESTORE_BACKUP, () -> withModulesController(() ->
                modulesController.runSingleThread(() ->
                        modulesController.getMainThreadHandler().post(() -> {
                            BackupAndRestore backupAndRestore = new BackupAndRestore();
                            backupAndRestore.doRestoreApply(getModulesController());
                        })
                )));
        // Opens the edition dialog in ShowActivationMessage.
        registerViewAction(ViewAction.DMD2_EDITION_ACTIVATE, () -> withModulesController(this::ShowActivationMessage));
        registerViewAction(ViewAction.SHOW_WARNING_BLINK_RED, () -> withModulesController(() ->
                getRootViewManager().blinkWarningBorder(Color.RED)));
        registerViewAction(ViewAction.SHOW_WARNING_BLINK_GREEN, () -> withModulesController(() ->
                getRootViewManager().blinkWarningBorder(Color.GREEN)));
        registerViewAction(ViewAction.SHOW_WARNING_BLINK_YELLOW, () -> withModulesController(() ->
                getRootViewManager().blinkWarningBorder(Color.YELLOW)));
        registerViewAction(ViewAction.SHOW_WARNING_BLINK_BLUE, () -> withModulesController(() ->
                getRootViewManager().blinkWarningBorder(Color.BLUE)));
        registerViewAction(ViewAction.UPDATE_CHECK_NOW, () -> withModulesController(() ->
                getRootViewManager().checkUpdateNow()));
        // Reapplies the lock from the profile file after the setting was changed.
        registerViewAction(ViewAction.SET_ORIENTATION_LOCK, () -> withModulesController(() ->
                StaticMethods.setOrientationLock(this, getPreferencesProfile())));
        // Theme and accent are applied only in onCreate, so changing either rebuilds the activity.
        registerViewAction(ViewAction.SET_COLOR_THEME, this::recreate);
        registerViewAction(ViewAction.SET_ACCENT_COLOR, this::recreate);
        registerViewAction(ViewAction.RELOAD_TPMS_SETTINGS, () -> withModulesController(() ->
                getRootViewManager().checkTPMSstate()));
        // Each TPMS entry selects a sensor by vehicle type, position and side, passing the id
        // currently stored for that slot, and then calls toggleSettings(null). Bike sensors leave
        // the side empty.
        registerViewAction(ViewAction.TPMS_BIKE_FRONT, () -> withModulesController(() -> {
            getModulesController().getTpmSmanager().SelectSensor("bike","front","",getModulesController().getTpmSmanager().getSensorBikeFrontId());
            getModulesController().getTpmSmanager().toggleSettings(null);
        }));
        registerViewAction(ViewAction.TPMS_BIKE_REAR, () -> withModulesController(() -> {
            getModulesController().getTpmSmanager().SelectSensor("bike","rear","",getModulesController().getTpmSmanager().getSensorBikeRearId());
            getModulesController().getTpmSmanager().toggleSettings(null);
        }));
        registerViewAction(ViewAction.TPMS_CAR_FRONT_LEFT, () -> withModulesController(() -> {
            getModulesController().getTpmSmanager().SelectSensor("car","front","left",getModulesController().getTpmSmanager().getSensorCarFrontLeftId());
            getModulesController().getTpmSmanager().toggleSettings(null);
        }));
        registerViewAction(ViewAction.TPMS_CAR_FRONT_RIGHT, () -> withModulesController(() -> {
            getModulesController().getTpmSmanager().SelectSensor("car","front","right",getModulesController().getTpmSmanager().getSensorCarFrontRightId());
            getModulesController().getTpmSmanager().toggleSettings(null);
        }));
        registerViewAction(ViewAction.TPMS_CAR_REAR_LEFT, () -> withModulesController(() -> {
            getModulesController().getTpmSmanager().SelectSensor("car","rear","left",getModulesController().getTpmSmanager().getSensorCarRearLeftId());
            getModulesController().getTpmSmanager().toggleSettings(null);
        }));
        registerViewAction(ViewAction.TPMS_CAR_REAR_RIGHT, () -> withModulesController(() -> {
            getModulesController().getTpmSmanager().SelectSensor("car","rear","right",getModulesController().getTpmSmanager().getSensorCarRearRightId());
            getModulesController().getTpmSmanager().toggleSettings(null);
        }));
        registerViewAction(ViewAction.TPMS_RESET_ALL_SENSORS, () -> withModulesController(() -> {
            getModulesController().getTpmSmanager().resetAllSensors();
            getModulesController().getTpmSmanager().toggleSettings(null);
        }));
        // The per-app unknown-sources screen exists from Android 8 (API 26). The two entries
        // differ only in request code: on return, 1232 starts AppsUpdate.installDMD2Update, while
        // 12341 only creates the AppsUpdate object.
        registerViewAction(ViewAction.REQUEST_APP_INSTALL_PERMISSION, () -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                        Uri.parse(String.format("package:%s", getPackageName()))), 12341);
            }
        });
        registerViewAction(ViewAction.REQUEST_APP_INSTALL_PERMISSION2, () -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                        Uri.parse(String.format("package:%s", getPackageName()))), 1232);
            }
        });
        // A new purchase object is stored in mapPurchase on each request; the 6 entry passes 1 and
        // the 12 entry passes 2.
        registerViewAction(ViewAction.PURCHASE_MAP_6, () -> withModulesController(() -> {
            mapPurchase = new playStoreMapPurchase();
            mapPurchase.purchase(this, getModulesController(), 1);
        }));
        registerViewAction(ViewAction.PURCHASE_MAP_12, () -> withModulesController(() -> {
            mapPurchase = new playStoreMapPurchase();
            mapPurchase.purchase(this, getModulesController(), 2);
        }));
        // The MIME filter limits the picker to PDF, GPX and XML documents. The result arrives
        // under Roadbook.ROADBOOK_OPEN_PDF and is imported with the group flag false.
        registerViewAction(ViewAction.OPEN_ROADBOOK_FILE, () -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "application/gpx+xml", "application/xml", "text/xml"});
            startActivityForResult(intent, Roadbook.ROADBOOK_OPEN_PDF);
        });
        // The plain GPX picker and the group picker use different request codes so that
        // onActivityResult can pass false or true to handleImportFile.
        registerViewAction(ViewAction.OPEN_GPX_FILE, () -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            startActivityForResult(intent, 201675644);
        });
        registerViewAction(ViewAction.OPEN_GROUP_GPX_FILE, () -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            startActivityForResult(intent, 202674641);
        });
        // Closes every activity of the task through the activity field.
        registerViewAction(ViewAction.EXIT_APP, () -> activity.finishAffinity());
        registerViewAction(ViewAction.SEND_APP_TO_BACK, () -> moveTaskToBack(true));
        // The menu switches to the home view first; the setup dialog opens 500 ms later through
        // mainThreadHandler.
        registerViewAction(ViewAction.SET_CONTROLLER, () -> withModulesController(() -> {
            getModulesController().getMenu().menuGoToView(MenuEntry.menuViewType.home);
            mainThreadHandler.postDelayed(() -> getModulesController().getRemoteControllerManager().showControllerSetupDialog(),500);
        }));
        // Resets the remote controller state only on devices where Information.isDMD2Device is
        // true.
        registerViewAction(ViewAction.STOPPED_CHARGING, () -> withModulesController(() -> {
            if (Information.isDMD2Device(Main.this)) {
                modulesController.getRemoteControllerManager().resetOnPowerDown();
            }
        }));
        registerViewAction(ViewAction.IOS_SELECTED, () -> withModulesController(() ->
                getRootViewManager().getNotificationMainActivity().getRemoteNotificationsManager().checkIOSServer(modulesController)));
        registerViewAction(ViewAction.DISABLE_IOS_NOTIFICATION, () -> withModulesController(() ->
                getRootViewManager().getNotificationMainActivity().getRemoteNotificationsManager().stopIOSnotifications()));
        registerViewAction(ViewAction.SHOW_SETUP_TPMS, () -> withModulesController(() -> {
            getModulesController().getMenu().menuGoToView(MenuEntry.menuViewType.home);
            mainThreadHandler.postDelayed(() -> getModulesController().getTpmSmanager().toggleSettings(null),500);
        }));
        // From Android 12 (API 31), the enable-Bluetooth request needs BLUETOOTH_CONNECT. Without
        // it a toast is shown instead of the system prompt.
        registerViewAction(ViewAction.ENABLE_BT, () -> withModulesController(() -> {
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,"Bluetooth disabled. Please enable it first!", Toast.LENGTH_LONG).show();
                return;
            }
            startActivityForResult(enableBT, 0);
        }));
        // As with the controller setup, each PowerBox entry goes to the home view and makes its
        // call 500 ms later.
        registerViewAction(ViewAction.SHOW_POWERBOX_SETTINGS, () -> withModulesController(() -> {
            getModulesController().getMenu().menuGoToView(MenuEntry.menuViewType.home);
            mainThreadHandler.postDelayed(() -> getModulesController().getPowerBoxManager().showSettings(),500);
        }));
        registerViewAction(ViewAction.POWERBOX_SELECT_DEVICE, () -> withModulesController(() -> {
            getModulesController().getMenu().menuGoToView(MenuEntry.menuViewType.home);
            mainThreadHandler.postDelayed(() -> getModulesController().getPowerBoxManager().startSetupDialog(),500);
        }));
        registerViewAction(ViewAction.POWERBOX_ENABLE_IDLE, () -> withModulesController(() -> {
            getModulesController().getMenu().menuGoToView(MenuEntry.menuViewType.home);
            mainThreadHandler.postDelayed(() -> getModulesController().getPowerBoxManager().setIdleState(true),500);
        }));
        registerViewAction(ViewAction.POWERBOX_DISABLE_IDLE, () -> withModulesController(() -> {
            getModulesController().getMenu().menuGoToView(MenuEntry.menuViewType.home);
            mainThreadHandler.postDelayed(() -> getModulesController().getPowerBoxManager().setIdleState(false),500);
        }));
        // Not gated on the modules; it needs only the root view, which the observer has already
        // checked through mainView.
        registerViewAction(ViewAction.HIDE_STATUS_BAR, () -> getRootViewManager().setTopStatusBarVisible(false));
        registerViewAction(ViewAction.SHOW_STATUS_BAR, () -> getRootViewManager().setTopStatusBarVisible(true));
        // Builds a notification entry with the fire icon, localized title and message and the
        // current time, and adds it to the notification list kept by the modules.
        registerViewAction(ViewAction.SHOW_FIRE_ALERT, () -> withModulesController(() -> {
            Drawable icon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_fire);
            NotificationData remoteNotification = new NotificationData(
                    null,
                    "Remote Notification",
                    "Wild Fire Alerts",
                    getString(R.string.map_layers_fire_alerts_notification_title),
                    getString(R.string.map_layers_fire_alerts_notification_message),
                    icon,
                    null,
                    null,
                    System.currentTimeMillis()
            );
            modulesController.getNotificationServiceManager().addRemoteNotification(remoteNotification);
        }));
    }

    /**
     * put replaces any earlier handler for the same action, so each action has at most one
     * handler.
     */
    private void registerViewAction(ViewAction action, Runnable handler) {
        viewActionHandlers.put(action, handler);
    }

    /**
     * Resolves the id to a handler. Null, empty and unknown ids are ignored; onPause relies on
     * this when it resets the view model to "". Example: "trip_reset" maps to TRIP_RESET, which
     * opens the trip reset dialog.
     */
    private void handleViewAction(String actionId) {
        if (actionId == null || actionId.isEmpty()) {
            return;
        }

        ViewAction action = ViewAction.fromId(actionId);
        if (action == null) {
            return;
        }

        Runnable handler = viewActionHandlers.get(action);
        if (handler != null) {
            handler.run();
        }
    }

    /**
     * Tests the field rather than calling getModulesController, so a handler never causes the
     * controller to be built early.
     */
    private void withModulesController(Runnable action) {
        if (modulesController != null) {
            action.run();
        }
    }

    /**
     * Stops both one-second polling loops. removeCallbacksAndMessages(null) also drops anything
     * else queued on those two handlers.
     */
    private void cancelResumeChecks() {
        unlockCheck.removeCallbacks(clockTimerUnlock);
        unlockCheck.removeCallbacksAndMessages(null);
        storageCheck.removeCallbacks(storageCheckTimer);
        storageCheck.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once onCreate halted for rotation, the chain does not start. When onPause clears the
        // flag, the next resume starts over from the screen check.
        if (!HALT_APP_LOAD) {
            screenCheckWait();
        }
    }

    /**
     * Handler and Runnable of the screen-lock poll; the method reposts itself through
     * clockTimerUnlock.
     */
    private final Handler unlockCheck = new Handler(Looper.getMainLooper());
    private final Runnable clockTimerUnlock = this::screenCheckWait;

    /**
     * Checks once a second until the screen is on and unlocked. Example: resumed behind the lock
     * screen, it halts loading and retries every 1000 ms; the first check after the user unlocks
     * cancels the poll and moves on to storageCheckWait.
     */
    private void screenCheckWait(){
        if (isDestroyed()) return;
        boolean screenOn = Screen.isScreenOn(this);
        boolean screenLocked = Screen.isScreenLocked(this);

        if (!screenOn || screenLocked){
            HALT_APP_LOAD = true;
            unlockCheck.postDelayed(clockTimerUnlock,1000);
        } else {
            unlockCheck.removeCallbacks(clockTimerUnlock);
            unlockCheck.removeCallbacksAndMessages(null);
            storageCheckWait();
        }
    }

    /**
     * Handler and Runnable of the storage poll.
     */
    private final Handler storageCheck = new Handler(Looper.getMainLooper());
    private final Runnable storageCheckTimer = this::storageCheckWait;

    /**
     * Polls once a second until SDCardUtils accepts the chosen storage, then closes any error
     * dialog and continues with onResumeStep2. During profile migration the global preferences
     * supply the storage choice.
     */
    private void storageCheckWait(){
        if (isDestroyed()) return;
        SharedPreferences preferences;
        if (profilePrefsMigrationPending) {
            preferences = getPreferences();
        } else {
            preferences = getPreferencesProfile();
        }

        if (!SDCardUtils.isStorageOk(this,preferences)){
            HALT_APP_LOAD = true;
            // The dialog is shown only on the first failed check; later polls keep it and only
            // reschedule.
            if (sdCardError == null) {
                sdCardWaiting();
                sdCardErrorChecks();
            }
            storageCheck.postDelayed(storageCheckTimer,1000);
        } else {
            storageCheck.removeCallbacks(storageCheckTimer);
            storageCheck.removeCallbacksAndMessages(null);
            if (sdCardError != null) {
                sdCardError.close();
                sdCardError = null;
            }
            onResumeStep2();
        }
    }

    private DMDDialog sdCardError = null;
    /**
     * Shows a one-button dialog while the selected storage is not usable. Pressing the button
     * moves storage to the internal side and reruns the check at once.
     */
    private void sdCardWaiting(){
        if (isDestroyed()) return;
        if (sdCardError != null) {
            sdCardError.close();
            sdCardError = null;
        }
        // The button's text is the dialog result, so the match on the localized button label
        // decides whether to switch storage.
        dialogOutput output = output1 -> {
            if (sdCardError != null) {
                sdCardError.close();sdCardError = null;
            }
            //Changing selected storage to local
            if (output1.equals(getString(R.string.map_storage_sd_card_mounting_button))){
                // The pending poll is cancelled first, so the direct storageCheckWait call below
                // is the only check running.
                storageCheck.removeCallbacks(storageCheckTimer);
                storageCheck.removeCallbacksAndMessages(null);
                if (profilePrefsMigrationPending) {
                    getPreferences().edit().putBoolean("use_sd_card_storage",false).apply();
                } else {
                    getPreferencesProfile().edit().putBoolean("use_sd_card_storage",false).apply();
                }
                // The global file is always written as well, so both files agree after the switch
                // whichever one was written above.
                getPreferences().edit().putBoolean("use_sd_card_storage",false).apply();
                // Clearing the cached path lets SDCardUtils resolve the internal location on the
                // next check.
                SDCardUtils.STORAGE_PATH = null;
                storageCheckWait();
            }
        };

        DialogManager dialogManager = new DialogManager(getLayoutInflater(), findViewById(R.id.dialogs));
        sdCardError = dialogManager.oneButtonDialog(output,getResources().getString(R.string.map_storage_sd_card_mounting_title),
                getResources().getString(R.string.map_storage_sd_card_mounting_message),
                getResources().getString(R.string.map_storage_sd_card_mounting_button), AppCompatResources.getDrawable(this,R.drawable.global_icon_sdcard),true);
    }

    private void sdCardErrorChecks(){
        if (isDestroyed()) return;
    }

    private DMDDialog profileSelectionDialog = null;
    private DMDDialog profileNameDialog = null;
    private Future<?> StartNotificationServicePermissionCheck = null;
    /**
     * Keeps only the newest intent received while startup was halted; onResumeStep4 processes it
     * and clears it.
     */
    private Intent pendingNewIntent = null;
    /**
     * On first initialization, when the global ask-on-start flag is set, startup halts for the
     * profile picker. Its choice continues through onResumeStep3 or a recreate. After
     * initialization this step goes straight on.
     */
    private void onResumeStep2(){
        if (isDestroyed()) return;
        if (rootViewManager == null) {
            if (getPreferences().getBoolean("user_profiles_ask_on_start", false)) {
                HALT_APP_LOAD = true;
                showProfileSelection(false);
                return;
            }
            onResumeStep3();
        } else {
            onResumeStep3();
        }
    }

    /**
     * Waits in 100 ms steps while the profile migration copy is still pending. It then builds the
     * root view manager, view model and modules controller once. The order matters: the controller
     * takes the view model and main view set by the first two calls.
     */
    private void onResumeStep3() {
        if (isDestroyed()) return;
        if (profilePrefsMigrationPending) {
            mainThreadHandler.postDelayed(this::onResumeStep3, 100);
            return;
        }
        // main_view is absent when onCreate inflated nothing, such as while waiting for rotation
        // or after the native library failed, so no initialization happens in that case.
        if (rootViewManager == null && findViewById(R.id.main_view) != null) {
            //Main init (once)
            getRootViewManager();
            //Initialize ViewModels
            setViewModel();
            getModulesController();
            //do on create module actions
            getRootViewManager().doOnCreateActions(modulesController);
            // Hide locked screen icon on dmd2 device
            if (Information.isDMD2Device(this)) {
                getRootViewManager().setLockIconVisible(false);
            }

            // The permission check runs on a module worker thread; the permission launcher shows
            // the system prompt, and its callback restarts location updates.
            if (permissionRequest != null) {
                getModulesController().runMultiThread(() -> PermissionsCheck.checkPermissions(Main.this, permissionRequest,false));
            }
        }
        onResumeStep4();
    }

    /**
     * Shows the profile picker. With restartApp true, a choice rebuilds the activity. With false
     * (the startup case), the choice switches the profile in place and continues loading. It
     * returns without a dialog while either preferences object is not loaded.
     */
    private void showProfileSelection(boolean restartApp) {
        if (isDestroyed()) return;
        // Set screen wake & full screen
        Screen.KeepScreenOn(this);
        Screen.SetFullScreen(this);

        if (profileSelectionDialog != null) {
            profileSelectionDialog.close();
            profileSelectionDialog = null;
        }

        if (preferences == null || preferencesProfile == null || isDestroyed()) {
            return;
        }

        // Results come back as strings. "profile_was_deleted_N" marks profile N for deletion when
        // restartApp is true. "Edit_Profile_N" opens the rename dialog. "[!X!]" is a dismissal.
        // Any other value is the chosen profile number.
        dialogOutput output = output1 -> {
            if (profileSelectionDialog != null) {
                profileSelectionDialog.close();profileSelectionDialog = null;
            }
            // The choice is handled in a later main-thread message, after the dialog has been
            // closed.
            mainThreadHandler.post(() -> {
                if (output1.contains("profile_was_deleted_") && restartApp) {
                    getPreferences().edit().putString("PREFERENCES_PROFILE_DELETE", output1.replace("profile_was_deleted_","")).apply();
                    recreate();
                } else if (output1.contains("Edit_Profile_")) {
                    editProfileName(output1.replace("Edit_Profile_",""),restartApp);
                } else if (!output1.equals("[!X!]")) {
                    // The selection is persisted before the restart, so the next onCreate reads it
                    // as PREFERENCES_PROFILE_NAME.
                    getPreferences().edit().putString("PREFERENCES_PROFILE_NAME",output1).apply();
                    if (restartApp) {
                        recreate();
                    } else {
                        // In-place switch: the static name and the cached profile preferences both
                        // move to the new profile. The new file then receives the global storage
                        // and ask-on-start flags.
                        PREFERENCES_PROFILE_NAME = output1;
                        preferencesProfile = getSharedPreferences(getPackageName() + "_" + PREFERENCES_PROFILE_NAME + "_preferences", MODE_PRIVATE);
                        preferencesProfile.edit().putBoolean("use_sd_card_storage", getPreferences().getBoolean("use_sd_card_storage", false)).apply();
                        preferencesProfile.edit().putBoolean("user_profiles_ask_on_start", getPreferences().getBoolean("user_profiles_ask_on_start", false)).apply();
                        getPreferences().edit().putBoolean("PROFILE_LOAD_PENDING",true).apply();
                        // While still halted before the first initialization, startup continues
                        // directly; if the screen was already built, the activity is recreated
                        // instead.
                        if (HALT_APP_LOAD && rootViewManager == null) {
                            onResumeStep3();
                        } else {
                            recreate();
                        }
                    }
                }
            });
        };

        DialogManager dialogManager = new DialogManager(getLayoutInflater(), findViewById(R.id.dialogs));
        profileSelectionDialog = dialogManager.twoButtonProfileDialog(output,getResources().getString(R.string.manage_user_profiles_dialog_select_title),
                getResources().getString(R.string.manage_user_profiles_dialog_button_load), getResources().getString(R.string.manage_user_profiles_dialog_button_manage),
                getResources().getString(R.string.cancel),true,PREFERENCES_PROFILE_NAME,getPreferences(),restartApp);
    }

    /**
     * Opens a rename dialog for one profile. Numbers "1" to "6" map to keys Profile1Name to
     * Profile6Name, prefilled with the stored name or the localized default. Any other number gets
     * an empty prefill and nothing is saved. In every case the picker reopens afterwards with the
     * same restartApp value.
     */
    private void editProfileName(String profileNumber, boolean restartApp) {
        if (isDestroyed()) return;
        String profileName;
        switch (profileNumber) {
            case "1":
                profileName = getPreferences().getString("Profile1Name", getString(R.string.manage_user_profiles_profile1));
                break;
            case "2":
                profileName = getPreferences().getString("Profile2Name", getString(R.string.manage_user_profiles_profile2));
                break;
            case "3":
                profileName = getPreferences().getString("Profile3Name", getString(R.string.manage_user_profiles_profile3));
                break;
            case "4":
                profileName = getPreferences().getString("Profile4Name", getString(R.string.manage_user_profiles_profile4));
                break;
            case "5":
                profileName = getPreferences().getString("Profile5Name", getString(R.string.manage_user_profiles_profile5));
                break;
            case "6":
                profileName = getPreferences().getString("Profile6Name", getString(R.string.manage_user_profiles_profile6));
                break;
            default:
                profileName = "";
                break;
        }
        if (profileNameDialog != null) {
            profileNameDialog.close();
            profileNameDialog = null;
        }

        dialogOutput output = output1 -> {
            if (profileNameDialog != null) {
                profileNameDialog.close();
                profileNameDialog = null;
            }
            // The cancel button returns its own label, so only other results are stored as the new
            // name.
            if (!output1.equals(getString(R.string.cancel))) {
                switch (profileNumber) {
                    case "1":
                        getPreferences().edit().putString("Profile1Name", output1).apply();
                        break;
                    case "2":
                        getPreferences().edit().putString("Profile2Name", output1).apply();
                        break;
                    case "3":
                        getPreferences().edit().putString("Profile3Name", output1).apply();
                        break;
                    case "4":
                        getPreferences().edit().putString("Profile4Name", output1).apply();
                        break;
                    case "5":
                        getPreferences().edit().putString("Profile5Name", output1).apply();
                        break;
                    case "6":
                        getPreferences().edit().putString("Profile6Name", output1).apply();
                        break;
                }
            }
            showProfileSelection(restartApp);
        };

        DialogManager dialogManager = new DialogManager(getLayoutInflater(), findViewById(R.id.dialogs));
        profileNameDialog = dialogManager.inputTwoButtonDialog(output, getString(R.string.manage_user_profiles_edit_name_dialog_title),
                getString(R.string.manage_user_profiles_edit_name_dialog_message), getString(R.string.save), getString(R.string.cancel),
                profileName, AppCompatResources.getDrawable(this, R.drawable.global_icon_user_profile),true,true,true);
    }

    /**
     * Final step, run on every resume once the modules exist. It keeps the screen on, resumes the
     * root view and modules, clears this app's shown notifications, starts the notification-access
     * check and, on devices where Information.isDMD2Device is true, registers the button
     * receivers. It then replays buffered input and re-registers for location updates.
     */
    private void onResumeStep4() {
        if (isDestroyed() || modulesController == null) return;

        // Keep Screen on
        Screen.KeepScreenOn(this);

        // Set window to fullscreen
        Screen.SetFullScreen(this);

        getRootViewManager().onResume();

        // Resume modules
        getModulesController().onResume();

        // Clear any shown notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // Check notification access
        startNotificationPermissionCheck();

        //Listen to button broadcasts on DMD2 devices
        if (Information.isDMD2Device(this)) {
            listenToButtonsApp();
        }

        // Handle pending intents and activity results
        getModulesController().runMultiThread(() -> {
            // A buffered intent takes priority over the launch intent. ACTION_MAIN intents are
            // skipped because a plain launch has nothing to import.
            if (pendingNewIntent != null && pendingNewIntent.getAction() != null && !pendingNewIntent.getAction().equals(Intent.ACTION_MAIN)) {
                processIntent(pendingNewIntent);pendingNewIntent = null;
            } else {
                Intent intent = getIntent();
                if (intent != null && intent.getAction() != null && !intent.getAction().equals(Intent.ACTION_MAIN)) {
                    processIntent(intent);
                }
            }

            if (pendingActivityResult != null) {
                // The buffered result is copied and the field cleared before the replay, so it is
                // delivered once. The replayed onActivityResult runs on the main thread after this
                // method has cleared HALT_APP_LOAD, so it is not buffered again.
                Intent data = new Intent(pendingActivityResult);
                pendingActivityResult = null;
                getModulesController().getMainThreadHandler().post(() -> onActivityResult(pendingRequestCode,pendigResultCode,data));
            }
        });

        // Resume checks
        HALT_APP_LOAD = false;

        // Resume location updates
        getModulesController().getLocationDMD().interfaceAddLocationUpdates(this);
    }

    /**
     * Cancels a check that has not finished yet and schedules a new one on a module worker with
     * the argument 3000. Where Information.isDMDBikeModel is false and notification access is
     * missing, it posts the access dialog to the main thread; bike models are never prompted.
     */
    private void startNotificationPermissionCheck() {
        if (isDestroyed()) return;
        if (StartNotificationServicePermissionCheck != null && !StartNotificationServicePermissionCheck.isCancelled() && !StartNotificationServicePermissionCheck.isDone()) {
            StartNotificationServicePermissionCheck.cancel(false);
        }

        StartNotificationServicePermissionCheck = getModulesController().runMultiThread(() -> {
            if (isDestroyed()) return;

            if (!Information.isDMDBikeModel() && PermissionsCheck.isNotificationAccessGranted(this)) {
                if (!Screen.isUltraWideLandscape(modulesController.getContext())) {
                    getPackageName();
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                }
            } else {
                if (!Information.isDMDBikeModel()){
                    getModulesController().getMainThreadHandler().post(this::requestNotificationsPermission);
                }
            }
        },3000);
    }

    /**
     * While startup is halted or the modules are not built, the intent is kept in
     * pendingNewIntent, replacing any earlier one, for onResumeStep4.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isDestroyed()) return;

        if (HALT_APP_LOAD || rootViewManager == null || modulesController == null) {
            pendingNewIntent = intent;return;
        }

        getModulesController().runMultiThread(() -> processIntent(intent));
    }

    /**
     * ACTION_VIEW goes to the file import handler. ACTION_SEND with text/plain passes the shared
     * text to GoogleMapsTextHandle. Other actions are ignored.
     */
    private void processIntent(Intent intent) {
        if (isDestroyed()) return;
        if (intent == null || intent.getAction() == null) return;

        // Open external file
        if (intent.getAction().compareTo(Intent.ACTION_VIEW) == 0) {
            getModulesController().getFileImportHandler().handleImportFile(intent,false);
            // Clearing the activity's intent makes getIntent return null, so onResumeStep4 does
            // not import the same file again on the next resume.
            setIntent(null);
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            if (intent.getType() != null && "text/plain".equals(intent.getType())) {
                String receive = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (receive != null) {
                    GoogleMapsTextHandle googleMapsTextHandle = new GoogleMapsTextHandle();
                    googleMapsTextHandle.checkText(getModulesController(),receive);
                }
            }
            setIntent(null);
        }
    }

    /**
     * Consecutive-event counters that debounce the automatic lock and unlock.
     */
    private int lockCounts = 0;private int unlockCounts = 0;

    /**
     * Auto-lock on movement. Location.getSpeed is in metres per second, so the threshold of 3.0 is
     * 10.8 km/h. Any fix at or below that resets the counter.
     */
    @Override
    public void updateLocation(Location location) {
        if (isDestroyed()) return;

        if (getModulesController().getPreferencesHelper().getAutoLockOnMove()) {
            if (location.getSpeed() > 3.0f) {
                // The counter rises from 0 to 10 over ten fast fixes; the eleventh consecutive
                // fast fix reaches the next branch and locks. When the screen is already locked,
                // nothing changes.
                if (!Information.SCREENTOUCH_LOCKED && lockCounts < 10) {
                    lockCounts++;
                } else if (!Information.SCREENTOUCH_LOCKED){
                    lockCounts = 0;
                    // The lock is requested by broadcast and the shared
                    // Information.SCREENTOUCH_LOCKED flag is set at once. The map is locked
                    // directly only on devices where Information.isDMD2Device is false; there the
                    // screenlock broadcast receiver is never registered.
                    Intent localIntent = new Intent("com.renvaren.dmd2launcher.queries");
                    localIntent.putExtra("action", "lock");
                    getModulesController().getContext().sendBroadcast(localIntent);
                    Information.SCREENTOUCH_LOCKED = true;
                    if (!Information.isDMD2Device(this)) {
                        getModulesController().getMap().setLockStatus(true);
                    }
                }
            }else{
                lockCounts = 0;
            }
        }

        //Reference to the last received location
        LAST_GOOD_LOCATION = location;
    }

    /**
     * Auto-unlock when stopped. While locked, each not-moving report raises unlockCounts from 0 to
     * 4, and the fifth consecutive one unlocks by broadcast. Any moving report resets the count.
     */
    @Override
    public void updateMovingState(boolean value) {
        if (isDestroyed()) return;

        if (!value) {
            if (modulesController != null && getModulesController().getPreferencesHelper().getAutoUnlockOnStop()) {
                if (Information.SCREENTOUCH_LOCKED){
                    if (unlockCounts < 4){
                        unlockCounts++;
                    } else {
                        unlockCounts = 0;
                        Intent localIntent = new Intent("com.renvaren.dmd2launcher.queries");
                        localIntent.putExtra("action", "unlock");
                        getModulesController().getContext().sendBroadcast(localIntent);
                        Information.SCREENTOUCH_LOCKED = false;
                        if (!Information.isDMD2Device(this)) {
                            getModulesController().getMap().setLockStatus(false);
                        }
                    }
                }
            }
        } else {
            unlockCounts = 0;
        }
    }

    //DMD2
    private BroadcastReceiver ButtonsBroadcasts;
    /**
     * Both receivers are registered in listenToButtonsApp on every onResumeStep4, and unregistered
     * in onPause and again in onDestroy, where exceptions from a second unregister are ignored.
     */
    private BroadcastReceiver ButtonsActions;

    /**
     * Registers one receiver for screen-lock state and one for button actions. Both broadcasts
     * come from another package, so on Android 13 (API 33) and later they are registered as
     * exported. A state query is then broadcast through a module worker, so the current lock state
     * is reported back to the first receiver.
     */
    private void listenToButtonsApp(){
        if (isDestroyed()) return;

        ButtonsBroadcasts = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                        Bundle bundle = intent.getExtras();
                        if (bundle == null) return;
                        if (isDestroyed()) return;

                        // Only the screenlock action is handled, and only once the modules exist;
                        // intents without extras are ignored.
                        if (intent.getAction() != null && modulesController != null && intent.getAction().equals("com.renvaren.wireddevices.screenlock")) {
                           handleScreenLockAction(intent);
                        }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(ButtonsBroadcasts,new IntentFilter("com.renvaren.wireddevices.screenlock"),Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(ButtonsBroadcasts,new IntentFilter("com.renvaren.wireddevices.screenlock"));
        }

        getModulesController().runMultiThread(() -> {
            Intent localIntent = new Intent("com.renvaren.dmd2launcher.queries");
            localIntent.putExtra("query", "state");
            getModulesController().getContext().sendBroadcast(localIntent);
        },500);

        ButtonsActions = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) return;
                if (isDestroyed()) return;
                // Button actions need a live activity and an "action" extra; handleButtonAction
                // turns the int value into a command.
                if (intent.getAction() != null && activity != null && !activity.isDestroyed() && intent.getAction().equals("com.renvaren.wireddevices.actions")) {
                    if (intent.hasExtra("action")){
                       handleButtonAction(intent);
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(ButtonsActions,new IntentFilter("com.renvaren.wireddevices.actions"),Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(ButtonsActions,new IntentFilter("com.renvaren.wireddevices.actions"));
        }
    }

    /**
     * Shows an in-app notice with localized title and message through the root view's notification
     * area.
     */
    private void showLockNotification(String type, int iconResId, int titleRes, int messageRes, String localizerString) {
        getRootViewManager().getNotificationMainActivity().showNotificationAlert(
                type, iconResId, getString(titleRes), getString(messageRes), localizerString);
    }

    /**
     * Time of the last low-battery notice from the remote; 0 lets the first warning through.
     */
    private long lastRemoteLowBatteryWarning = 0;

    /**
     * A true "state" extra locks and false unlocks; an intent without the extra reads as false and
     * unlocks. Both paths update the lock icon, the shared lock flag and the map lock, and show or
     * hide the bottom menu and top bar per preference. The bottom menu is left alone while the
     * trip planner is active.
     */
    private void handleScreenLockAction(Intent intent) {
        boolean state = intent.getExtras().getBoolean("state");
        if (!state) {
            getRootViewManager().setLockIconVisible(false);
            Information.SCREENTOUCH_LOCKED = false;
            if (getModulesController().getPreferencesHelper().getHideBottomMenuOnLock() && !getModulesController().getMap().isTripPlannerActive()) {
                getModulesController().getMenu().setBottomMenuVisibile(true);
            }
            if (getModulesController().getPreferencesHelper().getHideTopStatusBarOnLock()){
                getRootViewManager().setTopStatusBarVisible(true);
            }
            getModulesController().getMap().setLockStatus(false);
        } else {
            getRootViewManager().setLockIconVisible(true);
            Information.SCREENTOUCH_LOCKED = true;
            if (getModulesController().getPreferencesHelper().getHideBottomMenuOnLock() && !getModulesController().getMap().isTripPlannerActive()) {
                getModulesController().getMenu().setBottomMenuVisibile(false);
            }
            getModulesController().getMap().setLockStatus(true);
            if (getModulesController().getPreferencesHelper().getHideTopStatusBarOnLock()){
                getRootViewManager().setTopStatusBarVisible(false);
            }
        }
    }

    // Switch on button actions and delegate to per-action helpers
    private void handleButtonAction(Intent intent) {
        // An intent without an int "action" extra yields 0, which matches no case.
        int value = intent.getExtras().getInt("action");

        // Each value is one command. Some go through helpers that also show a confirmation notice;
        // others call the map, trip or OBD module directly.
        switch (value) {
            case 14:
                handleToggleTheme();
                break;
            case 15:
                handleToggleGpxRecorder();
                break;
            case 16:
                handleGpxRecorderNewWaypoint();
                break;
            case 17:
                handleGpxRecorderNewTrack();
                break;
            case 18:
                getModulesController().getMap().showRecordingDialog();
                break;
            case 19:
                handleQuickSaveLocation();
                break;
            case 20:
                handleToggleVoice();
                break;
            case 21:
                getModulesController().getMap().zoomIn();
                break;
            case 22:
                getModulesController().getMap().zoomOut();
                break;
            case 23:
                getModulesController().getMap().toggleOnlineLayer();
                break;
            case 24:
                getModulesController().getLocationDMD().TripReset();
                showLockNotification("lock", R.drawable.home_widgets_trip_dialog_finish_flag,
                        R.string.trip_reset_confirmation_title, R.string.trip_reset_confirmation_confirm, "DMD2");
                break;
            case 25:
                TripResetDialog();
                break;
            case 26:
                if (modulesController != null) {
                    getModulesController().getLocationDMD().FuelReset();
                    showLockNotification("lock", R.drawable.global_icon_obd_fuel_color_round,
                            R.string.obd_fuel_notification_title, R.string.obd_fuel_notification_message, "DMD2");
                }
                break;
            case 27:
                if (modulesController != null) {
                    getModulesController().getOBD().showFuelResetDialog();
                }
                break;
            case 28:
                handleToggleOrientationPortrait();
                break;
            case 29:
                handleToggleOrientationReversePortrait();
                break;
            case 30:
                // Map type and light toggles run only while the modules are resumed, and are
                // posted to the main thread.
                if (modulesController != null && modulesController.isResumed()) {
                    modulesController.getMainThreadHandler().post(() -> modulesController.getMap().toggleMapType());
                }
                break;
            case 31:
                if (modulesController != null && modulesController.isResumed()) {
                    modulesController.getMainThreadHandler().post(() -> modulesController.getMap().toggleMapLight());
                }
                break;
            // Remote low-battery report; handleRemoteBatteryLow limits it to one notice per hour.
            case 998:
                handleRemoteBatteryLow(intent);
                break;
            case 999:
                finishAffinity();
                break;
        }
    }

    /**
     * Color theme 0 becomes "1", and any positive theme becomes "0". The activity is recreated 250
     * ms later so onCreate applies the new theme; a negative stored value changes nothing.
     */
    private void handleToggleTheme() {
        int theme = Integer.parseInt(getPreferencesProfile().getString("color_theme","0"));
        if (theme == 0) {
            getPreferencesProfile().edit().putString("color_theme","1").apply();
            new Handler(Looper.getMainLooper()).postDelayed(() -> activity.recreate(),250);
        } else if (theme > 0) {
            getPreferencesProfile().edit().putString("color_theme","0").apply();
            new Handler(Looper.getMainLooper()).postDelayed(() -> activity.recreate(),250);
        }
    }

    /**
     * Recorder states step 0 to 1, 1 to 2 and 2 back to 1, each with a matching notice; other
     * values are ignored. This reads the field directly, so it assumes the modules exist.
     */
    private void handleToggleGpxRecorder() {
        int gpsState = modulesController.getLocationDMD().getGpxRecorderManager().getState();
        if (gpsState == 0) {
            modulesController.getLocationDMD().getGpxRecorderManager().changeState(1);
            showLockNotification("lock", R.drawable.ui_map_button_recorder_active,
                    R.string.map_gpx_recorder_notification_recording_title,
                    R.string.map_gpx_recorder_notification_recording_message, "DMD2");
        } else if (gpsState == 1) {
            modulesController.getLocationDMD().getGpxRecorderManager().changeState(2);
            showLockNotification("lock", R.drawable.ui_map_button_recorder_paused,
                    R.string.map_gpx_recorder_notification_pause_title,
                    R.string.map_gpx_recorder_notification_pause_message, "DMD2");
        } else if (gpsState == 2) {
            modulesController.getLocationDMD().getGpxRecorderManager().changeState(1);
            showLockNotification("lock", R.drawable.ui_map_button_recorder_active,
                    R.string.map_gpx_recorder_notification_recording_title,
                    R.string.map_gpx_recorder_notification_recording_message, "DMD2");
        }
    }

    /**
     * A false return from the map means no recording is running, which is reported with a toast
     * instead of a notice.
     */
    private void handleGpxRecorderNewWaypoint() {
        if (!getModulesController().getMap().addNewGPXRecorderWaypoint()) {
            Toast.makeText(getModulesController().getContext(), "GPX Recorder Not Ready", Toast.LENGTH_LONG).show();
        } else {
            showLockNotification("lock", R.drawable.gpx_pin_greenflag,
                    R.string.map_gpx_recorder_notification_new_waypoint_title,
                    R.string.map_gpx_recorder_notification_new_waypoint_message, "DMD2");
        }
    }

    private void handleGpxRecorderNewTrack() {
        if (!getModulesController().getMap().addNewGPXRecorderTrack()) {
            Toast.makeText(getModulesController().getContext(), "GPX Recorder Not Ready", Toast.LENGTH_LONG).show();
        } else {
            showLockNotification("lock", R.drawable.gpx_pin_blueflag,
                    R.string.map_gpx_recorder_notification_new_track_title,
                    R.string.map_gpx_recorder_notification_new_track_message, "DMD2");
        }
    }

    /**
     * Shows the notice only when the map reports that the location was saved.
     */
    private void handleQuickSaveLocation() {
        if (getModulesController().getMap().quickSaveLocation()) {
            showLockNotification("lock", R.drawable.gpx_pin_blueflag,
                    R.string.map_mylocation_quick_save_description,
                    R.string.map_mylocation_quick_save_success, "DMD2");
        }
    }

    /**
     * The map returns the new mute state: 1 shows the voice-on notice and 2 the voice-off notice;
     * other values show nothing.
     */
    private void handleToggleVoice() {
        int voiceState = getModulesController().getMap().toggleVoiceMuteState();
        if (voiceState == 1) {
            showLockNotification("lock", R.drawable.notification_icon_voice_on,
                    R.string.notification_voice_mute_off_title,
                    R.string.notification_voice_mute_off_message, "DMD2");
        } else if (voiceState == 2) {
            showLockNotification("lock", R.drawable.notification_icon_voice_off,
                    R.string.notification_voice_mute_on_title,
                    R.string.notification_voice_mute_on_message, "DMD2");
        }
    }

    /**
     * Turns rotation locking on and swaps between landscape (1) and portrait (3). Example: a
     * stored 1 becomes 3 and requests portrait; 3, 0 or any other value becomes 1 and requests
     * landscape.
     */
    private void handleToggleOrientationPortrait() {
        int orientation = Integer.parseInt(getPreferencesProfile().getString("locked_screen_orientation","0"));
        getPreferencesProfile().edit().putBoolean("lock_screen_rotation",true).apply();
        if (orientation == 1) {
            getPreferencesProfile().edit().putString("locked_screen_orientation", "3").apply();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getPreferencesProfile().edit().putString("locked_screen_orientation", "1").apply();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Same swap, using reverse portrait (4) instead of portrait: 1 becomes 4, anything else
     * becomes 1.
     */
    private void handleToggleOrientationReversePortrait() {
        int orientation = Integer.parseInt(getPreferencesProfile().getString("locked_screen_orientation","0"));
        getPreferencesProfile().edit().putBoolean("lock_screen_rotation",true).apply();
        if (orientation == 1) {
            getPreferencesProfile().edit().putString("locked_screen_orientation", "4").apply();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            getPreferencesProfile().edit().putString("locked_screen_orientation", "1").apply();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void handleRemoteBatteryLow(Intent intent) {
        if (modulesController == null) return;
        // 60*1000*60 is 3,600,000 ms, so warnings are at least one hour apart. The "level" extra
        // is appended as a percentage, and an absent extra reads as 0.
        if ((System.currentTimeMillis() - lastRemoteLowBatteryWarning) > (60*1000*60)) {
            int level = intent.getExtras().getInt("level");
            lastRemoteLowBatteryWarning = System.currentTimeMillis();
            getRootViewManager().getNotificationMainActivity().showNotificationAlert(
                    "alert",
                    R.drawable.global_icon_remote_controller,
                    getString(R.string.remote_controller_batterylow_title),
                    getString(R.string.remote_controller_batterylow_message) + " " + level + "%",
                    "DMD Remote 4");
        }
    }

    /**
     * Created on demand when an install-permission request returns, and released in onDestroy.
     */
    private AppsUpdate appsUpdate;
    /** Activity result requested code and result code */
    private int pendingRequestCode=0;   private int pendigResultCode=0;

    /** Activity Result Buffered Intent */
    private Intent pendingActivityResult = null;

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts. When
     * fine or coarse location is granted, location updates are restarted if the modules exist.
     */
    private final ActivityResultLauncher<String[]> permissionRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
        Boolean fineGranted = permissions.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
        Boolean coarseGranted = permissions.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        if (Boolean.TRUE.equals(fineGranted) || Boolean.TRUE.equals(coarseGranted)) {
            if (modulesController != null) {
                getModulesController().getLocationDMD().onResume();
            }
        }
    });

    /**
     * Results that arrive before startup finishes are buffered, with only the last one kept, and
     * replayed from onResumeStep4. Otherwise the result is handled on a module worker, and widget
     * and update work is posted back to the main thread.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isDestroyed()) return;
        if (HALT_APP_LOAD || rootViewManager == null || modulesController == null) {
            this.pendingRequestCode = requestCode;
            this.pendigResultCode = resultCode;
            this.pendingActivityResult = data;
            return;
        }

        getModulesController().runMultiThread(() -> {
            if (resultCode == RESULT_OK) {
                // Each file picker result goes to the file import handler. Only the group GPX code
                // passes true; the intent is cleared afterwards.
                if (requestCode == Roadbook.ROADBOOK_OPEN_PDF) {
                    getModulesController().getFileImportHandler().handleImportFile(data,false);setIntent(null);
                } else if (requestCode == 201675644) {
                    getModulesController().getFileImportHandler().handleImportFile(data,false);setIntent(null);
                } else if (requestCode == 202674641) {
                    getModulesController().getFileImportHandler().handleImportFile(data,true);setIntent(null);
                } else if (requestCode == REQUEST_RESTORE_BACKUP) {
                    getModulesController().getFileImportHandler().handleImportFile(data,false);setIntent(null);
                } else if (requestCode == REQUEST_APPWIDGET_CREATE) {
                    if (data != null && data.getExtras() != null) {
                        // When the result says the widget is not yet bound, binding is requested
                        // 500 ms later and creation waits for the REQUEST_APPWIDGET_BOUND result.
                        // Otherwise the widget is created at once, using -200 when the id extra is
                        // missing; failures are ignored.
                        if (!data.getBooleanExtra("widgetBindAllowed", false)) {
                            getModulesController().getMainThreadHandler().postDelayed(() -> {
                                if (modulesController != null) {
                                    getModulesController().getSystemWidgetManager().requestBindWidget(this, data);
                                }
                            }, 500);
                            return;
                        } else {
                            try {
                                getModulesController().getSystemWidgetManager().createWidget(data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -200));
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (requestCode == REQUEST_APPWIDGET_BOUND) {
                    if (data != null && data.getExtras() != null) {
                        try {
                            int widgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -200);
                            getModulesController().getMainThreadHandler().post(() -> {
                                if (modulesController != null) {
                                    getModulesController().getSystemWidgetManager().createWidget(widgetId);
                                }
                                setIntent(null);
                            });
                        } catch (Exception e) {
                        }
                    } else {
                        setIntent(null);
                    }
                } else if (requestCode == REQUEST_APPWIDGET_SETUP) {
                    // A setup result hands its extras to the widget manager to finish configuring
                    // the widget.
                    if (data != null && data.getExtras() != null) {
                        getModulesController().getMainThreadHandler().post(() -> {
                            if (modulesController != null) {
                                getModulesController().getSystemWidgetManager().postWidgetConfiguration(data.getExtras());
                            }
                            setIntent(null);
                        });
                    }
                } else if (requestCode == 1232) {
                    // Return from the unknown-sources screen for request 1232 starts installing
                    // the update.
                    getModulesController().getMainThreadHandler().post(() -> {
                        if (appsUpdate == null) {appsUpdate = new AppsUpdate();}
                        appsUpdate.installDMD2Update(getModulesController());
                    });
                } else if (requestCode == 12341) {
                    getModulesController().getMainThreadHandler().post(() -> {
                        if (appsUpdate == null) {appsUpdate = new AppsUpdate();}
                    });
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled widget creation is reported to the widget manager so it can undo its
                // preparation.
                if (data != null) {
                    if (requestCode == REQUEST_APPWIDGET_CREATE) {
                        getModulesController().getMainThreadHandler().post(() -> {
                            if (modulesController != null) {
                                getModulesController().getSystemWidgetManager().canceledWidgetCreation(data.getExtras());
                            }
                            setIntent(null);
                        });
                    }
                }
            }
        });
    }

    /**
     * Stops the resume polls and resets HALT_APP_LOAD, so the next onResume starts the chain
     * again. It also closes open dialogs, unregisters the button receivers and cancels the pending
     * notification check before pausing the modules.
     */
    @Override
    protected void onPause() {
        // Stop any pending resume checks
        cancelResumeChecks();
        HALT_APP_LOAD = false;
        // Clears key tracking, so a key released after the pause cannot send a stale release.
        lastKeyDown = 0;waitingKeyRelease = false;

        if (rootViewManager != null) {
            rootViewManager.onPause();
        }

        // Dismiss any open dialogs
        if (sdCardError != null) { sdCardError.close(); sdCardError = null; }
        if (tripResetDialog != null) { tripResetDialog.close(); tripResetDialog = null; }
        if (activationInputDialog != null) { activationInputDialog.close(); activationInputDialog = null; }
        if (notificationPermissionDialog != null) { notificationPermissionDialog.close(); notificationPermissionDialog = null; }
        if (tripResetDialog != null) { tripResetDialog.close(); tripResetDialog = null; }
        if (activationDialog != null) { activationDialog.close(); activationDialog = null; }
        if (profileSelectionDialog != null) { profileSelectionDialog.close(); profileSelectionDialog = null; }
        if (profileNameDialog != null) { profileNameDialog.close(); profileNameDialog = null; }

        // Resets the view model to an empty id, so a later redelivery of the current value is one
        // that handleViewAction ignores.
        if (viewModel != null) {viewModel.doAction("");}

        // Clean receivers to avoid leaks
        if (ButtonsBroadcasts != null) {
            try { unregisterReceiver(ButtonsBroadcasts); }
            catch (Exception ignored) {}
        }

        if (ButtonsActions != null) {
            try { unregisterReceiver(ButtonsActions); }
            catch (Exception ignored) {}
        }

        // Cancel the pending notification permission check
        if (StartNotificationServicePermissionCheck != null
                && !StartNotificationServicePermissionCheck.isCancelled()
                && !StartNotificationServicePermissionCheck.isDone()) {
            StartNotificationServicePermissionCheck.cancel(false);
        }

        if (notificationAppsSelectionDialog != null && modulesController != null) {
            notificationAppsSelectionDialog.removeDialog(getModulesController());
        }
        notificationAppsSelectionDialog = null;

        // Pause modules
        if (modulesController != null) {
            // Only remove location updates if the modules were resumed.
            if (modulesController.isResumed()) {
                getModulesController().getLocationDMD().interfaceRemoveLocationUpdates(this);
            }
            // The location listener is removed before the modules pause, while the location module
            // is still running.
            modulesController.onPause();
        }

        super.onPause();
    }

    /**
     * Stopping also cancels any polling that might still be queued.
     */
    @Override
    protected void onStop() {
        cancelResumeChecks();
        if (modulesController != null) {
            modulesController.onStop();
        }
        super.onStop();
    }

    /**
     * Releases everything owned by the activity. The modules are destroyed before
     * mainThreadHandler is emptied, so anything they post during teardown is dropped too. Fields
     * are then nulled, the view model store is cleared and ioExecutor is stopped.
     */
    @Override
    public void onDestroy() {
        if (appsUpdate != null) {
            appsUpdate.onDestroy(this);
            appsUpdate = null;
        }

        if (rootViewManager != null) {
            rootViewManager.onDestroy();
        }

        if (piracyChecker != null) {
            piracyChecker.destroy();
        }
        piracyChecker = null;

        if (modulesController != null) {
            getModulesController().onDestroy();
        }
        if (mainThreadHandler != null) {
            mainThreadHandler.removeCallbacksAndMessages(null);
        }

        cancelResumeChecks();

        if (ButtonsBroadcasts != null) {
            try { unregisterReceiver(ButtonsBroadcasts); }
            catch (Exception ignored) {}
            ButtonsBroadcasts = null;
        }

        if (ButtonsActions != null) {
            try { unregisterReceiver(ButtonsActions); }
            catch (Exception ignored) {}
            ButtonsActions = null;
        }

        if (sdCardError != null) {
            sdCardError.close();
            sdCardError = null;
        }
        if (tripResetDialog != null) {
            tripResetDialog.close();
            tripResetDialog = null;
        }
        if (activationInputDialog != null) {
            activationInputDialog.close();
            activationInputDialog = null;
        }
        if (activationDialog != null) {
            activationDialog.close();
            activationDialog = null;
        }
        if (notificationPermissionDialog != null) {
            notificationPermissionDialog.close();
            notificationPermissionDialog = null;
        }
        if (profileSelectionDialog != null) {
            profileSelectionDialog.close();
            profileSelectionDialog = null;
        }
        if (profileNameDialog != null) {
            profileNameDialog.close();
            profileNameDialog = null;
        }
        if (notificationAppsSelectionDialog != null) {
            if (modulesController != null) {
                notificationAppsSelectionDialog.removeDialog(getModulesController());
            }
            notificationAppsSelectionDialog = null;
        }

        // With these set to null, the guards in withModulesController and the view-model observer
        // fail, so late callbacks return without acting.
        modulesController = null;
        preferences = null;
        preferencesProfile = null;

        if (viewModel != null) {
            viewModel.clearAction();
            viewModel.clear$lifecycle_viewmodel_release();
            viewModel = null;
        }
        getViewModelStore().clear();

        mainView = null;
        LAST_GOOD_LOCATION = null;
        mapPurchase = null;
        nativeHelper = null;
        rootViewManager = null;
        activity = null;

        // shutdownNow interrupts a profile copy or delete still queued and rejects new tasks.
        ioExecutor.shutdownNow();

        super.onDestroy();
    }

    /**
     * Same object as this, kept so receivers and delayed lambdas can test it and call
     * finishAffinity or recreate; null after onDestroy.
     */
    private Activity activity;

    private DMDDialog tripResetDialog = null;
    /**
     * Yes/No dialog; the trip is reset only when the result equals the localized yes label. A
     * previous dialog is closed first, so only one is open at a time.
     */
    private void TripResetDialog() {
        if (isDestroyed()) return;
        if (tripResetDialog != null) {
            tripResetDialog.close();
            tripResetDialog = null;
        }

        dialogOutput output = choice -> {
            if (modulesController == null) return;
            if (tripResetDialog != null) {
                tripResetDialog.close();tripResetDialog = null;
            }
            if (choice.equals(getResources().getString(R.string.yes))) {
                getModulesController().getLocationDMD().TripReset();
            }
        };

        tripResetDialog = getModulesController().getDialogManager().twoButtonDialog(output,
                getResources().getString(R.string.trip_reset_confirmation_title),
                getResources().getString(R.string.trip_reset_confirmation_message),
                getResources().getString(R.string.yes), getResources().getString(R.string.no),
                AppCompatResources.getDrawable(this,R.drawable.home_widgets_trip_dialog_finish_flag),true);
    }

    /**
     * Last mapped key reported as pressed, and whether its release is still owed to the remote
     * controller manager.
     */
    private int lastKeyDown = 0;
    private boolean waitingKeyRelease = false;

    /**
     * F1 to F3 are consumed without action. Any other key the remote controller manager maps is
     * reported once per press: repeated key-down events for the held key match lastKeyDown and are
     * swallowed. Unmapped keys return false for normal handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isDestroyed() || modulesController == null) return false;
        if (keyCode == KeyEvent.KEYCODE_F1 || keyCode == KeyEvent.KEYCODE_F2 || keyCode == KeyEvent.KEYCODE_F3) {
            return true;
        } else {
            if (getModulesController().getRemoteControllerManager().isKeyMapped(keyCode)) {
                if (keyCode != lastKeyDown) {
                    waitingKeyRelease = true;
                    lastKeyDown = keyCode;
                    getModulesController().getRemoteControllerManager().bluetoothKeyDown(keyCode);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Releases mapped keys. When the released key differs from the last pressed one, both are
     * released. Example: press A, then B (lastKeyDown is B), then release A: key-up is sent for B
     * and then A, and state is reset. Releasing B later sends nothing because no release is owed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isDestroyed() || modulesController == null) return false;
        if (keyCode == KeyEvent.KEYCODE_F1 || keyCode == KeyEvent.KEYCODE_F2 || keyCode == KeyEvent.KEYCODE_F3) {
            return true;
        } else {
            if (getModulesController().getRemoteControllerManager().isKeyMapped(keyCode)) {
                if (waitingKeyRelease) {
                    if (keyCode == lastKeyDown) {
                        getModulesController().getRemoteControllerManager().bluetoothKeyUp(keyCode);
                    } else {
                        //Release the previously pressed key
                        getModulesController().getRemoteControllerManager().bluetoothKeyUp(lastKeyDown);
                        //Release current
                        getModulesController().getRemoteControllerManager().bluetoothKeyUp(keyCode);
                    }
                    waitingKeyRelease = false;lastKeyDown = 0;
                }
                return true;
            }
        }
        return false;
    }

    /** VIEW MODEL ACTIONS */
    private enum ViewAction {
        /**
         * Each constant carries the exact, case-sensitive id sent through the view model. For
         * example "HideBottomSlot" and "Hide_Status_Bar" keep their mixed case, and ids must stay
         * unique for the lookup table.
         */
        SHOW_PROFILE_TRUE("show_profile_true"),
        SHOW_PROFILE_FALSE("show_profile_false"),
        SHOW_PROFILE_DIALOG("show_profile_dialog"),
        APPS_SELECTION("apps_selection"),
        HIDE_APPS_DIALOG("hide_apps_dialog"),
        OBD_TB_CALIBRATION("obd_tb_calibration"),
        ROADBOOK_INVERT_COLORS_TRUE("roadbook_invert_colors_true"),
        ROADBOOK_INVERT_COLORS_FALSE("roadbook_invert_colors_false"),
        ROADBOOK_LOCK_DISABLES_TOUCH("roadbook_lock_disables_touch"),
        ROADBOOK_LOCK_ENABLES_TOUCH("roadbook_lock_enables_touch"),
        ROADBOOK_ADJUST_DISTANCE_CORRECTION("roadbook_adjust_distance_correction"),
        ROADBOOK_NO_INSTRUMENTS("roadbook_no_instruments"),
        ROADBOOK_WITH_INSTRUMENTS("roadbook_with_instruments"),
        ROADBOOK_RESET_SESSION("roadbook_reset_session"),
        ROADBOOK_ADJUST_SCROLL("roadbook_adjust_scroll"),
        MENU_EDIT("menu_edit"),
        MAP_STORAGE_LOCATION_ON("map_storage_location_on"),
        MAP_STORAGE_LOCATION_OFF("map_storage_location_off"),
        UPDATE_ROADBOOK_VALUES("update_roadbook_values"),
        TRIP_RESET("trip_reset"),
        HIDE_BOTTOM_SLOT("HideBottomSlot"),
        SHOW_BOTTOM_SLOT("ShowBottomSlot"),
        CANCEL_SOS("cancel_sos"),
        BACKUP_NOW("backupNow"),
        IMPORT_NOW("importNow"),
        RESTORE_BACKUP("restore_backup"),
        DMD2_EDITION_ACTIVATE("dmd2_edition_activate"),
        SHOW_WARNING_BLINK_RED("show_warning_blink_red"),
        SHOW_WARNING_BLINK_GREEN("show_warning_blink_green"),
        SHOW_WARNING_BLINK_YELLOW("show_warning_blink_yellow"),
        SHOW_WARNING_BLINK_BLUE("show_warning_blink_blue"),
        UPDATE_CHECK_NOW("update_check_now"),
        SET_ORIENTATION_LOCK("set_orientation_lock"),
        SET_COLOR_THEME("set_color_theme"),
        SET_ACCENT_COLOR("set_accent_color"),
        RELOAD_TPMS_SETTINGS("reload_tpms_settings"),
        TPMS_BIKE_FRONT("tpms_bike_front"),
        TPMS_BIKE_REAR("tpms_bike_rear"),
        TPMS_CAR_FRONT_LEFT("tpms_car_front_left"),
        TPMS_CAR_FRONT_RIGHT("tpms_car_front_right"),
        TPMS_CAR_REAR_LEFT("tpms_car_rear_left"),
        TPMS_CAR_REAR_RIGHT("tpms_car_rear_right"),
        TPMS_RESET_ALL_SENSORS("tpms_reset_all_sensors"),
        REQUEST_APP_INSTALL_PERMISSION("request_app_install_permission"),
        REQUEST_APP_INSTALL_PERMISSION2("request_app_install_permission2"),
        PURCHASE_MAP_6("purchase_map_6"),
        PURCHASE_MAP_12("purchase_map_12"),
        OPEN_ROADBOOK_FILE("open_roadbook_file"),
        OPEN_GPX_FILE("open_gpx_file"),
        OPEN_GROUP_GPX_FILE("open_group_gpx_file"),
        EXIT_APP("exit_app"),
        SEND_APP_TO_BACK("send_app_to_back"),
        SET_CONTROLLER("set_controller"),
        STOPPED_CHARGING("stopped_charging"),
        IOS_SELECTED("ios_selected"),
        DISABLE_IOS_NOTIFICATION("disable_ios_notification"),
        SHOW_SETUP_TPMS("show_setup_tpms"),
        ENABLE_BT("enable_bt"),
        SHOW_POWERBOX_SETTINGS("show_powerbox_settings"),
        POWERBOX_SELECT_DEVICE("powerbox_select_device"),
        POWERBOX_ENABLE_IDLE("powerbox_enable_idle"),
        POWERBOX_DISABLE_IDLE("powerbox_disable_idle"),
        HIDE_STATUS_BAR("Hide_Status_Bar"),
        SHOW_STATUS_BAR("Show_Status_Bar"),
        SHOW_FIRE_ALERT("Show_Fire_Alert");

        private final String id;

        ViewAction(String id) {
            this.id = id;
        }

        /**
         * Built in the static block after all constants exist, mapping each id to its constant.
         */
        private static final Map<String, ViewAction> LOOKUP = new HashMap<>();
        static {
            for (ViewAction action : values()) {
                LOOKUP.put(action.id, action);
            }
        }

        /**
         * Returns null for an unknown id, which handleViewAction ignores.
         */
        private static ViewAction fromId(String id) {
            return LOOKUP.get(id);
        }
    }

    /** ------------------------------------- ACTIVATION PART -----------------------------------------
     * DMD2 EDITION VERSION ACTIVATION
     ------------------------------------------------------------------------------------------------*/
    private DMDDialog activationInputDialog = null;
    private DMDDialog activationDialog = null;

    /**
     * Three-button dialog. Yes opens the key input, No stores dmd2_edition_cancel in the profile
     * preferences, and Cancel does nothing. Earlier activation dialogs are closed first.
     */
    private void ShowActivationMessage() {
        if (isDestroyed()) return;
        if (activationDialog != null) {
            activationDialog.close();
            activationDialog = null;
        }

        if (activationInputDialog != null) {
            activationInputDialog.close();
            activationInputDialog = null;
        }

        dialogOutput output = choice -> {
            if (activationDialog != null) {
                activationDialog.close();
                activationDialog = null;
            }

            if (choice.equals(getString(R.string.yes))) {
                dialogOutput output1 = enteredValue -> {
                    if (activationInputDialog != null) {
                        activationInputDialog.close();activationInputDialog = null;
                    }
                    if (!enteredValue.equals(getResources().getString(R.string.cancel))) {
                        // A key containing the marker word (matched in lower case) goes to the
                        // marker-specific verifier. Other keys go to activateDmdEdition unless
                        // LicenseChecks reports a device that accepts only the marker license, in
                        // which case an error toast is shown.
                        if (enteredValue.toLowerCase().contains("fantic")) {
                            activateDmdEditionFantic edition = new activateDmdEditionFantic();
                            edition.verify(getModulesController(),enteredValue);
                        } else {
                            if (!LicenseChecks.isDeviceWithPossibleFanticEdition()) {
                                activateDmdEdition edition = new activateDmdEdition();
                                edition.verify(getModulesController(),enteredValue);
                            } else {
                                Toast.makeText(this,"Error: This device can only be active with a Fantic license!",Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                };

                activationInputDialog = getModulesController().getDialogManager().inputTwoButtonDialog(output1,
                        getResources().getString(R.string.t93_dmd2_edition_insert_key_title),
                        "", getResources().getString(R.string.roadbook_purchase_key_activate),
                        getResources().getString(R.string.cancel),
                        "", AppCompatResources.getDrawable(this,R.drawable.global_icon_offer),
                        false, true,true);
            } else if (choice.equals(getString(R.string.no))) {
                //Store activation cancel
                getModulesController().getPreferencesHelper().getPreferencesProfile().edit().putBoolean("dmd2_edition_cancel",true).apply();
            }
        };

        activationDialog = getModulesController().getDialogManager().threeButtonDialog(output,
                "DMD2 Edition Version",
                "This device can be activated with a DMD2 Edition Key, do you have a DMD2 Edition key? If you click no you will not be able to see this dialog again!",
                getString(R.string.yes),getString(R.string.no),getString(R.string.cancel),
                AppCompatResources.getDrawable(this,R.drawable.global_icon_offer),true);
    }

    // ---- Notification Picker ----
    private NotificationAppsSelectionDialog notificationAppsSelectionDialog = null;
    private DMDDialog notificationPermissionDialog = null;

    /**
     * Does nothing once notification access is granted. Otherwise the dialog's OK button opens the
     * system notification-listener settings, and the second button opens a help page in the
     * browser; failure to open it is ignored.
     */
    private void requestNotificationsPermission() {
        if (isDestroyed()) return;
        if (notificationPermissionDialog != null) {
            notificationPermissionDialog.close();
            notificationPermissionDialog = null;
        }

        if (!PermissionsCheck.isNotificationAccessGranted(this)) {
            dialogOutput output = choice -> {
                if (notificationPermissionDialog != null) {
                    notificationPermissionDialog.close();
                    notificationPermissionDialog = null;
                }

                if (choice.equals(getString(R.string.ok))) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(intent);
                } else if (choice.equals(getString(R.string.notifications_enable_dialog_instructions))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.vendor.example/faq/6841ac9c97da3349240a80c2/")));
                    } catch (Exception e) {
                    }
                }
            };

            notificationPermissionDialog = getModulesController().getDialogManager().twoButtonDialog(output,
                    getResources().getString(R.string.notifications_enable_dialog_title),
                    getResources().getString(R.string.notifications_enable_dialog_message_new),
                    getResources().getString(R.string.ok),
                    getResources().getString(R.string.notifications_enable_dialog_instructions),
                    AppCompatResources.getDrawable(this, R.drawable.global_dialogs_notification_icon), true);
        }
    }
}
