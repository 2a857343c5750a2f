/*
 * Turns remote-controller broadcasts, joystick strings and platform Bluetooth key events into
 * actions on the launcher's bottom menu, dialogs, map, roadbook, home and apps screens, and
 * forwards vehicle sensor broadcasts to the OBD, barometer and tyre-pressure listeners. A
 * broadcast is received on a handler thread (or the main thread below API 33). The event is then
 * queued on a single-thread scheduler as onKeyDown or onKeyUp. Those methods choose a target and
 * map the key code to a function name through preference lookups. Long presses of the two menu
 * keys and auto-repeat of map and roadbook keys run as delayed one-shot tasks on two more
 * schedulers. The expected call order is construct, then onResume and onPause as often as needed,
 * and onDestroy last.
 */
package com.renvaren.dmd2launcher.RemoteController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;

import com.renvaren.dmd2launcher.Libs.TPMS.TpmsSensor;
import com.renvaren.dmd2launcher.Libs.TPMS.tpmsListener;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.BaroListener;
import com.renvaren.dmd2launcher.Menu.MenuEntry;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.RemoteController.ControllerSettings.ControllerHomeSettings;
import com.renvaren.dmd2launcher.RemoteController.ControllerSettings.ControllerMapSettings;
import com.renvaren.dmd2launcher.RemoteController.ControllerSettings.ControllerRoadbookSettings;
import com.renvaren.dmd2launcher.Roadbook.Roadbook;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds all key-handling state (held key, repeat chain, long-press timer, menu focus, joystick
 * hold), shared by the receiver threads and the three scheduler threads.
 */
public class RemoteControllerManager {

    /**
     * Each is a one-thread ScheduledThreadPoolExecutor, so tasks on the same scheduler run one at
     * a time in submission order. Key handling runs on quickScheduler; long-press checks and
     * repeat ticks each get their own thread instead of queuing behind key events.
     */
    private final ScheduledExecutorService quickScheduler, longPressScheduler, repeatScheduler;

    /**
     * Any Throwable from r is caught and logged under the DMD2 tag. Callers never read the
     * returned future, so an exception would otherwise go unseen. Returns null instead of
     * scheduling once the scheduler has been shut down in onDestroy, so later events are dropped.
     */
    private ScheduledFuture<?> runInScheduleThread(Runnable r, int delay){
        // After shutdown, schedule() on a ScheduledThreadPoolExecutor with the default policy
        // throws RejectedExecutionException; this check avoids that.
        if (!quickScheduler.isTerminated() && !quickScheduler.isShutdown()) {
            return quickScheduler.schedule(() -> {
                try {
                    r.run();
                } catch (Throwable e) {
                    Log.v("DMD2", "Remote Controller Thread 2 Exception: " + e.getMessage());
                    StringBuilder trace = new StringBuilder(e.getMessage() + "\n");
                    for (StackTraceElement el : e.getStackTrace()) {
                        trace.append(el.toString()).append("\n");
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        } else
            return null;
    }

    /**
     * Same wrapper for longPressScheduler. onKeyDown keeps the returned future in keyLongPress so
     * that a key-up, a new key-down or onPause can cancel the pending check.
     */
    private ScheduledFuture<?> checkLongPress(Runnable r, int delay){
        if (!longPressScheduler.isTerminated() && !longPressScheduler.isShutdown()) {
            return longPressScheduler.schedule(() -> {
                try {
                    r.run();
                } catch (Throwable e) {
                    Log.v("DMD2", "Remote Controller Thread 1 Exception: " + e.getMessage());
                    StringBuilder trace = new StringBuilder(e.getMessage() + "\n");
                    for (StackTraceElement el : e.getStackTrace()) {
                        trace.append(el.toString()).append("\n");
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
        else
            return null;
    }

    /**
     * Same wrapper for repeatScheduler. checkKeyRepeat schedules the next tick through this
     * method, so a held key produces a chain of one-shot tasks rather than one fixed-rate task.
     */
    private ScheduledFuture<?> checkRepeat(Runnable r, int delay){
        if (!repeatScheduler.isTerminated() && !repeatScheduler.isShutdown()) {
            return repeatScheduler.schedule(() -> {
                try {
                    r.run();
                } catch (Throwable e) {
                    Log.v("DMD2", "Remote Controller Thread 3 Exception: " + e.getMessage());
                    StringBuilder trace = new StringBuilder(e.getMessage() + "\n");
                    for (StackTraceElement el : e.getStackTrace()) {
                        trace.append(el.toString()).append("\n");
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
        else
            return null;
    }

    /**
     * Created lazily by the two getters and quit and nulled in onPause. On API 33 and up, the two
     * receivers run on these loopers.
     */
    private HandlerThread mHandlerThread, mHandlerThreadSensor;
    private Handler mHandler, mHandlerSensor;

    private final ModulesController modulesController;

    /**
     * Starts the thread on first use. Because onPause nulls both fields, the next call from
     * onResume builds a fresh thread and handler.
     */
    public Handler getHandlerThread(){
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("RemoteControllerHandlerThread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        return mHandler;
    }

    /**
     * Same lazy creation for the sensor receiver's thread.
     */
    public Handler getSensorHandlerThread(){
        if (mHandlerThreadSensor == null) {
            mHandlerThreadSensor = new HandlerThread("SensorHandlerThread");
            mHandlerThreadSensor.start();
            mHandlerSensor = new Handler(mHandlerThreadSensor.getLooper());
        }

        return mHandlerSensor;
    }

    /**
     * The cached sensors are reused across broadcasts, and only pressure, temperature and unit are
     * updated each time. lastAmbientTemp is shared by the amb_temp branch, which writes it, and
     * both tpms branches, which read it.
     */
    private TpmsSensor frontSensor = null, rearSensor = null;
    private double frontLowPressure = 0, rearLowPressure = 0;
    private int lastAmbientTemp = 0;
    /**
     * Handles each extra independently, so one intent may carry several readings. Every branch is
     * skipped unless modulesController is resumed.
     */
    private final BroadcastReceiver bmwSensorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null && intent.getAction().equals("com.renvaren.wireddevices.sensor")){
                // The BMW logo is set on every sensor broadcast once the OBD view exists, whatever
                // extras the intent holds.
                if(modulesController != null && modulesController.isResumed() && modulesController.obdviewCreated) {
                    modulesController.getOBD().setBMWLogo();
                }

                if(intent.hasExtra("gear") && modulesController != null && modulesController.isResumed()) {
                    int gear = intent.getIntExtra("gear",0);
                    modulesController.getObdServiceManager().sendBMWGear(gear);
                }

                if(intent.hasExtra("rpm") && modulesController != null && modulesController.isResumed()) {
                    int rpm = intent.getIntExtra("rpm",0);
                    modulesController.getObdServiceManager().sendRPM(rpm);
                }

                if(intent.hasExtra("engine_temp") && modulesController != null && modulesController.isResumed()) {
                    int temp = intent.getIntExtra("engine_temp",0);
                    modulesController.getObdServiceManager().sendCoolantTemp(temp);
                }

                // The raw reading is stored before the range check, so the tpms branches see it
                // even when it is out of range.
                if(intent.hasExtra("amb_temp") && modulesController != null && modulesController.isResumed()) {
                    lastAmbientTemp = intent.getIntExtra("amb_temp",0);
                    // Only values strictly between -45 and 60 reach the barometer listeners and
                    // the OBD manager. For example, 60 and -45 are stored but not forwarded.
                    if(lastAmbientTemp>-45 && lastAmbientTemp <60){
                        if(modulesController.getLocationDMD() != null && !modulesController.getLocationDMD().getBaroListeners().isEmpty()) {
                            for(BaroListener l : modulesController.getLocationDMD().getBaroListeners())
                                l.notifyAmbientTemperature(lastAmbientTemp, true);
                        }
                        modulesController.getObdServiceManager().sendBMWAmbTemp(lastAmbientTemp);

                    }
                }

                if(intent.hasExtra("tpms_front") && modulesController != null && modulesController.isResumed()) {
                   // A stored ambient value above 60 is replaced by 0 before it is given to the
                   // sensor. For example, amb_temp 75 followed by tpms_front gives the sensor
                   // temperature 0, while exactly 60 is passed through.
                   if(lastAmbientTemp > 60) lastAmbientTemp = 0;
                   float presF = intent.getFloatExtra("tpms_front", 0f);
                   // This is an exact float comparison: only a reading equal to 5.1f is replaced
                   // with -1.0f before it reaches the sensor.
                   if(presF == 5.1f) presF = -1.0f;
                   double lowPressure = 0;
                   try {
                       // The threshold is stored as a string. A missing key parses "0", and a
                       // parse failure leaves lowPressure at 0.
                       lowPressure = Double.parseDouble(modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_front_low_pressure_value", "0"));
                   }
                   catch (Exception e){}

                   // The sensor is rebuilt on the first reading or when the configured threshold
                   // differs from the cached one. Otherwise the same instance is reused.
                   if(frontSensor == null || lowPressure != frontLowPressure){
                      frontLowPressure = lowPressure;
                      frontSensor = new TpmsSensor(R.drawable.dmd_tpms_model_1,"bmw_front",lastAmbientTemp,presF, 99,2401,"bike_front",modulesController.getPreferencesHelper().isUsePsi(), lowPressure, "");
                   }

                   // The psi preference is re-read on every reading, so a unit change applies
                   // without rebuilding the sensor.
                   frontSensor.setUsePsi(modulesController.getPreferencesHelper().isUsePsi());
                   frontSensor.setTemp(lastAmbientTemp);
                   frontSensor.setPressure(presF);

                    // Every non-null listener receives the same frontSensor instance.
                    if(!modulesController.getTpmSmanager().getListeners().isEmpty()){
                        for(tpmsListener l : modulesController.getTpmSmanager().getListeners()){
                            if(l != null)
                                l.updateSensor(frontSensor);
                        }
                    }
                }

                // Mirrors the front branch, using the rear preference key and the rear cached
                // sensor and threshold.
                if(intent.hasExtra("tpms_rear") && modulesController != null && modulesController.isResumed()) {
                    if(lastAmbientTemp > 60) lastAmbientTemp = 0;
                    float presR = intent.getFloatExtra("tpms_rear", 0f);
                    if(presR == 5.1f) presR = -1.0f;
                    double lowPressure = 0;
                    try {
                        lowPressure = Double.parseDouble(modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_rear_low_pressure_value", "0"));
                    }
                    catch (Exception e){}

                    if(rearSensor == null || lowPressure != rearLowPressure){
                        rearLowPressure = lowPressure;
                        rearSensor = new TpmsSensor(R.drawable.dmd_tpms_model_1,"bmw_rear",lastAmbientTemp,presR, 99,2401,"bike_rear",modulesController.getPreferencesHelper().isUsePsi(), lowPressure, "");
                    }
                    rearSensor.setUsePsi(modulesController.getPreferencesHelper().isUsePsi());
                    rearSensor.setTemp(lastAmbientTemp);
                    rearSensor.setPressure(presR);

                    if(!modulesController.getTpmSmanager().getListeners().isEmpty()){
                        for(tpmsListener l : modulesController.getTpmSmanager().getListeners()){
                            if(l != null)
                                l.updateSensor(rearSensor);
                        }
                    }
                }

                // Fuel level and the tb_position value are forwarded to the OBD manager unchanged.
                if(intent.hasExtra("fuel_level") && modulesController != null && modulesController.isResumed()) {
                    int level = intent.getIntExtra("fuel_level",0);
                    modulesController.getObdServiceManager().sendFuelLevel(level);
                }

                if(intent.hasExtra("tb_position") && modulesController != null && modulesController.isResumed()) {
                    int level = intent.getIntExtra("tb_position",0);
                    modulesController.getObdServiceManager().sendTbPosition(level);
                }
            }
        }
    };

    /**
     * GOT_GOOD_REMOTE is only ever set to true, by bluetoothKeyDown and bluetoothKeyUp.
     * gotBroadCast is set by the key receiver and cleared in onPause. While it is true, the
     * Bluetooth methods stop forwarding platform key events and leave handling to the broadcasts.
     */
    public volatile static boolean GOT_GOOD_REMOTE = true;
    public volatile static boolean gotBroadCast = false;
    /**
     * Checks four intent shapes in order: per-model down/up extras, "joy", "key_press" and
     * "key_release". Each becomes an onKeyDown or onKeyUp task on quickScheduler, so all key work
     * runs off the receiver thread and in arrival order.
     */
    private final BroadcastReceiver dmdPressReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null && intent.getAction().equals("com.renvaren.wireddevices.keypress")){
                // getAction also records remoteModel when a down-* extra is present.
                if(getAction(intent)){
                    if(isDown(intent)){
                        gotBroadCast = true;
                        // The key code is read from whichever extra getExtra found, for example
                        // "down-r2".
                        int key = intent.getIntExtra(getExtra(intent), 0);
                        runInScheduleThread(() -> onKeyDown(key, false), 0);
                    }else{
                        // Reaching here means getAction matched an up-* extra, and getExtra
                        // returns that same name.
                        int key = intent.getIntExtra(getExtra(intent), 0);
                        runInScheduleThread(() -> onKeyUp(key),0);
                    }
                }else if(intent.hasExtra("joy")){
                    final String joy = intent.getStringExtra("joy");
                    if(joy != null  && !joy.isEmpty() && intent.hasExtra("deviceName")){
                        String device = intent.getStringExtra("deviceName");
                        if(device != null && !device.isEmpty()){
                            // A device named "none" still updates the model checks below, but it
                            // does not mark the broadcast path as active.
                            if(!device.equals("none"))
                                gotBroadCast = true;

                            if(device.equals("Remote4")){
                                remoteModel = "r4";
                            }else if(device.equals("Remote2")){
                                remoteModel = "r2";
                            }
                        }
                    }
                    // While the bottom menu has focus, or outside the map view, joystick strings
                    // become arrow-key presses. This line calls getMenu and getSelectedView on the
                    // receiver thread.
                    if(bottomMenuIsFocus || modulesController.getMenu().getSelectedView().getViewType() != MenuEntry.menuViewType.map) {
                        if(joy != null && !joy.isEmpty()) {
                            runInScheduleThread(() -> processJoyAsRegular(joy),0);
                        }
                        return;
                    }

                    // On the map, the map's own processJoy handles the string first, using
                    // remoteModel. Only when it returns false does the string fall back to arrow
                    // keys.
                    if(joy != null  && !joy.isEmpty()){
                        runInScheduleThread(() -> {
                            boolean joyResult = modulesController.getMap().processJoy(joy, remoteModel);
                            if (!joyResult){
                                processJoyAsRegular(joy);
                            }
                        },0);
                    }
                }else if (intent.hasExtra("key_press")) {
                    // Without deviceName the key is dispatched as it is, and remoteModel is left
                    // unchanged.
                    int key = intent.getIntExtra("key_press", 0);
                    if(!intent.hasExtra("deviceName")) {
                        runInScheduleThread(() -> onKeyDown(key, false), 0);
                        return;
                    }
                    String device = intent.getStringExtra("deviceName");
                    Log.v("RemoteCheck", "Got a device: " + device + " with Key: " + key);
                    // A null or empty device name dispatches nothing for this press; the matching
                    // release branch behaves the same way.
                    if(device != null && !device.isEmpty()){
                        if(!device.equals("none"))
                            gotBroadCast = true;

                        // Known remote names set the model directly. gpio-keys is handled
                        // separately. Any other name goes to setModel, which leaves the model
                        // unchanged for names it does not list.
                        if(device.equals("Remote4")){
                            remoteModel = "r4";
                        }else if(device.equals("Remote2")){
                            remoteModel = "r2";
                        }else if(device.equals("r5")){
                            remoteModel = "r5";
                        }else if(device.equals("gpio-keys")){
                            // gpio side buttons are translated to the zoom in / zoom out pseudo keys
                            if(key == 136 || key == 168){
                                // 1688 and 1699 are the codes getKeyMap reports as "Zoom In" and
                                // "Zoom Out". Other gpio keys are dispatched raw at the end of
                                // this branch.
                                runInScheduleThread(() -> onKeyDown(1688, false), 0);
                                return;
                            }else if(key == 137 || key == 169){
                                runInScheduleThread(() -> onKeyDown(1699, false), 0);
                                return;
                            }
                            runInScheduleThread(() -> onKeyDown(key, false), 0);
                        }else
                            setModel(device);

                        // gpio-keys has already been dispatched above, so it is excluded here.
                        // Every other non-empty device name dispatches the raw key exactly once
                        // here.
                        if(!device.equals("gpio-keys"))
                            runInScheduleThread(() -> onKeyDown(key, false), 0);
                    }
                }else if (intent.hasExtra("key_release")) {
                    // Releases apply the same gpio translation as presses, so the key-up carries
                    // the same code as the key-down. onKeyUp only stops a zoom repeat when the
                    // code matches lastKeyRepeat, for example 1688.
                    int key = intent.getIntExtra("key_release", 0);
                    if(intent.hasExtra("deviceName")) {
                        String device = intent.getStringExtra("deviceName");
                        Log.v("RemoteCheck", "Got a device: " + device + " with Key: " + key);
                        if (device != null && !device.isEmpty()) {
                            if (!device.equals("gpio-keys")) {
                                runInScheduleThread(() -> onKeyUp(key), 0);
                                return;
                            }

                            if (key == 136 || key == 168) {
                                runInScheduleThread(() -> onKeyUp(1688), 0);
                                return;
                            }

                            if (key == 137 || key == 169) {
                                runInScheduleThread(() -> onKeyUp(1699), 0);
                                return;
                            }
                            runInScheduleThread(() -> onKeyUp(key), 0);
                        }
                    }else {
                        runInScheduleThread(() -> onKeyUp(key),0);
                    }
                }
            }
        }
    };

    /**
     * The three schedulers are ready immediately. The receivers are not registered until onResume.
     */
    public RemoteControllerManager(ModulesController modulesController) {
        this.modulesController = modulesController;
        quickScheduler = new ScheduledThreadPoolExecutor(1);
        longPressScheduler = new ScheduledThreadPoolExecutor(1);
        repeatScheduler = new ScheduledThreadPoolExecutor(1);

    }

    /**
     * From API 33 (TIRAMISU), the receivers are registered with RECEIVER_EXPORTED and delivered on
     * the two handler threads. Below that, the plain overload delivers them on the main thread.
     */
    public void onResume(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            modulesController.getContext().registerReceiver(dmdPressReceive, new IntentFilter("com.renvaren.wireddevices.keypress"), null, getHandlerThread(), Context.RECEIVER_EXPORTED);
            modulesController.getContext().registerReceiver(bmwSensorReceiver, new IntentFilter("com.renvaren.wireddevices.sensor"), null, getSensorHandlerThread(), Context.RECEIVER_EXPORTED);
        }
        else {
            modulesController.getContext().registerReceiver(dmdPressReceive, new IntentFilter("com.renvaren.wireddevices.keypress"));
            modulesController.getContext().registerReceiver(bmwSensorReceiver, new IntentFilter("com.renvaren.wireddevices.sensor"));
        }
    }

    /**
     * Clearing gotBroadCast lets bluetoothKeyDown and bluetoothKeyUp forward platform key events
     * again until the next broadcast arrives. Unregistering a receiver that is not registered
     * throws, which is why each call is wrapped.
     */
    public void onPause(){
        gotBroadCast = false;
        try {
            modulesController.getContext().unregisterReceiver(dmdPressReceive);
        } catch (Exception e) {
            //not needed
        }
        try {
            modulesController.getContext().unregisterReceiver(bmwSensorReceiver);
        } catch (Exception e) {
            //not needed
        }
        // cancel(false) stops a pending check without interrupting one that is already running.
        if(keyLongPress != null && !keyLongPress.isCancelled() && !keyLongPress.isDone()){
            keyLongPress.cancel(false);
        }
        if(keyRepeat != null && !keyRepeat.isCancelled() && !keyRepeat.isDone()){
            keyRepeat.cancel(false);
        }
        try {
            if (mHandler != null) {
                if (mHandlerThread != null && mHandlerThread.getLooper() != null) {
                    // Quitting the looper ends the HandlerThread. The fields are nulled below so
                    // that the getters create new threads on the next onResume.
                    mHandlerThread.getLooper().quit();
                    mHandler.removeCallbacks(mHandlerThread);
                }
                mHandler.removeCallbacksAndMessages(null);
            }
        }catch (Exception ignored){}
        mHandler = null;
        mHandlerThread = null;
        try {
            if (mHandlerSensor != null) {
                if (mHandlerThreadSensor != null && mHandlerThreadSensor.getLooper() != null) {
                    mHandlerThreadSensor.getLooper().quit();
                    mHandlerSensor.removeCallbacks(mHandlerThreadSensor);
                }
                mHandlerSensor.removeCallbacksAndMessages(null);
            }
        }catch (Exception ignored){}
        mHandlerSensor = null;
        mHandlerThreadSensor = null;
        // Without this reset, processJoyAsRegular would ignore every deflection after resume until
        // it saw a centred string.
        waitingJoyRelease = false;
        waitingLongPressRelease = false;
    }

    /**
     * After shutdown, the three schedule helpers return null, so later broadcasts and Bluetooth
     * keys are dropped. Nothing restarts the schedulers, so this must be the last lifecycle call.
     */
    public void onDestroy(){
        quickScheduler.shutdown();
        longPressScheduler.shutdown();
        repeatScheduler.shutdown();
    }

    /**
     * Always returns true. When a broadcast has been seen since the last onPause, the platform
     * event is not handled and only GOT_GOOD_REMOTE is set.
     */
    public boolean bluetoothKeyDown(int keyCode){
        Log.v("ControllerMap", "Got Broadcast: " + gotBroadCast);
        if(gotBroadCast){
            GOT_GOOD_REMOTE = true;
        }else
            runInScheduleThread(() -> onKeyDown(keyCode, false), 0);
        return true;
    }

    /**
     * Key-up counterpart with the same gotBroadCast gate, so presses and releases come from the
     * same source.
     */
    public boolean bluetoothKeyUp(int keyCode){
        if(gotBroadCast){
            GOT_GOOD_REMOTE = true;
        }else
            runInScheduleThread(() -> onKeyUp(keyCode), 0);
        return true;
    }

    /**
     * waitingJoyRelease is true from the first accepted deflection until a centred string arrives.
     * lastJoyKey holds the D-pad code that the centred string releases.
     */
    private volatile boolean waitingJoyRelease = false;
    private volatile int lastJoyKey = 0;

    /**
     * Treats any string containing a digit 2 to 5 as a deflection and sends one D-pad key-down
     * with isJoy true, so no auto-repeat starts. For example, "U3" sends onKeyDown(19, true),
     * which is KEYCODE_DPAD_UP. A following "U4" is ignored until a string with X0 or Y0 arrives,
     * and that string sends onKeyUp(19).
     */
    private void processJoyAsRegular(String joy){
        // The digit test comes before the centred test, so a string such as "X0Y3" counts as a
        // deflection, not a release.
        if(joy.contains("2") || joy.contains("3") || joy.contains("4") || joy.contains("5")){
            if(!waitingJoyRelease) {
                waitingJoyRelease = true;
                if(joy.contains("U2") || joy.contains("U3") || joy.contains("U4") || joy.contains("U5")) {
                    lastJoyKey = 19;
                    onKeyDown(19, true);
                }else if(joy.contains("D2") || joy.contains("D3") || joy.contains("D4") || joy.contains("D5")){
                    lastJoyKey = 20;
                    onKeyDown(20,true);
                }else if(joy.contains("L2") || joy.contains("L3") || joy.contains("L4") || joy.contains("L5")){
                    lastJoyKey = 21;
                    onKeyDown(21,true);
                }else if(joy.contains("R2") || joy.contains("R3") || joy.contains("R4") || joy.contains("R5")){
                    lastJoyKey = 22;
                    onKeyDown(22,true);
                }
            }
        }else if(joy.contains("X0Y0") || joy.contains("X0") || joy.contains("Y0")){
            waitingJoyRelease = false;
            onKeyUp(lastJoyKey);
        }
    }

    /**
     * Static so that the static getKeyName can read it. It stays empty until a model is seen, and
     * getKeyName then uses its default label.
     */
    private volatile static String remoteModel = "";

    /**
     * Maps the device names received in key_press broadcasts to model codes. An unlisted name
     * keeps the previous model.
     */
    private void setModel(String dev){
        switch (dev) {
            case "DMD-Remote1": remoteModel = "r1"; break;
            case "DMD-Remote2": remoteModel = "r2"; break;
            case "DMD-Remote3": remoteModel = "r3"; break;
            case "DMD-Remote4": remoteModel = "r4"; break;
            case "SilverFoxH1": remoteModel = "h1"; break;
            case "SilverFoxC1": remoteModel = "c1"; break;
            case "SilverFoxB8J": remoteModel = "b8j"; break;
            case "VAMW1": remoteModel = "r5"; break;
        }
    }

    /**
     * Labels a key code for the current model. For example, model "r3" with KEYCODE_DPAD_UP gives
     * "Switch Out", and model "" gives "Key Code: 19". "r5" has no entry, so it falls to the
     * default.
     */
    public static String getKeyName(int keyCode){
        switch (remoteModel){
            case "r1":
            case "r2":
            case "r4":
                // Case order inside a switch does not matter, so 137 still returns "Switch Out"
                // even though it follows default. Every path in this inner switch returns, so
                // control never falls into the "r3" case.
                switch (keyCode){
                    case KeyEvent.KEYCODE_DPAD_UP: return "Up";
                    case KeyEvent.KEYCODE_DPAD_RIGHT: return "Right";
                    case KeyEvent.KEYCODE_DPAD_DOWN: return "Down";
                    case KeyEvent.KEYCODE_DPAD_LEFT: return "Left";
                    case KeyEvent.KEYCODE_ENTER: return "Button 1";
                    case KeyEvent.KEYCODE_ESCAPE:
                        return "Button 2";
                    case 136: return "Switch In";
                    default: return "Key Code: " + keyCode;
                    case 137: return "Switch Out";
                }
            case "r3":
                switch (keyCode){
                    case KeyEvent.KEYCODE_DPAD_UP: return "Switch Out";
                    case KeyEvent.KEYCODE_DPAD_RIGHT: return "Button 2";
                    case KeyEvent.KEYCODE_DPAD_DOWN: return "Switch In";
                    case KeyEvent.KEYCODE_DPAD_LEFT: return "Button 3";
                    case KeyEvent.KEYCODE_ENTER: return "Button 1";
                    default: return "Key Code: " + keyCode;
                }
            case "c1":
            case "h1":
            case "b8j":
                switch (keyCode){
                    case KeyEvent.KEYCODE_DPAD_UP: return "Up";
                    case KeyEvent.KEYCODE_DPAD_RIGHT: return "Right";
                    case KeyEvent.KEYCODE_DPAD_DOWN: return "Down";
                    case KeyEvent.KEYCODE_DPAD_LEFT: return "Left";
                    case KeyEvent.KEYCODE_ENTER: return "Button 1";
                    case KeyEvent.KEYCODE_ESCAPE:
                    case 137:
                        return "Button 2";
                    case KeyEvent.KEYCODE_A:
                    case 136:
                        return "Button 3";
                    default: return "Key Code: " + keyCode;
                }
            default: return "Key Code: " + keyCode;
        }
    }

    /**
     * Returns true if any of the twelve per-model down-* or up-* extras is present. Only down-*
     * extras set remoteModel.
     */
    private boolean getAction(Intent intent){
        if(intent.hasExtra("down-r1")){
            remoteModel = "r1";
            return true;
        }else if(intent.hasExtra("down-r2")){
            remoteModel = "r2";
            return true;
        }else if(intent.hasExtra("down-r3")){
            remoteModel = "r3";
            return true;
        }else if(intent.hasExtra("down-h1")){
            remoteModel = "h1";
            return true;
        }else if(intent.hasExtra("down-c1")){
            remoteModel = "c1";
            return true;
        }else if(intent.hasExtra("down-r5")){
            remoteModel = "r5";
            return true;
        }

        else if(intent.hasExtra("up-r1")){
            return true;
        }else if(intent.hasExtra("up-r2")){
            return true;
        }else if(intent.hasExtra("up-r3")){
            return true;
        }else if(intent.hasExtra("up-h1")){
            return true;
        }else if(intent.hasExtra("up-c1")){
            return true;
        }else if(intent.hasExtra("up-r5")){
            return true;
        }

        return false;
    }

    /**
     * Checks the down-* extras in the same order as getAction, so an intent carrying both a down
     * and an up extra counts as a press.
     */
    private boolean isDown(Intent intent){
        if(intent.hasExtra("down-r1")){
            return true;
        }else if(intent.hasExtra("down-r2")){
            return true;
        }else if(intent.hasExtra("down-r3")){
            return true;
        }else if(intent.hasExtra("down-h1")){
            return true;
        }else if(intent.hasExtra("down-c1")){
            return true;
        }else if(intent.hasExtra("down-r5")){
            return true;
        }else
            return false;
    }

    /**
     * Returns the name of the extra holding the key code, checked in the same order as getAction.
     * It returns "" only when getAction would return false, and the receiver never calls it in
     * that case.
     */
    private String getExtra(Intent intent){
        if(intent.hasExtra("down-r1")){
            return "down-r1";
        }else if(intent.hasExtra("down-r2")){
            return "down-r2";
        }else if(intent.hasExtra("down-r3")){
            return "down-r3";
        }else if(intent.hasExtra("down-h1")){
            return "down-h1";
        }else if(intent.hasExtra("down-c1")){
            return "down-c1";
        }else if(intent.hasExtra("down-r5")){
            return "down-r5";
        }

        else if(intent.hasExtra("up-r1")){
            return "up-r1";
        }else if(intent.hasExtra("up-r2")){
            return "up-r2";
        }else if(intent.hasExtra("up-r3")){
            return "up-r3";
        }else if(intent.hasExtra("up-h1")){
            return "up-h1";
        }else if(intent.hasExtra("up-c1")){
            return "up-c1";
        }else if(intent.hasExtra("up-r5")){
            return "up-r5";
        }

        return "";
    }

    /**
     * This state belongs to the long press of the two menu keys. onKeyDown arms it, and onKeyUp or
     * checkLongPressTime consumes it. keyRepeat is also reassigned on the repeat thread by
     * checkKeyRepeat.
     */
    private volatile int longPressLastKey = 0;
    private volatile boolean waitingLongPressRelease = false;
    private volatile long longPressKeyDownTime = 0;
    private Future<?> keyLongPress = null, keyRepeat = null;

    /**
     * Each repeat tick acts only while keyRepeatExpected is true and lastKeyRepeat still equals
     * the tick's key.
     */
    private volatile int lastKeyRepeat = 0;
    private volatile boolean keyRepeatExpected = false;


    /**
     * Every key-down first cancels any pending long press and repeat, so pressing another key
     * stops an auto-repeat. While the setup dialog is open, every key except the two zoom codes
     * goes to it raw. Other keys go to the first matching target: bottom menu, an open dialog,
     * map, roadbook, home or apps. The two menu keys instead arm a long-press timer and get their
     * short-press action on key-up.
     */
    private void onKeyDown(int key, boolean isJoy){
        if(keyLongPress != null && !keyLongPress.isCancelled() && !keyLongPress.isDone()){
            keyLongPress.cancel(false);
        }
        if(keyRepeat != null && !keyRepeat.isCancelled() && !keyRepeat.isDone()){
            keyRepeat.cancel(false);
        }
        keyRepeatExpected = false;
        if(controllerSetup != null && key != 1688 && key != 1699){
            modulesController.getMainThreadHandler().post(() -> controllerSetup.sendKey(key));
            return;
        }
        // Because && binds tighter than ||, this reads as (roadbook view and locked) or (neither
        // menu key). For example, in a locked roadbook the menu-focus key is handled at once as an
        // ordinary key, and no long press is armed.
        if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.roadbook &&
                Roadbook.ROADBOOK_LOCKED ||
                key != modulesController.getPreferencesHelper().getControllerMenuFocusKey() &&
                key != modulesController.getPreferencesHelper().getControllerQuickMenuKey()) {

            if(bottomMenuIsFocus){
                doKeyEventMenu(key);
                return;
            }

            // An open dialog takes keys ahead of the view underneath it.
            if(!modulesController.getDialogManager().getDialogsList().isEmpty()){
                doKeyEventDialog(key);
                return;
            }

            if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.map) {
                // A repeat starts only when the map accepted the key and it did not come from the
                // joystick. Pan keys tick every 250 ms and zoom keys every 500 ms, with the first
                // tick after the same delay.
                if(doKeyEventMap(key)) {
                    if(!isJoy) {
                        if(getKeyMap(key).equals("Pan Map Left") || getKeyMap(key).equals("Pan Map Right") || getKeyMap(key).equals("Pan Map Down") || getKeyMap(key).equals("Pan Map Up")) {
                            lastKeyRepeat = key;
                            keyRepeatExpected = true;
                            keyRepeat = checkRepeat(() -> checkKeyRepeat(key, 250), 250);
                        }
                        else if(getKeyMap(key).equals("Zoom In") || getKeyMap(key).equals("Zoom Out")){
                            lastKeyRepeat = key;
                            keyRepeatExpected = true;
                            keyRepeat = checkRepeat(() -> checkKeyRepeat(key, 500), 500);
                        }
                        else
                            keyRepeatExpected = false;
                    }
                    else
                        keyRepeatExpected = false;
                }
                else
                    keyRepeatExpected = false;
                return;
            }

            if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.roadbook){
                // Any non-menu key in an unlocked roadbook locks it on the main thread, and the
                // key is still processed below.
                if(!Roadbook.ROADBOOK_LOCKED)
                    modulesController.getMainThreadHandler().post(() -> modulesController.getRoadbookView().setLockState(true, false));

                if(doKeyEventRoadbook(key)) {
                    if(!isJoy) {
                        if (getKeyRoadbook(key).equals("Paper Up") || getKeyRoadbook(key).equals("Paper Down")) {
                            lastKeyRepeat = key;
                            keyRepeatExpected = true;
                            // The interval is read from the roadbook preferences once, when the
                            // chain starts, and reused for every tick of that hold.
                            keyRepeat = checkRepeat(() -> checkKeyRepeat(key, modulesController.getRoadbookView().getRoadbookPreferences().getPaperRepeatTime()), modulesController.getRoadbookView().getRoadbookPreferences().getPaperRepeatTime());
                        } else if (getKeyRoadbook(key).equals("Increase Total") || getKeyRoadbook(key).equals("Decrease Total") || getKeyRoadbook(key).equals("Increase Partial") || getKeyRoadbook(key).equals("Decrease Partial")) {
                            lastKeyRepeat = key;
                            keyRepeatExpected = true;
                            keyRepeat = checkRepeat(() -> checkKeyRepeat(key, modulesController.getRoadbookView().getRoadbookPreferences().getTotalsPartialsRepeatTime()), modulesController.getRoadbookView().getRoadbookPreferences().getTotalsPartialsRepeatTime());
                        } else
                            keyRepeatExpected = false;
                    }
                    else
                        keyRepeatExpected = false;
                }
                else
                    keyRepeatExpected = false;
                return;
            }

            // Home and apps keys never auto-repeat.
            if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.home) {
                doKeyEventHome(key);
                return;
            }

            if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.apps) {
                doKeyEventApps(key);
            }
        }else{
            // A menu key in an unlocked roadbook only locks it; no long press is armed.
            if(!bottomMenuIsFocus && modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.roadbook && !Roadbook.ROADBOOK_LOCKED){
                modulesController.getMainThreadHandler().post(() -> modulesController.getRoadbookView().setLockState(true, false));
                return;
            }
            waitingLongPressRelease = true;
            longPressKeyDownTime = System.currentTimeMillis();
            longPressLastKey = key;
            // The press time and key are recorded before the timer is scheduled.
            // checkLongPressTime compares against them after 1050 ms.
            keyLongPress = checkLongPress(() -> checkLongPressTime(key), 1050);
        }
    }

    /**
     * Each tick resends the key to the current view and schedules the next tick with the same
     * delay. For example, panning left held for 1 s at 250 ms gives the press plus ticks at 250,
     * 500, 750 and 1000 ms. The chain ends when onKeyUp or a new key-down clears the expectation,
     * or when the view is neither map nor roadbook.
     */
    private void checkKeyRepeat(int key, int delay){
        if(keyRepeatExpected && lastKeyRepeat == key ){
           if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.map){
                doKeyEventMap(key);
                keyRepeat = checkRepeat(() -> checkKeyRepeat(key, delay), delay);
           }else if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.roadbook){
                doKeyEventRoadbook(key);
                keyRepeat = checkRepeat(() -> checkKeyRepeat(key, delay), delay);
           }
        }
    }

    /**
     * Releasing a key stops the repeat only if it is the repeating key, but any release cancels a
     * pending long-press timer.
     */
    private void onKeyUp(int key){
        if(keyRepeatExpected && lastKeyRepeat == key) {
            keyRepeatExpected = false;
            if(keyRepeat != null && !keyRepeat.isCancelled() && !keyRepeat.isDone()){
                keyRepeat.cancel(false);
            }
        }
        if(keyLongPress != null && !keyLongPress.isCancelled() && !keyLongPress.isDone()){
            keyLongPress.cancel(false);
        }

        // A short press is a menu key released while its long press is still waiting. For example,
        // releasing after 400 ms routes the key as an ordinary press. Releasing after 1100 ms does
        // nothing, because checkLongPressTime has already cleared the flag. Roadbook is not a
        // target here.
        if(controllerSetup == null && (key == modulesController.getPreferencesHelper().getControllerMenuFocusKey() || key == modulesController.getPreferencesHelper().getControllerQuickMenuKey()) && key == longPressLastKey && waitingLongPressRelease){
            waitingLongPressRelease = false;
            if(bottomMenuIsFocus){
                doKeyEventMenu(key);
                return;
            }

            if(!modulesController.getDialogManager().getDialogsList().isEmpty()){
                doKeyEventDialog(key);
                return;
            }

            if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.map){
                doKeyEventMap(key);
                return;
            }

            if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.home) {
                doKeyEventHome(key);
                return;
            }

            if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.apps) {
                doKeyEventApps(key);
            }
        }
    }

    /**
     * Re-checks the elapsed time and that the same key is still the one held, so a timer firing
     * after release, or after a different press, has no effect. Both branches act the same way;
     * the split only limits the action to the two configured menu keys.
     */
    private void checkLongPressTime(int key){
        if(waitingLongPressRelease){
            if(key == modulesController.getPreferencesHelper().getControllerMenuFocusKey()) {
                if (key == longPressLastKey && System.currentTimeMillis() - longPressKeyDownTime >= 1050) {
                    waitingLongPressRelease = false;
                    doKeyEventLong(key);
                }
            }else if(key == modulesController.getPreferencesHelper().getControllerQuickMenuKey()){
                if (key == longPressLastKey && System.currentTimeMillis() - longPressKeyDownTime >= 1050) {
                    waitingLongPressRelease = false;
                    doKeyEventLong(key);
                }
            }
        }
    }

    /**
     * The menu-focus key toggles bottom-menu focus and shows the menu when taking focus. The
     * quick-menu key drops focus if the menu has it. Otherwise it sends a cancel to an open
     * dialog, or a back long press to home or map, or a cancel to apps, in that order of priority.
     */
    private void doKeyEventLong(int key){
        if(key == modulesController.getPreferencesHelper().getControllerMenuFocusKey()) {
            if (!bottomMenuIsFocus) {
                bottomMenuIsFocus = true;
                modulesController.getMenu().setBottomMenuVisibile(true);
                modulesController.getMenu().setMenuFocus(true);
            } else {
                bottomMenuIsFocus = false;
                modulesController.getMenu().setMenuFocus(false);
            }
        }else if(key == modulesController.getPreferencesHelper().getControllerQuickMenuKey()){
            if(bottomMenuIsFocus){
                bottomMenuIsFocus = false;
                modulesController.getMenu().setMenuFocus(false);
            }else{
                if(!modulesController.getDialogManager().getDialogsList().isEmpty()){
                    modulesController.getMainThreadHandler().post(() -> modulesController.getDialogManager().SendControllerData(RemoteControllerKeys.controllerKeyTypes.button_2));
                    return;
                }

                if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.home) {
                    modulesController.getMainThreadHandler().post(() ->  modulesController.getHomeManager().onKeyPress("back",RemoteControllerKeys.controllerKeyTypes.button_2_long));
                    return;
                }

                if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.map){
                    modulesController.getMainThreadHandler().post(() -> modulesController.getMap().processKey("back",RemoteControllerKeys.controllerKeyTypes.button_2_long));
                    return;
                }

                if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.apps) {
                    modulesController.getMainThreadHandler().post(() -> modulesController.getAppsView().onKeyPress(RemoteControllerKeys.controllerKeyTypes.button_2));
                }
            }
        }
    }

    /**
     * Runs on quickScheduler, so it is ordered with queued key events. It stops repeats and long
     * presses and releases a held joystick key. On the map, it sends a back long press, called
     * directly on the scheduler thread rather than posted.
     */
    public void resetOnPowerDown(){
        runInScheduleThread(() -> {
            keyRepeatExpected = false;
            waitingLongPressRelease = false;

            if(keyRepeat != null && !keyRepeat.isCancelled() && !keyRepeat.isDone()){
                keyRepeat.cancel(false);
            }
            if(keyLongPress != null && !keyLongPress.isCancelled() && !keyLongPress.isDone()){
                keyLongPress.cancel(false);
            }

            if(waitingJoyRelease) {
                waitingJoyRelease = false;
                onKeyUp(lastJoyKey);
            }
            if(modulesController.getMenu().getSelectedView().getViewType() == MenuEntry.menuViewType.map)
                modulesController.getMap().processKey("back", RemoteControllerKeys.controllerKeyTypes.button_2_long);
            },0);
    }

    /**
     * Set by doKeyEventLong, cleared there or by removeBottomMenuFocus. While true, key-downs,
     * short presses and joystick input go to the bottom menu.
     */
    private boolean bottomMenuIsFocus = false;
    public void removeBottomMenuFocus(){
        bottomMenuIsFocus = false;
    }

    /**
     * Posted to the main thread using only the generic direction or button type.
     */
    private void doKeyEventMenu(int key){
        modulesController.getMainThreadHandler().post(() -> modulesController.getMenu().onKeyPress(getKeyMenusDialogs(key)));
    }

    private void doKeyEventDialog(int key){
        modulesController.getMainThreadHandler().post(() ->  modulesController.getDialogManager().SendControllerData(getKeyMenusDialogs(key)));
    }

    /**
     * Called on the calling scheduler thread, not posted. Home gets both its mapped function name
     * and the generic key type.
     */
    private void doKeyEventHome(int key){
        modulesController.getHomeManager().onKeyPress(getKeyHome(key),getKeyMenusDialogs(key));
    }

    /**
     * The boolean from the map decides in onKeyDown whether an auto-repeat starts. This runs on
     * whichever scheduler thread called it.
     */
    private boolean doKeyEventMap(int key){
        return modulesController.getMap().processKey(getKeyMap(key),getKeyMenusDialogs(key));
    }

    /**
     * Returns false before the roadbook view exists, so no repeat starts and the key is dropped.
     */
    private boolean doKeyEventRoadbook(int key){
        if(modulesController.roadbookCreated)
            return modulesController.getRoadbookView().onKeyPress(getKeyRoadbook(key),getKeyMenusDialogs(key));
        else
            return false;
    }

    private void doKeyEventApps(int key){
        modulesController.getMainThreadHandler().post(() -> modulesController.getAppsView().onKeyPress(getKeyMenusDialogs(key)));
    }

    /**
     * Checks the two zoom codes first, then the eight configured slots in order. If the same key
     * is assigned to two slots, the lower slot wins. Returns "" for an unmapped key. onKeyDown
     * compares the result with names such as "Pan Map Left", so repeats depend on the names
     * ControllerMapSettings returns.
     */
    private String getKeyMap(int key){
        if(key == 1688){
            return "Zoom In";
        }else if(key == 1699){
            return "Zoom Out";
        }

        if(modulesController.getPreferencesHelper().getControllerMapKey1() == key){
            return ControllerMapSettings.getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc1());
        }else if(modulesController.getPreferencesHelper().getControllerMapKey2() == key){
            return ControllerMapSettings.getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc2());
        }else if(modulesController.getPreferencesHelper().getControllerMapKey3() == key){
            return ControllerMapSettings.getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc3());
        }else if(modulesController.getPreferencesHelper().getControllerMapKey4() == key){
            return ControllerMapSettings.getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc4());
        }else if(modulesController.getPreferencesHelper().getControllerMapKey5() == key){
            return ControllerMapSettings.getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc5());
        }else if(modulesController.getPreferencesHelper().getControllerMapKey6() == key){
            return ControllerMapSettings.getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc6());
        }else if(modulesController.getPreferencesHelper().getControllerMapKey7() == key){
            return ControllerMapSettings.getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc7());
        }else if(modulesController.getPreferencesHelper().getControllerMapKey8() == key){
            return ControllerMapSettings.getMapFunctionName(modulesController.getPreferencesHelper().getControllerMapFunc8());
        }else
            return "";
    }

    /**
     * Same slot lookup for the roadbook. onKeyDown matches its result against "Paper Up",
     * "Increase Total" and similar names to pick the repeat interval.
     */
    private String getKeyRoadbook(int key){
        if(modulesController.getPreferencesHelper().getControllerRbKey1() == key){
            return ControllerRoadbookSettings.getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc1());
        }else if(modulesController.getPreferencesHelper().getControllerRbKey2() == key){
            return ControllerRoadbookSettings.getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc2());
        }else if(modulesController.getPreferencesHelper().getControllerRbKey3() == key){
            return ControllerRoadbookSettings.getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc3());
        }else if(modulesController.getPreferencesHelper().getControllerRbKey4() == key){
            return ControllerRoadbookSettings.getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc4());
        }else if(modulesController.getPreferencesHelper().getControllerRbKey5() == key){
            return ControllerRoadbookSettings.getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc5());
        }else if(modulesController.getPreferencesHelper().getControllerRbKey6() == key){
            return ControllerRoadbookSettings.getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc6());
        }else if(modulesController.getPreferencesHelper().getControllerRbKey7() == key){
            return ControllerRoadbookSettings.getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc7());
        }else if(modulesController.getPreferencesHelper().getControllerRbKey8() == key){
            return ControllerRoadbookSettings.getRbFunctionName(modulesController.getPreferencesHelper().getControllerRbFunc8());
        }else
            return "";
    }

    /**
     * Same slot lookup for the home screen, returning "" when no slot matches.
     */
    private String getKeyHome(int key){
        if(modulesController.getPreferencesHelper().getControllerHomeKey1() == key){
            return ControllerHomeSettings.getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc1());
        }else if(modulesController.getPreferencesHelper().getControllerHomeKey2() == key){
            return ControllerHomeSettings.getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc2());
        }else if(modulesController.getPreferencesHelper().getControllerHomeKey3() == key){
            return ControllerHomeSettings.getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc3());
        }else if(modulesController.getPreferencesHelper().getControllerHomeKey4() == key){
            return ControllerHomeSettings.getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc4());
        }else if(modulesController.getPreferencesHelper().getControllerHomeKey5() == key){
            return ControllerHomeSettings.getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc5());
        }else if(modulesController.getPreferencesHelper().getControllerHomeKey6() == key){
            return ControllerHomeSettings.getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc6());
        }else if(modulesController.getPreferencesHelper().getControllerHomeKey7() == key){
            return ControllerHomeSettings.getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc7());
        }else if(modulesController.getPreferencesHelper().getControllerHomeKey8() == key){
            return ControllerHomeSettings.getHomeFunctionName(modulesController.getPreferencesHelper().getControllerHomeFunc8());
        }else
            return "";
    }

    /**
     * Maps a key to one of the six generic navigation types, checked in the order up, down, left,
     * right, confirm, cancel. Any other key gives none.
     */
    private RemoteControllerKeys.controllerKeyTypes getKeyMenusDialogs(int key){
        if(modulesController.getPreferencesHelper().getControllerMenusUp() == key){
            return RemoteControllerKeys.controllerKeyTypes.up;
        }else if(modulesController.getPreferencesHelper().getControllerMenusDown() == key){
            return RemoteControllerKeys.controllerKeyTypes.down;
        }else if(modulesController.getPreferencesHelper().getControllerMenusLeft() == key){
            return RemoteControllerKeys.controllerKeyTypes.left;
        }else if(modulesController.getPreferencesHelper().getControllerMenusRight() == key){
            return RemoteControllerKeys.controllerKeyTypes.right;
        }else if(modulesController.getPreferencesHelper().getControllerMenusConfirm() == key){
            return RemoteControllerKeys.controllerKeyTypes.button_1;
        }else if(modulesController.getPreferencesHelper().getControllerMenusCancel() == key){
            return RemoteControllerKeys.controllerKeyTypes.button_2;
        }else
            return RemoteControllerKeys.controllerKeyTypes.none;
    }

    /**
     * Non-null while the setup dialog is open. During that time onKeyDown sends raw keys to it,
     * onKeyUp skips short-press dispatch, and isKeyMapped reports every key as mapped.
     */
    private ControllerSetup controllerSetup;
    /**
     * Calling this again while the dialog is open keeps the existing instance.
     */
    public void showControllerSetupDialog(){
        if(controllerSetup == null)
            controllerSetup = new ControllerSetup(modulesController);
    }

    public void closeControllerSetupDialog(){
        if(controllerSetup != null)
            controllerSetup = null;
    }


    /**
     * Returns true for any key while setup is open. Otherwise it returns whether the key matches
     * one of the 32 configured keys: two menu keys, six navigation keys, and eight each for home,
     * map and roadbook. The zoom codes 1688 and 1699 are not in the list.
     */
    public boolean isKeyMapped(int key){
       if(controllerSetup != null){
           return true;
       }

        if (key == modulesController.getPreferencesHelper().getControllerMenuFocusKey() || key == modulesController.getPreferencesHelper().getControllerQuickMenuKey() ||
                key == modulesController.getPreferencesHelper().getControllerMenusUp() || key == modulesController.getPreferencesHelper().getControllerMenusDown() ||
                key == modulesController.getPreferencesHelper().getControllerMenusLeft() || key == modulesController.getPreferencesHelper().getControllerMenusRight() ||
                key == modulesController.getPreferencesHelper().getControllerMenusConfirm() || key == modulesController.getPreferencesHelper().getControllerMenusCancel() ||

                key == modulesController.getPreferencesHelper().getControllerHomeKey1() || key == modulesController.getPreferencesHelper().getControllerHomeKey2() ||
                key == modulesController.getPreferencesHelper().getControllerHomeKey3() || key == modulesController.getPreferencesHelper().getControllerHomeKey4() ||
                key == modulesController.getPreferencesHelper().getControllerHomeKey5() ||key == modulesController.getPreferencesHelper().getControllerHomeKey6() ||
                key == modulesController.getPreferencesHelper().getControllerHomeKey7() || key == modulesController.getPreferencesHelper().getControllerHomeKey8() ||

                key == modulesController.getPreferencesHelper().getControllerMapKey1() || key == modulesController.getPreferencesHelper().getControllerMapKey2() ||
                key == modulesController.getPreferencesHelper().getControllerMapKey3() || key == modulesController.getPreferencesHelper().getControllerMapKey4() ||
                key == modulesController.getPreferencesHelper().getControllerMapKey5() || key == modulesController.getPreferencesHelper().getControllerMapKey6() ||
                key == modulesController.getPreferencesHelper().getControllerMapKey7() || key == modulesController.getPreferencesHelper().getControllerMapKey8() ||

                key == modulesController.getPreferencesHelper().getControllerRbKey1() || key == modulesController.getPreferencesHelper().getControllerRbKey2() ||
                key == modulesController.getPreferencesHelper().getControllerRbKey3() || key == modulesController.getPreferencesHelper().getControllerRbKey4() ||
                key == modulesController.getPreferencesHelper().getControllerRbKey5() || key == modulesController.getPreferencesHelper().getControllerRbKey6() ||
                key == modulesController.getPreferencesHelper().getControllerRbKey7() || key == modulesController.getPreferencesHelper().getControllerRbKey8()){
            return true;
        }
        else
            return false;
    }
}
