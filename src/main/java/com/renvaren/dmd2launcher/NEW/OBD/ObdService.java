/*
 * Keeps a Bluetooth link to an OBD adapter, polls it with a rotating set of commands and pushes
 * parsed readings to registered listeners on the main thread. Binding adds five default commands
 * and starts a connect attempt. A worker thread opens the socket, then posts startQueue to the
 * service's HandlerThread, which queues the adapter setup commands, starts a consumer thread on
 * executeQueue and starts a 200 ms timer that refills jobsQueue from obdCommands. Each finished
 * job goes through processObdCommandJob, which updates record values that StopService saves. The
 * socket, jobsQueue and the connecting and StopTimers flags are shared across these threads.
 */
package com.renvaren.dmd2launcher.NEW.OBD;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.engine.ThrottlePositionCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperatureCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.UnsupportedCommandException;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.OBD.io.BluetoothManager;
import com.renvaren.dmd2launcher.OBD.io.ObdCommandJob;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;
import com.renvaren.dmd2launcher.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs as both a started and a bound service. While no client is bound it sits in the foreground
 * with an ongoing status notification, and while bound it leaves the foreground state.
 */
public class ObdService extends Service {
    public final static String TAG = "ObdService";

    /**
     * Used both when onCreate creates the channel and when the notification is built on API 26 and
     * later.
     */
    public static final String CHANNEL_ID = "dmd2_obd_channel";
    /**
     * Shared by startForeground in onUnbind and by every notify call, so each status refresh
     * replaces the same notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 2;
    private NotificationManager mNotificationManager;


    /**
     * When true, autoConnectLoop reschedules itself every two seconds to retry the connection.
     * Change it only through setAutoConnect so the timer starts or stops along with it.
     */
    private boolean autoConnect = false;

    /**
     * Acts only on a change of state. Switching on starts the retry loop at once, and switching
     * off removes any pending ConnectTimer. Passing the current value again does nothing, so a
     * second true never starts a second parallel loop.
     */
    public void setAutoConnect(boolean autoConnect) {
        if (!this.autoConnect && autoConnect) {
            this.autoConnect = true;
            autoConnectLoop();
        } else if (this.autoConnect && !autoConnect) {
            this.autoConnect = false;
            getServiceHandler().removeCallbacks(ConnectTimer);
        }
    }
    private Handler mServiceHandler;

    /**
     * Created lazily on first use, with its own HandlerThread named after TAG. The connect and
     * poll timers, startQueue and the posted removal of unsupported commands all run on this
     * single thread, so they run in order with one another.
     */
    private Handler getServiceHandler() {
        if(mServiceHandler == null) {
            HandlerThread handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            mServiceHandler = new Handler(handlerThread.getLooper());
        }
        return mServiceHandler;
    }

    /**
     * Handed to every binding client. Its getService gives a direct reference to this instance,
     * which only works for clients in the same process.
     */
    public final IBinder mBinder = new LocalBinder();

    /**
     * A socket that exists and reports connected counts as connected. The socket is set by the
     * connection thread and cleared from several threads, so the answer can change right after it
     * is read.
     */
    public boolean isOBDConnected() {
        return socket != null && socket.isConnected();
    }
    private BluetoothSocket socket = null;
    public int getMaxRPM() {
        return maxRPM;
    }
    public int getMaxThrottle() {
        return maxThrottle;
    }
    public double getMaxLiquidTemp() {
        return maxLiquidTemp;
    }
    public double getMinVoltage() {
        // 100.0 is the starting value of minVoltage, so until a reading above 5 volts lowers it
        // the caller gets 0 instead of the placeholder.
        if (minVoltage == 100.0) {
            return 0;
        } else {
            return minVoltage;
        }
    }
    public double getMaxVoltage() {
        // 5.0 is the starting maxVoltage; it reads as 0 until a reading above 5 volts raises it.
        if (maxVoltage == 5.0) {
            return 0;
        } else {
            return maxVoltage;
        }
    }
    /**
     * Record values carried across sessions. onCreate reloads them from preferences and
     * StopService writes them back.
     */
    private int maxRPM = 0;
    private int maxThrottle = 0;
    private double maxLiquidTemp = 0.0;
    /**
     * Placeholders that the first accepted voltage readings replace; the getters above turn them
     * back into 0.
     */
    private double minVoltage = 100.0;
    private double maxVoltage = 5.0;
    /**
     * Throttle calibration bounds in percent, loaded from preferences. With the defaults 0 and
     * 100, processObdCommandJob passes raw throttle readings through unscaled.
     */
    public int minTbPosition = 0;
    public int maxTbPosition = 100;


    /**
     * Registers the five default commands and starts a connection attempt before returning the
     * binder. AddOBDCommand skips duplicates, so repeated binds add nothing. Once a client is
     * bound the ongoing notification is dropped.
     */
    @Override
    public IBinder onBind(Intent intent) {
        stopForeground(true);
        AddOBDCommand(rpmCommand);
        AddOBDCommand(throttlePositionCommand);
        AddOBDCommand(coolantTemperatureCommand);
        AddOBDCommand(voltageCommand);
        AddOBDCommand(troubleCodesCommand);
        requestOBDUpdates();
        return mBinder;
    }

    /**
     * Called for later clients instead of onBind, because onUnbind returns true. It only leaves
     * the foreground state again; it neither adds commands nor reconnects.
     */
    @Override
    public void onRebind(Intent intent) {
        stopForeground(true);
        super.onRebind(intent);
    }

    /**
     * When the last client unbinds, the service goes foreground with the status notification so
     * polling can continue. Returning true asks the system to call onRebind for the next client.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        startForeground(NOTIFICATION_ID, getNotification());
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The start
        // intent itself is ignored.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Shutdown order: the rate counters return to their start values, timers are stopped and
        // their callbacks removed, the HandlerThread looper quits, pending listener posts are
        // dropped, the consumer thread is interrupted and the socket is closed.
        highTypeQueue = 4;
        mediumTypeQueue = 26;
        lowTypeQueue = 51;
        StopTimers = true;

        getServiceHandler().removeCallbacks(CommandsQueueTimer);
        getServiceHandler().removeCallbacks(ConnectTimer);
        getServiceHandler().removeCallbacksAndMessages(null);
        // Quitting the looper ends the HandlerThread started in getServiceHandler. If no handler
        // existed yet, one is created here only to be quit.
        getServiceHandler().getLooper().quit();

        // Drops listener updates still waiting on the main thread, so none arrive after
        // destruction.
        interfaceHandler.removeCallbacksAndMessages(null);

        // queueThread is null if no connection was ever started; the resulting
        // NullPointerException lands in this catch and is only logged.
        try {
            queueThread.interrupt();
        } catch (Exception e) {
            Log.v("DMD2", "Stop Thread: " + e.getMessage());
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.v("DMD2", "Close BT Socket: " + e.getMessage());
            }
            socket = null;
        }
        super.onDestroy();
    }

    /**
     * Preferences file named after the package plus _preferences, opened in onCreate. It holds the
     * device address, protocol, calibration and record values.
     */
    private SharedPreferences preferences;

    /**
     * Builds the status notification, whose text follows isOBDConnected at build time; tapping it
     * opens MainActivity as a launcher entry. It is rebuilt for each notify, so the text matches
     * the state at that moment.
     */
    private Notification getNotification() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        TaskStackBuilder stackBuilder= TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists from API 23, so older systems get the plain update-current flag.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Priority -2 is Notification.PRIORITY_MIN. Together with the cleared sound, this keeps
        // the ongoing notification quiet on systems without channels.
        Notification.Builder builder = new Notification.Builder(this)
                .setContentText(getOBDMessage())
                .setContentTitle(getOBDTitle())
                .setOngoing(true)
                .setPriority(-2)
                .setSound(null,null)
                .setSmallIcon(R.drawable.dm_icon_notification)
                .setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setTicker(getOBDMessage())
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);
        // Channels apply from API 26; onCreate creates the channel itself.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        return builder.build();
    }

    /**
     * Looks for this class among the running services that ActivityManager reports and returns its
     * foreground flag. A missing manager or no match gives false. Callers use it so that notify
     * refreshes the notification only while it is shown for a foreground service.
     */
    public boolean serviceIsRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                    Integer.MAX_VALUE)) {
                if (getClass().getName().equals(service.service.getClassName()))
                {
                    if (service.foreground)
                    {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * Full shutdown requested by a client. It saves the records, halts the poll timer, drops
     * pending jobs, closes the socket and asks the system to stop the service, which then reaches
     * onDestroy.
     */
    public void StopService() {
        if (preferences != null) {
            preferences.edit().putInt("MAX_OBD_RPM", maxRPM).apply();
            preferences.edit().putInt("MAX_OBD_TB", maxThrottle).apply();
            // SharedPreferences has no double type, so each double is stored as its raw long bits.
            // onCreate reads it back with Double.longBitsToDouble.
            preferences.edit().putLong("MAX_OBD_LQTEMP", Double.doubleToRawLongBits(maxLiquidTemp)).apply();
            preferences.edit().putLong("MIN_OBD_VOLT", Double.doubleToRawLongBits(minVoltage)).apply();
            preferences.edit().putLong("MAX_OBD_VOLT", Double.doubleToRawLongBits(maxVoltage)).apply();
        }
        // Only stops the timer from rescheduling itself; a tick already posted still runs once.
        StopTimers = true;
        if (jobsQueue != null) {
            jobsQueue.clear();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.v("DMD2", "Close BT Socket: " + e.getMessage());
            }
            socket = null;
        }
        try {
            stopSelf();
        } catch (SecurityException e) {
            Log.v("DMD2", "Stop Service: " + e);
        }
    }

    public class LocalBinder extends Binder {
        public ObdService getService() {
            return ObdService.this;
        }
    }

    @Override
    public void onCreate() {
        // Prepares shared state before any bind: the main-thread handler for listener callbacks,
        // the trouble-code descriptions, the rate counters, the stored records and calibration,
        // and on API 26 and later a silent low-importance channel.
        preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        interfaceHandler = new Handler(Looper.getMainLooper());
        StopTimers = false;

        dtcErrorsList = getDict(R.array.dtc_keys,R.array.dtc_values);

        // Starting each counter at its threshold makes the first poll cycle queue every command
        // group.
        highTypeQueue = 4;
        mediumTypeQueue = 26;
        lowTypeQueue = 51;
        maxRPM = preferences.getInt("MAX_OBD_RPM", 0);
        maxThrottle = preferences.getInt("MAX_OBD_TB", 0);
        maxLiquidTemp = Double.longBitsToDouble(preferences.getLong("MAX_OBD_LQTEMP", 0));
        // The defaults are the raw bits of the placeholders 100.0 and 5.0, so a fresh install
        // starts from the same values as the field initialisers.
        minVoltage = Double.longBitsToDouble(preferences.getLong("MIN_OBD_VOLT", Double.doubleToRawLongBits(100.0)));
        maxVoltage = Double.longBitsToDouble(preferences.getLong("MAX_OBD_VOLT", Double.doubleToRawLongBits(5.0)));
        minTbPosition = preferences.getInt("min_calib_tb", 0);
        maxTbPosition = preferences.getInt("max_calib_tb",100);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "DMD2 OBD";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setSound(null,null);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Trouble codes gathered as "code : description". Within this class, processObdCommandJob only
     * ever adds to the list.
     */
    private List<String> dtcCodesCurrent = null;

    /**
     * Lookup from trouble code to description, built from two parallel string array resources.
     */
    private Map<String, String> dtcErrorsList = null;

    /**
     * Zips two parallel string arrays into a map by index. The values array must have at least as
     * many entries as the keys array, or the loop throws ArrayIndexOutOfBoundsException. A
     * repeated key keeps its last value, because put overwrites.
     */
    private Map<String, String> getDict(int keys, int values) {
        String[] k = getResources().getStringArray(keys);
        String[] v = getResources().getStringArray(values);
        Map<String, String> zipped = new HashMap<>();
        for(int i=0; i<k.length; i++) {
            zipped.put(k[i], v[i]);
        }
        return zipped;
    }

    /**
     * Returns the live list, not a copy, creating it empty on the first call; changes made by the
     * caller are seen by the service.
     */
    public List<String> getDtcErrorsList() {
        if (dtcCodesCurrent == null) {
            dtcCodesCurrent = new ArrayList<>();
        }
        return dtcCodesCurrent;
    }

    /**
     * Listeners that get readings through posts to the main thread. CommandsQueue polls only while
     * at least one listener is registered.
     */
    private List<OBDSensorInterface> obdSensorInterfaces = null;
    /**
     * Commands polled each cycle. It is a CopyOnWriteArrayList, so commands can be removed while
     * another thread iterates it.
     */
    private List<ObdCommand> obdCommands = null;

    /**
     * Adds a listener only once; adding the same object twice leaves a single registration.
     */
    public void addOBDSensorInterface(OBDSensorInterface obdSensorInterface) {
        if (obdSensorInterfaces == null) {
            obdSensorInterfaces = new ArrayList<>();
        }
        if (!obdSensorInterfaces.contains(obdSensorInterface)) {
            obdSensorInterfaces.add(obdSensorInterface);
        }
    }

    /**
     * If removing the last listener coincides with a lost socket, the next poll tick calls
     * StopOBDCon; with the socket still up, ticks just idle.
     */
    public void removeOBDSensorInterface(OBDSensorInterface obdSensorInterface) {
        if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
            obdSensorInterfaces.remove(obdSensorInterface);
        }
    }

    /**
     * Adds a command to the poll set only once, compared with equals, so repeated binds do not
     * duplicate the defaults.
     */
    public void AddOBDCommand(ObdCommand obdCommand) {
        if (obdCommands == null) {
            obdCommands = new CopyOnWriteArrayList<>();
        }
        if (!obdCommands.contains(obdCommand)) {
            obdCommands.add(obdCommand);
        }
    }

    /**
     * Used for one-shot commands after their single run, and through a posted runnable for
     * commands the vehicle reports as unsupported.
     */
    public void RemoveOBDCommand(ObdCommand obdCommand) {
        if (obdCommands != null && !obdCommands.isEmpty()) {
            obdCommands.remove(obdCommand);
        }
    }

    /**
     * Main-thread handler for listener callbacks. It is set in onCreate and recreated in
     * processObdCommandJob if missing.
     */
    private Handler interfaceHandler = null;


    /**
     * One retry step: starts a connection only if none is in progress and the socket is not
     * connected, then reschedules itself 2000 ms later while autoConnect stays on. Example:
     * enabled at time 0, attempts follow at about 0, 2 and 4 s until a link holds; after that,
     * steps only reschedule.
     */
    public void autoConnectLoop() {
        if (!connecting) {
            if (!isOBDConnected()) {
                requestOBDUpdates();
            }
        }
        if (autoConnect) {
            getServiceHandler().postDelayed(ConnectTimer, 2000);
        }
    }

    /**
     * Synchronized and guarded by the connecting flag, so only one attempt runs at a time.
     * connecting stays true until the connection thread finishes. Every early exit here clears it,
     * so a later call can try again.
     */
    public synchronized void requestOBDUpdates() {
        if (!connecting) {
            connecting = true;
            // Bluetooth address of the adapter chosen in settings. Null or empty means no device
            // is set; then the method only refreshes the notification.
            String deviceAddress = preferences.getString("bluetooth_list_preference", null);
            if (deviceAddress != null && !"".equals(deviceAddress)) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter != null) {
                    BluetoothDevice dev = btAdapter.getRemoteDevice(deviceAddress);
                    if (dev != null) {
                        // Discovery is cancelled only when the BLUETOOTH_SCAN permission is
                        // granted. The connection proceeds either way.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                            btAdapter.cancelDiscovery();
                        }
                        startObdConnection(dev);
                    } else {
                        connecting = false;
                    }
                } else {
                    connecting = false;
                }
            } else {
                connecting = false;
                if (mNotificationManager != null && serviceIsRunningInForeground(getApplicationContext())) {
                    mNotificationManager.notify(NOTIFICATION_ID, getNotification());
                }
            }
        }
    }

    /**
     * Volatile because the connection thread clears it while the service thread and callers read
     * it.
     */
    private volatile boolean connecting = false;
    /**
     * Reentry guard for queueCommands, set and cleared within one call.
     */
    private boolean processingQueue = false;


    /**
     * Connects on a new thread because BluetoothSocket.connect blocks. After the attempt it waits
     * one second. If the socket then reports connected, it posts startQueue to the service thread.
     * connecting is cleared at the end in every case.
     */
    private void startObdConnection(BluetoothDevice device) {
        new Thread(() -> {

            try {
                socket = BluetoothManager.connect(getApplicationContext(), device);
                if (socket != null) socket.connect();
            } catch (Exception e) {
                Log.v("DMD2","startObdConnection: " + e.getMessage());
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ce) {
                        Log.v("DMD2","Close BT Socket: " + ce.getMessage());
                    }
                }
                socket = null;
                connecting = false;
                if (mNotificationManager != null && serviceIsRunningInForeground(getApplicationContext())) {
                    mNotificationManager.notify(NOTIFICATION_ID, getNotification());
                }
                Thread.currentThread().interrupt();
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                connecting = false;
                Log.v("DMD2","Thread.sleep: " + e.getMessage());
                Thread.currentThread().interrupt();
            }

            // Checked again after the wait, since another thread may have closed or cleared the
            // socket meanwhile.
            if (socket != null) {
                if (socket.isConnected()) {
                    getServiceHandler().post(this::startQueue);
                }
            }

            connecting = false;
        }).start();
    }

    /**
     * Runs on the service thread once a socket is connected, and must come before polling: it puts
     * the adapter setup commands first in jobsQueue, then starts the single consumer thread and
     * the poll timer.
     */
    private void startQueue() {
        if (socket != null && socket.isConnected()) {
            if (mNotificationManager != null && serviceIsRunningInForeground(getApplicationContext())) {
                mNotificationManager.notify(NOTIFICATION_ID, getNotification());
            }
            StopTimers = false;
            // Setup order is reset, echo off twice, line feeds off, a timeout setting of 62, then
            // the protocol. The consumer runs them in this order before any polled command and
            // pauses 500 ms after the reset.
            queueJob(new ObdCommandJob(new ObdResetCommand()));

            queueJob(new ObdCommandJob(new com.github.pires.obd.commands.protocol.EchoOffCommand()));
            queueJob(new ObdCommandJob(new com.github.pires.obd.commands.protocol.EchoOffCommand()));
            queueJob(new ObdCommandJob(new LineFeedOffCommand()));
            queueJob(new ObdCommandJob(new com.github.pires.obd.commands.protocol.TimeoutCommand(62)));
            String protocol = preferences.getString("obd_protocols_preference","AUTO");
            // The stored string must be the exact name of an ObdProtocols constant; AUTO is used
            // when none is stored. Any other string makes valueOf throw IllegalArgumentException.
            queueJob(new ObdCommandJob(new SelectProtocolCommand(ObdProtocols.valueOf(protocol))));

            // Reset after the setup jobs have taken their ids, so ids of polled jobs start again
            // from 1.
            queueCounter = 0L;

            // The only thread that writes commands to the socket and reads replies, so each reply
            // is read by the command that asked for it.
            queueThread = new Thread(() -> {
                try {
                    executeQueue();
                } catch (Exception e) {
                    Log.v("DMD2","Thread executeQueue: " + e.getMessage());
                    queueThread.interrupt();
                }
            });
            queueThread.start();
            // First poll tick comes 250 ms after setup is queued. CommandsQueue waits for an empty
            // queue, so polled commands follow only after the consumer has taken every setup job.
            getServiceHandler().postDelayed(CommandsQueueTimer, 250);

        } else {
            if (mNotificationManager != null && serviceIsRunningInForeground(getApplicationContext())) {
                mNotificationManager.notify(NOTIFICATION_ID, getNotification());
            }
        }
    }

    /**
     * Set by every stop path to halt the rescheduling in CommandsQueue; startQueue clears it on
     * the next connection.
     */
    private boolean StopTimers = false;
    /**
     * Stops the poll timer, and the connect timer unless autoConnect is on, drops queued jobs and
     * interrupts the queue thread, which may be blocked in take(). If queueThread is already null,
     * the resulting NullPointerException is caught. The socket is closed only while connected, but
     * the reference is always cleared.
     */
    public void StopOBDCon() {
        // Refreshed first, while the socket may still report connected, so the shown text reflects
        // the state before this stop.
        if (mNotificationManager != null && serviceIsRunningInForeground(getApplicationContext())) {
            mNotificationManager.notify(NOTIFICATION_ID, getNotification());
        }
        StopTimers = true;
        getServiceHandler().removeCallbacks(CommandsQueueTimer);
        if (!autoConnect) {
            getServiceHandler().removeCallbacks(ConnectTimer);
        }
        if (jobsQueue != null) {
            jobsQueue.clear();
        }
        try {
            // When this is called from the consumer thread after a broken pipe, it interrupts that
            // thread itself, which ends its loop after the current job.
            queueThread.interrupt();
            queueThread = null;
        } catch (Exception e) {
            Log.v("DMD2","Stop Thread b: " + e.getMessage());
        }
        if (socket != null) {
            if (socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            socket = null;
        }
    }

    /**
     * Poll tick. startQueue posts it first, and it reposts itself every 200 ms until StopTimers is
     * set.
     */
    private final Runnable CommandsQueueTimer = this::CommandsQueue;

    /**
     * Adds one batch only when listeners exist, the link is up and jobsQueue is empty, so a new
     * batch waits until the previous one has been taken. With the socket gone it tears down
     * through StopOBDCon, which also sets StopTimers so this tick does not repost. With no
     * listeners but the socket up, it just idles.
     */
    private void CommandsQueue() {
        if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty() && isOBDConnected()) {
            if (queueEmpty()) {
                if (obdCommands != null && !obdCommands.isEmpty()) {
                    queueCommands();
                }
            }
        } else {
            if (socket == null || !socket.isConnected()) {
                StopOBDCon();
            }
        }
        if (!StopTimers) {
            getServiceHandler().postDelayed(CommandsQueueTimer, 200);
        }
    }

    /**
     * Retry tick for autoConnectLoop, held as one Runnable so removeCallbacks can cancel it.
     */
    private final Runnable ConnectTimer = this::autoConnectLoop;


    /**
     * Cycle counters for the three rate-limited groups in queueCommands. A group is queued on the
     * cycle its counter is above its threshold (3, 25 or 50), and the counter then restarts at 0.
     */
    private int highTypeQueue = 4,mediumTypeQueue = 26, lowTypeQueue = 51;
    /**
     * Snapshot of obdCommands that queueCommands iterates, so removing one-shot commands from
     * obdCommands during the loop does not disturb the iteration.
     */
    private List<ObdCommand> processingOBDCommands = null;

    /**
     * Queues one poll cycle, grouped by command name. The first group goes every cycle, the second
     * every 5th, the third every 27th and the last every 52nd; all groups go on the first cycle.
     * Trace for the second group: counter 4 queues and resets to 0, the next four cycles raise it
     * back to 4, and the sixth cycle queues again. obdCommands must be non-null, which
     * CommandsQueue checks.
     */
    public void queueCommands() {
        if (!processingQueue) {
            processingQueue = true;
            if (processingOBDCommands == null) {
                processingOBDCommands = new ArrayList<>();
            }
            // The snapshot is rebuilt only when the command set changed, judged by size and
            // containsAll; otherwise the previous list is reused.
            if (processingOBDCommands.size() != obdCommands.size() || !processingOBDCommands.containsAll(obdCommands)) {
                processingOBDCommands = new ArrayList<>();
                processingOBDCommands.addAll(obdCommands);
            }
            for (ObdCommand obdCommand : processingOBDCommands) {
                if (obdCommand.getName() != null) {
                    // Case labels must equal getName() exactly, including the trailing space on
                    // the power supply name. Any other name falls through to default.
                    switch (obdCommand.getName()) {
                        case "Throttle Position":
                        case "Vehicle Speed":
                        case "Oxygen Sensor 1":
                        case "Timing Advance":
                        case "Engine RPM": {
                            queueJob(new ObdCommandJob(obdCommand));
                            break;
                        }
                        case "Engine Load":
                        case "Fuel Rail Pressure":
                        case "Mass Air Flow":
                        case "Intake Manifold Pressure": {
                            if (highTypeQueue > 3) {
                                queueJob(new ObdCommandJob(obdCommand));
                            }
                            break;
                        }
                        case "Engine Coolant Temperature":
                        case "Air Intake Temperature":
                        case "Control Module Power Supply ":
                        case "Engine oil temperature": {
                            if (mediumTypeQueue > 25) {
                                queueJob(new ObdCommandJob(obdCommand));
                            }
                            break;
                        }
                        case "Trouble Codes":
                        case "Diagnostic Trouble Codes":
                        case "Fuel Level": {
                            if (lowTypeQueue > 50) {
                                queueJob(new ObdCommandJob(obdCommand));
                            }
                            break;
                        }
                        // Commands outside the known groups run once: each is queued, then dropped
                        // from the poll set, so adding one through AddOBDCommand yields a single
                        // request.
                        default: {
                            queueJob(new ObdCommandJob(obdCommand));
                            RemoveOBDCommand(obdCommand);
                            break;
                        }
                    }
                } else {
                    // A command without a name is handled like an unknown one: queued once, then
                    // removed.
                    queueJob(new ObdCommandJob(obdCommand));
                    RemoveOBDCommand(obdCommand);
                }
            }

            // Counters advance after the loop, so every group check in this cycle sees the same
            // values.
            if (highTypeQueue > 3) {
                highTypeQueue = 0;
            } else {
                highTypeQueue++;
            }
            if (mediumTypeQueue > 25) {
                mediumTypeQueue = 0;
            } else {
                mediumTypeQueue++;
            }
            if (lowTypeQueue > 50) {
                lowTypeQueue = 0;
            } else {
                lowTypeQueue++;
            }
            processingQueue = false;
        }
    }

    /**
     * Default poll commands registered by onBind. Each bind passes the same objects, so the equals
     * check in AddOBDCommand finds them.
     */
    private final ObdCommand rpmCommand = new RPMCommand();
    private final ObdCommand throttlePositionCommand = new ThrottlePositionCommand();
    private final ObdCommand coolantTemperatureCommand = new EngineCoolantTemperatureCommand();
    private final ObdCommand voltageCommand = new ModuleVoltageCommand();
    private final ObdCommand troubleCodesCommand = new TroubleCodesCommand();

    public String getOBDMessage() {
        // Notification text, taken from the live socket state when the notification is built.
        if (isOBDConnected()) {
            return getString(R.string.obd_service_obd_connected);
        } else {
            return getString(R.string.obd_service_obd_disconnected);
        }
    }

    public String getOBDTitle() {
        return getString(R.string.obd_service_notification_title);
    }

    /**
     * True once the consumer has taken every queued job, though the last one may still be running.
     */
    public boolean queueEmpty() {
        return jobsQueue.isEmpty();
    }

    /**
     * LinkedBlockingQueue without a bound, so put in queueJob does not wait for capacity, while
     * take in executeQueue blocks the consumer until a job arrives.
     */
    protected BlockingQueue<ObdCommandJob> jobsQueue = new LinkedBlockingQueue<>();
    /**
     * Source of job ids; each queueJob call increments it, and startQueue resets it.
     */
    protected Long queueCounter = 0L;

    /**
     * Numbers each job, then queues it. If the calling thread is interrupted during put, the job
     * is marked QUEUE_ERROR and the interrupt flag is restored for the caller.
     */
    public void queueJob(ObdCommandJob job) {
        queueCounter++;
        job.setId(queueCounter);
        try {
            jobsQueue.put(job);
        } catch (InterruptedException e) {
            job.setState(ObdCommandJob.ObdCommandJobState.QUEUE_ERROR);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Consumer thread created per connection in startQueue and cleared by StopOBDCon.
     */
    private Thread queueThread = null;

    /**
     * When a client sets this, the next successful job resets every record to its start value.
     * That job is then discarded instead of being delivered.
     */
    public boolean resetRecordValues = false;

    /**
     * Consumer loop: blocks on take, runs each NEW job against the socket streams, maps failures
     * to job states and passes successes to processObdCommandJob. It ends once this thread's
     * interrupt flag is set.
     */
    protected void executeQueue() {
        while (!Thread.currentThread().isInterrupted()) {
            ObdCommandJob job = null;
            try {
                job = jobsQueue.take();
                // A job in any state other than NEW is logged and skipped without running.
                if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NEW)) {
                    job.setState(ObdCommandJob.ObdCommandJobState.RUNNING);
                    if (socket != null && socket.isConnected()) {
                        job.getCommand().run(socket.getInputStream(), socket.getOutputStream());
                        if (job.getCommand() instanceof ObdResetCommand) {
                            // The adapter needs time to restart before the next commands
                            Thread.sleep(500);
                        }
                    } else {
                        // The socket may have been dropped after the job was queued; the job then
                        // fails without touching the streams.
                        job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                    }
                } else {
                    Log.v("DMD2", "Job state was not new, so it shouldn't be in queue. BUG ALERT!");
                }
            } catch (InterruptedException e) {
                Log.v("DMD2", "executeQueue InterruptedException: " + e.getMessage());
                // Restoring the flag ends the while loop at its next check, which is how
                // StopOBDCon and onDestroy stop this thread.
                Thread.currentThread().interrupt();
            } catch (UnsupportedCommandException e) {
                Log.v("DMD2", "executeQueue UnsupportedCommandException: " + e.getMessage());
                if (job != null) {
                    job.setState(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED);
                }
            } catch (IOException e) {
                Log.v("DMD2", "executeQueue IOException: " + e.getMessage());
                // job is set here, since only run after take can throw IOException. A message
                // containing "bt socket closed" closes and clears the socket, so the next poll
                // tick sees no link and calls StopOBDCon. A "Broken pipe" message instead marks
                // the job, so the check below calls StopOBDCon directly.
                if (e.getMessage() != null && e.getMessage().contains("bt socket closed")) {
                    try {
                        socket.close();
                        socket = null;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (e.getMessage() != null && e.getMessage().contains("Broken pipe")) {
                    job.setState(ObdCommandJob.ObdCommandJobState.BROKEN_PIPE);
                } else {
                    job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                }
            } catch (Exception e) {
                Log.v("DMD2", "executeQueue Exception: " + e.getMessage());
                if (job != null) {
                    job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                }
            }
            if (job != null) {
                // Failed jobs are not delivered. An execution error is only logged and a broken
                // pipe stops the connection. An unsupported command is removed from the poll set
                // by a post to the service thread, so it is not requested again.
                if (job.getState().equals(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR)) {
                    Log.v("DMD2", "Job EXECUTION_ERROR for " + job.getCommand().getName());
                    continue;
                } else if (job.getState().equals(ObdCommandJob.ObdCommandJobState.BROKEN_PIPE)) {
                    StopOBDCon();
                    continue;
                } else if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED)) {
                    if (obdCommands != null && !obdCommands.isEmpty()) {
                        final ObdCommand rejected = job.getCommand();
                        getServiceHandler().post(() -> RemoveOBDCommand(rejected));
                    }
                    continue;
                } else {
                    // Example: a client sets the flag while maxRPM is 6500; the next successful
                    // reply resets maxRPM to 0 and is dropped, and the reply after it starts new
                    // records.
                    if (resetRecordValues) {
                        resetRecordValues = false;
                        maxRPM = 0;
                        maxLiquidTemp = 0;
                        maxThrottle = 0;
                        minVoltage = 100;
                        maxVoltage = 5;
                        continue;
                    }
                    processObdCommandJob(job);
                }
            }
        }
    }

    /**
     * Parses one finished command by name, updates the running records on the consumer thread and
     * posts the value to each listener on the main thread. Branches match with contains and the
     * first match wins, so their order matters. A numeric reply that fails to parse is logged and
     * dropped without reaching listeners.
     */
    private void processObdCommandJob(ObdCommandJob job) {
        if (interfaceHandler == null) {
            interfaceHandler = new Handler(Looper.getMainLooper());
        }
        if (job.getCommand().getName().contains("Engine RPM")) {
            try {
                final int newVal = Integer.parseInt(job.getCommand().getCalculatedResult());
                // The record is raised before the post, so getMaxRPM already includes this reading
                // when listeners receive it.
                if (newVal > maxRPM) {
                    maxRPM = newVal;
                }
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                            if (obdsi != null) {
                                obdsi.updateRPM(newVal);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Engine RPM: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Engine Coolant Temperature")) {
            try {
                final double newVal = Double.parseDouble(job.getCommand().getCalculatedResult());
                if (newVal > maxLiquidTemp) {
                    maxLiquidTemp = newVal;
                }
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                            if (obdsi != null) {
                                obdsi.updateLiquidTemperature(newVal);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Engine Coolant Temperature: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Throttle Position")) {
            try {
                // The throttle reply is cut to a whole percent, then rescaled when calibration
                // differs from 0–100: it is clamped into [min, max] and mapped onto 0–100. Example
                // with min 10 and max 90: raw 50 gives (40 × 100) / 80 = 50, raw 5 clamps to 10
                // and gives 0, raw 95 clamps to 90 and gives 100.
                int newValue = (int) Double.parseDouble(job.getCommand().getCalculatedResult());
                if (minTbPosition != 0 || maxTbPosition != 100) {
                    if (newValue < minTbPosition) {
                        newValue = minTbPosition;
                    }
                    if (newValue > maxTbPosition) {
                        newValue = maxTbPosition;
                    }
                    // A reading at the lower bound is set to 0 directly instead of going through
                    // the division.
                    if ((newValue - minTbPosition) * 100 != 0) {
                        if ((maxTbPosition - minTbPosition) != 0) {
                            newValue = ((newValue - minTbPosition) * 100) / (maxTbPosition - minTbPosition);
                        }
                    } else {
                        newValue = 0;
                    }
                }
                if (newValue > maxThrottle) {
                    maxThrottle = newValue;
                }
                final int newVal = newValue;
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                            if (obdsi != null) {
                                obdsi.updateThrottlePosition(newVal);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Throttle Position: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Control Module Power Supply ")) {
            try {
                final double newVal = Double.parseDouble(job.getCommand().getCalculatedResult());
                // Only readings above 5 volts update the records, and because of the else-if one
                // reading changes at most one of them. Example from the placeholders 100 and 5:
                // 12.6 lowers min to 12.6 and leaves max at 5, then 14.1 is not below 12.6 and
                // raises max to 14.1. Every reading, accepted or not, still goes to listeners.
                if (newVal > 5) {
                    if (newVal < minVoltage) {
                        minVoltage = newVal;
                    } else if (newVal > maxVoltage) {
                        maxVoltage = newVal;
                    }
                }
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                            if (obdsi != null) {
                                obdsi.updateVoltage(newVal);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Control Module Power Supply: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Vehicle Speed")) {
            try {
                final int newVal = Integer.parseInt(job.getCommand().getCalculatedResult());
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                            if (obdsi != null) {
                                obdsi.updateSpeed(newVal);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Vehicle Speed: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Fuel Level")) {
            try {
                // The int cast drops the fraction, so 42.9 becomes 42; engine load and fuel rail
                // pressure are cut the same way.
                final int newVal = (int) Double.parseDouble(job.getCommand().getCalculatedResult());
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                            if (obdsi != null) {
                                obdsi.updateFuel(newVal);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Fuel Level: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Trouble Codes")) {
            // An empty reply leaves the list and listeners untouched. Otherwise each line is one
            // code, stored as "code : description", and a code missing from the map becomes "code
            // : null". Entries already present are not added again, and listeners get the total
            // count rather than the new codes.
            if (!job.getCommand().getCalculatedResult().equals("")) {
                if (dtcCodesCurrent == null) {
                    dtcCodesCurrent = new ArrayList<>();
                }
                String[] err = job.getCommand().getCalculatedResult().split("\n");
                for (String error : err) {
                    String msg = dtcErrorsList.get(error);
                    String msg2 = error + " : " + msg;
                    if (!dtcCodesCurrent.contains(msg2)) {
                        dtcCodesCurrent.add(msg2);
                    }
                }
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                            if (obdsi != null) {
                                obdsi.updateTroubleCodeAmount(dtcCodesCurrent.size());
                            }
                        }
                    }
                });
            }
        } else if (job.getCommand().getName().contains("Fuel Rail Pressure")) {
            // Empty replies are skipped before parsing, here and for timing advance.
            if (!job.getCommand().getCalculatedResult().equals("")) {
                try {
                    final int newVal = (int) Double.parseDouble(job.getCommand().getCalculatedResult());
                    interfaceHandler.post(() -> {
                        if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                            for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                                if (obdsi != null) {
                                    obdsi.updateFuelRailPressure(newVal);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.v("DMD2", "Fuel Rail Pressure: " + e.getMessage());
                }
            }
        } else if (job.getCommand().getName().contains("Timing Advance")) {
            if (!job.getCommand().getCalculatedResult().equals("")) {
                try {
                    final double newVal = Double.parseDouble(job.getCommand().getCalculatedResult());
                    interfaceHandler.post(() -> {
                        if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                            for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                                if (obdsi != null) {
                                    obdsi.updateTimingAdvance(newVal);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.v("DMD2", "Timing Advance: " + e.getMessage());
                }
            }
        } else if (job.getCommand().getName().contains("Oxygen Sensor")) {
            try {
                // The reply is multiplied by 14.7 before delivery; for example, 0.98 becomes
                // 14.406.
                final double newVal = Double.parseDouble(job.getCommand().getCalculatedResult()) * 14.7d;
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                            if (obdsi != null) {
                                obdsi.updateLambda(newVal);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Oxygen Sensor: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Air Intake Temperature")) {
            try {
                final double newVal = Double.parseDouble(job.getCommand().getCalculatedResult());
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                            if (obdsi != null) {
                                obdsi.updateIntakeTemperature(newVal);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Air Intake Temperature: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Intake Manifold Pressure")) {
            try {
                final double newVal = Double.parseDouble(job.getCommand().getCalculatedResult());
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                            if (obdsi != null) {
                                obdsi.updateIntakePressure(newVal);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Intake Manifold Pressure: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Engine Load")) {
            try {
                final int newVal = (int) Double.parseDouble(job.getCommand().getCalculatedResult());
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                            if (obdsi != null) {
                                obdsi.updateEngineLoad(newVal);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Engine Load: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Mass Air Flow")) {
            try {
                final double newVal = Double.parseDouble(job.getCommand().getCalculatedResult());
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                            if (obdsi != null) {
                                obdsi.updateMAF(newVal);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Mass Air Flow: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Engine oil temperature")) {
            try {
                final double newVal = Double.parseDouble(job.getCommand().getCalculatedResult());
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface obdsi : obdSensorInterfaces) {
                            if (obdsi != null) {
                                obdsi.updateOilTemperature(newVal);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Engine oil temperature: " + e.getMessage());
            }
        }
    }
}
