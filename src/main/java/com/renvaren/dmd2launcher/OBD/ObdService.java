/*
 * Keeps a Bluetooth link to an OBD adapter, polls engine values through it and pushes each decoded
 * value to registered listeners. Public add and remove calls are posted onto a private handler
 * thread, which owns the list of commands to poll; the first command added turns on a reconnect
 * loop that ticks once a second, and removing the last one turns it off. Once a socket is up,
 * startQueue queues the adapter setup commands and starts a worker thread that drains a blocking
 * job queue, while a 120 ms timer refills the queue from the command list. Results are cached per
 * value and posted to listeners on the main thread. When a preference turns on broadcast mode, no
 * Bluetooth connection is made and values arrive through a broadcast receiver instead.
 */
package com.renvaren.dmd2launcher.OBD;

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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.renvaren.dmd2launcher.Libs.OBD.commands.ObdCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.PercentageObdCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.SpeedCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.control.ModuleVoltageCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.control.OBDLinkVoltage;
import com.renvaren.dmd2launcher.Libs.OBD.commands.control.TimingAdvanceCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.control.TroubleCodesCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.engine.MassAirFlowCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.engine.RPMCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.engine.ThrottlePositionCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.fuel.FuelLevelCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.pressure.IntakeManifoldPressureCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.pressure.PressureCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.protocol.EchoOffCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.protocol.LineFeedOffCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.protocol.ObdResetCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.protocol.ResetTroubleCodesCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.protocol.SelectProtocolCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.protocol.TimeoutCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.temperature.AirIntakeTemperatureCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.temperature.EngineCoolantTemperatureCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.temperature.TemperatureCommand;
import com.renvaren.dmd2launcher.Libs.OBD.enums.ObdProtocols;
import com.renvaren.dmd2launcher.Libs.OBD.exceptions.UnsupportedCommandException;
import com.renvaren.dmd2launcher.OBD.Interfaces.ConnectionStatus;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorCoolant;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorDTC;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorFuel;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorIntakeTemp;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorMAP;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorMassAirFlow;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorRPM;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorSpeed;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorTBPosition;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorTimingAdvance;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorVoltage;
import com.renvaren.dmd2launcher.OBD.io.BluetoothManager;
import com.renvaren.dmd2launcher.OBD.io.ObdCommandJob;
import com.renvaren.dmd2launcher.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ObdService extends Service {
    public static final String TAG = ObdService.class.getSimpleName();

    /**
     * Returned to binding clients; its getService hands back this very instance, so clients call
     * the public methods below directly.
     */
    public final IBinder mBinder = new LocalBinder();
    /**
     * Created on first use by getServiceHandler; listener bookkeeping, connection steps and the
     * reconnect and refill timers all run on its single background thread.
     */
    private Handler mServiceHandler;
    /**
     * Target activity for the foreground notification. While it is null, onUnbind does not go to
     * the foreground, so getNotification is never reached without it.
     */
    private Intent notificationIntent = null;

    /**
     * Main-thread handler; every listener callback is posted through it, so UI code receives
     * values on the main thread whichever thread produced them.
     */
    private Handler interfaceHandler = null;

    //Connection
    private BroadcastReceiver wlListener;
    /**
     * True while polled commands are registered; it keeps connectionHandlerLoop rescheduling
     * itself.
     */
    private boolean autoConnect = false;
    /**
     * Held in a field so removeCallbacks is given the same object that was posted; a freshly
     * created method reference would not match the pending message.
     */
    private final Runnable ConnectTimer = this::connectionHandlerLoop;
    /**
     * Set while a connection attempt runs, so neither onBind nor the reconnect loop starts a
     * second one; the attempt clears it on every exit and setConnectionClosed clears it too.
     */
    private boolean connecting = false;
    /**
     * Time of the last reply, NODATA or not-supported answer seen by the queue worker; the
     * reconnect loop compares it against a 30 second limit.
     */
    private long lastObdDataTime = 0;
    /**
     * Becomes true on the first decoded value; the silence check only applies after that, so a
     * link that has never answered is not closed for being quiet.
     */
    private boolean gotFirstData = false;
    private BluetoothSocket socket = null;
    /**
     * Runs the blocking connect call; setConnectionClosed interrupts it.
     */
    private Thread btConnectionThread;
    /**
     * Loaded on the service thread in onCreate; methods that read it rely on that posted task
     * having run first.
     */
    private ObdPreferences obdPreferences;

    //Queue
    private final Runnable CommandsQueueTimer = this::CommandsQueue;
    /**
     * Last id handed out by queueJob; reset to zero on close and again after the setup commands
     * are queued.
     */
    protected Long queueCounter = 0L;
    /**
     * Jobs waiting for the worker; queueJob fills it and executeQueue takes from it on its own
     * thread, in first-in first-out order.
     */
    protected BlockingQueue<ObdCommandJob> jobsQueue = new LinkedBlockingQueue<>();
    private Thread queueThread = null;
    /**
     * Copy of obdCommands taken for each pass of queueCommands, so the loop can remove entries
     * from the live list without disturbing its own iteration.
     */
    private List<ObdCommand> processingOBDCommands = null;
    /**
     * Commands the refill timer polls; entries come from listener registrations and
     * resetDTCerrors.
     */
    private List<ObdCommand> obdCommands = null;
    /**
     * Pass counters for the slower tiers. Each starts just above its threshold, so the first pass
     * queues every tier; after that the high tier fires every 5th pass, medium every 27th, low
     * every 53rd and ultra-low every 104th.
     */
    private int highTypeQueue = 4;
    private int mediumTypeQueue = 26;
    private int lowTypeQueue = 52;
    private int ultraLowTypeQueue = 103;

    //RPM
    private List<OBDSensorRPM> OBDSensorRPM;
    /**
     * Last value sent to RPM listeners; it is re-sent whenever an RPM listener registers, and the
     * other value fields below play the same role for their listeners.
     */
    private int currentRpmValue = 0;
    /**
     * One shared instance per value, so AddOBDCommand can skip it when it is already listed and
     * RemoveOBDCommand removes that same entry.
     */
    private final RPMCommand rpmCommand = new RPMCommand();

    //SPEED
    private List<OBDSensorSpeed> OBDSensorSpeed;
    private int currentSpeedValue = 0;
    private final SpeedCommand speedCommand = new SpeedCommand();

    //VOLTAGE
    private List<OBDSensorVoltage> OBDSensorVoltage;
    private double currentVoltageValue = 0;
    private final ModuleVoltageCommand voltageCommand = new ModuleVoltageCommand();
    /**
     * Alternative voltage command; the STVR preference, read when a voltage listener is added,
     * decides which of the two is polled.
     */
    private final OBDLinkVoltage voltageObdLinkCommand = new OBDLinkVoltage();

    //COOLANT TEMP
    private List<OBDSensorCoolant> OBDSensorCoolant;
    int currentCoolantTempValue = 0;
    private final EngineCoolantTemperatureCommand coolantTemperatureCommand = new EngineCoolantTemperatureCommand();

    //THROTTLE POS
    private List<OBDSensorTBPosition> OBDSensorTbPosition;
    int currentThrottlePositionValue = 0;
    private final ThrottlePositionCommand throttlePositionCommand = new ThrottlePositionCommand();
    /**
     * Calibrated raw throttle range; readings are clamped to it and rescaled to 0-100, while the
     * defaults 0 and 100 mean no rescaling.
     */
    private int minTbPosition = 0;
    private int maxTbPosition = 100;
    /**
     * While true, throttle readings are passed through unscaled, so the real raw range can be
     * observed.
     */
    private boolean throttleCalibrating = false;

    //DTC
    private List<OBDSensorDTC> OBDSensorDTC;
    private final TroubleCodesCommand troubleCodesCommand = new TroubleCodesCommand();
    /**
     * Translated codes last sent to DTC listeners, each as the code, " : " and its label; null
     * until the first send.
     */
    private List<String> currentDtcCodes = null;
    /**
     * Code-to-label table, built on first use by getDtcErrorsLabels.
     */
    private Map<String, String> dtcErrorsList = null;

    //FUEL
    private List<OBDSensorFuel> OBDSensorFuel;
    private int currentFuelLevel = 0;
    private final FuelLevelCommand fuelLevelCommand = new FuelLevelCommand();

    //TIMING
    private List<OBDSensorTimingAdvance> OBDSensorTiming;
    private double currentTimingAdvance = 0;
    private final TimingAdvanceCommand timingAdvanceCommand = new TimingAdvanceCommand();

    //IAT
    private List<OBDSensorIntakeTemp> OBDSensorIntakeTemp;
    private int currentIntakeTemperature = 0;
    private final AirIntakeTemperatureCommand airIntakeTemperatureCommand = new AirIntakeTemperatureCommand();

    //MAF
    private List<OBDSensorMassAirFlow> OBDSensorMassAirFlow;
    private double currentMassAirFlow = 0;
    private final MassAirFlowCommand massAirFlowCommand = new MassAirFlowCommand();

    //MAP
    private List<OBDSensorMAP> OBDSensorMAP;
    private int currentMAP = 0;
    private final IntakeManifoldPressureCommand mapCommand = new IntakeManifoldPressureCommand();

    private List<ConnectionStatus> connectionStatusesListeners;

    /**
     * Starts the background HandlerThread on the first call and returns the same handler
     * afterwards, so every task posted through it runs on one thread in posting order.
     */
    private Handler getServiceHandler() {
        if (mServiceHandler == null) {
            HandlerThread serviceHandlerThread = new HandlerThread(TAG);
            serviceHandlerThread.start();
            mServiceHandler = new Handler(serviceHandlerThread.getLooper());
        }
        return mServiceHandler;
    }

    //Notification
    private NotificationManager mNotificationManager;
    /**
     * Channel for the foreground notification on Android O and later; onCreate creates it.
     */
    public static final String CHANNEL_ID = "dmd2_obd_channel";
    public static final int NOTIFICATION_ID = 2;

    public void setNotificationIntent(Intent notificationIntent) {
        this.notificationIntent = notificationIntent;
    }

    /**
     * Builds the ongoing, silent, minimum-priority notification whose text follows the current
     * socket state. It requires notificationIntent to be set, because that intent is passed
     * straight to PendingIntent.getActivity; FLAG_UPDATE_CURRENT replaces extras of a matching
     * pending intent.
     */
    private Notification getNotification() {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentText(getOBDMessage())
                .setContentTitle(getOBDTitle())
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setSound(null, null)
                .setSmallIcon(R.drawable.global_default_icon_notification)
                .setColor(ContextCompat.getColor(this, R.color.accent_blue))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setTicker(getOBDMessage())
                .setWhen(System.currentTimeMillis())
                .setContentIntent(resultPendingIntent);

        // Channels exist only from O on; older versions rely on the priority set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        return builder.build();
    }

    public String getOBDMessage() {
        String msg;
        if (isOBDConnected()) {
            msg = getString(R.string.obd_service_obd_connected);
        } else {
            msg = getString(R.string.obd_service_obd_disconnected);
        }
        return msg;
    }

    public String getOBDTitle() {
        return getString(R.string.obd_service_notification_title);
    }


    @Override
    public void onCreate() {
        // Bound to the main looper, so listener callbacks reach the UI thread.
        interfaceHandler = new Handler(Looper.getMainLooper());
        // Preferences, the channel and the receiver are set up on the service thread; onBind posts
        // its connection attempt to the same queue afterwards, so the preferences are loaded
        // before it runs.
        getServiceHandler().post(() -> {
            obdPreferences = new ObdPreferences(getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE));

            minTbPosition = obdPreferences.getMinTbPosition();
            maxTbPosition = obdPreferences.getMaxTbPosition();
            // Repairs the stored calibration: an inverted range resets both ends, and a negative
            // end takes its default. For example min 80 and max 20 become 0 and 100, and min -5
            // with max 60 becomes 0 and 60.
            if (maxTbPosition < minTbPosition) {
                minTbPosition = 0;
                maxTbPosition = 100;
            }
            if (maxTbPosition < 0) {
                maxTbPosition = 100;
            }

            if (minTbPosition < 0) {
                minTbPosition = 0;
            }

            //Notification
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Low importance and a null sound keep the persistent notification quiet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String channelDescription = "DMD2 OBD";
                final NotificationChannel notificationChannel =
                        new NotificationChannel(CHANNEL_ID, channelDescription, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setSound(null, null);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            // In this mode values come from another app's broadcasts instead of a Bluetooth link;
            // connectObdDevice and setAutoConnect return early under the same preference.
            if (obdPreferences.getWonderLinqMode()) {
                wlListener = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction() != null) {
                            if (intent.getAction().equals("com.blackboxembedded.wunderlinq.ACTION_PERFORMANCE_DATA_AVAILABLE")) {
                                // Each extra is optional and forwarded only when present; the
                                // double values are truncated by the int casts, so a speed of 87.9
                                // is sent as 87.
                                if (intent.hasExtra("rpm")) {
                                    int rpm = intent.getIntExtra("rpm",0);
                                    sendRPMUpdate(rpm);
                                }
                                if (intent.hasExtra("voltage")) {
                                    double voltage = intent.getDoubleExtra("voltage",0);
                                    sendVoltage(voltage);
                                }
                                if (intent.hasExtra("throttlePosition")) {
                                    double tpos = intent.getDoubleExtra("throttlePosition",0);
                                    sendThrottlePosition((int)tpos);
                                }
                                if (intent.hasExtra("speed")) {
                                    double speed = intent.getDoubleExtra("speed",0);
                                    sendSpeed((int)speed);
                                }
                                if (intent.hasExtra("fuelRange")) {
                                    double fuelRange = intent.getDoubleExtra("fuelRange",0);
                                    // The fuel extra is multiplied by 1000 before truncation, so
                                    // 0.25 is sent as 250.
                                    sendFuelLevel((int)(fuelRange* 1000));
                                }
                                if (intent.hasExtra("engineTemperature")) {
                                    double engineTemperature = intent.getDoubleExtra("engineTemperature",0);
                                    sendCoolantTemp((int)engineTemperature);
                                }
                                // The ambient temperature extra is delivered to the
                                // intake-temperature listeners.
                                if (intent.hasExtra("ambientTemperature")) {
                                    double ambientTemperature = intent.getDoubleExtra("ambientTemperature",0);
                                    sendIntakeTemp((int)ambientTemperature);
                                }
                            }
                        }
                    }
                };

                // From Tiramisu on, a receiver must declare whether it is exported; passing the
                // service handler makes onReceive run on the service thread alongside the other
                // state changes.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(wlListener,
                            new IntentFilter("com.blackboxembedded.wunderlinq.ACTION_PERFORMANCE_DATA_AVAILABLE"), null, getServiceHandler(), RECEIVER_EXPORTED);
                }else{
                    this.registerReceiver(wlListener,
                            new IntentFilter("com.blackboxembedded.wunderlinq.ACTION_PERFORMANCE_DATA_AVAILABLE"), null, getServiceHandler());
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onRebind(Intent intent) {
        // A client has bound again, so the service leaves the foreground and its notification is
        // removed.
        stopForeground(true);
        super.onRebind(intent);
    }

    /**
     * Going to the foreground when clients unbind keeps polling alive without a bound activity.
     * Returning true makes the system call onRebind instead of onBind on a later bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (notificationIntent != null) {
            startForeground(NOTIFICATION_ID, getNotification());
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        //Connect obd device
        getServiceHandler().post(this::connectObdDevice);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The receiver is only registered in broadcast mode; an unregister that throws is logged
        // and otherwise ignored.
        if (wlListener != null) {
            try {
                unregisterReceiver(wlListener);
            } catch (Exception e) {
                Log.v("DMD2", "Failed to Unregister Adv Ctrl Receiver: " + e);
            }
        }
        // quitSafely still runs messages already due, so the close posted just before it runs
        // before the thread's loop ends.
        getServiceHandler().post(this::setConnectionClosed);
        getServiceHandler().getLooper().quitSafely();
        super.onDestroy();
    }

    /**
     * Shutdown for clients: closes the link on the service thread, drops every pending callback
     * including the reconnect and refill timers, then asks the system to stop the service.
     */
    public void StopService() {
        if (wlListener != null) {
            try {
                unregisterReceiver(wlListener);
            } catch (Exception e) {
                Log.v("DMD2", "Failed to Unregister Adv Ctrl Receiver: " + e);
            }
        }
        getServiceHandler().post(() -> {
            setConnectionClosed();
            getServiceHandler().removeCallbacks(ConnectTimer);
            getServiceHandler().removeCallbacksAndMessages(null);
        });
        try {
            // A SecurityException from stopSelf is swallowed, so it never reaches the caller.
            stopSelf();
        } catch (SecurityException S) {
        }
    }

    //Connection methods

    private void connectObdDevice() {
        // Broadcast mode needs no Bluetooth link; otherwise the attempt proceeds only when none is
        // running and the socket is not connected.
        if (obdPreferences.getWonderLinqMode()) {
            return;
        }
        if (!connecting) {
            if (!isOBDConnected()) {
                connecting = true;
                String deviceToConnect = obdPreferences.getDeviceToConnect();
                // An empty stored address means no adapter was chosen: the attempt ends at once
                // and, if the service is in the foreground, the notification is refreshed.
                if (obdPreferences.getDeviceToConnect().equals("")) {
                    connecting = false;
                    if (mNotificationManager != null && serviceIsRunningInForeground(this)) {
                        mNotificationManager.notify(NOTIFICATION_ID,getNotification());
                    }
                    return;
                }
                // On Android 12 and later the connect permission is required; without it the
                // attempt ends quietly and the reconnect loop tries again on its next tick.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        connecting = false;
                        return;
                    }
                }
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter != null) {
                    BluetoothDevice btDevice = btAdapter.getRemoteDevice(deviceToConnect);
                    if (btDevice != null) {
                        // Discovery is cancelled first because an ongoing scan slows Bluetooth
                        // connections; the scan permission is checked because cancelDiscovery
                        // requires it.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                            btAdapter.cancelDiscovery();
                        }
                        // From here the connecting flag is cleared by the connection thread, not
                        // by this method.
                        startObdConnection(btDevice);
                    } else {
                        connecting = false;
                    }
                } else {
                    connecting = false;
                }
            }
        }
    }

    /**
     * Runs on the service thread so the flag only changes there. Turning it on runs
     * connectionHandlerLoop at once, which then reschedules itself; turning it off removes the
     * pending tick. A call with the current value does nothing, so AddOBDCommand can call this on
     * every registration.
     */
    public void setAutoConnect(boolean autoConnectNew) {
        getServiceHandler().post(() -> {
            if (obdPreferences.getWonderLinqMode()) {
                return;
            }
            if (!autoConnect && autoConnectNew) {
                autoConnect = true;
                connectionHandlerLoop();
            } else if (autoConnect && !autoConnectNew) {
                autoConnect = false;
                getServiceHandler().removeCallbacks(ConnectTimer);
            }
        });

    }

    /**
     * One tick: try to connect when idle and disconnected, and while autoConnect holds, close a
     * link that has delivered data but been silent for over 30 seconds, then schedule the next
     * tick. Example: last reply at 10000 ms, now 41000 ms, gap 31000 exceeds 30000, so the link is
     * closed and a later tick reconnects.
     */
    private void connectionHandlerLoop() {
        if (!connecting && !isOBDConnected()) {
            connectObdDevice();
        }

        if (autoConnect) {
            if (!connecting) {
                if (isOBDConnected()) {
                    //if not connecting and connected and did not receive data for more than 30secs connection is probably dead
                    if (gotFirstData && (System.currentTimeMillis() - lastObdDataTime) > 30000) {
                        setConnectionClosed();
                    }
                }
            }
            // Rescheduling only while autoConnect is true is what ends the loop after
            // setAutoConnect(false).
            getServiceHandler().postDelayed(ConnectTimer, 1000);
        }
    }

    /**
     * Tears down everything tied to the socket: listeners are told it is disconnected, the refill
     * timer is cancelled, the connect and queue threads are interrupted, the socket is closed and
     * pending jobs are discarded. It is called from the service thread, the connection thread and
     * the queue worker, and each step checks for null, so it also runs when nothing was open.
     */
    private void setConnectionClosed() {
        gotFirstData = false;
        sendConnectionStatus(false);
        getServiceHandler().removeCallbacks(CommandsQueueTimer);
        if (btConnectionThread != null) {
            try {
                btConnectionThread.interrupt();
            } catch (Exception ignored) {
            }
        }
        if (socket != null) {
            try {
                if (socket.isConnected()) {
                    socket.close();
                }
            } catch (Exception ignored) {
            }
        }
        if (queueThread != null) {
            try {
                queueThread.interrupt();
            } catch (Exception ignored) {

            }
        }
        getServiceHandler().removeCallbacks(CommandsQueueTimer);
        // Clearing the queue and counter keeps jobs meant for the old link from being sent on a
        // new one.
        jobsQueue.clear();
        queueCounter = 0L;

        if (mNotificationManager != null && serviceIsRunningInForeground(this)) {
            mNotificationManager.notify(NOTIFICATION_ID,getNotification());
        }
        // Cleared at the end so the next reconnect tick may start a fresh attempt.
        connecting = false;
    }

    /**
     * The test used by the notification text, the reconnect loop and the refill timer.
     */
    public boolean isOBDConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * The blocking connect runs on its own thread so the service thread keeps handling ticks and
     * posts. Any exception, a null socket or an unconnected socket ends in setConnectionClosed; on
     * success listeners are told it is connected and startQueue is posted to the service thread.
     */
    private void startObdConnection(BluetoothDevice btDevice) {
        btConnectionThread = new Thread(() -> {
            try {
                socket = BluetoothManager.connect(this, btDevice);
            } catch (Exception e) {
                setConnectionClosed();
                Thread.currentThread().interrupt();
            }
            try {
                // Short pause after connecting, before the socket state is checked and setup
                // begins.
                Thread.sleep(250);
            } catch (InterruptedException i) {
                setConnectionClosed();
                Thread.currentThread().interrupt();
            }
            if (socket != null) {
                if (socket.isConnected()) {
                    sendConnectionStatus(true);
                    getServiceHandler().post(this::startQueue);
                } else {
                    setConnectionClosed();
                }
            } else {
                setConnectionClosed();
            }
            connecting = false;
        });
        btConnectionThread.start();
    }


    /**
     * Sends the adapter setup and starts polling: reset, a 500 ms wait on the service thread, then
     * echo off, line feed off, a timeout of 50, the stored protocol and one RPM request. All are
     * queued before the worker starts, so it takes them first and in this order.
     */
    private void startQueue() {
        if (mNotificationManager != null && serviceIsRunningInForeground(this)) {
            mNotificationManager.notify(NOTIFICATION_ID,getNotification());
        }
        if (socket != null) {
            if (socket.isConnected()) {
                //Initialize, first command: RESET
                queueJob(new ObdCommandJob(new ObdResetCommand()));

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                //Echo OFF
                queueJob(new ObdCommandJob(new EchoOffCommand()));
                //Line feed OFF
                queueJob(new ObdCommandJob(new LineFeedOffCommand()));
                //Time out
                queueJob(new ObdCommandJob(new TimeoutCommand(50)));
                //Selected protocol
                String prot = obdPreferences.getProtocolList();
                // valueOf throws IllegalArgumentException when the stored protocol string matches
                // no ObdProtocols constant.
                queueJob(new ObdCommandJob(new SelectProtocolCommand(ObdProtocols.valueOf(prot))));


                queueJob(new ObdCommandJob(new RPMCommand()));


                // Ids restart here, so polled jobs are numbered from 1 again after the six setup
                // jobs.
                queueCounter = 0L;
                queueThread = new Thread(() -> {
                    try {
                        executeQueue();
                    } catch (Exception e) {
                        // Any exception escaping the worker loop ends it and tears the connection
                        // down.
                        queueThread.interrupt();
                        setConnectionClosed();
                    }
                });
                queueThread.start();
                // The first refill tick comes 100 ms after the worker starts; CommandsQueue then
                // re-posts itself every 120 ms.
                getServiceHandler().postDelayed(CommandsQueueTimer, 100);
            }
        }
    }

    /**
     * Numbers the job and appends it; if the calling thread is interrupted while putting, the job
     * is marked QUEUE_ERROR and the interrupt flag is restored.
     */
    private void queueJob(ObdCommandJob job) {
        queueCounter++;
        job.setId(queueCounter);
        try {
            jobsQueue.put(job);
        } catch (InterruptedException e) {
            job.setState(ObdCommandJob.ObdCommandJobState.QUEUE_ERROR);
            Thread.currentThread().interrupt();
        }
    }


    private boolean queueEmpty() {
        return jobsQueue.isEmpty();
    }

    /**
     * Refill tick: adds a pass of commands only when connected and the queue is empty, so only one
     * pass is waiting at a time and a slow adapter does not build up a backlog. It re-posts itself
     * every 120 ms until setConnectionClosed or StopService removes it.
     */
    private void CommandsQueue() {
        if (isOBDConnected()) {
            if (queueEmpty()) {
                if (obdCommands != null && !obdCommands.isEmpty()) {
                    queueCommands();
                }
            }
        }
        getServiceHandler().postDelayed(CommandsQueueTimer, 120);
    }

    /**
     * Adds a command once, as judged by contains, and turns auto-connect on so a connection is
     * made to serve it.
     */
    private void AddOBDCommand(ObdCommand command) {
        if (obdCommands == null) {
            obdCommands = new ArrayList<>();
        }
        if (!obdCommands.contains(command)) {
            obdCommands.add(command);
        }
        setAutoConnect(true);
    }

    /**
     * Auto-connect stays on while commands remain; removing the last one stops the reconnect loop
     * but leaves an open connection as it is.
     */
    private void RemoveOBDCommand(ObdCommand command) {
        if (obdCommands != null && !obdCommands.isEmpty()) {
            obdCommands.remove(command);
        }
        if (obdCommands == null || obdCommands.isEmpty()) {
            setAutoConnect(false);
        }
    }

    public boolean isCommandsEmpty() {
        return obdCommands == null || obdCommands.isEmpty();
    }


    /**
     * Builds one polling pass. RPM, speed, throttle, timing and unlisted names are queued every
     * pass; the other values only when their tier counter has passed its threshold, after which
     * all counters advance. So MAF and MAP run every 5th pass, temperatures every 27th, voltage
     * every 53rd, and fuel and trouble codes every 104th.
     */
    private void queueCommands() {
        if (processingOBDCommands == null) {
            processingOBDCommands = new ArrayList<>();
        } else {
            processingOBDCommands.clear();
        }

        if (obdCommands != null && !obdCommands.isEmpty()) {
            processingOBDCommands.addAll(obdCommands);
        }

        // Iterates the copy, because the unnamed-command branch below removes from obdCommands.
        for (ObdCommand command : processingOBDCommands) {
           if (command.getName() != null) {
               switch (command.getName()) {
                   case "Engine RPM":
                   case "Vehicle Speed":
                   case "Throttle Position":
                   case "Timing Advance":
                       queueJob(new ObdCommandJob(command));
                       break;
                   case "Engine Coolant Temperature":
                   case "Air Intake Temperature":
                       if (mediumTypeQueue > 25) {
                           queueJob(new ObdCommandJob(command));
                       }
                       break;
                   case "Mass Air Flow":
                   case "Intake Manifold Pressure":
                       if (highTypeQueue > 3) {
                           queueJob(new ObdCommandJob(command));
                       }
                       break;
                   case "Control Module Power Supply ":
                   case "OBDLINK-VOLTAGE":
                       if (lowTypeQueue > 51) {
                           queueJob(new ObdCommandJob(command));
                       }
                       break;
                   case "Fuel Level":
                   case "Diagnostic Trouble Codes":
                   case "Trouble Codes":
                       if (ultraLowTypeQueue > 102) {
                           queueJob(new ObdCommandJob(command));
                       }
                       break;
                   default:
                       queueJob(new ObdCommandJob(command));
               }
           } else {
               queueJob(new ObdCommandJob(command));
               RemoveOBDCommand(command); //Unnamed commands run only once, so they are removed after queueing
           }
        }

        // Each counter wraps to 0 on the pass it fired and otherwise counts up; the high one goes
        // 4 (fire), 0, 1, 2, 3, 4 (fire), a period of five passes.
        if (highTypeQueue > 3) {
            highTypeQueue = 0;
        } else {
            highTypeQueue += 1;
        }
        if (mediumTypeQueue > 25) {
            mediumTypeQueue = 0;
        } else {
            mediumTypeQueue += 1;
        }
        if (lowTypeQueue > 51) {
            lowTypeQueue = 0;
        } else {
            lowTypeQueue += 1;
        }
        if (ultraLowTypeQueue > 102) {
            ultraLowTypeQueue = 0;
        } else {
            ultraLowTypeQueue += 1;
        }
    }

    /**
     * Registers on the service thread, then posts the current state; sendConnectionStatus notifies
     * every registered listener, not only the new one.
     */
    public void addConnectionListener(ConnectionStatus connectionStatusListener) {
        getServiceHandler().post(() -> {
            if (connectionStatusesListeners == null) {
                connectionStatusesListeners = new ArrayList<>();
            }
            if (!connectionStatusesListeners.contains(connectionStatusListener)) {
                connectionStatusesListeners.add(connectionStatusListener);
            }
            interfaceHandler.post(() -> sendConnectionStatus(isOBDConnected()));
        });
    }

    public void removeConnectionListener(ConnectionStatus connectionStatusListener) {
        getServiceHandler().post(() -> {
            if (connectionStatusesListeners != null) {
                connectionStatusesListeners.remove(connectionStatusListener);
            }
        });
    }

    /**
     * Each callback is posted to the main thread with the connected value captured for this call.
     */
    private void sendConnectionStatus(boolean connected) {
        if (connectionStatusesListeners != null && !connectionStatusesListeners.isEmpty()) {
            for (ConnectionStatus status : connectionStatusesListeners) {
                if (status != null) {
                    interfaceHandler.post(() -> status.isConnected(connected));
                }
            }
        }
    }


    //RPM handling
    public void addRPMListener(OBDSensorRPM rpmListener) {
        // Registration runs on the service thread. Only a listener not already present adds the
        // RPM command, and the cached value is re-sent to all RPM listeners at once, so a new
        // display need not wait for the next reading.
        getServiceHandler().post(() -> {
            if (OBDSensorRPM == null) {
                OBDSensorRPM = new ArrayList<>();
            }
            if (!OBDSensorRPM.contains(rpmListener)) {
                OBDSensorRPM.add(rpmListener);
                AddOBDCommand(rpmCommand);
            }
            sendRPMUpdate(currentRpmValue);
        });
    }

    /**
     * The RPM command is dropped only when the autoConnect argument is true and no RPM listener
     * remains; with false, RPM keeps being polled.
     */
    public void removeRPMListener(OBDSensorRPM rpmListener, boolean autoConnect) {
        getServiceHandler().post(() -> {
            if (OBDSensorRPM != null && !OBDSensorRPM.isEmpty()) {
                OBDSensorRPM.remove(rpmListener);
                if (autoConnect && OBDSensorRPM.isEmpty()) {
                    RemoveOBDCommand(rpmCommand);
                }
            }
        });
    }

    /**
     * Caches the value and posts it to each listener; called by the queue worker, the broadcast
     * receiver and registration.
     */
    private void sendRPMUpdate(int rpmValue) {
        currentRpmValue = rpmValue;
        if (OBDSensorRPM != null && !OBDSensorRPM.isEmpty()) {
            for (OBDSensorRPM rpmListener : OBDSensorRPM) {
                if (rpmListener != null) {
                    interfaceHandler.post(() -> rpmListener.sendRPM(rpmValue));
                }
            }
        }
    }

    //SPEED handling
    public void addSpeedListener(OBDSensorSpeed speedListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorSpeed == null) {
                OBDSensorSpeed = new ArrayList<>();
            }
            if (!OBDSensorSpeed.contains(speedListener)) {
                OBDSensorSpeed.add(speedListener);
                AddOBDCommand(speedCommand);
            }
            sendSpeed(currentSpeedValue);
        });
    }

    public void removeSpeedListener(OBDSensorSpeed speedListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorSpeed != null && !OBDSensorSpeed.isEmpty()) {
                OBDSensorSpeed.remove(speedListener);
                if (OBDSensorSpeed.isEmpty()) {
                    RemoveOBDCommand(speedCommand);
                }
            }
        });
    }

    /**
     * Negative readings are clamped to 0 in processObdCommandJob before they reach this method.
     */
    private void sendSpeed(int speedValue) {
        currentSpeedValue = speedValue;
        if (OBDSensorSpeed != null && !OBDSensorSpeed.isEmpty()) {
            for (OBDSensorSpeed speedListener : OBDSensorSpeed) {
                if (speedListener != null) {
                    interfaceHandler.post(() -> speedListener.sendSpeed(speedValue));
                }
            }
        }
    }

    //VOLTAGE handling
    public void addVoltageListener(OBDSensorVoltage voltageListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorVoltage == null) {
                OBDSensorVoltage = new ArrayList<>();
            }
            if (!OBDSensorVoltage.contains(voltageListener)) {
                OBDSensorVoltage.add(voltageListener);
                // The preference is read for each newly added listener, choosing which voltage
                // command is polled.
                if (obdPreferences.getUseSTVR()) {
                    AddOBDCommand(voltageObdLinkCommand);
                } else {
                    AddOBDCommand(voltageCommand);
                }
            }
            sendVoltage(currentVoltageValue);
        });

    }

    public void removeVoltageListener(OBDSensorVoltage voltageListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorVoltage != null && !OBDSensorVoltage.isEmpty()) {
                OBDSensorVoltage.remove(voltageListener);
                if (OBDSensorVoltage.isEmpty()) {
                    // Both variants are removed because either may have been added, depending on
                    // the preference when listeners registered.
                    RemoveOBDCommand(voltageObdLinkCommand);
                    RemoveOBDCommand(voltageCommand);
                }
            }
        });

    }

    private void sendVoltage(double voltageValue) {
        currentVoltageValue = voltageValue;
        if (OBDSensorVoltage != null && !OBDSensorVoltage.isEmpty()) {
            for (OBDSensorVoltage voltageListener : OBDSensorVoltage) {
                if (voltageListener != null) {
                    interfaceHandler.post(() -> voltageListener.sendVoltage(voltageValue));
                }
            }
        }
    }

    // Coolant temp handling
    public void addCoolantListener(OBDSensorCoolant coolantListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorCoolant == null) {
                OBDSensorCoolant = new ArrayList<>();
            }
            if (!OBDSensorCoolant.contains(coolantListener)) {
                OBDSensorCoolant.add(coolantListener);
                AddOBDCommand(coolantTemperatureCommand);
            }
            sendCoolantTemp(currentCoolantTempValue);
        });

    }

    public void removeCoolantListener(OBDSensorCoolant coolantListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorCoolant != null && !OBDSensorCoolant.isEmpty()) {
                OBDSensorCoolant.remove(coolantListener);
                if (OBDSensorCoolant.isEmpty()) {
                    RemoveOBDCommand(coolantTemperatureCommand);
                }
            }
        });

    }

    private void sendCoolantTemp(int coolantTemp) {
        currentCoolantTempValue = coolantTemp;
        if (OBDSensorCoolant != null && !OBDSensorCoolant.isEmpty()) {
            for (OBDSensorCoolant coolantListener : OBDSensorCoolant) {
                if (coolantListener != null) {
                    interfaceHandler.post(() -> coolantListener.sendCoolantTemp(coolantTemp));
                }
            }
        }
    }

    //TB Position handling
    public void addTbPositionListener(OBDSensorTBPosition tbPositionListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorTbPosition == null) {
                OBDSensorTbPosition = new ArrayList<>();
            }
            if (!OBDSensorTbPosition.contains(tbPositionListener)) {
                OBDSensorTbPosition.add(tbPositionListener);
                AddOBDCommand(throttlePositionCommand);
            }
            sendThrottlePosition(currentThrottlePositionValue);
        });

    }

    public void removeTbPositionListener(OBDSensorTBPosition tbPositionListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorTbPosition != null && !OBDSensorTbPosition.isEmpty()) {
                OBDSensorTbPosition.remove(tbPositionListener);
                if (OBDSensorTbPosition.isEmpty()) {
                    RemoveOBDCommand(throttlePositionCommand);
                }
            }
        });

    }

    /**
     * Written directly from the caller's thread rather than posted; the queue worker reads it when
     * scaling throttle readings.
     */
    public void setThrottleCalibrating(boolean calibrating) {
        throttleCalibrating = calibrating;
    }

    private void sendThrottlePosition(int tbPosValue) {
        currentThrottlePositionValue = tbPosValue;
        if (OBDSensorTbPosition != null && !OBDSensorTbPosition.isEmpty()) {
            for (OBDSensorTBPosition tbPositionListener : OBDSensorTbPosition) {
                if (tbPositionListener != null) {
                    interfaceHandler.post(() -> tbPositionListener.sendTBPos(tbPosValue));
                }
            }
        }
    }

    //dTc handling
    public void addDTCListener(OBDSensorDTC dtcListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorDTC == null) {
                OBDSensorDTC = new ArrayList<>();
            }
            if (!OBDSensorDTC.contains(dtcListener)) {
                OBDSensorDTC.add(dtcListener);
                AddOBDCommand(troubleCodesCommand);
            }
            // Only the new listener receives the stored codes, as a copy; with no codes yet,
            // sendDtcErrors(null) creates an empty list and notifies all DTC listeners.
            if (currentDtcCodes != null) {
                final List<String> storedCodes = new ArrayList<>(currentDtcCodes);
                interfaceHandler.post(() -> dtcListener.setDtcErrors(storedCodes));
            } else {
                sendDtcErrors(null);
            }
        });

    }

    public void removeDTCListener(OBDSensorDTC dtcListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorDTC != null && !OBDSensorDTC.isEmpty()) {
                OBDSensorDTC.remove(dtcListener);
                if (OBDSensorDTC.isEmpty()) {
                    RemoveOBDCommand(troubleCodesCommand);
                }
            }
        });

    }

    /**
     * Builds the table once from resources and reuses it.
     */
    private Map<String, String> getDtcErrorsLabels() {
        if (dtcErrorsList == null) {
            dtcErrorsList = getDict(R.array.dtc_keys, R.array.dtc_values);
        }
        return dtcErrorsList;
    }

    /**
     * Pairs the two string arrays by index; the second must have at least as many entries as the
     * first, or the loop throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last
     * label.
     */
    private Map<String, String> getDict(int readId, int writeId) {
        String[] trans = getResources().getStringArray(readId);
        String[] orig = getResources().getStringArray(writeId);

        Map<String, String> dict = new HashMap<>();
        int size = trans.length;
        for (int i = 0; i < size; i++) {
            dict.put(trans[i], orig[i]);
        }

        return dict;
    }

    /**
     * Rebuilds the shared list in place from raw codes. Each code becomes "code : label" from the
     * table, and string concatenation turns a missing label into the text null. Duplicates
     * collapse, and null or empty input leaves the list empty, so listeners see no codes.
     */
    private void sendDtcErrors(List<String> errorsList) {
        if (currentDtcCodes == null) {
            currentDtcCodes = new ArrayList<>();
        } else {
            currentDtcCodes.clear();
        }

        if (errorsList != null && !errorsList.isEmpty()) {
            for (String errorCode : errorsList) {
                String translate = errorCode + " : " + getDtcErrorsLabels().get(errorCode);
                if (!currentDtcCodes.contains(translate)) {
                    currentDtcCodes.add(translate);
                }
            }
        }

        if (OBDSensorDTC != null && !OBDSensorDTC.isEmpty()) {
            for (OBDSensorDTC dtcListener : OBDSensorDTC) {
                if (dtcListener != null) {
                    interfaceHandler.post(() -> dtcListener.setDtcErrors(currentDtcCodes));
                }
            }
        }
    }

    //FuelLEvel handling
    public void addFuelListener(OBDSensorFuel fuelListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorFuel == null) {
                OBDSensorFuel = new ArrayList<>();
            }
            if (!OBDSensorFuel.contains(fuelListener)) {
                OBDSensorFuel.add(fuelListener);
                AddOBDCommand(fuelLevelCommand);
            }
            sendFuelLevel(currentFuelLevel);
        });

    }

    public void removeFuelListener(OBDSensorFuel fuelListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorFuel != null && !OBDSensorFuel.isEmpty()) {
                OBDSensorFuel.remove(fuelListener);
                if (OBDSensorFuel.isEmpty()) {
                    RemoveOBDCommand(fuelLevelCommand);
                }
            }
        });
    }

    /**
     * In broadcast mode this receives the scaled fuel range value instead of a level read from the
     * adapter.
     */
    private void sendFuelLevel(int fuelLevel) {
        currentFuelLevel = fuelLevel;
        if (OBDSensorFuel != null && !OBDSensorFuel.isEmpty()) {
            for (OBDSensorFuel fuelListener : OBDSensorFuel) {
                if (fuelListener != null) {
                    interfaceHandler.post(() -> fuelListener.sendFuelLevel(fuelLevel));
                }
            }
        }
    }

    //Timing handling
    public void addTimingAdvanceListener(OBDSensorTimingAdvance timingListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorTiming == null) {
                OBDSensorTiming = new ArrayList<>();
            }
            if (!OBDSensorTiming.contains(timingListener)) {
                OBDSensorTiming.add(timingListener);
                AddOBDCommand(timingAdvanceCommand);
            }
            sendTimingAdvance(currentTimingAdvance);
        });

    }

    public void removeTimingListener(OBDSensorTimingAdvance timingListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorTiming != null && !OBDSensorTiming.isEmpty()) {
                OBDSensorTiming.remove(timingListener);
                if (OBDSensorTiming.isEmpty()) {
                    RemoveOBDCommand(timingAdvanceCommand);
                }
            }
        });

    }

    private void sendTimingAdvance(double timingAdv) {
        currentTimingAdvance = timingAdv;
        if (OBDSensorTiming != null && !OBDSensorTiming.isEmpty()) {
            for (OBDSensorTimingAdvance timingListener : OBDSensorTiming) {
                if (timingListener != null) {
                    interfaceHandler.post(() -> timingListener.sendTimingAdvance(timingAdv));
                }
            }
        }
    }

    //Intake Air Temp handling
    public void addAirIntakeTempListener(OBDSensorIntakeTemp intakeTempListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorIntakeTemp == null) {
                OBDSensorIntakeTemp = new ArrayList<>();
            }
            if (!OBDSensorIntakeTemp.contains(intakeTempListener)) {
                OBDSensorIntakeTemp.add(intakeTempListener);
                AddOBDCommand(airIntakeTemperatureCommand);
            }
            sendIntakeTemp(currentIntakeTemperature);
        });

    }

    public void removeAirIntakeTempListener(OBDSensorIntakeTemp intakeAirTempListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorIntakeTemp != null && !OBDSensorIntakeTemp.isEmpty()) {
                OBDSensorIntakeTemp.remove(intakeAirTempListener);
                if (OBDSensorIntakeTemp.isEmpty()) {
                    RemoveOBDCommand(airIntakeTemperatureCommand);
                }
            }
        });

    }

    /**
     * In broadcast mode this receives the ambient temperature extra.
     */
    private void sendIntakeTemp(int intakeTemp) {
        currentIntakeTemperature = intakeTemp;
        if (OBDSensorIntakeTemp != null && !OBDSensorIntakeTemp.isEmpty()) {
            for (OBDSensorIntakeTemp airIntakeListener : OBDSensorIntakeTemp) {
                if (airIntakeListener != null) {
                    interfaceHandler.post(() -> airIntakeListener.sendIntakeTemp(intakeTemp));
                }
            }
        }
    }

    //Mass Airflow handling
    public void addMassAirFlowListener(OBDSensorMassAirFlow massAirFlowListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorMassAirFlow == null) {
                OBDSensorMassAirFlow = new ArrayList<>();
            }
            if (!OBDSensorMassAirFlow.contains(massAirFlowListener)) {
                OBDSensorMassAirFlow.add(massAirFlowListener);
                AddOBDCommand(massAirFlowCommand);
            }
            sendMassAirFlow(currentMassAirFlow);
        });

    }

    public void removeMassAirFlowListener(OBDSensorMassAirFlow massAirFlowListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorMassAirFlow != null && !OBDSensorMassAirFlow.isEmpty()) {
                OBDSensorMassAirFlow.remove(massAirFlowListener);
                if (OBDSensorMassAirFlow.isEmpty()) {
                    RemoveOBDCommand(massAirFlowCommand);
                }
            }
        });

    }

    private void sendMassAirFlow(double massAirFlow) {
        currentMassAirFlow = massAirFlow;
        if (OBDSensorMassAirFlow != null && !OBDSensorMassAirFlow.isEmpty()) {
            for (OBDSensorMassAirFlow massAirFlowListeners : OBDSensorMassAirFlow) {
                if (massAirFlowListeners != null) {
                    interfaceHandler.post(() -> massAirFlowListeners.sendMassAirFlow(massAirFlow));
                }
            }
        }
    }

    //MAP handling
    public void addMapListener(OBDSensorMAP mapListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorMAP == null) {
                OBDSensorMAP = new ArrayList<>();
            }
            if (!OBDSensorMAP.contains(mapListener)) {
                OBDSensorMAP.add(mapListener);
                AddOBDCommand(mapCommand);
            }
            sendMap(currentMAP);
        });

    }

    public void removeMapListener(OBDSensorMAP mapListener) {
        getServiceHandler().post(() -> {
            if (OBDSensorMAP != null && !OBDSensorMAP.isEmpty()) {
                OBDSensorMAP.remove(mapListener);
                if (OBDSensorMAP.isEmpty()) {
                    RemoveOBDCommand(mapCommand);
                }
            }
        });

    }

    private void sendMap(int map) {
        currentMAP = map;
        if (OBDSensorMAP != null && !OBDSensorMAP.isEmpty()) {
            for (OBDSensorMAP mapListener : OBDSensorMAP) {
                if (mapListener != null) {
                    interfaceHandler.post(() -> mapListener.sendMAP(map));
                }
            }
        }
    }

    /**
     * Binder returned by onBind; getService gives clients direct access to this service.
     */
    public class LocalBinder extends Binder {
        public ObdService getService() {
            return ObdService.this;
        }
    }

    /**
     * Posted, so the new bound applies to readings processed after the task runs; this method
     * neither validates nor persists it.
     */
    public void setMinTbPosition(int minPosition) {
        getServiceHandler().post(() -> minTbPosition = minPosition);
    }

    public void setMaxTbPosition(int maxPosition) {
        getServiceHandler().post(() -> maxTbPosition = maxPosition);
    }

    /**
     * Adds a fresh reset command to the polling list, which also turns auto-connect on;
     * queueCommands then sends it under whichever branch its name selects, and an unnamed command
     * is removed after one send.
     */
    public void resetDTCerrors() {
        getServiceHandler().post(() -> {
            AddOBDCommand(new ResetTroubleCodesCommand());
        });
    }

    /**
     * Scans the running services for one with this class name and reports whether it is in the
     * foreground; used to decide whether the notification should be refreshed.
     */
    public boolean serviceIsRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (getClass().getName().equals(service.service.getClassName())) {
                    if (service.foreground) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Worker loop on queueThread: it blocks for the next job, runs only jobs still NEW against the
     * socket streams and turns failures into job states. It ends when its thread is interrupted,
     * either by setConnectionClosed or after an InterruptedException from take.
     */
    protected void executeQueue() {
        while (!Thread.currentThread().isInterrupted()) {
            ObdCommandJob job = null;
            try {
                job = jobsQueue.take();
                if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NEW)) {
                    job.setState(ObdCommandJob.ObdCommandJobState.RUNNING);
                    if (socket != null) {
                        if (socket.isConnected()) {
                            job.getCommand().run(socket.getInputStream(),
                                    socket.getOutputStream());
                        }
                    }
                }
            } catch (InterruptedException i) {
                setConnectionClosed();
                Thread.currentThread().interrupt();
            } catch (UnsupportedCommandException u) {
                if (job != null) {
                    job.setState(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED);
                }
            } catch (IOException io) {
                if (io.getMessage() != null) {
                    if (io.getMessage().contains("bt socket closed")) {
                        setConnectionClosed();
                    } else if (io.getMessage() != null && io.getMessage().contains("Broken pipe")) {
                        job.setState(ObdCommandJob.ObdCommandJobState.BROKEN_PIPE);
                    } else {
                        job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                    }
                } else {
                    setConnectionClosed();
                }
            } catch (Exception e) {
                if (job != null) {
                    job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                }
                // A NODATA answer still counts as a reply for the 30 second silence check.
                if (e.getMessage() != null) {
                    if (e.getMessage().contains("NODATA")) {
                        lastObdDataTime = System.currentTimeMillis();
                        if (obdCommands != null && !obdCommands.isEmpty() && job != null && job.getCommand() != null) {
                            // A NODATA reply to a registered command is skipped without processing
                            job = null;
                        }
                    }
                }
            }

            // After the attempt, EXECUTION_ERROR jobs are dropped, BROKEN_PIPE closes the link,
            // NOT_SUPPORTED removes the command from polling, and any other state is decoded; the
            // last two also refresh lastObdDataTime.
            if (job != null) {
                if (!job.getState().equals(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR)) {
                    if (job.getState().equals(ObdCommandJob.ObdCommandJobState.BROKEN_PIPE)) {
                        setConnectionClosed();
                    } else if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED)) {
                        lastObdDataTime = System.currentTimeMillis();
                        if (obdCommands != null && !obdCommands.isEmpty()) {
                            final ObdCommand rejected = job.getCommand();
                            // Removal is posted so obdCommands changes only on the service thread;
                            // the command is no longer polled until it is added again.
                            getServiceHandler().post(() -> obdCommands.remove(rejected));
                        }
                    } else {
                        lastObdDataTime = System.currentTimeMillis();
                        processObdCommandJob(job);
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the command name to the matching send method, casting to that command's class;
     * each recognised result sets gotFirstData, which arms the silence check. Unlisted names are
     * ignored.
     */
    private void processObdCommandJob(ObdCommandJob job) {
        final String commandName = job.getCommand().getName();
        if (commandName != null) {
            if(!commandName.equals("")){
                switch (commandName) {
                    case "Vehicle Speed":
                        gotFirstData = true;
                        // Negative speeds are sent as 0.
                        sendSpeed(Math.max(((SpeedCommand) job.getCommand()).getMetricSpeed(), 0));
                        break;
                    case "Trouble Codes":
                        gotFirstData = true;
                        String dtcResponse = job.getCommand().getCalculatedResult();
                        // The decoded result holds one code per line; an empty string clears the
                        // list.
                        if (!dtcResponse.equals("")) {
                            sendDtcErrors(Arrays.asList(dtcResponse.split("\n")));
                        } else {
                            sendDtcErrors(new ArrayList<>());
                        }
                        break;
                    case "Fuel Level":
                        gotFirstData = true;
                        // The int cast truncates, so 42.9 becomes 42.
                        sendFuelLevel((int) ((FuelLevelCommand) job.getCommand()).getFuelLevel());
                        break;
                    case "Control Module Power Supply ":
                        gotFirstData = true;
                        // Negative voltages are sent as 0.
                        sendVoltage(Math.max(((ModuleVoltageCommand) job.getCommand()).getVoltage(), 0));
                        break;
                    case "OBDLINK-VOLTAGE":
                        gotFirstData = true;
                        sendVoltage(Math.max(((OBDLinkVoltage) job.getCommand()).getVoltage(), 0));
                        break;
                    case "Air Intake Temperature":
                        gotFirstData = true;
                        sendIntakeTemp((int) ((TemperatureCommand) job.getCommand()).getTemperature());
                        break;
                    case "Engine Coolant Temperature":
                        gotFirstData = true;
                        sendCoolantTemp((int) ((TemperatureCommand) job.getCommand()).getTemperature());
                        break;
                    case "Mass Air Flow":
                        gotFirstData = true;
                        sendMassAirFlow(((MassAirFlowCommand) job.getCommand()).getMAF());
                        break;
                    case "Engine RPM":
                        gotFirstData = true;
                        int result = Math.max(((RPMCommand) job.getCommand()).getRPM(), 0);
                        // At 100 and above, every digit after the first two becomes 0: 1234
                        // becomes 1200 and 987 becomes 980, while 99 and below pass unchanged.
                        if (result > 99) {
                            result = Integer.parseInt(String.valueOf(result).replaceAll("(?<=\\d{2})\\d", "0"));
                        }
                        sendRPMUpdate(result);
                        break;
                    case "Throttle Position":
                        gotFirstData = true;
                        int tps = (int) ((PercentageObdCommand) job.getCommand()).getPercentage();
                        int result1 = tps;
                        // Scaling applies only when not calibrating, the raw-position preference
                        // is off and a non-default range is stored.
                        if (!throttleCalibrating && !obdPreferences.getUseRawTbPosition()) {
                            if (minTbPosition != 0 || maxTbPosition != 100) {
                                if (tps < minTbPosition) {
                                    tps = minTbPosition;
                                }
                                if (tps > maxTbPosition) {
                                    tps = maxTbPosition;
                                }
                                // Scale the calibrated range to 0-100
                                int diff = maxTbPosition - minTbPosition;
                                // Example with range 10 to 90: a reading of 50 gives 40*100/80 =
                                // 50; a reading of 5 is clamped to 10, so the product is 0 and the
                                // result 0; integer division truncates, so 11 gives 100/80 = 1.
                                int tDiff = tps - minTbPosition;
                                int mult = 100;
                                int prod = tDiff * mult;
                                // A zero product means the reading sits at the minimum; when the
                                // range has zero width, the clamped reading always equals the
                                // minimum, so that division is never reached.
                                if (prod != 0) {
                                    if (diff != 0) {
                                        tps = prod / diff;
                                    }
                                } else {
                                    tps = 0;
                                }
                            } else {
                                tps = result1;
                            }
                        }
                        sendThrottlePosition(tps);
                        break;
                    case "Timing Advance":
                        gotFirstData = true;
                        sendTimingAdvance(((TimingAdvanceCommand) job.getCommand()).getTimingAdvanceDouble());
                        break;
                    case "Intake Manifold Pressure":
                        gotFirstData = true;
                        // The pressure command's metric value is sent unchanged.
                        sendMap(((PressureCommand) job.getCommand()).getMetricUnit());
                        break;
                }
            }
        }
    }
}
