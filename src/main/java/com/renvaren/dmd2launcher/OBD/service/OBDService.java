/*
 * Runs an Android service that connects over Bluetooth to an OBD adapter, polls it with OBD
 * commands, and passes the parsed readings to registered listeners on the main thread.
 * requestOBDUpdates reads the saved device address and calls startObdConnection, which opens the
 * socket on its own thread. On success it posts startQueue to the service handler thread;
 * startQueue queues adapter setup commands, starts the executeQueue worker and starts the
 * CommandsQueue timer. Every 200 ms the timer refills the empty job queue through queueCommands,
 * which paces command groups with counters. The worker runs each job on the socket and hands
 * results to processObdCommandJob, which also keeps peak and minimum records that are loaded in
 * onCreate and saved in StopService. The socket, the connecting flag and the records are read and
 * written from the main, handler, connect and worker threads.
 */
package com.renvaren.dmd2launcher.OBD.service;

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
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperatureCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.UnsupportedCommandException;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.OBD.io.BluetoothManager;
import com.renvaren.dmd2launcher.OBD.io.ObdCommandJob;
import com.renvaren.dmd2launcher.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class OBDService extends Service{

    /**
     * One ID is used for startForeground and for every later notify, so each refresh replaces the
     * same notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 12345679;
    public static final String TAG = "OBDService";
    public static final String CHANNEL_ID = "dmd2_obd_channel";
    private NotificationManager mNotificationManager;
    private SharedPreferences preferences;
    private boolean autoConnect=false;
    /**
     * Acts only on a change of value, so repeated calls with the same value cannot start a second
     * loop. Enabling starts autoConnectLoop, which keeps reposting ConnectTimer. Disabling removes
     * the pending ConnectTimer, which ends the loop.
     */
    public void setAutoConnect(boolean autoConnect) {
        if(!this.autoConnect && autoConnect) {
            this.autoConnect = true;
            autoConnectLoop();
        }else if(this.autoConnect && !autoConnect) {
            this.autoConnect = false;
            getServiceHandler().removeCallbacks(ConnectTimer);
        }
    }


    private Handler mServiceHandler;
    /**
     * Created lazily on first use. ConnectTimer, CommandsQueueTimer, startQueue and posted command
     * removals all run on this one background looper, so they never run at the same time as each
     * other.
     */
    private Handler getServiceHandler(){
        if(mServiceHandler==null){
            HandlerThread thread=new HandlerThread(TAG);
            thread.start();
            mServiceHandler=new Handler(thread.getLooper());
        }
        return mServiceHandler;
    }

    public final IBinder mBinder = new LocalBinder();

    private BluetoothSocket socket=null;

    /**
     * Both the polling timer and the notification text rely on this check. It is false whenever
     * the socket has been nulled after a failure or a stop.
     */
    public boolean isOBDConnected(){
        return socket != null && socket.isConnected();
    }

    public int getMaxRPM() {
        return maxRPM;
    }

    public int getMaxThrottle() {
        return maxThrottle;
    }

    public double getMaxLiquidTemp() {
        return maxLiquidTemp;
    }

    /**
     * 100 is the starting sentinel, meaning no voltage above 5 has been recorded yet. Callers then
     * get 0 instead of the sentinel.
     */
    public double getMinVoltage() {
        if (minVoltage==100)
            return 0;
        else
            return minVoltage;
    }

    /**
     * 5 is the starting sentinel. processObdCommandJob records only readings above 5, so an
     * unchanged 5 means nothing was recorded and 0 is returned.
     */
    public double getMaxVoltage() {
        if (maxVoltage==5)
            return 0;
        else
            return maxVoltage;
    }

    /**
     * Returns the live list, not a copy. The worker thread appends trouble codes to this same
     * list.
     */
    public List<String> getDtcErrorsList() {
        if(dtcCodesCurrent==null)
            dtcCodesCurrent=new ArrayList<>();
        return dtcCodesCurrent;
    }

    /**
     * Session records. onCreate loads them from preferences, StopService saves them, and
     * executeQueue resets them when resetRecordValues is set.
     */
    private int maxRPM = 0;
    private int maxThrottle = 0;
    private double maxLiquidTemp = 0;
    private double minVoltage = 100;
    private double maxVoltage = 5;
    /**
     * Throttle calibration bounds read from the min_calib_tb and max_calib_tb preferences. Left at
     * 0 and 100, throttle readings are passed through without rescaling.
     */
    public int minTbPosition = 0;
    public int maxTbPosition = 100;

    /**
     * Holds entries formatted as "code : description", added by the trouble codes branch without
     * duplicates.
     */
    private List<String> dtcCodesCurrent = null;
    /**
     * Maps a trouble code to its description. onCreate builds it from two string-array resources.
     */
    private Map<String, String> dtcErrorsList = null;

    /**
     * Listener list read inside runnables posted to the main looper, and changed through
     * addOBDSensorInterface and removeOBDSensorInterface.
     */
    private List<OBDSensorInterface> obdSensorInterfaces = null;
    /**
     * The set of commands polled each round. It is copy-on-write, so a reader on another thread
     * iterates a stable snapshot while commands are added or removed.
     */
    private List<ObdCommand> obdCommands=null;
    /**
     * Ignores an equal listener that is already registered, so each listener receives each reading
     * once.
     */
    public void addOBDSensorInterface(OBDSensorInterface obdSensorInterface) {
        if (obdSensorInterfaces==null)
            obdSensorInterfaces=new ArrayList<>();

        if(!obdSensorInterfaces.contains(obdSensorInterface)){
            obdSensorInterfaces.add(obdSensorInterface);
        }

    }

    public void removeOBDSensorInterface(OBDSensorInterface obdSensorInterface) {
        if(obdSensorInterfaces!=null && !obdSensorInterfaces.isEmpty())
            obdSensorInterfaces.remove(obdSensorInterface);
    }


    /**
     * Ignores an equal command that is already present, so a repeated bind or add does not poll
     * the same command twice per round.
     */
    public void AddOBDCommand(ObdCommand obdCommand) {
        if (obdCommands==null)
            obdCommands=new CopyOnWriteArrayList<>();

        if(!obdCommands.contains(obdCommand))
            obdCommands.add(obdCommand);
    }

    public void RemoveOBDCommand(ObdCommand obdCommand) {
        if(obdCommands!=null && !obdCommands.isEmpty())
            obdCommands.remove(obdCommand);

    }

    /**
     * Handler on the main looper. Every listener callback is posted through it, so listeners run
     * on the UI thread rather than the worker thread.
     */
    private Handler interfaceHandler=null;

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

    @Override
    public void onRebind(Intent intent) {
        stopForeground(true);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        startForeground(NOTIFICATION_ID, getNotification());
        return true;
    }


    @Override
    public void onDestroy() {
        highTypeQueue=4;
        mediumTypeQueue=26;
        lowTypeQueue=51;
        StopTimers=true;
        getServiceHandler().removeCallbacks(CommandsQueueTimer);
        getServiceHandler().removeCallbacks(ConnectTimer);
        getServiceHandler().removeCallbacksAndMessages(null);
        getServiceHandler().getLooper().quit();
        interfaceHandler.removeCallbacksAndMessages(null);
        try {
            queueThread.interrupt();
        } catch (Exception e) {
            Log.v("DMD2", "Stop Thread: " + e.getMessage());
        }
        if (socket!=null){
            try {
                socket.close();
            } catch (IOException e) {
                Log.v("DMD2", "Close BT Socket: " + e.getMessage());
            }
            socket=null;
        }
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        public OBDService getService() {
            return OBDService.this;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    private Notification getNotification() {
        // intent for relaunching the main activity
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);

        PendingIntent resultPendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older releases pass only FLAG_UPDATE_CURRENT.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Notification.Builder builder= new Notification.Builder(this)
            .setContentText(getOBDMessage())
            .setContentTitle(getOBDTitle())
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_MIN)
            .setSound(null,null)
            .setSmallIcon(R.drawable.dm_icon_notification)
            .setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary))
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
            .setTicker(getOBDMessage())
            .setWhen(System.currentTimeMillis())
            .setContentIntent(resultPendingIntent);

        // From API 26 a notification must name a channel. onCreate creates this channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        return builder.build();
    }

    public boolean serviceIsRunningInForeground(Context context) {
        // Scans the running services for this class and reports whether it is in the foreground.
        // Callers use the result so they post the notification only while unbound.
        ActivityManager manager = (ActivityManager) context.getSystemService(
            Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
                if (getClass().getName().equals(service.service.getClassName())) {
                    if (service.foreground) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void StopService() {
        // SharedPreferences has no double type, so the doubles are stored as raw long bits and
        // onCreate turns them back with longBitsToDouble. Then the timers are told to stop,
        // pending jobs are dropped, the socket is closed and the service stops itself.
        if(preferences!=null){
            preferences.edit().putInt("MAX_OBD_RPM", maxRPM).apply();
            preferences.edit().putInt("MAX_OBD_TB", maxThrottle).apply();
            preferences.edit().putLong("MAX_OBD_LQTEMP", Double.doubleToRawLongBits(maxLiquidTemp)).apply();
            preferences.edit().putLong("MIN_OBD_VOLT", Double.doubleToRawLongBits(minVoltage)).apply();
            preferences.edit().putLong("MAX_OBD_VOLT", Double.doubleToRawLongBits(maxVoltage)).apply();
        }
        StopTimers=true;
        if(jobsQueue!=null){
            jobsQueue.clear();
        }
        if (socket!=null){
            try {
                socket.close();
            } catch (IOException e) {
                Log.v("DMD2", "Close BT Socket: " + e.getMessage());
            }
            socket=null;
        }
        try{
            stopSelf();
        }catch (SecurityException e){
            Log.v("DMD2", "Stop Service: " + e);
        }


    }

    @Override
    public void onCreate() {
        preferences= getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", MODE_PRIVATE);
        interfaceHandler = new Handler(Looper.getMainLooper());
        StopTimers = false;
        dtcErrorsList=getDict(R.array.dtc_keys, R.array.dtc_values);
        highTypeQueue=4;
        mediumTypeQueue=26;
        lowTypeQueue=51;
        maxRPM=preferences.getInt("MAX_OBD_RPM",0);
        maxThrottle=preferences.getInt("MAX_OBD_TB",0);
        maxLiquidTemp=Double.longBitsToDouble(preferences.getLong("MAX_OBD_LQTEMP",0));
        // The defaults are the voltage sentinels 100.0 and 5.0 encoded as raw bits, so a missing
        // key gives the same "nothing recorded" state as a fresh start.
        minVoltage=Double.longBitsToDouble(preferences.getLong("MIN_OBD_VOLT",Double.doubleToRawLongBits(100.0)));
        maxVoltage=Double.longBitsToDouble(preferences.getLong("MAX_OBD_VOLT",Double.doubleToRawLongBits(5.0)));
        minTbPosition=preferences.getInt("min_calib_tb",0);
        maxTbPosition=preferences.getInt("max_calib_tb",100);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses IMPORTANCE_LOW and no sound, so refreshes of the ongoing notification stay silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel=new NotificationChannel(CHANNEL_ID,"DMD2 OBD", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null,null);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

    }

    /**
     * Pairs keys and values by index. The values array must be at least as long as the keys array,
     * or the loop throws. Any extra values are ignored.
     */
    private Map<String, String> getDict(int keysArrayId,int valuesArrayId) {
        String[] keysArray = getResources().getStringArray(keysArrayId);
        String[] valuesArray = getResources().getStringArray(valuesArrayId);

        Map<String, String> map = new HashMap<>();
        for(int i = 0; i< keysArray.length; i++){
            map.put(keysArray[i], valuesArray[i]);
        }
        return map;
    }

    /**
     * Starts an attempt only when none is in progress and no link is up, then reschedules itself
     * every 2000 ms while autoConnect is set. A dropped link is therefore retried about every two
     * seconds.
     */
    public void autoConnectLoop(){
        if(!connecting && !isOBDConnected())
            requestOBDUpdates();
        if(autoConnect)
            getServiceHandler().postDelayed(ConnectTimer,2000);
    }

    /**
     * Volatile because the connect thread clears it while the service and handler threads read it.
     */
    private volatile boolean connecting=false;
    /**
     * The synchronized method and the flag stop overlapping calls from starting two connection
     * threads. Each early return clears the flag again so later attempts can proceed.
     */
    public synchronized void requestOBDUpdates() {

        if(!connecting){
            connecting=true;
            String deviceAddress = preferences
                .getString("bluetooth_list_preference",
                    null);

            // With no saved device there is nothing to connect to. The notification is refreshed
            // so it shows the disconnected text.
            if (deviceAddress==null || "".equals(deviceAddress)) {
                connecting=false;
                if (mNotificationManager!=null){
                    if (serviceIsRunningInForeground(getApplicationContext())){
                        mNotificationManager.notify(NOTIFICATION_ID, getNotification());
                    }
                }
                return;
            }

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter==null){
                connecting=false;
                return;
            }

            BluetoothDevice device = btAdapter.getRemoteDevice(deviceAddress);
            if (device==null){
                connecting=false;
                return;
            }

            // Discovery is cancelled only when the BLUETOOTH_SCAN permission is granted, because
            // an ongoing discovery slows a Bluetooth connection.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
                btAdapter.cancelDiscovery();

            startObdConnection(device);
        }

    }

    /**
     * Runs the blocking connect on a new thread so the caller's thread is not held up. After a
     * one-second pause it posts startQueue to the handler thread only if the socket is connected.
     * connecting is cleared on every path.
     */
    private void startObdConnection(BluetoothDevice device) {
        (new Thread(() -> {
            try {
                // BluetoothManager.connect supplies the socket, and the socket's own connect call
                // blocks until the link is up or an exception is thrown.
                socket = BluetoothManager.connect(getApplicationContext(), device);
                if (socket != null) socket.connect();
            } catch (Exception e) {
                Log.v("DMD2", "startObdConnection: " + e.getMessage());
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ce) {
                        Log.v("DMD2", "Close BT Socket: " + ce.getMessage());
                    }
                }
                socket = null;
                connecting = false;
                if (mNotificationManager != null) {
                    if (serviceIsRunningInForeground(getApplicationContext())) {
                        mNotificationManager.notify(NOTIFICATION_ID, getNotification());
                    }
                }
                // Setting the interrupt flag makes the following Thread.sleep throw at once, so a
                // failed attempt skips the one-second wait.
                Thread.currentThread().interrupt();

            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                connecting = false;
                Log.v("DMD2", "Thread.sleep: " + e.getMessage());
                Thread.currentThread().interrupt();

            }


            // After a failure the socket is null, so no queue is started.
            if (socket != null && socket.isConnected()) {
                getServiceHandler().post(this::startQueue);
            }

            connecting = false;

        })).start();
    }


    /**
     * The runnables are kept in fields because removeCallbacks matches the exact instance that was
     * posted.
     */
    private final Runnable CommandsQueueTimer = this::CommandsQueue;
    private final Runnable ConnectTimer = this::autoConnectLoop;
    /**
     * CommandsQueue checks this flag before rescheduling itself. Setting it ends the polling loop
     * after its current run.
     */
    private boolean StopTimers = false;

    /**
     * Setup jobs are queued ahead of any polling job, so the worker sends reset, echo off twice,
     * line feed off, timeout and protocol selection first.
     */
    private void startQueue(){

        if (socket != null && socket.isConnected()) {
            if (mNotificationManager!=null){
                if (serviceIsRunningInForeground(getApplicationContext())){
                    mNotificationManager.notify(NOTIFICATION_ID, getNotification());
                }
            }

            StopTimers=false;
            queueJob(new ObdCommandJob(new ObdResetCommand()));
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.v("DMD2", "Thread.sleep: " + e.getMessage());
                Thread.currentThread().interrupt();
            }
            queueJob(new ObdCommandJob(new EchoOffCommand()));
            queueJob(new ObdCommandJob(new EchoOffCommand()));
            queueJob(new ObdCommandJob(new LineFeedOffCommand()));
            queueJob(new ObdCommandJob(new TimeoutCommand(62)));
            String protocol = preferences.getString("obd_protocols_preference", "AUTO");
            // ObdProtocols.valueOf throws IllegalArgumentException when the stored text does not
            // match an enum constant. The default is AUTO.
            queueJob(new ObdCommandJob(new SelectProtocolCommand(ObdProtocols.valueOf(protocol))));
            // The setup jobs have already taken IDs, so polling job IDs restart at 1 for this
            // connection.
            queueCounter=0L;

            // The worker blocks on the job queue until its thread is interrupted, by StopOBDCon or
            // onDestroy.
            queueThread = new Thread(() -> {
                try {
                    executeQueue();
                } catch (Exception e) {
                    Log.v("DMD2", "Thread executeQueue: " + e.getMessage());
                    queueThread.interrupt();
                }
            });

            queueThread.start();

            // The first poll runs after 250 ms. CommandsQueue then repeats every 200 ms.
            getServiceHandler().postDelayed(CommandsQueueTimer,250);
        }else{
            if (mNotificationManager!=null){
                if (serviceIsRunningInForeground(getApplicationContext())){
                    mNotificationManager.notify(NOTIFICATION_ID, getNotification());
                }
            }
        }

    }

    /**
     * Called after a broken pipe or a lost socket. ConnectTimer is kept while autoConnect is on,
     * so the reconnect loop keeps running after the teardown.
     */
    public void StopOBDCon() {
        if (mNotificationManager!=null){
            if (serviceIsRunningInForeground(getApplicationContext())){
                mNotificationManager.notify(NOTIFICATION_ID, getNotification());
            }
        }
        StopTimers=true;
        getServiceHandler().removeCallbacks(CommandsQueueTimer);
        if(!autoConnect)
            getServiceHandler().removeCallbacks(ConnectTimer);
        if(jobsQueue!=null)
            jobsQueue.clear();
        try {
            // When executeQueue calls this method, queueThread is its own thread, so this
            // interrupt ends its loop on the next check.
            queueThread.interrupt();
            queueThread=null;
        } catch (Exception e) {
            Log.v("DMD2", "Stop Thread b: " + e.getMessage());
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
     * Refills only when the job queue is empty, so at most one round of polling jobs is pending at
     * a time. With no listeners, or when disconnected, it tears the link down once the socket is
     * gone. It reschedules unless StopTimers is set.
     */
    private void CommandsQueue() {

        if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty() && isOBDConnected()) {
            if (obdSensorInterfaces != null && queueEmpty() && obdCommands !=null && !obdCommands.isEmpty()) {
                queueCommands();

            }
        }else {
            if (socket==null || !socket.isConnected()){
                StopOBDCon();
            }

        }
        if(!StopTimers)
            getServiceHandler().postDelayed(CommandsQueueTimer,200);
    }

    /**
     * A copy of obdCommands that queueCommands iterates, so removals made during a round do not
     * change the list being looped.
     */
    private List<ObdCommand> processingOBDCommands=null;

    private final ObdCommand rpmCommand = new RPMCommand();
    private final ObdCommand throttlePositionCommand = new ThrottlePositionCommand();
    private final ObdCommand coolantTemperatureCommand = new EngineCoolantTemperatureCommand();
    private final ObdCommand voltageCommand = new ModuleVoltageCommand();
    private final ObdCommand troubleCodesCommand = new TroubleCodesCommand();

    /**
     * Pacing counters: a group is sent when its counter exceeds its threshold, and the counter
     * then resets to 0. High: 4 sends, then 0 to 3 skip, so it is sent every 5th round. Medium
     * sends every 27th round and low every 52nd. The starting values make every group send on the
     * first round.
     */
    private int highTypeQueue=4;
    private int mediumTypeQueue=26;
    private int lowTypeQueue=51;


    /**
     * Re-entry guard. A nested call during a round returns without queuing anything.
     */
    private boolean processingQueue = false;

    public void queueCommands() {
        if (!processingQueue) {
            processingQueue = true;

            if (processingOBDCommands == null) {
                processingOBDCommands = new ArrayList<>();
            }

            // The copy is rebuilt only when the command set changed in size or content. A
            // still-matching copy is reused as it is.
            if (processingOBDCommands.size() != obdCommands.size() || !processingOBDCommands.containsAll(obdCommands)) {
                processingOBDCommands = new ArrayList<>();
                processingOBDCommands.addAll(obdCommands);
            }

            for (ObdCommand command : processingOBDCommands) {
                if (command.getName() == null) { // unnamed commands are sent once and dropped
                    queueJob(new ObdCommandJob(command));
                    RemoveOBDCommand(command);
                    continue;
                }

                // Matching uses the exact getName text. The power supply label includes its
                // trailing space, so only a name with that space matches.
                switch (command.getName()) {
                    case "Throttle Position":
                    case "Engine RPM":
                    case "Vehicle Speed":
                    case "Oxygen Sensor 1":
                    case "Timing Advance":
                        queueJob(new ObdCommandJob(command));
                        break;
                    case "Engine Coolant Temperature":
                    case "Air Intake Temperature":
                    case "Control Module Power Supply ":
                    case "Engine oil temperature":
                        if (mediumTypeQueue > 25) {
                            queueJob(new ObdCommandJob(command));
                        }
                        break;
                    case "Engine Load":
                    case "Mass Air Flow":
                    case "Intake Manifold Pressure":
                    case "Fuel Rail Pressure":
                        if (highTypeQueue > 3) {
                            queueJob(new ObdCommandJob(command));
                        }
                        break;
                    case "Trouble Codes":
                    case "Diagnostic Trouble Codes":
                    case "Fuel Level":
                        if (lowTypeQueue > 50) {
                            queueJob(new ObdCommandJob(command));
                        }
                        break;
                    // Any other named command is one-shot: it is queued once and removed from the
                    // polling set.
                    default:
                        queueJob(new ObdCommandJob(command));
                        RemoveOBDCommand(command);
                        break;
                }

            }

            // The counters advance once per round, after all jobs are queued, so each group's
            // decision uses the value from the start of the round.
            if (highTypeQueue > 3)
                highTypeQueue = 0;
            else
                highTypeQueue++;

            if (mediumTypeQueue > 25)
                mediumTypeQueue = 0;
            else
                mediumTypeQueue++;

            if (lowTypeQueue > 50)
                lowTypeQueue = 0;
            else
                lowTypeQueue++;


            processingQueue = false;
        }

    }

    /**
     * The notification text is picked from the live socket state each time it is called.
     */
    public String getOBDMessage(){
        if (isOBDConnected()){
            return getString(R.string.obd_service_obd_connected);
        }else {
            return getString(R.string.obd_service_obd_disconnected);
        }
    }

    public String getOBDTitle(){
        return getString(R.string.obd_service_notification_title);
    }


    public boolean queueEmpty() {
        return jobsQueue.isEmpty();
    }

    /**
     * Incremented by queueJob and written into each job as its ID.
     */
    protected Long queueCounter=0L;
    protected BlockingQueue<ObdCommandJob> jobsQueue = new LinkedBlockingQueue<>();
    private Thread queueThread=null;

    /**
     * put on this unbounded queue never waits for space. It throws, though, if the calling
     * thread's interrupt flag is already set. The job is then marked QUEUE_ERROR and is not
     * enqueued, and the flag is restored.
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

    public boolean resetRecordValues = false;

    /**
     * take blocks until a job arrives. Each NEW job is marked RUNNING and run on the socket
     * streams, and the catch blocks map failures to states. The block after the try acts on the
     * final state. NOT_SUPPORTED commands are removed through a post, so changes to obdCommands
     * happen on the handler thread.
     */
    protected void executeQueue() {
        while (!Thread.currentThread().isInterrupted()) {
            ObdCommandJob job = null;
            try {
                job = jobsQueue.take();

                if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NEW)) {
                    job.setState(ObdCommandJob.ObdCommandJobState.RUNNING);
                    if (socket != null && socket.isConnected()) {
                        job.getCommand().run(socket.getInputStream(), socket.getOutputStream());
                    } else {
                        job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                    }
                } else {
                    Log.v("DMD2", "Job state was not new, so it shouldn't be in queue. BUG ALERT!");
                }

            } catch (InterruptedException e) {
                Log.v("DMD2", "executeQueue InterruptedException: " + e.getMessage());
                Thread.currentThread().interrupt();
            } catch (UnsupportedCommandException u) {
                Log.v("DMD2", "executeQueue UnsupportedCommandException: " + u.getMessage());
                if (job != null) {
                    job.setState(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED);
                }
            } catch (IOException io) {
                Log.v("DMD2", "executeQueue IOException: " + io.getMessage());
                // On this message the socket is closed and nulled, so isOBDConnected turns false
                // and the next CommandsQueue run tears the connection down.
                if (io.getMessage() != null && io.getMessage().contains("bt socket closed")) {
                    try {
                        socket.close();
                        socket = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Only a broken pipe leads to StopOBDCon below. Any other I/O failure is logged as
                // an execution error and the loop continues.
                if (io.getMessage() != null && io.getMessage().contains("Broken pipe")) {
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
                if (job.getState().equals(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR)) {
                    Log.v("DMD2", "Job EXECUTION_ERROR for " + job.getCommand().getName());

                } else if (job.getState().equals(ObdCommandJob.ObdCommandJobState.BROKEN_PIPE)) {
                    StopOBDCon();
                } else if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED)) {
                    if (obdCommands != null && !obdCommands.isEmpty()) {
                        final ObdCommand rejected = job.getCommand();
                        getServiceHandler().post(() -> RemoveOBDCommand(rejected));
                    }

                } else {
                    // The reset is consumed by the next successful job, whose own reading is
                    // dropped rather than dispatched.
                    if (resetRecordValues) {
                        resetRecordValues = false;
                        maxRPM = 0;
                        maxLiquidTemp = 0;
                        maxThrottle = 0;
                        minVoltage = 100;
                        maxVoltage = 5;
                    } else {
                        processObdCommandJob(job);
                    }
                }
            }
        }
    }


    /**
     * Dispatches on a substring of the command name, and the first matching branch wins. Records
     * are updated on the worker thread, while listeners are called on the main thread through
     * interfaceHandler. A parse failure in a branch with a try block is logged and drops that one
     * reading.
     */
    private void processObdCommandJob(ObdCommandJob job) {
        if(interfaceHandler==null)
            interfaceHandler = new Handler(Looper.getMainLooper());

        if (job.getCommand().getName().contains("Engine RPM")) {
            try {
                // For example, a result of "850" gives 850, which becomes maxRPM when it exceeds
                // the stored peak.
                int GPSspeed = Integer.parseInt(job.getCommand().getCalculatedResult());
                if (GPSspeed > maxRPM) {
                    maxRPM = GPSspeed;
                }

                final int rpm = GPSspeed;
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface i : obdSensorInterfaces) {
                            if (i != null)
                                i.updateRPM(rpm);
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Engine RPM: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Engine Coolant Temperature")) {
            try {
                double GPSspeed = Double.parseDouble(job.getCommand().getCalculatedResult());
                if (GPSspeed > maxLiquidTemp) {
                    maxLiquidTemp = GPSspeed;
                }
                final double temp = GPSspeed;
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface i : obdSensorInterfaces) {
                            if (i != null)
                                i.updateLiquidTemperature(temp);
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Engine Coolant Temperature: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Throttle Position")) {
            try {
                int tbPosition = (int) Double.parseDouble(job.getCommand().getCalculatedResult());

                // Example with min 10 and max 90: a raw 50 gives (50 − 10) × 100 / 80 = 50. A raw
                // 5 is clamped to 10 and becomes 0. Integer division truncates any fraction.
                if (minTbPosition != 0 || maxTbPosition != 100) {

                    if (tbPosition < minTbPosition)
                        tbPosition = minTbPosition;

                    if (tbPosition > maxTbPosition)
                        tbPosition = maxTbPosition;

                    // scale the calibrated range to 0-100
                    if ((tbPosition - minTbPosition) * 100 == 0)
                        tbPosition = 0;
                    else if (maxTbPosition - minTbPosition != 0)
                        tbPosition = (tbPosition - minTbPosition) * 100 / (maxTbPosition - minTbPosition);
                }

                // The peak is kept after calibration, so maxThrottle is on the same 0–100 scale
                // the listeners receive.
                if (tbPosition > maxThrottle) {
                    maxThrottle = tbPosition;
                }

                final int tb = tbPosition;

                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface i : obdSensorInterfaces) {
                            if (i != null)
                                i.updateThrottlePosition(tb);
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Throttle Position: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Control Module Power Supply ")) {
            try {
                double voltage = Double.parseDouble(job.getCommand().getCalculatedResult());
                // Readings of 5 or less leave the records unchanged, but listeners still receive
                // them. Because of the else-if, a first reading of 12.4 lowers min from 100 and
                // leaves max at 5. A later 12.6 then raises max to 12.6.
                if (voltage > 5 && voltage < minVoltage) {
                    minVoltage = voltage;
                } else if (voltage > 5 && voltage > maxVoltage) {
                    maxVoltage = voltage;
                }

                final double voltageFinal = voltage;
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface i : obdSensorInterfaces) {
                            if (i != null)
                                i.updateVoltage(voltageFinal);
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Control Module Power Supply: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Vehicle Speed")) {
            try {
                int speed = Integer.parseInt(job.getCommand().getCalculatedResult());

                final int speedFinal = speed;
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface i : obdSensorInterfaces) {
                            if (i != null)
                                i.updateSpeed(speedFinal);
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Vehicle Speed: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Fuel Level")) {
            try {
                // The cast truncates, so "42.7" is reported as 42.
                int fuel = (int) Double.parseDouble(job.getCommand().getCalculatedResult());
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface i : obdSensorInterfaces) {
                            if (i != null)
                                i.updateFuel(fuel);
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Fuel Level: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Trouble Codes")) {
            // Results are split on newlines, and each code is stored with its description. A code
            // missing from the map gets the text "null" appended through string concatenation. An
            // empty result skips the whole branch.
            if (!job.getCommand().getCalculatedResult().equals("")) {
                if (dtcCodesCurrent == null) {
                    dtcCodesCurrent = new ArrayList<>();
                }

                String[] codesArray = job.getCommand().getCalculatedResult().split("\n");
                for (String code : codesArray) {
                    code = code + " : " + dtcErrorsList.get(code);
                    if (!dtcCodesCurrent.contains(code)) {
                        dtcCodesCurrent.add(code);
                    }
                }

                // The posted runnable reads the list size when it runs on the main thread, so the
                // count may include codes added after this post.
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface i : obdSensorInterfaces) {
                            if (i != null)
                                i.updateTroubleCodeAmount(dtcCodesCurrent.size());
                        }
                    }
                });

            }
        } else if (job.getCommand().getName().contains("Fuel Rail Pressure")) {
            if (!job.getCommand().getCalculatedResult().equals("")) {
                try {
                    int fuel = (int) Double.parseDouble(job.getCommand().getCalculatedResult());
                    interfaceHandler.post(() -> {
                        if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                            for (OBDSensorInterface i : obdSensorInterfaces) {
                                if (i != null)
                                    i.updateFuelRailPressure(fuel);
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
                    double ignition = Double.parseDouble(job.getCommand().getCalculatedResult());

                    final double ignitionFinal = ignition;
                    interfaceHandler.post(() -> {
                        if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                            for (OBDSensorInterface i : obdSensorInterfaces) {
                                if (i != null)
                                    i.updateTimingAdvance(ignitionFinal);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.v("DMD2", "Timing Advance: " + e.getMessage());
                }

            }
        } else if (job.getCommand().getName().contains("Oxygen Sensor")) {
            try {
                double lambda = Double.parseDouble(job.getCommand().getCalculatedResult());
                // Listeners receive the parsed value times 14.7. For example, 1.0 becomes 14.7.
                lambda = lambda * 14.7;

                final double lambdaFinal = lambda;
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface i : obdSensorInterfaces) {
                            if (i != null)
                                i.updateLambda(lambdaFinal);
                        }
                    }
                });

            } catch (Exception e) {
                Log.v("DMD2", "Oxygen Sensor: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Air Intake Temperature")) { // intakeAirTemperature
            try {
                double intakeTemp = Double.parseDouble(job.getCommand().getCalculatedResult());
                final double intakAirTempFinal = intakeTemp;
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface i : obdSensorInterfaces) {
                            if (i != null)
                                i.updateIntakeTemperature(intakAirTempFinal);
                        }
                    }
                });
            } catch (Exception e) {
                Log.v("DMD2", "Air Intake Temperature: " + e.getMessage());
            }

        } else if (job.getCommand().getName().contains("Intake Manifold Pressure")) { // manifoldPressure

            try {
                double baro = Double.parseDouble(job.getCommand().getCalculatedResult());
                final double baroFinal = baro;
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface i : obdSensorInterfaces) {
                            if (i != null)
                                i.updateIntakePressure(baroFinal);
                        }
                    }
                });


            } catch (Exception e) {
                Log.v("DMD2", "Intake Manifold Pressure: " + e.getMessage());
            }

        } else if (job.getCommand().getName().contains("Engine Load")) {
            try {
                // The cast truncates the parsed load to a whole number before it is passed to
                // listeners.
                int engLoad = (int) Double.parseDouble(job.getCommand().getCalculatedResult());
                final int useEngLoad = engLoad;
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface i : obdSensorInterfaces) {
                            if (i != null)
                                i.updateEngineLoad(useEngLoad);
                        }
                    }
                });

            } catch (Exception e) {
                Log.v("DMD2", "Engine Load: " + e.getMessage());
            }
        } else if (job.getCommand().getName().contains("Mass Air Flow")) {//massAirFlow
            try {
                double maf = Double.parseDouble(job.getCommand().getCalculatedResult());

                final double mafFinal = maf;
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface i : obdSensorInterfaces) {
                            if (i != null)
                                i.updateMAF(mafFinal);
                        }
                    }
                });

            } catch (Exception e) {
                Log.v("DMD2", "Mass Air Flow: " + e.getMessage());
            }

        } else if (job.getCommand().getName().contains("Engine oil temperature")) {
            try {
                double oilTemp = Double.parseDouble(job.getCommand().getCalculatedResult());

                final double useOilTemp = oilTemp;
                interfaceHandler.post(() -> {
                    if (obdSensorInterfaces != null && !obdSensorInterfaces.isEmpty()) {
                        for (OBDSensorInterface i : obdSensorInterfaces) {
                            if (i != null)
                                i.updateOilTemperature(useOilTemp);
                        }
                    }
                });

            } catch (Exception e) {
                Log.v("DMD2", "Engine oil temperature: " + e.getMessage());
            }

        }
    }


}
