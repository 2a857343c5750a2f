/*
 * Keeps the home screen's status areas up to date: clock and date, connectivity, free memory,
 * device battery, GPS accuracy and fix age, tyre-pressure readings and alarms, plus a warning
 * border or LED blink and a lock icon. The constructor binds the views, and doOnCreateActions
 * stores the ModulesController that nearly every other method dereferences, so it must run before
 * onResume. onResume registers this object as battery, accuracy and TPMS listener and starts a
 * self-rescheduling background task; onPause and onDestroy unregister and cancel these. Callbacks
 * arrive off the UI thread, so most view changes are posted to the controller's main-thread
 * handler, usually only after comparing against the view's current text or state to avoid
 * redundant posts.
 */
package com.renvaren.dmd2launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Libs.TPMS.TpmsSensor;
import com.renvaren.dmd2launcher.Libs.TPMS.tpmsListener;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.AccuracyInterface;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.RootView.NotificationManagerForMainActivity;
import com.renvaren.dmd2launcher.Utility.AppsUpdate;
import com.renvaren.dmd2launcher.Utility.BatteryLevelReporter;
import com.renvaren.dmd2launcher.Utility.LEDBlink;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;
import com.renvaren.dmd2launcher.Utils.Information;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Future;

/**
 * Implements three listener interfaces so one object can receive battery reports, TPMS sensor
 * updates and GPS accuracy changes, and route each into the shared status views it holds.
 */
public class RootViewManager implements BatteryLevelReporter.BatteryLevelListener, tpmsListener, AccuracyInterface {
    private ModulesController modulesController;
    private final ConstraintLayout mainView;
    private NotificationManagerForMainActivity notificationMainActivity;
    private BatteryLevelReporter batteryLevelReporter;

    /**
     * Set once the battery drops to 20% or below, so the red bar filter is posted once per low
     * episode instead of on every report.
     */
    private boolean wasBatteryLow = false;
    /**
     * Tracks the previous charging state so the blue filter, the "stopped_charging" action and the
     * colour restore only fire on a transition, not on every battery report.
     */
    private boolean wasCharging = false;
    /**
     * Last colour filter posted to the warning border, so repeated blinks in the same colour do
     * not repost the same filter.
     */
    private int warningBordenLastColor = -1;
    /**
     * Checked at the top of fiveSecondsActions; while true, the periodic task returns before doing
     * anything and does not reschedule itself.
     */
    private boolean stopTimers = false;
    /**
     * Handle of the background update check queued from fiveSecondsActions; kept so onPause and
     * stopTimersAndTasks can cancel it.
     */
    private Future<?> CheckForUpdates = null;
    /**
     * Wall-clock time in milliseconds of the last manual update check; fiveSecondsActions queues a
     * new check when it is more than four hours old, so 0 makes the first tick queue one.
     */
    private long dmd2UpdateCheckedTime = 0;
    /**
     * Handle of the currently queued periodic status task; replaced on every reschedule so the
     * pause and destroy paths always cancel the newest one.
     */
    private Future<?> FiveSecondsActions = null;
    /**
     * Date line uses the device locale, while the two time formats are fixed to the UK locale so
     * the digits and separators do not change with the device language.
     */
    private final SimpleDateFormat DayWeek = new SimpleDateFormat("d MMMM", Locale.getDefault());
    private final SimpleDateFormat Hours24 = new SimpleDateFormat("HH:mm", Locale.UK);
    private final SimpleDateFormat Hours12 = new SimpleDateFormat("hh:mm a", Locale.UK);
    private BatteryManager batteryManager;
    /**
     * Becomes true on the first TPMS update; until then checkTPMSstate shows " - - " placeholders
     * in the element that TPMS replaces.
     */
    private boolean gotSensors = false;
    /**
     * The four text fragments hold the latest pressure string per wheel position and are
     * concatenated in A-B-C-D order whenever any sensor reports.
     */
    private String sensorTextA = "";
    private String sensorTextB = "";
    private String sensorTextC = "";
    private String sensorTextD = "";
    /**
     * Stores whether the last low-pressure or leak alert was shown, so it is not re-raised on
     * every low reading; cleared once no tracked wheel is low, or on resetAll.
     */
    private boolean tpmsAlarmShown = false;
    /**
     * Per-position low-pressure flags: 1 and 2 are the bike front/rear or car front left/right, 3
     * and 4 the car rear left/right; alarms consult 3 and 4 only in four_wheels mode.
     */
    private boolean s1isBad = false;
    private boolean s2isBad = false;
    private boolean s3isBad = false;
    private boolean s4isBad = false;
    /**
     * Time in milliseconds of the last accuracy callback; 0 means none yet, which suppresses the
     * age suffix and the stale-fix check in fiveSecondsActions.
     */
    private long lastLocationUpdate = 0;
    /**
     * Colour state last applied to the GPS icon: 1 green, 2 yellow, 3 red for bad accuracy, 4 red
     * for no fix, 0 none yet; used to skip reposting the same filter.
     */
    private int lastAccuracyMode = 0;

    /**
     * Accuracy text from the latest callback, reused by fiveSecondsActions to rebuild the GPS
     * label with a growing age suffix when updates stop.
     */
    private String lastAccText = "";
    /**
     * Handle of the pending accuracy-display task; while it is still running, new accuracy
     * callbacks are dropped rather than queued.
     */
    private Future<?> setAccuracy = null;
    /**
     * The currently open GPS-disabled dialog, if any; kept so a new prompt or onDestroy can close
     * it first.
     */
    private DMDDialog noGPSError = null;
    private LEDBlink ledBlink;

    //Views
    private final ConstraintLayout top_bar;
    private final AppCompatTextView clock_text;
    private final AppCompatTextView clock_text2;
    private final AppCompatImageView online_icon;
    private final AppCompatTextView online_text;
    private final AppCompatTextView device_battery_text;
    private final AppCompatTextView memory_text;
    private final AppCompatImageView memory_icon;
    private final ConstraintLayout lock;
    private final AppCompatImageView battery_level_icon;
    private final AppCompatImageView battery_level_bar;
    private final AppCompatImageView battery_charging;
    private final AppCompatTextView gps_text;
    private final AppCompatImageView gps_icon;
    private final AppCompatImageView warning_border;
    private final ConstraintLayout notifications;


    /**
     * Binds every status view from the given layout; in landscape it also picks a light or dark
     * background from the "color_theme" preference, where "1" means light and any other value,
     * including the default "0", means dark.
     */
    public RootViewManager(ConstraintLayout mainView, SharedPreferences sharedPreferences) {
        this.mainView = mainView;
        top_bar = mainView.findViewById(R.id.top_bar);
        clock_text = mainView.findViewById(R.id.clock_text);
        clock_text2 = mainView.findViewById(R.id.clock_text2);
        online_icon = mainView.findViewById(R.id.online_icon);
        online_text = mainView.findViewById(R.id.online_text);
        device_battery_text = mainView.findViewById(R.id.device_battery_text);
        memory_text = mainView.findViewById(R.id.memory_text);
        memory_icon = mainView.findViewById(R.id.memory_icon);
        lock = mainView.findViewById(R.id.lock);
        battery_level_icon = mainView.findViewById(R.id.battery_level_icon);
        battery_level_bar = mainView.findViewById(R.id.battery_level_bar);
        battery_charging = mainView.findViewById(R.id.battery_charging);
        gps_text = mainView.findViewById(R.id.gps_text);
        gps_icon = mainView.findViewById(R.id.gps_icon);
        // Both GPS views open the location statistics; the null check matters because clicks can
        // arrive before doOnCreateActions stores the controller.
        gps_text.setOnClickListener(view -> {
            if (modulesController != null) {
                modulesController.getLocationDMD().showStats();
            }
        });
        gps_icon.setOnClickListener(view -> {
            if (modulesController != null) {
                modulesController.getLocationDMD().showStats();
            }
        });
        warning_border = mainView.findViewById(R.id.warning_border);
        warning_border.setVisibility(View.GONE);
        notifications = mainView.findViewById(R.id.notifications);

        // The background is only set in landscape; in portrait the layout keeps whatever
        // background it already has.
        if (mainView.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            if (sharedPreferences.getString("color_theme", "0").equals("1")) {
                mainView.setBackgroundResource(R.drawable.home_background_light);
            } else {
                mainView.setBackgroundResource(R.drawable.home_background_dark);
            }
        }
    }

    /**
     * Stores the controller and attaches click handlers that need it; must run before onResume,
     * which dereferences the controller without a null check.
     */
    public void doOnCreateActions(ModulesController modulesController) {
        this.modulesController = modulesController;

        // Tapping the top bar toggles the bottom menu, but only when the whole screen is not
        // touch-locked, the map is not touch-locked and the map is not in trip planner mode.
        top_bar.setOnClickListener((view -> {
            if (modulesController == null) {
                return;
            }
            if (!Information.SCREENTOUCH_LOCKED) {
                if (!modulesController.getMap().mapIsTouchLocked && !modulesController.getMap().isTripPlannerMode()) {
                    modulesController.getMenu().setBottomMenuVisibile(!modulesController.getMenu().isBottomMenuVisible());
                }
            }
        }));

        // Tapping this overlay asks the menu to remove the map-to-roadbook view.
        ConstraintLayout map_roadbook_constrained_click = mainView.findViewById(R.id.map_roadbook_constrained_click);
        map_roadbook_constrained_click.setOnClickListener(view -> {
            if (modulesController != null) {
                modulesController.getMenu().RemoveMapToRoadbook();
            }
        });

    }

    /**
     * Clears the stop flag first, because fiveSecondsActions returns immediately while it is set
     * and would never reschedule.
     */
    public void onResume() {
        stopTimers = false;
        // The first call creates the notification manager lazily if needed; the next line starts
        // it.
        getNotificationMainActivity();
        getNotificationMainActivity().start();
        // Registers for accuracy callbacks; onPause removes the registration, so every resume must
        // add it again.
        modulesController.getLocationDMD().interfaceAddAccuracy(this);
        // The first periodic tick is queued with 250 and each tick then requeues itself with 3000,
        // so the bar refreshes shortly after resume and then at a steady interval.
        start5SecondsTimer();
        // Re-evaluates the TPMS preferences on each resume, adding or removing this listener to
        // match them.
        checkTPMSstate();
        if (batteryLevelReporter == null) {
            batteryLevelReporter = new BatteryLevelReporter(modulesController, this);
        }
        // The reporter is created once and only its receiver is resumed and stopped across pause
        // cycles.
        batteryLevelReporter.resumeBatteryReceiver(modulesController.getContext());
    }

    @Override
    public void ReportBattery(boolean isCharging, int batteryLevel, double voltageLevel, int temperature) {
        //Handle on bottom bar
        if (modulesController == null) {
            return;
        }
        if (battery_level_icon != null) {
            // Converts the level into right padding on the bar image, so the visible bar shrinks
            // from the right as the level falls.
            int maxWidth = battery_level_bar.getWidth();

            //Bar level is kept between 15 and 97
            int barLevel = batteryLevel;
            // Levels of 15 or below are drawn as 15, 100 or more as 97, and anything from 16 to 99
            // unchanged, so the bar never vanishes or fills its frame.
            if (batteryLevel > 15) {
                if (batteryLevel >= 100) {
                    barLevel = 97;
                }
            } else {
                barLevel = 15;
            }
            // Example: with a bar 200 px wide, level 50 gives a start of 100 and right padding
            // 100; level 100 is drawn as 97, giving 194 and padding 6; level 10 is drawn as 15,
            // giving 30 and padding 170.
            int newBarStart = maxWidth * barLevel / 100;
            int newBarStartEnd = maxWidth - newBarStart;

            // Padding is only reposted when it differs from the current value, which avoids
            // relayout on every identical report.
            if (battery_level_bar.getPaddingRight() != newBarStartEnd) {
                int finalNewBarStartEnd = newBarStartEnd;
                modulesController.getMainThreadHandler().post(() -> {
                    if (battery_level_bar != null) {
                        battery_level_bar.setPadding(battery_level_bar.getPaddingLeft(), battery_level_bar.getPaddingTop(), finalNewBarStartEnd, battery_level_bar.getPaddingBottom());
                    }
                });
            }
            // The red filter is set once when the level drops to 20 or below, and removed once
            // the level is back above 20. The flag stops repeated reports from reposting
            // the same filter.
            if (batteryLevel <= 20 && !wasBatteryLow) {
                wasBatteryLow = true;
                modulesController.getMainThreadHandler().post(() -> {
                    if (battery_level_bar != null) {
                        battery_level_bar.setColorFilter(Color.RED);
                    }
                });
            } else if (wasBatteryLow && batteryLevel > 20) {
                wasBatteryLow = false;
                modulesController.getMainThreadHandler().post(() -> {
                    if (battery_level_bar != null) {
                        battery_level_bar.setColorFilter(null);
                    }
                });
            }
        }

        if (!wasCharging && isCharging) {
            wasCharging = true;
            modulesController.getMainThreadHandler().post(() -> {
                if (battery_level_bar != null) {
                    battery_level_bar.setColorFilter(modulesController.getContext().getColor(R.color.accent_blue));
                }
            });
        } else if (wasCharging && !isCharging) {
            // Charging has just stopped: the red or theme colour restore below replaces the blue
            // charging filter set when charging began.
            wasCharging = false;
            modulesController.getMainThreadHandler().post(() -> {
                if (modulesController != null && modulesController.getViewModel() != null) {
                    modulesController.getViewModel().doAction("stopped_charging");
                }
            });
            // Restores red rather than the theme colour when the level is still 20 or below,
            // keeping the low-battery cue consistent with wasBatteryLow.
            if (batteryLevel <= 20) {
                modulesController.getMainThreadHandler().post(() -> {
                    if (battery_level_bar != null) {
                        battery_level_bar.setColorFilter(Color.RED);
                    }
                });
            } else {
                //Set up the colour depending on theme
                if (modulesController.getPreferencesHelper().getTheme() == 1) {
                    // Theme 1 draws the bar black and any other theme white; these posts come
                    // after any low-battery post from the same report, so this colour is applied
                    // last.
                    modulesController.getMainThreadHandler().post(() -> {
                        if (battery_level_bar != null) {
                            battery_level_bar.setColorFilter(Color.BLACK);
                        }
                    });
                } else {
                    modulesController.getMainThreadHandler().post(() -> {
                        if (battery_level_bar != null) {
                            battery_level_bar.setColorFilter(Color.WHITE);
                        }
                    });
                }
            }
        }

        // Visibility is compared before posting, so repeated reports with the same charging state
        // cause no UI work.
        if (battery_charging != null) {
            if (isCharging) {
                if (battery_charging.getVisibility() != View.VISIBLE) {
                    modulesController.getMainThreadHandler().post(() -> {
                        battery_charging.setVisibility(View.VISIBLE);
                    });
                }
            } else {
                if (battery_charging.getVisibility() != View.INVISIBLE) {
                    modulesController.getMainThreadHandler().post(() -> {
                        battery_charging.setVisibility(View.INVISIBLE);
                    });
                }
            }

        }

        //Top bar
        if (device_battery_text != null) {
            // Indicator mode 1 shows the percentage and mode 3 the temperature; mode 2, current in
            // mA, is refreshed by fiveSecondsActions instead, and other modes leave the text
            // untouched.
            if (modulesController.getPreferencesHelper().getBatteryIndicatorMode() == 1) {
                String text = batteryLevel + "%";
                if (!device_battery_text.getText().equals(text)) {
                    modulesController.getMainThreadHandler().post(() -> device_battery_text.setText(text));
                }
            } else if (modulesController.getPreferencesHelper().getBatteryIndicatorMode() == 3) {
                if (modulesController.getPreferencesHelper().isUseFahrenheit()) {
                    // Converts the reported value with F = C × 1.8 + 32 and truncates; for
                    // example, 25 becomes 77 °F and 31 becomes 87 °F, since 87.8 is truncated.
                    String text = ((int) ((temperature * 1.8F) + 32)) + " °F";
                    if (!device_battery_text.getText().equals(text)) {
                        modulesController.getMainThreadHandler().post(() -> device_battery_text.setText(text));
                    }
                } else {
                    String text = temperature + " °C";
                    if (!device_battery_text.getText().equals(text)) {
                        modulesController.getMainThreadHandler().post(() -> device_battery_text.setText(text));
                    }
                }
            }
        }

    }

    /**
     * Sets the stop flag before cancelling, so a tick already running when cancel is called sees
     * the flag and returns without requeuing itself.
     */
    public void onPause() {
        stopTimers = true;
        if (modulesController != null) {
            if (batteryLevelReporter != null) {
                batteryLevelReporter.StopReceiver(modulesController.getContext());
            }
            // The TPMS listener is only removed when one of the two TPMS preferences is on, which
            // matches the only case in which checkTPMSstate adds it.
            if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("tpms_show_on_status_bar", false) || modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("tpms_enable_alarms", false)) {
                modulesController.getTpmSmanager().removeListener(this);
            }
            modulesController.getLocationDMD().interfaceRemoveAccuracy(this);
        }
        if (notificationMainActivity != null) {
            notificationMainActivity.stop();
        }
        // Uses cancel(false), so a tick already in progress finishes without interruption;
        // onDestroy's path cancels with interruption instead.
        if (FiveSecondsActions != null) {
            if (!FiveSecondsActions.isCancelled() && !FiveSecondsActions.isDone()) {
                FiveSecondsActions.cancel(false);
            }
        }
        if (CheckForUpdates != null) {
            if (!CheckForUpdates.isCancelled() && !CheckForUpdates.isDone()) {
                CheckForUpdates.cancel(false);
            }
        }
    }

    /**
     * Shows or hides the lock icon; on landscape tablets it also shifts the notification area's
     * vertical weights so the notifications make room for the icon.
     */
    public void setLockIconVisible(boolean isBoxingLayerShown) {
        if (lock != null) {
            if (isBoxingLayerShown) {
                // The visibility check runs on the calling thread while the change is posted, so
                // two quick calls can both post; each post applies the same final state, so the
                // result is the same.
                if (lock.getVisibility() != View.VISIBLE) {
                    modulesController.getMainThreadHandler().post(() -> {
                        if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                            if (modulesController.getContext().getResources().getBoolean(R.bool.isTablet)) {
                                //Reduce the space
                                ConstraintSet constraintSet = new ConstraintSet();
                                // Copies the current constraints of the notifications layout
                                // before changing weights, so applyTo keeps every other constraint
                                // intact.
                                constraintSet.clone(notifications);
                                // With the lock shown, top and bottom spacers get weights 48 and
                                // 8; when hidden they return to 55 and 14, which gives the
                                // notifications more room.
                                constraintSet.setVerticalWeight(R.id.notification_top_space, 48);
                                constraintSet.setVerticalWeight(R.id.notification_bottom_space, 8);
                                constraintSet.applyTo(notifications);
                            }
                        }
                        lock.setVisibility(View.VISIBLE);
                    });
                }
            } else {
                if (lock.getVisibility() != View.GONE) {
                    modulesController.getMainThreadHandler().post(() -> {
                        if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                            if (modulesController.getContext().getResources().getBoolean(R.bool.isTablet)) {
                                ConstraintSet constraintSet = new ConstraintSet();
                                constraintSet.clone(notifications);
                                constraintSet.setVerticalWeight(R.id.notification_top_space, 55);
                                constraintSet.setVerticalWeight(R.id.notification_bottom_space, 14);
                                constraintSet.applyTo(notifications);
                            }
                        }
                        lock.setVisibility(View.GONE);
                    });
                }
            }
        }
    }

    /**
     * Signals a warning in the given colour, either by blinking the device LEDs or by tinting and
     * blinking the full-screen border view.
     */
    public void blinkWarningBorder(int colour) {
        if (modulesController == null) {
            return;
        }

        // T781 devices blink the LEDs instead of the border
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Information.getDeviceName().toLowerCase().contains("t781")) {

            // LED brightness follows the screen brightness (150-255)
            if (ledBlink == null) {
                ledBlink = new LEDBlink();
            }
            // LED brightness is double the system screen brightness, raised to at least 150; any
            // result above 255 keeps 255. For example, a setting of 60 gives 120 and then 150, 100
            // gives 200, and 200 gives 400, so 255 is kept.
            int brightness = 255;
            try {
                // Any failure reading the setting is swallowed and the default brightness of 255
                // is used.
                int sys = android.provider.Settings.System.getInt(mainView.getContext().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 255) * 2;
                if (sys < 150) {
                    sys = 150;
                }
                if (sys <= 255) {
                    brightness = sys;
                }
            } catch (Exception ignored) {
            }

            // Map the colour to an LED preset
            if (colour == Color.RED) {
                // Only the four exact colours are mapped to LED presets; red uses different timing
                // values (15, 100) from the others (10, 120), and any other colour produces no
                // blink.
                ledBlink.blinkColor(LEDBlink.BlinkColor.RED, 15, 100, brightness);
            } else if (colour == Color.YELLOW) {
                ledBlink.blinkColor(LEDBlink.BlinkColor.YELLOW, 10, 120, brightness);
            } else if (colour == Color.GREEN) {
                ledBlink.blinkColor(LEDBlink.BlinkColor.GREEN, 10, 120, brightness);
            } else if (colour == Color.BLUE) {
                ledBlink.blinkColor(LEDBlink.BlinkColor.BLUE, 10, 120, brightness);
            }
        } else {
            if (warning_border != null) {

                // The tint is reposted only when the colour changes, but the blink is posted on
                // every call.
                if (warningBordenLastColor != colour) {
                    warningBordenLastColor = colour;
                    modulesController.getMainThreadHandler().post(() -> {
                        warning_border.setColorFilter(colour, android.graphics.PorterDuff.Mode.SRC_IN);
                    });
                }
                // The border starts hidden (set in the constructor); it is made visible right
                // before the blink helper runs, whose name indicates it hides the view again
                // afterwards.
                modulesController.getMainThreadHandler().post(() -> {
                    if (warning_border != null) {
                        warning_border.setVisibility(View.VISIBLE);
                        Animate.blinkViewAndHide(warning_border);
                    }

                });
            }
        }
    }

    /**
     * Posts new connectivity text only when it differs from what is shown; TPMS display reuses
     * this field when "tpms_replace_element" is "connection".
     */
    public void setOnlineText(String text) {
        if (online_text != null) {
            if (!online_text.getText().equals(text)) {
                modulesController.getMainThreadHandler().post(() -> {
                    if (online_text != null) {
                        online_text.setText(text);
                    }
                });
            }
        }
    }

    /**
     * Icon and scale are handled separately, so a call can change one without reposting the other;
     * both scale axes are set together, but only the X scale is compared.
     */
    public void setOnlineIcon(float scale, int icon) {
        if (online_icon != null) {
            if (online_icon.getTag() == null || !online_icon.getTag().equals(icon)) {
                modulesController.getMainThreadHandler().post(() -> {
                    if (online_icon != null) {
                        online_icon.setImageResource(icon);
                    }
                });
            }
            if (online_icon.getScaleX() != scale) {
                modulesController.getMainThreadHandler().post(() -> {
                    if (online_icon != null) {
                        online_icon.setScaleX(scale);
                        online_icon.setScaleY(scale);
                    }
                });
            }
        }
    }

    public void setMemoryText(String text) {
        if (memory_text != null) {
            if (!memory_text.getText().equals(text)) {
                modulesController.getMainThreadHandler().post(() -> {
                    if (memory_text != null) {
                        memory_text.setText(text);
                    }
                });

            }
        }
    }

    /**
     * Unlike the online icon, the memory icon records its drawable id as the view tag, which is
     * what the tag comparison here and in fiveSecondsActions checks against.
     */
    public void setMemoryIcon(float scale, int icon) {
        if (memory_icon != null) {
            if (memory_icon.getTag() == null || !memory_icon.getTag().equals(icon)) {
                modulesController.getMainThreadHandler().post(() -> {
                    if (memory_icon != null) {
                        memory_icon.setTag(icon);
                        memory_icon.setImageResource(icon);
                    }
                });
            }
            if (memory_icon.getScaleX() != scale) {
                modulesController.getMainThreadHandler().post(() -> {
                    if (memory_icon != null) {
                        memory_icon.setScaleX(scale);
                        memory_icon.setScaleY(scale);
                    }
                });
            }
        }
    }

    /**
     * Posts new clock text only on change; also used by TPMS display when it replaces the clock
     * element.
     */
    public void setClockText(String text) {
        if (clock_text != null) {
            if (!clock_text.getText().equals(text)) {
                modulesController.getMainThreadHandler().post(() -> {
                    if (clock_text != null) {
                        clock_text.setText(text);
                    }
                });
            }
        }
    }

    public void setClockText2(String text) {
        if (clock_text2 != null) {
            if (!clock_text2.getText().equals(text)) {
                modulesController.getMainThreadHandler().post(() -> {
                    if (clock_text2 != null) {
                        clock_text2.setText(text);
                    }
                });
            }
        }
    }

    /**
     * Queues the first status tick with 250; the returned future is kept so pause and destroy can
     * cancel it.
     */
    private void start5SecondsTimer() {
        FiveSecondsActions = modulesController.runMultiThread(this::fiveSecondsActions, 250);
    }

    /**
     * Used only from onDestroy; unlike onPause it cancels with interruption, also cancels the
     * accuracy task, and nulls all three handles.
     */
    private void stopTimersAndTasks() {
        stopTimers = true;
        if (FiveSecondsActions != null) {
            if (!FiveSecondsActions.isDone()) {
                FiveSecondsActions.cancel(true);
            }
        }
        FiveSecondsActions = null;
        if (CheckForUpdates != null) {
            if (!CheckForUpdates.isDone()) {
                CheckForUpdates.cancel(true);
            }
        }
        CheckForUpdates = null;
        if (setAccuracy != null) {
            if (!setAccuracy.isDone()) {
                setAccuracy.cancel(true);
            }
        }
        setAccuracy = null;
    }


    /**
     * One status tick: refreshes the GPS age, clock, memory, battery current and connectivity,
     * then requeues itself with 3000. Each section skips itself when TPMS display has taken over
     * its element.
     */
    private void fiveSecondsActions() {
        // Marks this tick's own handle as cancelled before the reschedule at the end replaces it,
        // so the stored future never refers to a finished tick as if it were pending.
        if (FiveSecondsActions != null) {
            if (!FiveSecondsActions.isCancelled() && !FiveSecondsActions.isDone()) {
                FiveSecondsActions.cancel(false);
            }
        }

        // An early return here also skips the reschedule at the end, which is how setting
        // stopTimers ends the loop.
        if (stopTimers || modulesController == null) {
            return;
        }

        //Check for an update when the last check is older than 4h
        long dispatchTime = System.currentTimeMillis();
        // Four hours is 4 × 1000 × 60 × 60 = 14,400,000 ms. The threshold is measured from
        // dmd2UpdateCheckedTime, which only checkUpdateNow sets.
        if ((dispatchTime - dmd2UpdateCheckedTime) > 4 * 1000 * 60 * 60) {
            CheckForUpdates = modulesController.runMultiThread(this::postResumeUpdatesCheck, 0);
        }

        //GPS Signal
        if (lastLocationUpdate != 0 && gps_text != null) {
            long currentTime = System.currentTimeMillis();
            // Treats a gap of more than 3000 ms since the last accuracy callback as stale and
            // appends the fix age to the last accuracy text.
            if ((currentTime - lastLocationUpdate) > 3000) {
                //Get the last time the location was updated
                int locationTimeOut = -1;
                if (lastLocationUpdate != 0) {
                    // Age in whole seconds. Example: 45 s becomes " 45s", exactly 60 s stays "
                    // 60s", 61 s becomes " 1min" and 125 s becomes " 2min" through integer
                    // division.
                    locationTimeOut = (int) ((System.currentTimeMillis() - lastLocationUpdate) / 1000);
                }
                String timeOutText = "";
                if (locationTimeOut > -1) {
                    if (locationTimeOut == 0) {
                        // A fix less than one second old is shown as 1s rather than 0s.
                        locationTimeOut = 1;
                    }
                    if (locationTimeOut > 60) {
                        timeOutText = " " + (locationTimeOut / 60) + "min";
                    } else {
                        timeOutText = " " + locationTimeOut + "s";
                    }
                }
                if (!timeOutText.isEmpty()) {
                    if (!gps_text.getText().equals(lastAccText + timeOutText)) {
                        String finalTimeOutText = timeOutText;
                        modulesController.getMainThreadHandler().post(() -> {
                            if (gps_text != null) {
                                gps_text.setText(lastAccText + finalTimeOutText);
                            }
                        });
                    }
                }
            }
        }

        //Clock
        if (clock_text != null) {
            // The clock is skipped only when TPMS is shown on the status bar and set to replace
            // the clock; in every other case it is refreshed.
            if (!modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("tpms_show_on_status_bar", false) ||
                    !modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_replace_element", "connection").equals("clock")) {
                Date dateEx = new Date();
                String data = DayWeek.format(dateEx);
                String text = "";
                // The 24-hour or 12-hour format is chosen on each tick, so a changed preference
                // takes effect within one interval.
                SimpleDateFormat timeFormat = modulesController.getPreferencesHelper().isClock24h() ? Hours24 : Hours12;

                // Landscape shows the day and month before the time on one line; portrait shows
                // only the time here, and the date goes to clock_text2.
                if (clock_text.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    text = data + "      " + timeFormat.format(dateEx);
                } else {
                    text = timeFormat.format(dateEx);
                }
                // Upper-cases any lowercase am/pm marker produced by the 12-hour format; with the
                // 24-hour format it has nothing to replace.
                text = text.replace("am", "AM").replace("pm", "PM");
                if (clock_text2 != null) {
                    String finalData = data;
                    if (!clock_text2.getText().equals(finalData)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            clock_text2.setText(finalData);
                        });
                    }
                }

                if (!clock_text.getText().equals(text)) {
                    String finalText = text;
                    modulesController.getMainThreadHandler().post(() -> {
                        clock_text.setText(finalText);
                    });

                }
            }
        }

        //Memory
        if (memory_icon != null) {
            if (!modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("tpms_show_on_status_bar", false) ||
                    !modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_replace_element", "connection").equals("memory")) {
                // The weather check only runs when the notification manager already exists, so
                // this tick never creates it; while weather is set, the memory slot is left alone.
                if (notificationMainActivity == null || !getNotificationMainActivity().isWeatherSet()) {
                    // Builds text such as "42% Free" from the controller's available-memory
                    // percentage.
                    String memoryFree = modulesController.getAvailableMemoryPercent() + "% Free";
                    if (!memory_text.getText().equals(memoryFree)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            memory_text.setText(memoryFree);
                        });
                    }
                    if (memory_icon.getTag() == null || !memory_icon.getTag().equals(R.drawable.main_status_bar_memory)) {

                        modulesController.getMainThreadHandler().post(() -> {
                            memory_icon.setTag(R.drawable.main_status_bar_memory);
                            memory_icon.setImageResource(R.drawable.main_status_bar_memory);
                        });
                    }
                }
            }
        }

        //Battery indicator mode 2: current in mA
        if (modulesController.getPreferencesHelper().getBatteryIndicatorMode() == 2) {
            // The system BatteryManager is fetched once and cached; onDestroy clears it.
            if (batteryManager == null) {
                batteryManager = (BatteryManager) modulesController.getContext().getSystemService(Context.BATTERY_SERVICE);
            }
            if (device_battery_text != null) {
                int microAmperes = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                // Converts microamperes to milliamperes by integer division, which truncates
                // toward zero; for example, -1234567 µA shows as "-1234 mA".
                int value = microAmperes / 1000;
                String text = value + " mA";
                if (device_battery_text != null) {
                    if (!device_battery_text.getText().equals(text)) {
                        modulesController.getMainThreadHandler().post(() -> {
                            if (device_battery_text != null) {
                                device_battery_text.setText(text);
                            }
                        });
                    }
                }
            }
        }

        //Online Check
        if (online_text != null && online_icon != null) {
            // As with the clock, connectivity is skipped only when TPMS both shows on the status
            // bar and replaces the connection element.
            if (!modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("tpms_show_on_status_bar", false) ||
                    !modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_replace_element", "connection").equals("connection")) {
                // The map is told the connection state on every tick, while the text, icon and
                // green or red tint are only reposted when the displayed text must change.
                if (CheckInternetStatus.isConnected(modulesController.getContext())) {
                    modulesController.getMap().updateInterNetStatus(true);
                    if (!online_text.getText().equals(modulesController.getContext().getResources().getString(R.string.status_bar_online_status))) {
                        modulesController.getMainThreadHandler().post(() -> {
                            if (online_text != null) {
                                online_text.setText(modulesController.getContext().getResources().getString(R.string.status_bar_online_status));
                                online_icon.setImageResource(R.drawable.main_status_bar_icon_connectivity);
                                online_icon.setColorFilter(ContextCompat.getColor(modulesController.getContext(),
                                        R.color.gps_icon_green), PorterDuff.Mode.SRC_IN);
                            }
                        });
                    }
                } else {
                    modulesController.getMap().updateInterNetStatus(false);
                    if (!online_text.getText().equals(modulesController.getContext().getResources().getString(R.string.status_bar_offline_status))) {
                        modulesController.getMainThreadHandler().post(() -> {
                            if (online_text != null) {
                                online_text.setText(modulesController.getContext().getResources().getString(R.string.status_bar_offline_status));
                                online_icon.setImageResource(R.drawable.main_status_bar_icon_connectivity);
                                online_icon.setColorFilter(ContextCompat.getColor(modulesController.getContext(),
                                        R.color.gps_icon_red), PorterDuff.Mode.SRC_IN);
                            }
                        });
                    }
                }
            }
        }
        // Requeues with 3000, so ticks run back-to-back with that gap rather than at fixed times;
        // the new handle replaces the one cancelled at the top.
        FiveSecondsActions = modulesController.runMultiThread(this::fiveSecondsActions, 3000);
    }

    /**
     * Queued from fiveSecondsActions; it clears its own handle state and returns early when there
     * is no connection.
     */
    private void postResumeUpdatesCheck() {
        if (CheckForUpdates != null) {
            if (!CheckForUpdates.isCancelled() && !CheckForUpdates.isDone()) {
                CheckForUpdates.cancel(false);
            }
        }

        if (!CheckInternetStatus.isConnected(modulesController.getContext())) {
            return;
        }
    }

    /**
     * Creates the notification manager on first use; onDestroy sets the field back to null, so a
     * later call would create a fresh instance.
     */
    public NotificationManagerForMainActivity getNotificationMainActivity() {
        if (notificationMainActivity == null) {
            notificationMainActivity = new NotificationManagerForMainActivity(modulesController, modulesController.getContext());
        }
        return notificationMainActivity;
    }

    /**
     * With a connection, a held configuration or system update notice is re-shown first, in that
     * order; only when neither is held does it run a fresh update check and reset the four-hour
     * timer. Without a connection it shows a toast.
     */
    public void checkUpdateNow() {
        if (modulesController != null) {
            if (CheckInternetStatus.isConnected(modulesController.getContext())) {
                // Each pair of text and notification must both be non-null for that notice to be
                // re-shown; otherwise the next option is tried.
                if (notificationMainActivity != null && (getNotificationMainActivity().getTextConfiguration() != null &&
                        getNotificationMainActivity().getNotificationConfiguration() != null)) {
                    getNotificationMainActivity().notifyUpdate(getNotificationMainActivity().getTextConfiguration(), getNotificationMainActivity().getNotificationConfiguration(), true);
                } else if (notificationMainActivity != null && (getNotificationMainActivity().getTextSystem() != null &&
                        getNotificationMainActivity().getNotificationSystem() != null)) {
                    getNotificationMainActivity().notifyUpdate(getNotificationMainActivity().getTextSystem(), getNotificationMainActivity().getNotificationSystem(), true);
                } else {
                    // Recording the time here means the periodic check in fiveSecondsActions is
                    // deferred for another four hours after a manual check.
                    dmd2UpdateCheckedTime = System.currentTimeMillis();

                    AppsUpdate appsUpdate = new AppsUpdate();
                    appsUpdate.checkForDMD2Update(modulesController, true);
                }
            } else {
                Toast.makeText(modulesController.getContext(),
                        modulesController.getContext().getString(R.string.connect_to_internet), Toast.LENGTH_SHORT).show();
            }
        }
    }


    public void checkTPMSstate() {
        if (modulesController != null) {
            // Runs the preference reads and listener changes on a background thread; the setters
            // it calls post their view changes to the main thread themselves.
            modulesController.runMultiThread(() -> {
                if (!modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("tpms_show_on_status_bar", false) &&
                        !modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("tpms_enable_alarms", false)) {
                    modulesController.getTpmSmanager().removeListener(this);
                } else {
                    modulesController.getTpmSmanager().addListener(this);
                    // Placeholders are only shown before the first sensor update, so they never
                    // overwrite real readings on later resumes.
                    if (!gotSensors && modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("tpms_show_on_status_bar", false)) {
                        //No sensor data yet, show placeholders
                        if (modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_replace_element", "connection").equals("connection")) {
                            setOnlineIcon(0.9f, R.drawable.tpms_good_icon);
                            setOnlineText(" - - ");
                        } else if (modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_replace_element", "connection").equals("memory")) {
                            setMemoryIcon(0.9f, R.drawable.tpms_good_icon);
                            setMemoryText(" - - ");
                        }
                    }
                }
            });
        }
    }


    /**
     * Handles one sensor reading: records whether its wheel is low, redraws the combined pressure
     * text in the element TPMS replaces, and raises or clears the low-pressure or leak alert.
     */
    @Override
    public void updateSensor(TpmsSensor sensor) {
        // Set before the controller check, so even an early update suppresses the placeholders in
        // checkTPMSstate.
        gotSensors = true;
        if (modulesController == null) {
            return;
        }

        // These flags are updated whether or not the status-bar display is enabled, because the
        // alarm logic below depends on them.
        String slot = sensor.getSlot();
        if (slot.equals("bike_front") || slot.equals("car_front_left")) {
            s1isBad = sensor.isPressureLow();
        } else if (slot.equals("bike_rear") || slot.equals("car_front_right")) {
            s2isBad = sensor.isPressureLow();
        } else if (slot.equals("car_rear_left")) {
            s3isBad = sensor.isPressureLow();
        } else if (slot.equals("car_rear_right")) {
            s4isBad = sensor.isPressureLow();
        }

        // Bike readings produce text like "F 2.3 " + "- R 2.1 " = "F 2.3 - R 2.1 "; car readings
        // produce "2.3" + "-2.4" + "-2.2" + "-2.1" = "2.3-2.4-2.2-2.1". Positions not yet reported
        // contribute "".
        if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("tpms_show_on_status_bar", false)) {
            //Parse together the elements.
            if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("bike_front")) {
                sensorTextA = "F " + sensor.getPressureTextNoUnit() + " ";  //Blank space to separate
                s1isBad = sensor.isPressureLow();
            } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("bike_rear")) {
                sensorTextB = "- R " + sensor.getPressureTextNoUnit() + " ";  //Blank space to separate
                s2isBad = sensor.isPressureLow();
            } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("car_front_left")) {
                sensorTextA = sensor.getPressureTextNoUnit();
                s1isBad = sensor.isPressureLow();
            } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("car_front_right")) {
                sensorTextB = "-" + sensor.getPressureTextNoUnit();
                s2isBad = sensor.isPressureLow();
            } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("car_rear_left")) {
                sensorTextC = "-" + sensor.getPressureTextNoUnit();
                s3isBad = sensor.isPressureLow();
            } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("car_rear_right")) {
                sensorTextD = "-" + sensor.getPressureTextNoUnit();
                s4isBad = sensor.isPressureLow();
            }
            if (modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_replace_element", "connection").equals("connection")) {
                // The icon reflects only the sensor in this update, so it turns good again as soon
                // as any sensor reports normal pressure, even if another is still low.
                setOnlineText(sensorTextA + sensorTextB + sensorTextC + sensorTextD);
                //Set the icon
                if (sensor.isPressureLow()) {
                    //Red Icon
                    setOnlineIcon(0.9f, R.drawable.tpms_bad_icon);
                } else {
                    //Normal Icon
                    setOnlineIcon(0.9f, R.drawable.tpms_good_icon);
                }
            } else if (modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_replace_element", "connection").equals("memory")) {
                setMemoryText(sensorTextA + sensorTextB + sensorTextC + sensorTextD);
                //Set the icon
                if (sensor.isPressureLow()) {
                    //Red Icon
                    setMemoryIcon(0.9f, R.drawable.tpms_bad_icon);
                } else {
                    //Normal Icon
                    setMemoryIcon(0.9f, R.drawable.tpms_good_icon);
                }
            } else if (modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_replace_element", "connection").equals("clock")) {
                // In landscape the clock line gets a "TPMS - " prefix; the second clock line
                // always shows just the joined values.
                if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    setClockText("TPMS - " + sensorTextA + sensorTextB + sensorTextC + sensorTextD);
                } else {
                    setClockText(sensorTextA + sensorTextB + sensorTextC + sensorTextD);
                }
                if (clock_text2 != null) {
                    setClockText2(sensorTextA + sensorTextB + sensorTextC + sensorTextD);
                }

            }
        }


        // Alarms are evaluated only when this update's sensor is low; a normal reading can only
        // clear the alert, and only if no tracked position is still flagged.
        if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("tpms_enable_alarms", false)) {
            //Got TPMS Sensor, check if we got to the warning levels
            if (sensor.isPressureLow()) {
                if (!tpmsAlarmShown) {
                    //Show the low pressure alarm when a tracked sensor is low
                    if (s1isBad || s2isBad || (modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_mode", "two_wheels").equals("four_wheels") && (s3isBad || s4isBad))) {
                        // The border blinks without a new tint here, so it keeps whatever colour
                        // blinkWarningBorder last set.
                        if (warning_border != null) {
                            modulesController.getMainThreadHandler().post(() -> {
                                Animate.blinkViewAndHide(warning_border);
                            });
                        }
                        // The message names the tyre from the slot and adds the reading with its
                        // unit; an unrecognised slot leaves this part empty.
                        String text = "";
                        if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("bike_front")) {
                            text = modulesController.getContext().getString(R.string.tpms_warning_low_pressure_front_tyre) + " " + sensor.getPressureTextNoUnit() + " " + sensor.getUnit();
                        } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("bike_rear")) {
                            text = modulesController.getContext().getString(R.string.tpms_warning_low_pressure_rear_tyre) + " " + sensor.getPressureTextNoUnit() + " " + sensor.getUnit();
                        } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("car_front_left")) {
                            text = modulesController.getContext().getString(R.string.tpms_warning_low_pressure_front_left_tyre) + " " + sensor.getPressureTextNoUnit() + " " + sensor.getUnit();
                        } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("car_front_right")) {
                            text = modulesController.getContext().getString(R.string.tpms_warning_low_pressure_front_right_tyre) + " " + sensor.getPressureTextNoUnit() + " " + sensor.getUnit();
                        } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("car_rear_left")) {
                            text = modulesController.getContext().getString(R.string.tpms_warning_low_pressure_rear_left_tyre) + " " + sensor.getPressureTextNoUnit() + " " + sensor.getUnit();
                        } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("car_rear_right")) {
                            text = modulesController.getContext().getString(R.string.tpms_warning_low_pressure_rear_right_tyre) + " " + sensor.getPressureTextNoUnit() + " " + sensor.getUnit();
                        }
                        String finalText = text;
                        modulesController.getMainThreadHandler().post(() -> {
                            // tpmsAlarmShown takes the alert call's return value and is assigned
                            // on the main thread once the post runs, so updates arriving before
                            // then can raise another alert.
                            tpmsAlarmShown = getNotificationMainActivity().showNotificationAlert("alert", R.drawable.tpms_bad_icon,
                                    modulesController.getContext().getString(R.string.tpms_warning_low_pressure_title),
                                    modulesController.getContext().getString(R.string.tpms_warning_low_pressure_message) + "\n" + finalText,
                                    modulesController.getContext().getString(R.string.home_widget_tpms_title_long));
                        });
                    } else if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("tpms_enable_leak_alarm", false)) {
                        // The leak alert is only considered when the low-pressure branch did not
                        // match, meaning no tracked position is flagged; it needs both the leak
                        // preference and the sensor's own leak state.
                        if (sensor.gotLeak()) {
                            if (warning_border != null) {
                                modulesController.getMainThreadHandler().post(() -> {
                                    Animate.blinkViewAndHide(warning_border);
                                });
                            }
                            String text = "";
                            if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("bike_front")) {
                                text = modulesController.getContext().getString(R.string.tpms_warning_low_pressure_front_tyre) + " " + sensor.getPressureTextNoUnit() + " " + sensor.getUnit();
                            } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("bike_rear")) {
                                text = modulesController.getContext().getString(R.string.tpms_warning_low_pressure_rear_tyre) + " " + sensor.getPressureTextNoUnit() + " " + sensor.getUnit();
                            } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("car_front_left")) {
                                text = modulesController.getContext().getString(R.string.tpms_warning_low_pressure_front_left_tyre) + " " + sensor.getPressureTextNoUnit() + " " + sensor.getUnit();
                            } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("car_front_right")) {
                                text = modulesController.getContext().getString(R.string.tpms_warning_low_pressure_front_right_tyre) + " " + sensor.getPressureTextNoUnit() + " " + sensor.getUnit();
                            } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("car_rear_left")) {
                                text = modulesController.getContext().getString(R.string.tpms_warning_low_pressure_rear_left_tyre) + " " + sensor.getPressureTextNoUnit() + " " + sensor.getUnit();
                            } else if (!sensor.getSlot().isEmpty() && sensor.getSlot().equals("car_rear_right")) {
                                text = modulesController.getContext().getString(R.string.tpms_warning_low_pressure_rear_right_tyre) + " " + sensor.getPressureTextNoUnit() + " " + sensor.getUnit();
                            }
                            String finalText = text;
                            modulesController.getMainThreadHandler().post(() -> {
                                tpmsAlarmShown = getNotificationMainActivity().showNotificationAlert("alert", R.drawable.tpms_bad_icon,
                                        modulesController.getContext().getString(R.string.tpms_warning_possible_leak_title),
                                        modulesController.getContext().getString(R.string.tpms_warning_possible_leak_message) + "\n" + finalText,
                                        modulesController.getContext().getString(R.string.home_widget_tpms_title_long));
                            });
                        }
                    }
                }
            } else if (!s1isBad && !s2isBad && !(modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_mode", "two_wheels").equals("four_wheels") && (s3isBad || s4isBad))) {
                // Resets the alert state so the next low reading can raise an alert again, and
                // clears the shown notification.
                tpmsAlarmShown = false;
                modulesController.getMainThreadHandler().post(() -> {
                    getNotificationMainActivity().clearNotification();
                });
            }
        }
    }

    /**
     * Clears all per-wheel text and flags and the alert, then shows "--" in whichever element TPMS
     * replaces.
     */
    @Override
    public void resetAll() {
        if (modulesController == null) {
            return;
        }
        sensorTextA = "";
        sensorTextB = "";
        sensorTextC = "";
        sensorTextD = "";
        tpmsAlarmShown = false;
        s1isBad = false;
        s2isBad = false;
        s3isBad = false;
        s4isBad = false;
        // The notification manager is used inside the posted task, so it may be created lazily on
        // the main thread if it does not exist yet.
        modulesController.getMainThreadHandler().post(() -> {
            getNotificationMainActivity().clearNotification();
        });

        if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("tpms_show_on_status_bar", false)) {
            if (modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_replace_element", "connection").equals("connection")) {
                setOnlineText("--");
                setOnlineIcon(0.9f, R.drawable.tpms_good_icon);
            } else if (modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_replace_element", "connection").equals("memory")) {
                setMemoryText("--");
                setMemoryIcon(0.9f, R.drawable.tpms_good_icon);
            } else if (modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_replace_element", "connection").equals("clock")) {
                setClockText("TPMS -- ");
                setClockText2("TPMS -- ");
            }
        }
    }


    /**
     * Shows the accuracy text with the age of the previous fix and tints the GPS icon green. The
     * medium and bad variants below follow the same steps and differ only in colour and mode
     * number.
     */
    @Override
    public void notifyAccuracyGood(String accuracyText) {
        if (modulesController == null) {
            return;
        }

        // If the previous accuracy task has not finished, this callback is dropped rather than
        // queued; the next callback will refresh the display.
        if (setAccuracy == null || setAccuracy.isDone()) {
            setAccuracy = modulesController.runSingleThread(() -> {
                if (gps_text != null) {
                    // Stored so fiveSecondsActions can rebuild the label when updates stop.
                    lastAccText = accuracyText;
                    //Get the last time the location was updated
                    int locationTimeOut = -1;
                    if (lastLocationUpdate != 0) {
                        locationTimeOut = (int) ((System.currentTimeMillis() - lastLocationUpdate) / 1000);
                    }
                    String timeOutText = "";
                    if (locationTimeOut > -1) {
                        if (locationTimeOut == 0) {
                            locationTimeOut = 1;
                        }
                        if (locationTimeOut > 60) {
                            timeOutText = " " + (locationTimeOut / 60) + "min";
                        } else {
                            timeOutText = " " + locationTimeOut + "s";
                        }
                    }
                    // The age is measured from the previous callback before this timestamp is
                    // updated, so the suffix shows the gap between fixes; for example, fixes 2 s
                    // apart display " 2s". The very first callback has no suffix.
                    lastLocationUpdate = System.currentTimeMillis();
                    if (!timeOutText.isEmpty()) {
                        if (!gps_text.getText().equals(accuracyText + timeOutText)) {
                            String finalTimeOutText = timeOutText;
                            modulesController.getMainThreadHandler().post(() -> {
                                gps_text.setText(accuracyText + finalTimeOutText);
                            });
                        }
                    } else {
                        if (!gps_text.getText().equals(accuracyText)) {
                            modulesController.getMainThreadHandler().post(() -> {
                                gps_text.setText(accuracyText);
                            });

                        }
                    }

                }

                if (gps_icon != null) {
                    // Mode 1 is green; the filter is posted only when switching from another mode.
                    if (lastAccuracyMode != 1) {
                        lastAccuracyMode = 1;
                        modulesController.getMainThreadHandler().post(() -> {
                            gps_icon.setColorFilter(ContextCompat.getColor(modulesController.getContext(),
                                    R.color.gps_icon_green), PorterDuff.Mode.SRC_IN);
                        });
                    }
                }
            });
        }

    }

    /**
     * Same flow as notifyAccuracyGood, but the icon is tinted yellow and mode 2 is recorded.
     */
    @Override
    public void notifyAccuracyMedium(String accuracyText) {
        if (modulesController == null) {
            return;
        }

        if (setAccuracy == null || setAccuracy.isDone()) {
            setAccuracy = modulesController.runSingleThread(() -> {
                if (gps_text != null) {

                    lastAccText = accuracyText;
                    //Get the last time the location was updated
                    int locationTimeOut = -1;
                    if (lastLocationUpdate != 0) {
                        locationTimeOut = (int) ((System.currentTimeMillis() - lastLocationUpdate) / 1000);
                    }

                    String timeOutText = "";
                    if (locationTimeOut > -1) {
                        if (locationTimeOut == 0) {
                            locationTimeOut = 1;
                        }
                        if (locationTimeOut > 60) {
                            timeOutText = " " + (locationTimeOut / 60) + "min";
                        } else {
                            timeOutText = " " + locationTimeOut + "s";
                        }
                    }
                    lastLocationUpdate = System.currentTimeMillis();
                    if (!timeOutText.isEmpty()) {
                        if (!gps_text.getText().equals(accuracyText + timeOutText)) {
                            String finalTimeOutText = timeOutText;
                            modulesController.getMainThreadHandler().post(() -> {
                                gps_text.setText(accuracyText + finalTimeOutText);
                            });
                        }
                    } else {
                        if (!gps_text.getText().equals(accuracyText)) {
                            modulesController.getMainThreadHandler().post(() -> {
                                gps_text.setText(accuracyText);
                            });
                        }
                    }
                }

                if (gps_icon != null) {
                    if (lastAccuracyMode != 2) {
                        lastAccuracyMode = 2;
                        modulesController.getMainThreadHandler().post(() -> {
                            gps_icon.setColorFilter(ContextCompat.getColor(modulesController.getContext(),
                                    R.color.gps_icon_yellow), PorterDuff.Mode.SRC_IN);
                        });
                    }
                }
            });
        }

    }

    /**
     * Same flow as notifyAccuracyGood, but the icon is tinted red and mode 3 is recorded.
     */
    @Override
    public void notifyAccuracyBad(String accuracyText) {
        if (modulesController == null) {
            return;
        }

        if (setAccuracy == null || setAccuracy.isDone()) {
            setAccuracy = modulesController.runSingleThread(() -> {
                if (gps_text != null) {
                    lastAccText = accuracyText;
                    //Get the last time the location was updated
                    int locationTimeOut = -1;
                    if (lastLocationUpdate != 0) {
                        locationTimeOut = (int) ((System.currentTimeMillis() - lastLocationUpdate) / 1000);
                    }

                    String timeOutText = "";
                    if (locationTimeOut > -1) {
                        if (locationTimeOut == 0) {
                            locationTimeOut = 1;
                        }
                        if (locationTimeOut > 60) {
                            timeOutText = " " + (locationTimeOut / 60) + "min";
                        } else {
                            timeOutText = " " + locationTimeOut + "s";
                        }
                    }
                    lastLocationUpdate = System.currentTimeMillis();
                    if (!timeOutText.isEmpty()) {
                        if (!gps_text.getText().equals(accuracyText + timeOutText)) {
                            String finalTimeOutText = timeOutText;
                            modulesController.getMainThreadHandler().post(() -> {
                                gps_text.setText(accuracyText + finalTimeOutText);
                            });
                        }
                    } else {
                        if (!gps_text.getText().equals(accuracyText)) {
                            modulesController.getMainThreadHandler().post(() -> {
                                gps_text.setText(accuracyText);
                            });
                        }
                    }
                }

                if (gps_icon != null) {
                    if (lastAccuracyMode != 3) {
                        lastAccuracyMode = 3;
                        modulesController.getMainThreadHandler().post(() -> {
                            gps_icon.setColorFilter(ContextCompat.getColor(modulesController.getContext(),
                                    R.color.gps_icon_red), PorterDuff.Mode.SRC_IN);
                        });
                    }
                }
            });
        }

    }

    /**
     * Shows "No Fix" and tints the icon red as mode 4; lastLocationUpdate is left unchanged, so
     * the stale-age check in fiveSecondsActions may later add an age suffix to "No Fix".
     */
    @Override
    public void notifyNoGpsFix() {
        if (modulesController == null) {
            return;
        }

        if (setAccuracy == null || setAccuracy.isDone()) {
            setAccuracy = modulesController.runSingleThread(() -> {
                if (gps_text != null) {
                    // Also stored as the base text, so any age suffix added later is appended to
                    // "No Fix".
                    lastAccText = "No Fix";
                    if (!gps_text.getText().equals("No Fix")) {
                        modulesController.getMainThreadHandler().post(() -> {
                            gps_text.setText("No Fix");
                        });
                    }
                }
                if (gps_icon != null) {
                    if (lastAccuracyMode != 4) {
                        lastAccuracyMode = 4;
                        modulesController.getMainThreadHandler().post(() -> {
                            gps_icon.setColorFilter(ContextCompat.getColor(modulesController.getContext(),
                                    R.color.gps_icon_red), PorterDuff.Mode.SRC_IN);
                        });
                    }
                }
            });
        }
    }

    /**
     * Opens a two-button dialog offering to go to the system location settings; it is ignored
     * while the controller is not resumed.
     */
    @Override
    public void notifyGPSdisabled() {
        // Resumed state is checked here and again inside the posted task, because the screen may
        // pause between the post and its execution.
        if (modulesController == null || !modulesController.isResumed()) {
            return;
        }

        modulesController.getMainThreadHandler().post(() -> {

            if (modulesController == null || !modulesController.isResumed() || modulesController.getContext() == null) {
                return;
            }
            // Closes any dialog still open, so repeated callbacks leave only one dialog stored in
            // noGPSError.
            if (noGPSError != null) {
                noGPSError.close();
                noGPSError = null;
            }
            dialogOutput dialogOutput = choice -> {
                if (noGPSError != null) {
                    noGPSError.close();
                    noGPSError = null;
                }
                // The choice is compared with the localised "enable" label, so the settings screen
                // only opens when that button was pressed; any other choice just closes the
                // dialog.
                if (choice.equals(modulesController.getContext().getString(R.string.enable))) {
                    Intent enableGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    modulesController.getContext().startActivity(enableGPS);
                }
            };
            // The dialog handle is stored so the callback above and onDestroy can close it.
            noGPSError = modulesController.getDialogManager().twoButtonDialog(dialogOutput,
                    modulesController.getContext().getString(R.string.gps_disabled_error),
                    modulesController.getContext().getString(R.string.gps_disabled_error_message),
                    modulesController.getContext().getString(R.string.enable),
                    modulesController.getContext().getString(R.string.cancel),
                    AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_warning),
                    true);
        });


    }


    /**
     * Changes visibility directly instead of posting, so it must be called on the main thread; the
     * static map flag is kept in step with the bar.
     */
    public void setTopStatusBarVisible(boolean show) {
        if (top_bar != null) {
            if (show) {
                top_bar.setVisibility(View.VISIBLE);
                // Mirrors the bar's visibility into a static flag held by MapInstance.
                MapInstance.TOP_STATUS_BAR_VISIBLE = true;
            } else {
                top_bar.setVisibility(View.GONE);
                MapInstance.TOP_STATUS_BAR_VISIBLE = false;
            }
        }
    }


    /**
     * Releases the LED helper, the dialog, the background tasks, the TPMS listener and the
     * notification manager, then drops cached references.
     */
    public void onDestroy() {
        if (ledBlink != null) {
            ledBlink.safeClose();
        }
        if (ledBlink != null) {
            ledBlink = null;
        }
        if (noGPSError != null) {
            noGPSError.close();
            noGPSError = null;
        }
        // Cancels all three futures with interruption and sets stopTimers, so no tick requeues
        // itself after destruction.
        stopTimersAndTasks();
        if (modulesController != null) {
            // Listener removal and notification cleanup are wrapped in try blocks whose exceptions
            // are ignored, so a failure in one does not stop the rest of the teardown.
            try {
                modulesController.getTpmSmanager().removeListener(this);
            } catch (Exception ignored) {
            }
            if (notificationMainActivity != null) {
                try {
                    notificationMainActivity.clearNotification();
                    notificationMainActivity.onDestroy();
                } catch (Exception ignored) {
                }
            }
        }
        // Clearing these forces a fresh BatteryManager lookup and a fresh notification manager if
        // this object is used again.
        batteryManager = null;
        notificationMainActivity = null;
    }
}
