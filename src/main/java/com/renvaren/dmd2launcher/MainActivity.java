/*
 * Runs the launcher's single full-screen activity. It builds the dashboard shell (status bar,
 * bottom menu, fragment container and map container), connects the singleton services to it, and
 * routes opened files, local broadcasts and controller keys to the fragments. onCreate applies the
 * theme, fonts, rotation lock and views, and registers listeners whose callbacks (SetClock,
 * ReportBattery, SetInternetStatusUI, OpenFile, HideMapView, SetBottomMenu) update the UI.
 * onResume starts the work for each visible period: the clock loop, battery and internet checks,
 * location binding, broadcast receivers and trip auto-reset. onPause stops that work again, and
 * onDestroy shuts down the singletons. Public static fields hold state that outlives one activity
 * instance, such as screen size, device flags, the current location and pending files.
 */
package com.renvaren.dmd2launcher;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.Applications.AppsListInstance;
import com.renvaren.dmd2launcher.Dashboard.Classes.SysWidgetInstance;
import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Global.Classes.BatteryLevel;
import com.renvaren.dmd2launcher.Global.Classes.BillingInstance;
import com.renvaren.dmd2launcher.Global.Classes.CheckForCarpe;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.DownloadsInstance;
import com.renvaren.dmd2launcher.Global.Classes.FileHandler;
import com.renvaren.dmd2launcher.Global.Classes.InternetCheck.InternetStatus;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.Classes.RotationLocker;
import com.renvaren.dmd2launcher.Global.Classes.Utils;
import com.renvaren.dmd2launcher.Global.Dialogs.DialogConfirmTextOnly;
import com.renvaren.dmd2launcher.Global.Dialogs.FirstRun.SwipeGuide;
import com.renvaren.dmd2launcher.Global.Listeners.OnSwipeTouchListener;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationManager;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Global.UIElements.BottomMenu.BottomMenuGenerator;
import com.renvaren.dmd2launcher.Global.UIElements.FragmentChange;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Libs.kalman.KalmanLocationManager;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.NEW.Utility.StaticMethods;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

@SuppressWarnings("FieldCanBeLocal")
public class MainActivity extends AppCompatActivity {

    /**
     * Version selector read in onCreate. In this class only the fantic value changes behaviour: it
     * selects other theme arguments and a fixed logo.
     */
    public enum AppVersion {
        stock,
        carpe,
        fantic
    }

    /**
     * Static and stock by default, so the stock theme and logo path runs unless this is assigned
     * before onCreate.
     */
    public static AppVersion AppVersionSet = AppVersion.stock;

    /**
     * Refreshed on every onResume from Utils.getSDPath. If the first lookup returns null, it is
     * tried once more 3000 ms later.
     */
    public static File SDMapsPath;
    public static int ScreenDensity=1;
    /**
     * Read from the fahrenheit preference on every onResume. ReportBattery uses it to pick the
     * temperature unit.
     */
    public static boolean usefahrenheit;
    private TextView device_battery_text;
    private ImageView battery_level_icon;
    private ImageView battery_charging;
    private TextView clock_text;
    private TextView date_text;
    private TextView online_text;
    private TextView gps_text;
    private ImageView gps_icon;
    private ImageView online_icon;
    /**
     * Pixel height and width of the default display, captured in onCreate. The 800 and 1280
     * defaults apply only before that.
     */
    public static int Sheight=800;
    public static int Swidth=1280;
    private ConstraintLayout top;
    private InternetStatus InternetStatusChecker=null;
    private CheckForCarpe checkcarpe=null;
    /**
     * True when Utils.getDeviceName() contains either of the two pad model strings. CiPadV4
     * matches only the second. It switches battery reporting to the level from
     * CarpeBatteryReceiver and hides GPS readings of 25 m or worse.
     */
    public static boolean CiPad=false;
    public static boolean CiPadV4 = false;
    /**
     * Main-thread handler that drives the one-second clock loop. ClockTimer re-enters SetClock,
     * and onPause removes any pending post so the loop stops.
     */
    private final Handler ClockHandler= new Handler(Looper.getMainLooper());
    private final Runnable ClockTimer = this::SetClock;
    /**
     * Set in onPause and cleared in onResume. While it is true, SetClock does nothing and does not
     * post itself again.
     */
    boolean StopTimers=false;
    public static boolean AdvCtrl=false;
    private BottomMenuGenerator BottomMenu=null;
    /**
     * Guards the status bar slide-in. SetClock ticks that fall inside the 870 ms delay do not
     * queue a second animation.
     */
    private boolean AnimatingTop=false;
    private ConstraintLayout bottom;
    private ConstraintLayout bottom_menu_selection;
    private TextView bottom_menu_selection_text;
    private FragmentChange FragmentSetup=null;
    private ConstraintLayout fragment_container;
    private BatteryLevel BatteryLevelCheck=null;
    /**
     * Marks that the current intent still has to be passed to HandleIntent. It is set for
     * ACTION_VIEW launches in onCreate and by onNewIntent, and cleared once a file is handled and
     * in onPause.
     */
    boolean GotNewIntent=false;
    private DialogConfirmTextOnly dialog=null;
    public ViewGroup map_container;
    @SuppressWarnings("WeakerAccess")
    public static boolean InternetConnected=false;
    public static boolean isCarpeOn=false;
    /**
     * Display rotation constant from getRotation(). It is refreshed in onCreate and before each
     * OnBroadcast command.
     */
    public static int rotation=0;
    boolean usemiles=false;
    private KalmanLocationManager mKalmanLocationManager;
    /**
     * Latest fix from the Kalman location listener. onPause clears it, and SetClock sets its speed
     * to 0 when no update has arrived for more than 2000 ms.
     */
    public static Location CurrentLocation;
    private BroadcastReceiver MainActivityReceiver=null;
    /**
     * Created lazily by getModules and cleared in onDestroy, so the first call after destruction
     * builds a fresh holder.
     */
    private static Modules modules;
    private ImageView logo_background;
    /**
     * Bottom menu callbacks created in onCreate. onDestroy sets the field to null.
     */
    BottomMenuGenerator.BottomMenuInterface changeFragmentInterface =null;
    /**
     * Path queued by OpenFile for the map or roadbook view. It is paired with the GPXOpenFile or
     * RoadBookOpenFile flag set at the same time.
     */
    public static String GPXFiletoOpen="";
    public static String RoadbookFiletoOpen="";
    public static boolean PortraitMode=false;
    public static boolean TerrainGenTwo=false;
    /**
     * Arrival time of the last Kalman location callback. SetClock compares it with the current
     * time to detect a stale speed.
     */
    long LastLocUpdate=0;
    /**
     * Start time of onCreate. ShowMenuSelectionMessage stays silent for the first 5000 ms after
     * it.
     */
    long AppStartTimer=0;
    /**
     * Key of the fragment shown before the current one. onPause copies the current key here and
     * into the PREVVIEW preference. ChangeFragment compares it with the target key to send widget
     * pause or resume broadcasts.
     */
    public static String PreviousFragment="home";
    public static boolean GPXOpenFile;
    public static boolean RoadBookOpenFile;
    /**
     * One-shot request. onResume consumes it by resetting it and rebuilding the bottom menu.
     */
    public static boolean ReloadBottomMenu;
    private BroadcastReceiver CarpeBatteryReceiver;
    /**
     * Battery percentage as text from the pad's broadcast, starting at "0". ReportBattery parses
     * it with Integer.parseInt, so it must hold an integer string.
     */
    private String carpeBatLevel = "0";
    /**
     * HandleIntent processes a file only once this is true. This class sets it when onCreate
     * restores from saved state and resets it in onDestroy.
     */
    public static boolean StartupAnimated=false;
    public static boolean ForcedRotation =false;
    /**
     * True when onCreate ran with saved state, meaning the activity was recreated. ChangeFragment
     * then restores a null PreviousFragment from preferences, and onResume clears the flag.
     */
    static boolean WasRotated =false;
    /**
     * Set when onResume finds the process below foreground importance. In that case the same
     * onResume sends the bottom menu to its initial entry and clears the flag.
     */
    public static boolean StaredInBackGround=false;
    /**
     * Angle saved with the rotation lock in onCreate. OnBroadcast ENABLELOCK reuses it.
     */
    public static int forced_rotation=0;
    public static boolean AnimateLoad=false;
    /**
     * Set by onActivityResult when request 101010 or 101011 returns RESULT_OK.
     */
    public static boolean cameraRequest = false;
    public static boolean pictureTaken = false;

    private RotationLocker ScreenRotationLocker;
    /**
     * Returns the shared Modules holder. It is created on first use, or again after onDestroy has
     * cleared it.
     */
    public static Modules getModules(){
        if(modules==null){
            modules= new Modules();
        }
        return modules;
    }

    /**
     * Created on the first onResume and kept afterwards. It is bound on each foreground resume,
     * unbound in onPause and stopped in onDestroy.
     */
    private FusedLocationManager fusedLocationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it. The fantic version passes a different flag and index.
        if(AppVersionSet == AppVersion.fantic)
            StaticMethods.setTheme(this, false, true, 0, 2);
        else
            StaticMethods.setTheme(this, false, false, 0, 0);


        super.onCreate(savedInstanceState);

        // The database is initialised before any other startup step.
        DbInstance.getInstance().init(this);

        // Replaces Typeface's static default fields and its sDefaults array by reflection. Any
        // view that asks for the default, serif, sans-serif or monospace family then gets the
        // bundled teko_bold face, and all four loads return that same font. Any failure is
        // swallowed, for example a field missing on some platform version, and the system fonts
        // stay in place.
        try {
            Typeface DefaultFont = ResourcesCompat.getFont(this, R.font.teko_bold);
            Typeface SansSerifFont = ResourcesCompat.getFont(this, R.font.teko_bold);
            Typeface SerifFont = ResourcesCompat.getFont(this, R.font.teko_bold);
            Typeface MonoSpacedFont = ResourcesCompat.getFont(this, R.font.teko_bold);

            Field DEFAULT = Typeface.class.getDeclaredField("DEFAULT");
            DEFAULT.setAccessible(true);
            DEFAULT.set(null, MonoSpacedFont);

            Field DEFAULT_BOLD = Typeface.class.getDeclaredField("DEFAULT_BOLD");
            DEFAULT_BOLD.setAccessible(true);
            DEFAULT_BOLD.set(null, DefaultFont);

            Field MONOSPACE = Typeface.class.getDeclaredField("MONOSPACE");
            MONOSPACE.setAccessible(true);
            MONOSPACE.set(null, MonoSpacedFont);

            Field SANS_SERIF = Typeface.class.getDeclaredField("SANS_SERIF");
            SANS_SERIF.setAccessible(true);
            SANS_SERIF.set(null, MonoSpacedFont);

            Field SERIF = Typeface.class.getDeclaredField("SERIF");
            SERIF.setAccessible(true);
            SERIF.set(null, MonoSpacedFont);

            Field sDefaults = Typeface.class.getDeclaredField("sDefaults");
            sDefaults.setAccessible(true);
            sDefaults.set(null, new Typeface[]{MonoSpacedFont, DefaultFont, SansSerifFont, SerifFont});
        } catch (Throwable ignored) {

        }
        // Clears the GPX recorder's waypoint markers on every creation, including recreation after
        // a rotation.
        FusedLocationService.getGpxRecorder().waypointMarkers=null;
        AppStartTimer=System.currentTimeMillis();
        // Preferences must be started before the rotation, logo and status bar reads below.
        PreferencesInstance.getInstance().Start(this);

        ScreenRotationLocker = new RotationLocker();

        // Restores a saved rotation lock. ROTATION falls back to the current rotation. On API 23
        // and up the lock needs overlay permission. Without it, the settings screen opens with
        // request 10101, no lock starts in this run, and ForcedRotation keeps its previous value.
        if(getWindowManager() != null) {
            rotation=getWindowManager().getDefaultDisplay().getRotation();
            boolean isforced=PreferencesInstance.getInstance().getPreferences(this).getBoolean("ROTATIONLOCKED",false);
            if(isforced) {
                int Angle = PreferencesInstance.getInstance().getPreferences(this).getInt("ROTATION", rotation);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(!Settings.canDrawOverlays(this)) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 10101);
                    } else {
                        ForcedRotation = true;
                        forced_rotation=Angle;
                        ScreenRotationLocker.Start(this,rotation,Angle, PreferencesInstance.getInstance().getPreferences(this).getBoolean("lock_rotation_global",false));
                    }
                } else {
                    ForcedRotation = true;
                    forced_rotation=Angle;
                    ScreenRotationLocker.Start(this,rotation,Angle, PreferencesInstance.getInstance().getPreferences(this).getBoolean("lock_rotation_global",false));
                }
            } else {
                ForcedRotation = false;
            }
        }


        setContentView(R.layout.main);


        device_battery_text=(TextView)findViewById(R.id.device_battery_text);
        battery_level_icon=(ImageView)findViewById(R.id.battery_level_icon);
        battery_charging=(ImageView)findViewById(R.id.battery_charging);
        clock_text=(TextView)findViewById(R.id.clock_text);
        date_text=(TextView)findViewById(R.id.date_text);
        online_text=(TextView)findViewById(R.id.online_text);
        gps_text=(TextView)findViewById(R.id.gps_text);
        gps_icon=(ImageView)findViewById(R.id.gps_icon);
        online_icon=(ImageView)findViewById(R.id.online_icon);
        top=(ConstraintLayout)findViewById(R.id.top);
        logo_background=(ImageView)findViewById(R.id.logo_background);
        fragment_container=(ConstraintLayout)findViewById(R.id.fragment_container);
        // Elevations set the drawing order. The map container is at 0, fragments at 0.1 and the
        // bottom menu at 0.2, so the menu draws over fragments and fragments draw over the map.
        fragment_container.setElevation(0.1f);
        ConstraintLayout bottom_menu_box = findViewById(R.id.bottom_menu_box);
        bottom_menu_box.setElevation(0.2f);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Sheight=displayMetrics.heightPixels;
        Swidth=displayMetrics.widthPixels;
        // Device detection goes by substring. A name containing the second model string sets both
        // CiPad and CiPadV4.
        CiPad = Utils.getDeviceName().contains("CI-pad-v3") || Utils.getDeviceName().contains("CI_pad_v4");
        CiPadV4 = Utils.getDeviceName().contains("CI_pad_v4");
        // CheckForCarpe reports through SetCarpeStatus. That sets isCarpeOn, which decides whether
        // onKeyDown and onKeyUp handle keys at all.
        checkcarpe = new CheckForCarpe();
        checkcarpe.setListener(this::SetCarpeStatus);
        // The fantic version always copies its logo and widget text. Otherwise the logo is copied
        // again unless the swipe guide has already been shown and a logo file exists. A first run
        // or a deleted logo therefore gets the device-specific default logo, the matching
        // LOGOWIDGETMESSAGE text and an applied editor.
        if(AppVersionSet == AppVersion.fantic) {
            Utils.copyLogo(this, "fantic_logo.png");
            PreferencesInstance.getInstance().getEditor(this).putString("LOGOWIDGETMESSAGE", "XEF 450 RALLY");
        } else {
            File f = new File(getExternalFilesDir(null)+"/Others/logo.png");
            boolean ShowSwipe = PreferencesInstance.getInstance().getPreferences(this).getBoolean("show_swipe", false);
            if (!ShowSwipe || !f.exists()) {
                if (Build.MODEL.equals("CI-pad-v3") || Build.MODEL.equals("CI_pad_v4")) {
                    Utils.copyLogo(this, "carpe_logo.png");
                    PreferencesInstance.getInstance().getEditor(this).putString("LOGOWIDGETMESSAGE", "CARPE Iter Pad");
                } else {
                    Utils.copyLogo(this, "dmd_logo.png");
                    PreferencesInstance.getInstance().getEditor(this).putString("LOGOWIDGETMESSAGE", "Drive Mode Dashboard 2");
                }
                PreferencesInstance.getInstance().getEditor(this).apply();
            }
        }
        // When the status bar is enabled it starts INVISIBLE, keeping its layout space until
        // SetClock slides it in. GONE is used only for the hidden setting.
        boolean hidestatusbar= PreferencesInstance.getInstance().getPreferences(this).getBoolean("hide_status_bar",false);
        if(hidestatusbar){
            top.setVisibility(View.GONE);
        } else {
            top.setVisibility(View.INVISIBLE);
        }
        InternetStatusChecker = new InternetStatus();
        InternetStatusChecker.setListener(this::SetInternetStatusUI);
        map_container=(ViewGroup)findViewById(R.id.map_container);
        map_container.setElevation(0);
        MapInstance.getInstance().AttachMapView(this,map_container);
        MapInstance.getInstance().setListener(this::HideMapView);
        BillingInstance.getInstance().StartConnection(this);
        DownloadsInstance.getInstance().StartDownloadInstance(this);
        DownloadsInstance.getInstance().setListener(this::OpenFile);
        SysWidgetInstance.getInstance().StartWidgetManager(this);
        // Any orientation other than landscape counts as portrait. ReportBattery then drops the
        // temperature from the battery text.
        PortraitMode = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        if(FragmentSetup==null){
            FragmentSetup= new FragmentChange();
        }
        // A fresh start plays the animated first load. A restore from saved state shows the status
        // bar at once and swaps in the home fragment 500 ms later, without animation flags.
        if(savedInstanceState == null){
            WasRotated=false;
            AnimateLoad=true;
            if(fragment_container!=null){
                FragmentSetup.AnimateFirstLoad(this,fragment_container.getId(),getSupportFragmentManager());
            }
        } else {
            StartupAnimated=true;
            WasRotated=true;
            AnimateLoad=false;
            if(!hidestatusbar) {
                top.setVisibility(View.VISIBLE);
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if(FragmentSetup!=null){
                    FragmentSetup.SwapFragment("home",fragment_container,getSupportFragmentManager(),true);
                }
            }, 500);
        }
        BatteryLevelCheck=new BatteryLevel();
        BatteryLevelCheck.setListener(this::ReportBattery);
        ConstraintLayout left_click_area=findViewById(R.id.left_click_area);
        ConstraintLayout right_click_area=findViewById(R.id.right_click_area);
        ConstraintLayout bottom_click_area=findViewById(R.id.bottom_click_area);
        // The Kalman manager is created here. Updates are requested only in onResume and removed
        // in onPause.
        mKalmanLocationManager = new KalmanLocationManager(this);

        // Tapping the status bar opens the bottom menu.
        top.setOnClickListener(v -> {
            if(BottomMenu != null) {
                BottomMenu.ShowMenu();
            }
        });

        // Only an upward swipe on the bottom strip acts, and it opens the bottom menu.
        bottom_click_area.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeTop() {
                if(BottomMenu!=null) {
                    BottomMenu.ShowMenu();
                }
            }

            @Override
            public void onSwipeBottom() {

            }

            @Override
            public void onSwipeLeft() {
            }
            @Override
            public void onSwipeRight() {
            }
        });

        // The left edge acts only while move_left_menu_right is false. A tap or a right swipe
        // broadcasts KEYDISPATCH with SHOW, and a left swipe sends EXIT. LocalBroadcastManager
        // limits delivery to receivers in this process. Nothing happens while PreferencesInstance
        // has no Preferences object.
        left_click_area.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onTap() {
                if(PreferencesInstance.getInstance().Preferences!=null){
                    if (!PreferencesInstance.getInstance().Preferences.getBoolean("move_left_menu_right",false)) {
                        Intent intent = new Intent("KEYDISPATCH");
                        intent.putExtra("command","SHOW");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onSwipeRight() {
                if(PreferencesInstance.getInstance().Preferences!=null) {
                    if (!PreferencesInstance.getInstance().Preferences.getBoolean("move_left_menu_right", false)) {
                        Intent intent = new Intent("KEYDISPATCH");
                        intent.putExtra("command", "SHOW");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }
            }
            @Override
            public void onSwipeLeft() {
                if(PreferencesInstance.getInstance().Preferences!=null) {
                    if (!PreferencesInstance.getInstance().Preferences.getBoolean("move_left_menu_right", false)) {
                        Intent intent = new Intent("KEYDISPATCH");
                        intent.putExtra("command", "EXIT");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onSwipeTop() {

            }

            @Override
            public void onSwipeBottom() {

            }
        });
        // Mirror of the left edge, active only while move_left_menu_right is true. A tap or a left
        // swipe sends SHOW, and a right swipe sends EXIT.
        right_click_area.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onTap() {
                if(PreferencesInstance.getInstance().Preferences!=null) {
                    if (PreferencesInstance.getInstance().Preferences.getBoolean("move_left_menu_right", false)) {
                        Intent intent = new Intent("KEYDISPATCH");
                        intent.putExtra("command", "SHOW");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }

            }

            @Override
            public void onSwipeRight() {
                if(PreferencesInstance.getInstance().Preferences!=null) {
                    if (PreferencesInstance.getInstance().Preferences.getBoolean("move_left_menu_right", false)) {
                        Intent intent = new Intent("KEYDISPATCH");
                        intent.putExtra("command", "EXIT");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }
            }
            @Override
            public void onSwipeLeft() {
                if(PreferencesInstance.getInstance().Preferences!=null) {
                    if (PreferencesInstance.getInstance().Preferences.getBoolean("move_left_menu_right", false)) {
                        Intent intent = new Intent("KEYDISPATCH");
                        intent.putExtra("command", "SHOW");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onSwipeTop() {

            }

            @Override
            public void onSwipeBottom() {

            }
        });

        bottom = findViewById(R.id.bottom_menu_box);
        bottom_menu_selection = findViewById(R.id.bottom_menu_selection);
        bottom_menu_selection_text = findViewById(R.id.bottom_menu_selection_text);
        BottomMenu = new BottomMenuGenerator();
        // Bottom menu callbacks. They swap fragments, animate the menu box and show the selection
        // label.
        changeFragmentInterface =new BottomMenuGenerator.BottomMenuInterface() {
            @Override
            public void ChangeFragment(String FragmentRef, String name, boolean direction) {
                // The exit entry finishes the activity instead of swapping fragments.
                if (FragmentRef.equals("exit")) {
                    finish();
                } else {
                    // PreviousFragment becomes null when onPause copies a null CurrentFragment. It
                    // is then restored from PREVVIEW after a recreation, or else reset to home.
                    if(PreviousFragment==null){
                        if(WasRotated){
                            PreviousFragment=PreferencesInstance.getInstance().Preferences.getString("PREVVIEW","home");
                        } else {
                            PreviousFragment="home";
                        }
                    }
                    if(FragmentSetup!=null&&fragment_container!=null){
                        // Widget broadcasts fire only when crossing home. Leaving home sends
                        // PAUSE, returning sends RESUME, and moves between two other fragments
                        // send nothing. Example: home to map sends PAUSE, map to roadbook sends
                        // nothing, roadbook to home sends RESUME.
                        if(PreviousFragment.equals("home") &&!FragmentRef.equals("home")){
                            Intent intent = new Intent("WIDGETRECEIVER");
                            intent.putExtra("STATE", "PAUSE");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else if(!PreviousFragment.equals("home") &&FragmentRef.equals("home")) {
                            Intent intent = new Intent("WIDGETRECEIVER");
                            intent.putExtra("STATE", "RESUME");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                        PreviousFragment=FragmentRef;
                        FragmentSetup.SwapFragment(FragmentRef,fragment_container,getSupportFragmentManager(), direction);
                        FragSetFullScreen();
                    }

                }
            }

            @Override
            public void ChangeBottomMenuVisibility(boolean Show) {
                if (Show) {
                    if (!(bottom.getVisibility() == View.VISIBLE)) {
                        YoYo.with(Techniques.BounceInUp).duration(200).repeat(0).playOn(bottom);
                        bottom.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (bottom.getVisibility() == View.VISIBLE) {
                        YoYo.with(Techniques.FadeOutDown).duration(200).repeat(0).playOn(bottom);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> bottom.setVisibility(View.GONE),220);
                    }
                }
            }

            @Override
            public void ShowMenuSelectionMessage(String message) {

                // Selection messages are suppressed during the first 5000 ms after onCreate began.
                if(System.currentTimeMillis()-AppStartTimer>5000){
                    bottom_menu_selection_text.setText(message);
                    YoYo.with(Techniques.BounceInUp).duration(150).repeat(0).playOn(bottom_menu_selection);
                    bottom_menu_selection.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void HideMenuSelectionMessage() {
                YoYo.with(Techniques.FadeOut).duration(200).repeat(0).playOn(bottom_menu_selection);
                bottom_menu_selection.setVisibility(View.GONE);
            }


        };
        BottomMenu.setListener(changeFragmentInterface);
        BottomMenu.AddUI(this, (ViewGroup)findViewById(R.id.bottom_menu_box), getLayoutInflater());
        // The controller helper reports menu visibility requests through SetBottomMenu.
        ControllerHelperInstance.getInstance().setListener(this::SetBottomMenu);
        // The splash logo starts fading after 4250 ms and the fade lasts 1200 ms, ending at 5450
        // ms. The view is set GONE at 5500 ms, after the fade.
        if(logo_background.getVisibility()==View.VISIBLE) {
            YoYo.with(Techniques.FadeOut).duration(1200).repeat(0).delay(4250).playOn(logo_background);
            new Handler(Looper.getMainLooper()).postDelayed(() -> logo_background.setVisibility(View.GONE), 5500);
        }

        // Find the display density scale factor
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Density is truncated to an int. For example, 2.75 becomes 2 and 1.5 becomes 1.
        ScreenDensity = (int) getResources().getDisplayMetrics().density;

        // A launch with ACTION_VIEW flags the intent so that onResume passes it to HandleIntent.
        String intentaction = getIntent().getAction();
        if((intentaction!=null) && (intentaction.compareTo(Intent.ACTION_VIEW) == 0)) {
            GotNewIntent = true;
        }
    }

    /**
     * Second chance for the first fragment load. If FragmentChange recorded LaidOutError, the flag
     * is reset and home is swapped in again. This happens only once the battery text view is
     * attached and laid out, which shows a layout pass has happened. It is called 500 ms after
     * each foreground onResume.
     */
    private void CheckLoadFrag(){
        if(device_battery_text.isAttachedToWindow() && device_battery_text.isLaidOut() && FragmentSetup!=null && fragment_container != null){
            if(FragmentChange.LaidOutError) {
                FragmentChange.LaidOutError = false;
                FragmentSetup.SwapFragment("home", fragment_container, getSupportFragmentManager(), true);
            }
        }
    }

    private void FragSetFullScreen(){
        Screen.SetFullScreen(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkcarpe.getCarpeState(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Screen.SetFullScreen(this);
        Screen.KeepScreenOn(this);
        // System-wide broadcast, not a LocalBroadcastManager one, naming this app for
        // controller_call_action receivers.
        Intent intent = new Intent("controller_call_action");
        intent.putExtra("app_name", "dmd2");
        sendBroadcast(intent);
        checkcarpe.getCarpeState(this);
        // StopTimers must be cleared before SetClock below, or the clock loop would not restart.
        StopTimers=false;
        BatteryLevelCheck.StartReceiver(this);
        // A new receiver is built and registered on every resume and unregistered in onPause,
        // which keeps each registration paired with one unregistration.
        if(CiPadV4) {
            CarpeBatteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() != null && intent.getAction().equals("com.carpe_iter.updater.batterylevel")) {
                        if (intent.hasExtra("battery_level")) {
                            // Only the pad's batterylevel action carrying a battery_level extra
                            // updates the stored text. ReportBattery reads it on its next call.
                            carpeBatLevel = Objects.requireNonNull(intent.getExtras()).getString("battery_level");
                        }
                    }
                }
            };
            registerReceiver(CarpeBatteryReceiver, new IntentFilter("com.carpe_iter.updater.batterylevel"));
        }
        PreferencesInstance.getInstance().getPreferences(this);
        // Units are re-read on every resume, so changes made in settings take effect when the user
        // returns.
        usemiles=PreferencesInstance.getInstance().getPreferences(this).getBoolean("mph",false);
        usefahrenheit=PreferencesInstance.getInstance().getPreferences(this).getBoolean("fahrenheit",false);

        SetClock();
        if(ReloadBottomMenu){
            ReloadBottomMenu=false;
            if(BottomMenu!=null){
                BottomMenu.ReloadMenu(this);
            }
        }
        // Starts the internet check with a 10000 interval. onPause stops it.
        InternetStatusChecker.StartInternetCheck(this,10000);
        if(fusedLocationManager ==null){
            fusedLocationManager = new FusedLocationManager();
        }
        // getMyMemoryState reports this process's importance. Anything other than
        // IMPORTANCE_FOREGROUND counts as started in the background. Location binding, permission
        // requests, OBD auto-connect and the Kalman updates are then skipped.
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        boolean inBackground=myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        if(!inBackground){
            Screen.SetFullScreen(this);
            StaredInBackGround=false;
            // When location binding succeeds, the app list is refreshed and the swipe guide is
            // shown once, because show_swipe is written true before the guide appears. When
            // binding fails, both location permissions are requested 7000 ms later with request
            // code 8755.
            if(fusedLocationManager.BindLocation(this)){
                AppsListInstance.getInstance().UpdateAppListThread(this,PreferencesInstance.getInstance().getPreferences(this),true);
                boolean ShowSwipe = PreferencesInstance.getInstance().getPreferences(this).getBoolean("show_swipe",false);
                if(!ShowSwipe && fragment_container != null) {
                    PreferencesInstance.getInstance().getEditor(this).putBoolean("show_swipe", true);
                    PreferencesInstance.getInstance().getEditor(this).apply();
                    SwipeGuide swipeGuide = new SwipeGuide();
                    swipeGuide.Show(this, findViewById(R.id.fragment_container), getLayoutInflater());
                }
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(() -> ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 8755),7000);
            }
            boolean AutoCstart=PreferencesInstance.getInstance().getPreferences(this).getBoolean("auto_connect_start",false);
            if(AutoCstart){
                getModules().getOBDServiceManager(this).bindOBDService();
            }
            // From API 23 the Kalman GPS updates need a runtime ACCESS_FINE_LOCATION grant. Below
            // that level they are requested unconditionally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mKalmanLocationManager.requestLocationUpdates(KalmanLocationManager.UseProvider.GPS, 250, 200, 50000, mLocationListener, true);
                }
            } else {
                mKalmanLocationManager.requestLocationUpdates(KalmanLocationManager.UseProvider.GPS, 250, 200, 50000, mLocationListener, true);
            }
            // From API 31 the two Bluetooth permissions are checked and requested separately, both
            // with request code 10.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 10);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 10);
            }
            new Handler(Looper.getMainLooper()).postDelayed(this::CheckLoadFrag,500);
        } else {
            StaredInBackGround =true;
        }
        // LastResetTimeStamp comes from FusedLocationService when it holds a non-zero value,
        // otherwise from preferences. trip_auto_reset_time holds hours as a string. The values 6,
        // 12, 24, 48 and 120 are recognised, and 120 is checked as 24 × 5 hours. Example: with 24
        // and a last reset 25 hours ago, 90,000,000 ms exceeds 86,400,000 ms, so resetTrip is set.
        // A stored timestamp of 0 always triggers a reset. Other values never set it. The largest
        // product, 432,000,000, stays within int range.
        boolean autoReset = PreferencesInstance.getInstance().getPreferences(this).getBoolean("trip_auto_reset",false);
        if(autoReset) {
            long LastResetTimeStamp;
            if (FusedLocationService.lasttrip_timestamp == 0) {
                LastResetTimeStamp = PreferencesInstance.getInstance().getPreferences(this).getLong("lasttrip_timestamp",0);
            } else {
                LastResetTimeStamp = FusedLocationService.lasttrip_timestamp;
            }
            int ResetRate = Integer.parseInt(PreferencesInstance.getInstance().getPreferences(this).getString("trip_auto_reset_time","24"));
            switch (ResetRate){
                case 6:{
                    if (System.currentTimeMillis() - LastResetTimeStamp > 3600000 * 6) {
                        FusedLocationService.resetTrip=true;
                    }
                }break;
                case 12:{
                    if (System.currentTimeMillis() - LastResetTimeStamp > 3600000 * 12) {
                        FusedLocationService.resetTrip=true;
                    }
                }break;
                case 24:{
                    if (System.currentTimeMillis() - LastResetTimeStamp > 3600000 * 24) {
                        FusedLocationService.resetTrip=true;
                    }
                }break;
                case 48:{
                    if (System.currentTimeMillis() - LastResetTimeStamp > 3600000 * 48) {
                        FusedLocationService.resetTrip=true;
                    }
                }break;
                case 120:{
                    if (System.currentTimeMillis() - LastResetTimeStamp > 3600000 * 24 * 5) {
                        FusedLocationService.resetTrip=true;
                    }
                }break;
            }
        }
        if(dialog!=null){
            dialog.Resume();
        }
        // In the background case the bottom menu jumps to its initial entry. Otherwise the
        // recreation flag is cleared.
        if(StaredInBackGround){
            StaredInBackGround=false;
            BottomMenu.GoToInitial();
        } else {
            if(WasRotated) {
                WasRotated=false;
            }
        }
        SDMapsPath= Utils.getSDPath(this);
        new Handler(Looper.getMainLooper()).postDelayed(()-> {
            if(SDMapsPath==null){
                SDMapsPath= Utils.getSDPath(this);
            }
        }, 3000);
        // The receiver is created once and reused. It is registered on every resume and
        // unregistered in onPause.
        if(MainActivityReceiver ==null) {
            MainActivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent!=null) {
                        Bundle extras = intent.getExtras();
                        // Only intents that carry a command extra reach OnBroadcast.
                        if ((extras != null) && (extras.get("command") != null)) {
                            String command = intent.getStringExtra("command");
                            OnBroadcast(command);
                        }
                    }
                }
            };
        }
        IntentFilter MainActivityIntent = new IntentFilter("MAINACTIVITYBROADCAST");
        try{
            LocalBroadcastManager.getInstance(this).registerReceiver(MainActivityReceiver,MainActivityIntent);
        } catch (Exception e){
            Log.v("DMD2",e.toString());
        }

        Intent etmpintent = getIntent();
        String etmpintentaction = null;
        if(etmpintent!=null) {
            etmpintentaction = etmpintent.getAction();
        }
        // A flagged or ACTION_VIEW intent goes to HandleIntent. That method may defer the work
        // until startup has finished.
        if((GotNewIntent)||((etmpintentaction!=null) && (etmpintentaction.compareTo(Intent.ACTION_VIEW) == 0))) {
            HandleIntent(etmpintent);
        }

    }

    /**
     * Defers file handling until StartupAnimated is true, re-posting itself every 8000 ms with the
     * same captured intent until then. Once the file is handled, the activity's intent is cleared
     * and GotNewIntent reset, so later resumes do not open the same file again. A null intent is
     * ignored.
     */
    private void HandleIntent(Intent intent){
        if (intent != null) {
            if(StartupAnimated) {
                FileHandler fileHandler = new FileHandler();
                fileHandler.setListener(this::OpenFile);
                fileHandler.HandleFile(this, intent);
                setIntent(null);
                GotNewIntent = false;
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(() -> HandleIntent(intent), 8000);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent newintent) {
        super.onNewIntent(newintent);
        GotNewIntent=true;
        setIntent(newintent);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    protected void onPause() {
        if(FragmentSetup!=null){
            PreviousFragment=FragmentChange.CurrentFragment;
            if(FragmentChange.CurrentFragment!=null) {
                PreferencesInstance.getInstance().getEditor(this).putString("PREVVIEW", FragmentChange.CurrentFragment);
                PreferencesInstance.getInstance().getEditor(this).apply();
            }
        }
        if(mKalmanLocationManager!=null){
            mKalmanLocationManager.removeUpdates(mLocationListener);
        }
        // Dropping the location means a fix from before the pause is not used afterwards.
        CurrentLocation=null;
        StopTimers=true;
        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(MainActivityReceiver);
        } catch (Exception e){
            Log.v("DMD2",e.toString());
        }
        if(InternetStatusChecker!=null){
            InternetStatusChecker.StopInternetCheck();
        }
        if(fusedLocationManager!=null){
            fusedLocationManager.unbindFusedService(this);
        }
        // OBD is unbound on every pause, whether or not auto-connect bound it.
        getModules().getOBDServiceManager(this).unbindOBDService();
        if(ClockHandler!=null){
            ClockHandler.removeCallbacks(ClockTimer);
        }
        if(BatteryLevelCheck!=null){
            BatteryLevelCheck.StopReceiver(this);
        }
        if(CiPadV4) {
            if (CarpeBatteryReceiver != null) {
                try {
                    unregisterReceiver(CarpeBatteryReceiver);
                } catch (Exception e) {
                    Log.v("DMD2", "Failed to Unregister CarpeActionReceiver: " + e);
                }
            }
        }
        GotNewIntent=false;
        setIntent(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        changeFragmentInterface=null;
        AppsListInstance.getInstance().Stop();
        getModules().getOBDServiceManager(this).stopOBDService();
        if(fusedLocationManager!=null) {
            fusedLocationManager.stopFusedService();
        }
        MapInstance.getInstance().DestroyMap();
        BillingInstance.getInstance().Destroy();
        ControllerHelperInstance.getInstance().DestroyControllerHelper();
        DownloadsInstance.getInstance().DestroyDownloadManager();
        if(FragmentSetup!=null && fragment_container!=null) {
            FragmentSetup.RemoveFragments(getSupportFragmentManager(),fragment_container);
        }
        SysWidgetInstance.getInstance().StopWidgetManager();
        PreferencesInstance.getInstance().Stop();
        StartupAnimated=false;
        if((ScreenRotationLocker!=null) && (ScreenRotationLocker.isRunning())){
            ScreenRotationLocker.Stop(this);
        }
        modules=null;
        FusedLocationService.getGpxRecorder().initialized=false;
        super.onDestroy();
    }

    /**
     * One tick of a loop that re-posts itself. It updates the status bar, the GPS indicator and
     * the stale-speed reset, then posts ClockTimer again after 1000 ms. While StopTimers is true
     * it returns without re-posting, so onPause ends the loop.
     */
    private void SetClock() {
        if(!StopTimers){
            if(PreferencesInstance.getInstance().getPreferences(this)!=null){
                boolean hidestatusbar= PreferencesInstance.getInstance().getPreferences(this).getBoolean("hide_status_bar",false);
                if(!hidestatusbar){
                    // If the bar is not yet visible, a 1250 ms slide-in starts 820 ms later and
                    // the bar becomes VISIBLE 50 ms after that. AnimatingTop blocks repeats in the
                    // meantime.
                    if(!AnimatingTop) {
                        if(top!=null) {
                            if (!(top.getVisibility() == View.VISIBLE)) {
                                AnimatingTop = true;
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    YoYo.with(Techniques.SlideInDown).duration(1250).repeat(0).playOn(top);
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        AnimatingTop = false;
                                        top.setVisibility(View.VISIBLE);
                                    }, 50);
                                }, 820);
                            }
                        }
                    }
                    boolean use24Hour = PreferencesInstance.getInstance().getPreferences(this).getBoolean("24h_clock",false);
                    Date date = new Date();
                    SimpleDateFormat timeformat,dayformat;
                    String strDate;
                    // The time uses a fixed UK locale, giving for example 14:05 in 24-hour mode or
                    // 02:05 with a marker otherwise. The date line uses the device locale, such as
                    // "7 March".
                    if(use24Hour){
                        timeformat= new SimpleDateFormat("HH:mm",Locale.UK);
                        strDate = timeformat.format(date);
                    } else {
                        timeformat= new SimpleDateFormat("hh:mm a",Locale.UK);
                        strDate = timeformat.format(date);
                    }
                    if(clock_text!=null) {
                        clock_text.setText(strDate);
                    }
                    dayformat= new SimpleDateFormat("d MMMM", Locale.getDefault());
                    strDate = dayformat.format(new Date());
                    if(date_text!=null){
                        date_text.setText(strDate);
                    }
                } else {
                    if(top!=null) {
                        if (top.getVisibility() == View.VISIBLE) {
                            top.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // With no location, accuracy is forced to 901 so that the No GPS Fix branch shows.
            // Thresholds on CurrAccuracy in metres: above 1999 shows Idle, above 900 shows No GPS
            // Fix, and otherwise the accuracy is shown with the provider appended. Zero or
            // negative shows No GPS Fix with an orange icon.
            if(gps_text!=null&&gps_icon!=null){
                if(FusedLocationService.Location==null){
                    FusedLocationService.CurrAccuracy=901f;
                }
                if(FusedLocationService.CurrAccuracy>0){
                    if(FusedLocationService.CurrAccuracy>1999){
                        gps_text.setText("Idle");
                    }else if(FusedLocationService.CurrAccuracy>900){
                        gps_text.setText("No GPS Fix");
                    }else {
                        // Imperial mode converts metres to feet, so 4.2 m × 3.28084 shows as 13.8
                        // feet. On CiPadV4, readings of 25 or more leave the previous text and
                        // icon in place.
                        if(usemiles){
                            if (!(MainActivity.CiPadV4) || FusedLocationService.CurrAccuracy < 25) {
                                String speed_acc = String.format(Locale.UK, "%.1f", FusedLocationService.CurrAccuracy * 3.28084);
                                speed_acc = speed_acc + " feet";
                                gps_text.setText(speed_acc + FusedLocationService.Provider);
                            }
                        }else {
                            if (!(MainActivity.CiPadV4) || FusedLocationService.CurrAccuracy < 25) {
                                String speed_acc = String.format(Locale.UK, "%.1f", FusedLocationService.CurrAccuracy);
                                speed_acc = speed_acc + "m";
                                gps_text.setText(speed_acc + FusedLocationService.Provider);
                            }
                        }
                        // Icon colour: below 5 m is green, below 10 m is yellow, and other
                        // accepted readings are orange.
                        if (!(MainActivity.CiPadV4) || FusedLocationService.CurrAccuracy < 25) {
                            if (FusedLocationService.CurrAccuracy < 5) {
                                gps_icon.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
                            } else if (FusedLocationService.CurrAccuracy < 10) {
                                gps_icon.setColorFilter(ContextCompat.getColor(this, R.color.gps_icon_yellow), PorterDuff.Mode.SRC_IN);
                            } else if (FusedLocationService.CurrAccuracy < 1999) {
                                gps_icon.setColorFilter(ContextCompat.getColor(this, R.color.gps_icon_orange), PorterDuff.Mode.SRC_IN);
                            } else {
                                gps_icon.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                            }
                        }

                    }
                } else{
                    gps_text.setText("No GPS Fix");
                    gps_icon.setColorFilter(ContextCompat.getColor(this, R.color.gps_icon_orange), PorterDuff.Mode.SRC_IN);
                }
            }
            // If no Kalman update has arrived for more than 2000 ms, the stored location's speed
            // is set to 0.
            long t=System.currentTimeMillis();
            if(t-LastLocUpdate>2000){
                if(CurrentLocation!=null){
                    CurrentLocation.setSpeed(0);
                }
            }

            if(ClockHandler!=null) {
                ClockHandler.postDelayed(ClockTimer, 1000);
            }
        }
    }

    /**
     * Callback from the controller helper. isCreating true shows a hidden menu with a bounce, and
     * false hides a visible one with a fade and then GONE after 220 ms. Both are skipped while
     * auto_hide_bm is set. The hide runs only on a laid-out view and rechecks isLaidOut before
     * setting GONE.
     */
    private void SetBottomMenu(boolean isCreating){
        if(bottom!=null) {
            if((!(bottom.getVisibility() == View.VISIBLE)) && isCreating) {
                if(!PreferencesInstance.getInstance().getPreferences(this).getBoolean("auto_hide_bm",false)) {
                    YoYo.with(Techniques.BounceInUp).duration(200).repeat(0).playOn(bottom);
                    bottom.setVisibility(View.VISIBLE);
                }
            }else {
                if((bottom.getVisibility() == View.VISIBLE)&& !isCreating && !PreferencesInstance.getInstance().getPreferences(this).getBoolean("auto_hide_bm",false)) {
                    if(bottom!=null) {
                        if (bottom.isLaidOut()) {
                            YoYo.with(Techniques.FadeOutDown).duration(200).repeat(0).playOn(bottom);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (bottom != null) {
                                    if (bottom.isLaidOut()) {
                                        bottom.setVisibility(View.GONE);
                                    }
                                }
                            }, 220);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only onLocationChanged acts. It stores the fix and its arrival time for SetClock's
     * stale-speed check.
     */
    private final LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onProviderDisabled(@NonNull String provider) {}

        @Override
        public void onProviderEnabled(@NonNull String provider) {}

        @Override
        public void onStatusChanged(@NonNull String provider, int status, Bundle extras) {}

        @Override
        public void onLocationChanged(@NonNull Location location) {
            CurrentLocation=location;
            LastLocUpdate=System.currentTimeMillis();
        }
    };

    /**
     * Called by FileHandler and DownloadsInstance. A gpx file goes to the map view and a pdf to
     * the roadbook view: the static flag and path are set first, then the menu navigates. png and
     * any other type do nothing.
     */
    private void OpenFile(String type,String file){
        switch(type){
            case "gpx":{
                GPXOpenFile=true;
                GPXFiletoOpen=file;
                BottomMenu.GoTo("map");
            }break;
            case "pdf":{
                RoadBookOpenFile=true;
                RoadbookFiletoOpen=file;
                BottomMenu.GoTo("roadbook");
            }break;
            case "png":{

            }break;
        }
    }

    /**
     * true shows the map container and false hides it. INVISIBLE keeps the container's layout
     * space, so the map keeps its size while hidden.
     */
    private void HideMapView(boolean show){
        if(map_container!=null) {
            if (show) {
                map_container.setVisibility(View.VISIBLE);
            } else {
                map_container.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Updates the online label and icon colour when both views exist. The static InternetConnected
     * is updated either way.
     */
    private void SetInternetStatusUI(boolean InternetOn){
        if(!(online_text==null || online_icon == null)) {
            if (InternetOn) {
                online_text.setText(getResources().getString(R.string.online_status));
                online_icon.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
            } else {
                online_text.setText(getResources().getString(R.string.offline_status));
                online_icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
        InternetConnected=InternetOn;
    }

    /**
     * Stores the pad state. onKeyDown and onKeyUp handle keys only while it is true.
     */
    private void SetCarpeStatus(boolean CarpeOn) {
        isCarpeOn = CarpeOn;
    }

    /**
     * Temp is in tenths of a degree and is divided with integer division. For example, 315 gives
     * 31 °C, or in Fahrenheit 31 × 1.8 + 32 = 87.8, shown as 87. Portrait mode shows only the
     * percentage.
     */
    private void ReportBattery(boolean Charging,int Percentage,double voltage,int Temp){
        if(Charging){
            battery_charging.setVisibility(View.VISIBLE);
        } else {
            battery_charging.setVisibility(View.INVISIBLE);
        }
        String SendText;
        if(!CiPadV4) {
            SendText = Percentage+"%";
        } else {
            SendText = carpeBatLevel+"%";
        }
        if(!usefahrenheit){
            if(PortraitMode){
                device_battery_text.setText(SendText);
            } else {
                device_battery_text.setText(SendText + "   " + Temp / 10 + "\u00ba" + "C");
            }
        } else {
            if(PortraitMode){
                device_battery_text.setText(SendText);
            } else {

                float f = (float) (Temp / 10) * 1.8f;
                f = f + 32;
                int temp=(int)f;
                device_battery_text.setText(SendText + "   " + temp + "\u00ba" + "F");
            }
        }
        // On CiPadV4 the icon follows the parsed pad level instead of Percentage. Above 80 shows
        // the full icon, above 60 the 80 icon, and so on down to above 0 for the 20 icon, so 55
        // picks the 60 icon. A value of 0 or less leaves the previous icon in place.
        int SendValue = Percentage;
        if(CiPadV4) {
            if(carpeBatLevel!=null){
                SendValue = Integer.parseInt(carpeBatLevel);
            }
        }
            if(SendValue>80){
                battery_level_icon.setImageResource(R.drawable.main_topbar_battery_100);
            } else if (SendValue >60){
                battery_level_icon.setImageResource(R.drawable.main_topbar_battery_80);
            } else if (SendValue >40){
                battery_level_icon.setImageResource(R.drawable.main_topbar_battery_60);
            } else if (SendValue >20){
                battery_level_icon.setImageResource(R.drawable.main_topbar_battery_40);
            } else if (SendValue >0){
                battery_level_icon.setImageResource(R.drawable.main_topbar_battery_20);
            }
    }

    /**
     * State for key code 66 under TerrainGenTwo. EnterKeyPressed marks a press in progress,
     * EnterKeyPressTime holds its start, and EnterLongPressed records that the long action has
     * already fired.
     */
    boolean EnterKeyPressed=false;





        boolean EnterLongPressed=false;
        long EnterKeyPressTime=0;

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (isCarpeOn) {
                if (dialog == null) {
                    if (FragmentSetup != null) {
                        if (BottomMenu != null) {
                            if(TerrainGenTwo) {
                                if (keyCode == 66) {
                                    if (EnterKeyPressed && !EnterLongPressed) {
                                        EnterKeyPressed = false;
                                        long now = System.currentTimeMillis();
                                        if ((now - EnterKeyPressTime) < 1000) {
                                            if (BottomMenu.adapter != null && BottomMenu.adapter.getItem(BottomMenu.CurrentSelectedID).equals("exit")) {
                                                finish();
                                                return true;
                                            }

                                            return ControllerHelperInstance.getInstance().ProcessKey(keyCode, FragmentChange.CurrentFragment, BottomMenu, this);
                                        } else {
                                            return true;
                                        }
                                    } else {
                                        if (EnterLongPressed) {
                                            EnterLongPressed = false;
                                            EnterKeyPressed = false;
                                        }
                                        return true;
                                    }
                                }
                                EnterKeyPressed = false;
                                if(AdvCtrl){
                                    if (keyCode == 29) {
                                        return ControllerHelperInstance.getInstance().ProcessKey(keyCode, FragmentChange.CurrentFragment, BottomMenu, this);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (isCarpeOn) {
                    if (dialog == null) {
                        if (FragmentSetup != null) {
                            if (BottomMenu != null) {
                                if(TerrainGenTwo) {
                                    // Under TerrainGenTwo, the first key 66 down only records the
                                    // time. Repeated downs from a held key fire the long action
                                    // once, as ProcessKey with code 32, after 1000 ms. Any other
                                    // key clears the pending press and goes straight to
                                    // ProcessKey.
                                    if (keyCode == 66) {
                                        if (!EnterKeyPressed) {
                                            EnterKeyPressed = true;
                                            EnterKeyPressTime = System.currentTimeMillis();
                                            return true;
                                        } else {
                                            long now = System.currentTimeMillis();
                                            if ((now - EnterKeyPressTime) > 1000) {
                                                if (!EnterLongPressed) {
                                                    EnterLongPressed = true;
                                                    return ControllerHelperInstance.getInstance().ProcessKey(32, FragmentChange.CurrentFragment, BottomMenu, this);
                                                }
                                                return true;
                                            }
                                            else {
                                                return true;
                                            }
                                        }
                                    } else {
                                        EnterKeyPressed = false;
                                        return ControllerHelperInstance.getInstance().ProcessKey(keyCode, FragmentChange.CurrentFragment, BottomMenu, this);
                                    }
                                } else {
                                    // Without TerrainGenTwo every key goes to ProcessKey at once.
                                    // The exception is key 66 while the exit item is selected,
                                    // which finishes the activity.
                                    if (BottomMenu.adapter != null && BottomMenu.adapter.getItem(BottomMenu.CurrentSelectedID).equals("exit")) {
                                        if (keyCode == 66) {
                                            finish();
                                            return true;
                                        }
                                    }
                                    return ControllerHelperInstance.getInstance().ProcessKey(keyCode, FragmentChange.CurrentFragment, BottomMenu, this);
                                }

                            }
                        }
                    }
                }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101010 && resultCode == Activity.RESULT_OK) {
            cameraRequest = true;
        }
        else if (requestCode == 101011 && resultCode == Activity.RESULT_OK) {
            pictureTaken = true;
        } else if (requestCode == 1268 && resultCode == Activity.RESULT_OK) {
            if (data.getData() != null) {
                FileHandler fileHandler = new FileHandler();
                fileHandler.setListener(this::OpenFile);
                fileHandler.HandleFile(this, data);
                GotNewIntent = false;
                setIntent(null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            Bundle extras;
            int appWidgetId;
            // Makes sure the system widget manager is set up before handling widget results
            SysWidgetInstance.getInstance().getWidgetManager(this);
            // Request 5987 replaces the widget stored under SYSWIDGET_ plus SysWidgetToStore. A
            // previous id of 0 or more is deleted from the host, then the new id is saved and
            // configuration starts. Errors are logged, not rethrown.
            if (requestCode == 5987) {
                try {
                    String pref = "SYSWIDGET_" + SysWidgetInstance.getInstance().SysWidgetToStore;
                    int oldWidget = PreferencesInstance.getInstance().getPreferences(this).getInt(pref, -200);
                    if (oldWidget > -1) {
                        SysWidgetInstance.getInstance().WManager.appWidgetHost.deleteAppWidgetId(oldWidget);
                    }
                    extras = data.getExtras();
                    appWidgetId = Objects.requireNonNull(extras).getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -200);
                    PreferencesInstance.getInstance().getEditor(this).putInt("SYSWIDGET_" + SysWidgetInstance.getInstance().SysWidgetToStore, appWidgetId);
                    PreferencesInstance.getInstance().getEditor(this).apply();
                    SysWidgetInstance.getInstance().ConfigureWidget = true;
                    SysWidgetInstance.getInstance().WManager.configureWidget(this, data);
                } catch (Exception e) {
                    Log.v("DMD2", e.toString());
                }
            } else if (requestCode == 5) {
                try {
                    extras = data.getExtras();
                    appWidgetId = Objects.requireNonNull(extras).getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -200);
                    PreferencesInstance.getInstance().getEditor(this).putInt("SYSWIDGET_" + SysWidgetInstance.getInstance().SysWidgetToStore, appWidgetId);
                    PreferencesInstance.getInstance().getEditor(this).apply();
                    SysWidgetInstance.getInstance().ConfigureWidget = false;
                } catch (Exception e) {
                    Log.v("DMD2", e.toString());
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled result that carries a widget id deletes that id from the host, so no
            // half-created widget stays allocated.
            try {
                if (data != null) {
                    int appWidgetId2 = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                    if (appWidgetId2 != -1) {
                        SysWidgetInstance.getInstance().WManager.appWidgetHost.deleteAppWidgetId(appWidgetId2);
                    }
                }
            } catch (Exception e) {
                Log.v("DMD2", e.toString());
            }
        }
    }

    public void stateUpdate(String CommandName, String value) {
    }

    /**
     * Commands from the MAINACTIVITYBROADCAST receiver. The rotation is refreshed first, and
     * unknown commands are ignored.
     */
    private void OnBroadcast(String Command){
        rotation=getWindowManager().getDefaultDisplay().getRotation();
        switch (Command){
            // ENABLELOCK starts a new locker if none exists, otherwise it re-applies
            // forced_rotation to the existing one.
            case "ENABLELOCK":{
                if(ScreenRotationLocker==null) {
                    ScreenRotationLocker = new RotationLocker();
                    ScreenRotationLocker.Start(this, rotation, forced_rotation,PreferencesInstance.getInstance().getPreferences(this).getBoolean("lock_rotation_global",false));
                } else {
                    ScreenRotationLocker.Update(this,forced_rotation);
                }
            }break;
            case "REMOVELOCK":{
                if(ScreenRotationLocker!=null){
                    ScreenRotationLocker.Stop(this);
                }
            }break;
            // The FORCE commands move an existing locker to 0, 90, 180 or 270 degrees. Without a
            // locker they do nothing.
            case "FORCE0":{
                if(ScreenRotationLocker!=null){
                    ScreenRotationLocker.Update(this,0);
                }
            }break;
            case "FORCE90":{
                if(ScreenRotationLocker!=null){
                    ScreenRotationLocker.Update(this,90);
                }
            }break;
            case "FORCE180":{
                if(ScreenRotationLocker!=null){
                    ScreenRotationLocker.Update(this,180);
                }
            }break;
            case "FORCE270":{
                if(ScreenRotationLocker!=null){
                    ScreenRotationLocker.Update(this,270);
                }
            }break;
        }
    }
}
