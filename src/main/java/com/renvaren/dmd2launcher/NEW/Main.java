/*
 * Runs the main full-screen screen: a top bar with clock, network state, GPS accuracy and battery,
 * plus a pop-up box for notifications that slides in from the left. Most features live in a lazily
 * built ModulesController, which the lifecycle methods call in step with their own work. onResume
 * starts the five-second clock loop and adds the location, battery and notification listeners, and
 * onPause removes them again. Notifications queue in NotificationService: newNotification shows
 * one, and each dismissal ends with a slide-out whose callback pulls the next one from the queue.
 * Key presses go to a ControllerManager unless a visible notification claims them.
 */
package com.renvaren.dmd2launcher.NEW;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;

import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_location.interfaces.AccuracyInterface;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.BatteryLevelReporter;
import com.renvaren.dmd2_utils.CheckStatus;
import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2_utils.Controller.ControllerListener;
import com.renvaren.dmd2_utils.Controller.KeyPressInterface;
import com.renvaren.dmd2launcher.Global.Classes.Utils;
import com.renvaren.dmd2launcher.NEW.Settings.ItemViewModel;
import com.renvaren.dmd2launcher.NEW.Utility.NotificationListener.NotificationAppsSelectionDialog;
import com.renvaren.dmd2launcher.NEW.Utility.NotificationListener.NotificationInterface;
import com.renvaren.dmd2launcher.NEW.Utility.NotificationListener.NotificationService;
import com.renvaren.dmd2launcher.NEW.Utility.PreferencesHelper;
import com.renvaren.dmd2launcher.NEW.Utility.StaticMethods;
import com.renvaren.dmd2launcher.NEW.Utility.SwipeDetector;
import com.renvaren.dmd2launcher.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Main extends AppCompatActivity implements AccuracyInterface, BatteryLevelReporter.BatteryLevelListener, KeyPressInterface, NotificationInterface {

    private ModulesController modulesController;


    /**
     * Built on first use and then reused. It looks up R.id.main_view, so the first call must come
     * after setContentView in onCreate. onConfigurationChanged checks the field directly so that
     * it does not build the controller too early.
     */
    private ModulesController getModulesController() {
        if(modulesController==null){
            modulesController = new ModulesController(this,getLayoutInflater(),findViewById(R.id.main_view),getControllerManager(), getSupportFragmentManager());
        }
        return modulesController;
    }

    private ControllerManager controllerManager;
    /**
     * Built lazily like the modules controller and passed into it, so both share one instance. The
     * key handlers also forward to this same instance.
     */
    private ControllerManager getControllerManager() {
        if(controllerManager==null){
            ControllerListener controllerListener = new ControllerListener(ControllerListener.priority.viewRoot, this, false, false, false, false, 350, 350, 350);
            controllerManager = new ControllerManager(this,controllerListener);
        }
        return controllerManager;
    }


    /**
     * Posts to the main looper, so the clock loop can touch views directly.
     */
    private final Handler clockHandler = new Handler(Looper.getMainLooper());
    private final Runnable clockTimer = this::fiveSecondsActions;

    private TextView clock_text;
    private ImageView gps_icon;
    private TextView gps_text;
    private ImageView battery_level_icon;
    private ImageView battery_charging;
    private TextView device_battery_text;
    private ImageView online_icon;
    private TextView online_text;

    /**
     * A battery percentage sent by broadcast on one device model. It is only ever null or a string
     * that parses as an int, which lets ReportBattery parse it without a check.
     */
    private String carpeBatLevel;

    /**
     * Set in onPause and cleared in onResume. fiveSecondsActions checks it before doing work and
     * before posting itself again.
     */
    private boolean stopTimers = false;






    private BroadcastReceiver CarpeBatteryReceiver;


    /**
     * The theme must be chosen before super.onCreate, and the fonts must be replaced before
     * setContentView so that the inflated views use them.
     */
    @SuppressLint("DiscouragedPrivateApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        //Check to see if the device needs the forced orientation lock
        StaticMethods.setOrientationLock(Main.this);
        //Set theme before super.onCreate
        boolean darkMode = StaticMethods.setTheme(Main.this,false,false,0,0);


        // Uses reflection to point the platform's default Typeface fields, and the sDefaults
        // array, at the bundled bold font. Views that set no font of their own then use it. If any
        // field is missing or hidden on this platform, the error is only logged and the system
        // fonts remain.
        try {
            Typeface normal = ResourcesCompat.getFont(Main.this, R.font.teko_bold);
            Typeface bold = ResourcesCompat.getFont(Main.this, R.font.teko_bold);
            Typeface italic = ResourcesCompat.getFont(Main.this, R.font.teko_bold);
            Typeface boldItalic = ResourcesCompat.getFont(Main.this, R.font.teko_bold);
            Field DEFAULT = Typeface.class.getDeclaredField("DEFAULT");
            DEFAULT.setAccessible(true);
            DEFAULT.set(null, normal);
            Field DEFAULT_BOLD = Typeface.class.getDeclaredField("DEFAULT_BOLD");
            DEFAULT_BOLD.setAccessible(true);
            DEFAULT_BOLD.set(null, bold);
            Field MONOSPACE = Typeface.class.getDeclaredField("MONOSPACE");
            MONOSPACE.setAccessible(true);
            MONOSPACE.set(null, normal);
            Field SANS_SERIF = Typeface.class.getDeclaredField("SANS_SERIF");
            SANS_SERIF.setAccessible(true);
            SANS_SERIF.set(null, normal);
            Field SERIF = Typeface.class.getDeclaredField("SERIF");
            SERIF.setAccessible(true);
            SERIF.set(null, normal);
            Field sDefaults = Typeface.class.getDeclaredField("sDefaults");
            sDefaults.setAccessible(true);
            sDefaults.set(null, new Typeface[]{
                    normal, bold, italic, boldItalic
            });
        } catch (Throwable t) {
            Log.v("DMD2","Default Font Set Error: " + t.getMessage());
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_2022);


        // In dark mode the layout keeps the background set in its XML. In light mode it is swapped
        // for the light wallpaper.
        if(!darkMode) {
            ((ConstraintLayout)findViewById(R.id.main_view)).setBackground(AppCompatResources.getDrawable(Main.this,R.drawable.wallpaper_light));
        }

        clock_text=findViewById(R.id.clock_text);
        online_icon=findViewById(R.id.online_icon);
        online_text=findViewById(R.id.online_text);
        gps_text=findViewById(R.id.gps_text);
        gps_icon=findViewById(R.id.gps_icon);
        device_battery_text=findViewById(R.id.device_battery_text);
        battery_level_icon=findViewById(R.id.battery_level_icon);
        battery_charging=findViewById(R.id.battery_charging);

        notificationBox = findViewById(R.id.notification_content);
        notificationTitle = findViewById(R.id.notification_title_text);
        notificationText = findViewById(R.id.notification_text_lines);
        notificationApp = findViewById(R.id.notification_text_app_name);
        notificationIcon = findViewById(R.id.notification_icon_drawable);
        // A right-to-left swipe dismisses the notification box and a tap opens it. The key
        // handlers below give the same two actions on Enter and Escape.
        SwipeDetector notificationOnTouchListener = new SwipeDetector(notificationBox);
        notificationOnTouchListener.setOnSwipeListener((view, swipeType) -> {
            if (swipeType == SwipeDetector.SwipeTypeEnum.RIGHT_TO_LEFT) {
                clearNotification();
            }else if (swipeType == SwipeDetector.SwipeTypeEnum.CLICK) {
                launchNotificationActivity();
            }
        });


        // Registered here and unregistered in onDestroy, so it covers the whole life of the
        // activity and not only the resumed part. It forwards screen-off events to the modules
        // controller.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenBroadCastReceiver, intentFilter);


        // Check for location and bluetooth permission
        boolean needPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        boolean needPermission2 = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needPermission2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
        }

        // Asks only for the permissions that are still missing. BLUETOOTH_CONNECT is only checked
        // on Android 12 (S) and later.
        if (needPermission||needPermission2) {
            List<String> permissionList = new ArrayList<>();

            if (needPermission) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (needPermission2) {
                permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            }


            // Registration happens inside onCreate, before the activity starts, which the result
            // API requires. Only the fine-location result is acted on: a granted Bluetooth or
            // coarse permission by itself starts nothing.
            ActivityResultLauncher<String[]> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
                Boolean fineLocation = permissions.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION,false);
                if (fineLocation != null && fineLocation) {
                    // Fine location granted: start the location service
                    getModulesController().getLocationServiceManager().bindService();
                }
            });
            activityResultLauncher.launch(permissionList.toArray(new String[0]));
        }


        //Check if notification listener is needed and show dialog
        if(getModulesController().getPreferencesHelper().getNotificationsState()) {
            // Android stores the enabled notification listeners in one secure setting as a string
            // of flattened component names. Listener access counts as granted when that string
            // contains this service's name. A null setting means no listener is enabled.
            ComponentName cn = new ComponentName(this, NotificationService.class);
            String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            boolean enabled = flat != null && flat.contains(cn.flattenToString());
            if (!enabled) {
                // Yes opens the system screen for listener access. Any other answer turns off the
                // popup preference, both in storage and in the static flag, so the dialog is not
                // offered again. The dialog is closed in both cases.
                dialogOutput output = text -> {
                    if (text.equals(getString(R.string.yes))) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        startActivity(intent);
                    } else {
                        getModulesController().getPreferencesHelper().getPreferences().edit().putBoolean("notification_popup",false).apply();
                        PreferencesHelper.NOTIFICATIONS_POPUP= false;
                    }
                    getModulesController().getDialogManager().closeDialog();
                };
                getModulesController().getDialogManager().twoButtonDialog(output,
                        getResources().getString(R.string.enable_notifications_dialog_title),
                        getResources().getString(R.string.enable_notifications_dialog_message),
                        getResources().getString(R.string.yes),
                        getResources().getString(R.string.no),
                        AppCompatResources.getDrawable(Main.this,R.drawable.dialog_notification_icon),true
                );
            }
        }


        //Open dialogs from fragment requests
        viewModel = new ViewModelProvider(this).get(ItemViewModel.class);
        // A fragment sets the action to "apps_selection" to ask for the app-selection dialog. Only
        // the activity builds it, and it keeps a reference so that onPause can remove it.
        viewModel.getSelectedAction().observe(this, item -> {
            if(item.equals("apps_selection")){
                notificationAppsSelectionDialog = new NotificationAppsSelectionDialog(getModulesController()
                        ,getString(R.string.settings_notifications_app_selection_dialog_title)
                        ,getString(R.string.settings_notifications_app_selection_dialog_button1)
                        ,getString(R.string.settings_notifications_app_selection_dialog_button2));

            }
        });

    }

    private ItemViewModel viewModel;
    private NotificationAppsSelectionDialog notificationAppsSelectionDialog;


    @Override
    protected void onResume() {
        super.onResume();
        Screen.SetFullScreen(Main.this);
        Screen.KeepScreenOn(Main.this);

        // Clears the stop flag before the first call; otherwise fiveSecondsActions would return at
        // once and never post itself again.
        stopTimers = false;
        fiveSecondsActions();


        getModulesController().onResume();

        getModulesController().getLocationServiceManager().interfaceAddAccuracy(this);

        // The extra battery receiver only exists on devices whose name contains this model string.
        // Its value replaces the system percentage in ReportBattery.
        if(Utils.getDeviceName().contains("CI_pad_v4")){
            CarpeBatteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() != null
                            && intent.getAction().equals("com.carpe_iter.updater.batterylevel")
                            && intent.hasExtra("battery_level")) {
                        String level = Objects.requireNonNull(intent.getExtras()).getString("battery_level");
                        // A null level is stored and clears any earlier override, so the system
                        // percentage is shown again. A non-numeric string is dropped, so the
                        // stored value is always safe for Integer.parseInt.
                        if (level == null || isInteger(level)) {
                            carpeBatLevel = level;
                        } else {
                            Log.v("DMD2", "Ignoring non-numeric battery level: " + level);
                        }
                    }
                }
            };
            registerReceiver(CarpeBatteryReceiver, new IntentFilter("com.carpe_iter.updater.batterylevel"));
        }
        // A new reporter is made on every resume and stopped in onPause, so battery updates only
        // arrive while the screen is in front.
        batteryLevelReporter = new BatteryLevelReporter(Main.this,Main.this);

        NotificationService.addNotificationListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(notificationAppsSelectionDialog!=null){
            notificationAppsSelectionDialog.removeDialog(getModulesController());
        }
        // Replaces the stored action with an empty one, so that "apps_selection" does not stay
        // behind as the latest value the observer in onCreate reacts to.
        viewModel.doAction("");
        stopTimers = true;
        // Removes a call that may already be posted, so no clock update runs after pausing, even
        // one already due.
        if(clockHandler!=null) {
            clockHandler.removeCallbacks(clockTimer);
        }
        // Checks the same device name as onResume, so it only unregisters where registration could
        // have happened. Any failure here is logged and ignored.
        if (Utils.getDeviceName().contains("CI_pad_v4")) {
            if(CarpeBatteryReceiver!=null) {
                try {
                    unregisterReceiver(CarpeBatteryReceiver);
                } catch (Exception e) {
                    Log.v("DMD2", "Failed to Unregister CarpeActionReceiver: " + e);
                }
            }
        }
        if(batteryLevelReporter!=null){
            batteryLevelReporter.StopReceiver(Main.this);
        }
        getModulesController().getLocationServiceManager().interfaceRemoveAccuracy(this);

        getModulesController().onPause();
        NotificationService.removeNotificationListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns true for strings like "42" or "-7". It returns false for "4.2", "" or values outside
     * the int range, because parseInt throws for each of these.
     */
    private static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private BatteryLevelReporter batteryLevelReporter;

    private final BroadcastReceiver screenBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only ACTION_SCREEN_OFF is in this receiver's filter, so no other action reaches it.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                getModulesController().onScreenOff();
            }
        }
    };



    @Override
    public void onDestroy(){
        // Unregisters the receiver added in onCreate before the modules controller shuts down, and
        // both happen before the superclass teardown.
        unregisterReceiver(screenBroadCastReceiver);
        getModulesController().onDestroy();
        super.onDestroy();
    }






    /**
     * Each run updates the clock and online status, then posts itself again five seconds later, so
     * one call keeps the loop going until onPause. The date part uses the device locale and the
     * pattern "d MMMM". The time uses "HH:mm" or "hh:mm a" with the UK locale, so 17:05 shows as
     * "17:05" in 24-hour mode and "05:05 PM" otherwise. Six spaces separate the date from the
     * time.
     */
    private void fiveSecondsActions(){
        if(!stopTimers) {
            if (clock_text != null) {
                SimpleDateFormat dayOfTheWeek = new SimpleDateFormat("d MMMM", Locale.getDefault());
                String day = dayOfTheWeek.format(new Date());
                Date date = new Date();
                String strDate = "";
                if (getModulesController().getPreferencesHelper().isClock24h()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.UK);
                    strDate = day + "      " + sdf.format(date);
                } else {
                    SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm a", Locale.UK);
                    strDate = day + "      " + sdf2.format(date);
                }
                clock_text.setText(strDate);

            }
            // The icon is tinted with the same green and orange colours used for GPS, depending on
            // CheckStatus.isConnected.
            if (online_text != null && online_icon != null) {
                if (CheckStatus.isConnected(this)) {
                    online_text.setText(getResources().getString(R.string.online_status));
                    online_icon.setColorFilter(ContextCompat.getColor(this, R.color.gps_icon_green), PorterDuff.Mode.SRC_IN);
                } else {
                    online_text.setText(getResources().getString(R.string.offline_status));
                    online_icon.setColorFilter(ContextCompat.getColor(this, R.color.gps_icon_orange), PorterDuff.Mode.SRC_IN);
                }
            }
            if(clockHandler!=null) {
                clockHandler.postDelayed(clockTimer, 5000);
            }
        }

    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(modulesController!=null){
            // Acts only when the stored theme setting is 2. Other settings ignore system changes
            // between day and night.
            if(getModulesController().getPreferencesHelper().getTheme()==2){
                int nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                switch (nightModeFlags) {
                    case Configuration.UI_MODE_NIGHT_YES:
                    case Configuration.UI_MODE_NIGHT_NO:
                        //Reapply the theme when the system switches between dark and light
                        StaticMethods.setTheme(Main.this,true,false,0,0);
                        break;
                }
            }
        }


    }

    // The location service sorts the accuracy (below 6 m good, up to 10 m medium, above bad) and
    // writes it in the unit set by the miles preference.
    @Override
    public void notifyAccuracyGood(String accuracy) {
        showAccuracy(accuracy, R.color.gps_icon_green);
    }

    @Override
    public void notifyAccuracyMedium(String accuracy) {
        showAccuracy(accuracy, R.color.gps_icon_yellow);
    }

    @Override
    public void notifyAccuracyBad(String accuracy) {
        showAccuracy(accuracy, R.color.gps_icon_orange);
    }

    /**
     * Shared by the three accuracy callbacks. It only changes the icon colour and the text, and
     * does nothing once gps_text is gone.
     */
    private void showAccuracy(String text, int colour) {
        if(gps_text!=null){
            gps_text.setText(text);
            gps_icon.setColorFilter(ContextCompat.getColor(Main.this,colour), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void notifyNoGpsFix() {
        if(gps_text!=null){
            gps_icon.setColorFilter(ContextCompat.getColor(Main.this,R.color.gps_icon_orange), PorterDuff.Mode.SRC_IN);
            gps_text.setText("No Fix");
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the notification-lock setting on and the box showing, Enter opens the notification
        // and Escape dismisses it, and both are used up here. Every other key, and every key while
        // the setting is off or the box is hidden, goes to the controller manager.
        if(getModulesController().getPreferencesHelper().getNotificationLockController()) {
            if (notificationBox.getVisibility() == View.VISIBLE && keyCode == KeyEvent.KEYCODE_ENTER) {
                launchNotificationActivity();
                return true;
            } else if (notificationBox.getVisibility() == View.VISIBLE && keyCode == KeyEvent.KEYCODE_ESCAPE) {
                clearNotification();
                return true;
            }else{
                return getControllerManager().onKeyDown(Main.this,keyCode);
            }
        }else{
            return getControllerManager().onKeyDown(Main.this,keyCode);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While the box is showing, every key release is used up here, including those whose press
        // went to the controller manager, so the controller manager does not get those releases.
        if(getModulesController().getPreferencesHelper().getNotificationLockController()) {
            if (notificationBox.getVisibility() == View.VISIBLE) {
                return true;
            } else {
                return getControllerManager().onKeyUp(keyCode);
            }
        }else{
            return getControllerManager().onKeyUp(keyCode);
        }
    }

    /** Joystick input has no use in this view. */
    @Override
    public void onJoystick(String key) {
    }

    @Override
    public void onKeyPress(ControllerManager.controllerKeys buttonKey) {

    }

    @Override
    public void ReportBattery(boolean charging, int percent, double volts, int temp) {
        if(battery_charging!=null){
            // INVISIBLE keeps the charging icon's space in the layout, so the text beside it does
            // not shift as charging starts and stops.
            if(charging){
                battery_charging.setVisibility(View.VISIBLE);
            }else{
                battery_charging.setVisibility(View.INVISIBLE);
            }
        }



        if(device_battery_text!=null){
            String text = percent+"%";
            // On the special device model, a stored broadcast value replaces the percentage given
            // by the reporter.
            if(Utils.getDeviceName().contains("CI_pad_v4")&& carpeBatLevel !=null){
                text = carpeBatLevel +"%";
            }
            device_battery_text.setText(text);
        }

        if(battery_level_icon!=null){
            int level = percent;
            if(Utils.getDeviceName().contains("CI_pad_v4")&& carpeBatLevel !=null){
                level = Integer.parseInt(carpeBatLevel);
            }

            // Rounds the level up to the nearest step icon. For example, 65 fails >80 and passes
            // >60, so the 80 icon is shown. A level of 0 or less matches no branch and leaves the
            // previous icon in place.
            if(level>80){
                battery_level_icon.setImageResource(R.drawable.main_topbar_battery_100);
            }else if(level>60){
                battery_level_icon.setImageResource(R.drawable.main_topbar_battery_80);
            }else if(level>40){
                battery_level_icon.setImageResource(R.drawable.main_topbar_battery_60);
            }else if(level>20){
                battery_level_icon.setImageResource(R.drawable.main_topbar_battery_40);
            }else if(level>0){
                battery_level_icon.setImageResource(R.drawable.main_topbar_battery_20);
            }

        }
    }




















    private ConstraintLayout notificationBox;

    private TextView notificationTitle;
    private TextView notificationText;
    private TextView notificationApp;
    private ImageView notificationIcon;

    /**
     * Runs clearNotification on the main looper when the auto-dismiss delay runs out.
     */
    private final Handler notificationHandler = new Handler(Looper.getMainLooper());
    private final Runnable notificationTimer = this::clearNotification;
    /**
     * These hold the data of the notification shown now, for launchNotificationActivity and for
     * grouping by tag.
     */
    private PendingIntent pendingIntent;
    private String packageName="";
    private String notificationTag;

    @Override
    public void newNotification() {
        // When no notification is showing, drops the intent kept from the last one, so a stale
        // intent cannot be sent later.
        if(notificationBox==null || notificationBox.getVisibility() != View.VISIBLE) {
            pendingIntent =null;
        }
        if(getModulesController().getPreferencesHelper().getNotificationsState()) {
            // Does nothing until every view of the notification box has been looked up.
            if (notificationBox != null && notificationTitle != null && notificationText != null && notificationApp != null && notificationIcon != null) {
                processNotificationQueue();
            }
        }
    }

    /**
     * With the box hidden, shows the next queued item, removes it from the queue and slides the
     * box in. With the box showing, it only replaces the contents when group-by-tag is on and the
     * next item's tag matches the current one. Otherwise the item waits until clearNotification's
     * slide-out calls this method again, so the queue is shown one item at a time.
     */
    public void processNotificationQueue(){
        if(notificationBox.getVisibility() != View.VISIBLE) {
            if(!NotificationService.notificationEmpty()) {
                setNotificationContent(NotificationService.getNextNotification().getPackageName()
                        , NotificationService.getNextNotification().getPendingIntent()
                        , NotificationService.getNextNotification().getAppName()
                        , NotificationService.getNextNotification().getNotificationTitle()
                        , NotificationService.getNextNotification().getNotificationMessage()
                        , NotificationService.getNextNotification().getNotificationIcon()
                        , NotificationService.getNextNotification().getTag());
                NotificationService.clearNotification(NotificationService.getNextNotification());
                Animate.viewSlideInLeft2(notificationBox);
            }
        }else{
            if(!NotificationService.notificationEmpty()) {
                if (getModulesController().getPreferencesHelper().getNotificationGroupByTag()
                        && NotificationService.getNextNotification().getTag().equals(notificationTag)){
                    setNotificationContent(NotificationService.getNextNotification().getPackageName()
                            , NotificationService.getNextNotification().getPendingIntent()
                            , NotificationService.getNextNotification().getAppName()
                            , NotificationService.getNextNotification().getNotificationTitle()
                            , NotificationService.getNextNotification().getNotificationMessage()
                            , NotificationService.getNextNotification().getNotificationIcon()
                            , NotificationService.getNextNotification().getTag());
                    NotificationService.clearNotification(NotificationService.getNextNotification());
                }
            }

        }
    }

    /**
     * Stores the package, intent and tag for later key and tap actions, then fills the views. If
     * the dismiss setting is not zero, any pending dismiss is cancelled and a new one is
     * scheduled, so each update restarts the countdown. A value of 0 turns auto-dismiss off.
     */
    private void setNotificationContent(String packageName, PendingIntent pendingIntent, String appName, String title, String text, Drawable drawable, String tag){
        this.pendingIntent=pendingIntent;
        notificationIcon.setImageDrawable(drawable);
        this.packageName=packageName;
        notificationTitle.setText(title);
        notificationText.setText(text);
        notificationApp.setText(appName);
        notificationTag=tag;
        if(notificationHandler!=null&&getModulesController().getPreferencesHelper().getNotificationDismiss()!=0){
            notificationHandler.removeCallbacks(notificationTimer);
            notificationHandler.postDelayed(notificationTimer,getModulesController().getPreferencesHelper().getNotificationDismiss());
        }
    }

    /**
     * Starts the slide-out first, so the box leaves while the target opens. If the app has
     * cancelled the intent, the app is launched from the stored package name instead, when the
     * package manager has a launch intent for it.
     */
    private void launchNotificationActivity(){
        clearNotification();
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
            }
        }
    }

    /**
     * Does nothing when the box is not showing. When the slide-out animation ends, it calls
     * processNotificationQueue, and that shows the next queued notification.
     */
    private void clearNotification(){
        if(notificationBox!=null) {
            Animate.animationEnd animationEnd = this::processNotificationQueue;
            if (notificationBox.getVisibility() == View.VISIBLE) {
                Animate.viewSlideOutLeftCallback(notificationBox, animationEnd);
            }
        }
    }

}
