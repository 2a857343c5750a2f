/*
 * Keeps one Bluetooth RFCOMM connection to an OBD-II adapter and polls it continuously, pushing
 * decoded readings to the ModulesController's OBD service manager. connectToDevice checks
 * permission and adapter state, then BtConnectTask opens the socket off the calling thread and
 * calls StartQueue. StartQueue queues set-up commands and starts a daemon thread running
 * executeQueue. That thread runs one job at a time on the socket streams, forwards successful
 * results through sendCommandData, and refills the queue from generateQueueList whenever it
 * drains. close hands teardown to BtCloseTask, which stops the threads, closes the socket and,
 * when asked and the controller is still resumed, reconnects to the last address after an
 * exponential backoff; the volatile flags coordinate these threads and dispose ends the cycle for
 * good.
 */
package com.renvaren.dmd2launcher.OBD;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.control.OBDLinkVoltage;
import com.renvaren.dmd2launcher.Libs.OBD.commands.control.TimingAdvanceCommand;
import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.commands.engine.MassAirFlowCommand;
import com.github.pires.obd.commands.engine.OilTempCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.engine.ThrottlePositionCommand;
import com.github.pires.obd.commands.fuel.ConsumptionRateCommand;
import com.github.pires.obd.commands.fuel.FuelLevelCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.fuel.OxygenSensor1;
import com.github.pires.obd.commands.pressure.IntakeManifoldPressureCommand;
import com.github.pires.obd.commands.pressure.PressureCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.ResetTroubleCodesCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.commands.temperature.AirIntakeTemperatureCommand;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperatureCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.UnsupportedCommandException;
import com.renvaren.dmd2launcher.Main;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.io.ObdCommandJob;
import com.renvaren.dmd2launcher.Utils.BluetoothUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class OBDConnector {
    private static final String TAG = "OBDCONNECTOR";
    /**
     * True from connectToDevice until the attempt ends (an early return, the connect thread's
     * finally, or BtCloseTask), so overlapping calls are dropped instead of opening a second
     * socket.
     */
    private volatile boolean connecting = false;
    /**
     * Cleared by close so executeQueue stops after its current job; set back to true only after a
     * successful connect or just before a reconnect in BtCloseTask.
     */
    private volatile boolean continueReadWrite = true;
    /**
     * Once set by dispose it is never cleared, so connectToDevice, the connect thread and
     * BtCloseTask all refuse further work on this instance.
     */
    private volatile boolean disposed = false;
    /**
     * MAC from the last connectToDevice call; BtCloseTask reconnects to it only when it is
     * non-null and non-empty.
     */
    private String lastDeviceAddress = null;
    /**
     * Wait before each automatic reconnect; doubled after each failed connect and capped, e.g.
     * 1000, 2000, 4000, 8000, 10000, 10000, then reset to 1000 once a socket connects.
     */
    private volatile long reconnectDelayMs = 1000;
    /**
     * Held weakly so this connector does not keep the controller alive; every reader tolerates a
     * cleared referent and simply skips its update.
     */
    private WeakReference<ModulesController> modulesControllerRef;
    /**
     * Shared by the connect, queue and close threads; readers null-check it because BtCloseTask
     * can set it to null at any moment.
     */
    private BluetoothSocket socket = null;

    private Thread btConnectionThread = null;
    private Thread queueProcessThread = null;

    /**
     * Serial Port Profile UUID, used unless the device reports a service list that lacks it.
     */
    private static final UUID MY_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Source of job ids; pre-incremented by queueJob and reset to zero after the set-up jobs are
     * queued.
     */
    protected long queueCounter = 0;
    /**
     * Unbounded, so put never waits for space; drained only by the queue thread and cleared on
     * broken pipes and in BtCloseTask.
     */
    protected BlockingQueue<ObdCommandJob> jobsQueue = new LinkedBlockingQueue<>();


    /**
     * Optional readings requested by callers; copy-on-write so other threads can add or remove
     * entries while a polling cycle reads it.
     */
    private final CopyOnWriteArrayList<obdCommandsToQueue> obdCommands = new CopyOnWriteArrayList<>();
    private Context appContext;
    private ObdPreferences obdPreferences;
    /**
     * Reused per-cycle copy of obdCommands, so the switch in generateQueueList iterates a fixed
     * snapshot.
     */
    private List<obdCommandsToQueue> obdCommandQueued = null;
    /**
     * Cycle counter running 0 to 49 that throttles slow readings in generateQueueList.
     */
    private int priority=0;

    /**
     * Set by resetDTCerrors and consumed by the next generateQueueList call, so one request sends
     * exactly one reset command.
     */
    private volatile boolean pendingReset = false;

    /**
     * Starts an asynchronous connection to the adapter at mac and returns at once; the outcome
     * reaches the controller only through setConnectionStatus. Synchronized on this, the same lock
     * dispose holds and BtConnectTask takes before creating the socket, so a dispose cannot slip
     * between the disposed check and socket creation. Each early exit clears connecting itself,
     * while the threaded path leaves that to BtConnectTask or BtCloseTask.
     */
    @SuppressLint("MissingPermission")
    public synchronized void connectToDevice(ModulesController modulesController, Context context, String mac) {
        if (disposed) {
            Log.w(TAG, "connectToDevice() ignored: connector disposed");
            return;
        }
        if (connecting) {
            return; // ya hay una conexión en curso
        }
        connecting = true;

        // Only the application context is kept, so an Activity passed in is not retained; a null
        // context makes the Android 12+ permission check below fail.
        this.appContext = (context != null) ? context.getApplicationContext() : null;
        this.modulesControllerRef = new WeakReference<>(modulesController);
        // Stored before any check so a later close(true) can reconnect to the same device even if
        // this attempt fails.
        lastDeviceAddress = mac;

        // En Android 12+ necesitamos BLUETOOTH_CONNECT antes de tocar el adaptador/socket
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (appContext == null ||
                    ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT)
                            != PackageManager.PERMISSION_GRANTED) {
                setConnectionStatus(false);
                connecting = false;
                return;
            }
        }

        BluetoothAdapter bluetoothAdapter = BluetoothUtil.getBluetoothAdapter(appContext);
        // A missing or disabled adapter reports disconnected and returns without scheduling a
        // retry, so nothing reconnects until connectToDevice is called again.
        if (bluetoothAdapter == null) {
            setConnectionStatus(false); // no hay adaptador
            connecting = false;
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            setConnectionStatus(false); // bluetooth apagado
            connecting = false;
            return;
        }

        try {
            // getRemoteDevice throws for a malformed address; that lands in the outer catch, which
            // calls close(true) and so retries through BtCloseTask.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
            if (device == null) {
                // close(true) also clears connecting, from inside BtCloseTask.
                close(true); // cerrar y reintentar
                return;
            }

            // Obtener UUIDs del dispositivo (protege contra ausencia de SDP)
            ParcelUuid[] uuids = device.getUuids();
            // The array, null or not, is handed to BtConnectTask, which chooses the UUID from it.
            if (uuids == null || uuids.length == 0) {
                // Sin UUIDs en caché, se usa la UUID SPP por defecto
                Log.v(TAG, "No cached UUIDs, using default SPP UUID");
            }

            // Cancelar descubrimiento para estabilizar el handshake
            try {
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
            } catch (Throwable ignored) {
            }

            // The connect runs on its own thread because BluetoothSocket.connect blocks until it
            // succeeds or fails.
            btConnectionThread = new Thread(new BtConnectTask(this, device, uuids));
            btConnectionThread.start();

        } catch (Throwable e) {
            Log.v(TAG, "connectToDevice throw: " + e.getMessage());
            // Schedules a retry, which BtCloseTask performs only while the controller is resumed.
            close(true);
        }

        // Preferences are loaded after the connect thread has started, so early polling cycles can
        // still see obdPreferences as null and fall back to ModuleVoltageCommand.
        if (appContext != null) {
            try {
                // Per-profile file named from the package name and Main.PREFERENCES_PROFILE_NAME;
                // this class reads only getUseSTVR from it.
                obdPreferences = new ObdPreferences(
                        appContext.getSharedPreferences(
                                appContext.getPackageName() + "_" + Main.PREFERENCES_PROFILE_NAME + "_preferences",
                                Context.MODE_PRIVATE));
            } catch (Throwable ignored) {
                // No interrumpimos la conexión por un error de prefs
            }
        }
    }

    /**
     * Performs the blocking RFCOMM connect for connectToDevice. Holds the connector weakly so a
     * pending connect does not keep a discarded connector alive; each stage re-reads the reference
     * and stops if it is gone.
     */
    private static final class BtConnectTask implements Runnable {
        private final WeakReference<OBDConnector> ref;
        private final BluetoothDevice device;
        private final ParcelUuid[] uuids;

        BtConnectTask(OBDConnector owner, BluetoothDevice device, ParcelUuid[] uuids) {
            this.ref = new WeakReference<>(owner);
            this.device = device;
            this.uuids = uuids;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            Thread.currentThread().setName("OBD btConnectionThread");
            OBDConnector owner = ref.get();
            if (owner == null) return;

            try {
                // Elegir UUID de SPP: si está la "MY_UUID" usarla, si no, tomar la primera reportada por el dispositivo
                UUID uuidToUse = MY_UUID;
                if (uuids != null) {
                    boolean found = false;
                    for (ParcelUuid pu : uuids) {
                        if (pu.getUuid().toString().equalsIgnoreCase(uuidToUse.toString())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found && uuids.length > 0) {
                        uuidToUse = uuids[0].getUuid();
                    }
                }

                // Asegurar que el discovery está cancelado
                try {
                    BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter(owner.appContext);
                    if (adapter != null && adapter.isDiscovering()) {
                        adapter.cancelDiscovery();
                    }
                } catch (Throwable ignored) {}

                // Si nos interrumpieron muy pronto, salir
                if (Thread.currentThread().isInterrupted()) return;

                try {
                    // Sincronizamos con dispose(), pero NUNCA llamamos close() bloqueando la UI
                    synchronized (owner) {
                        // dispose() puede haberse llamado justo ahora → no crear socket
                        if (owner.disposed) {
                            return; // termina el hilo limpio
                        }
                        // Created under the owner's lock, but connect() below runs outside it so a
                        // slow connect never blocks dispose or connectToDevice callers.
                        owner.socket = device.createRfcommSocketToServiceRecord(uuidToUse);
                    }

                    // Blocks until the link is up or fails; a close from BtCloseTask during the
                    // wait makes it throw, which the catch below treats as a failed attempt.
                    owner.socket.connect();

                    OBDConnector again = ref.get();
                    // BtCloseTask may have nulled the socket while connect() was blocked; the
                    // connection is then abandoned without starting the queue.
                    if (again == null || again.socket == null) return; // por si se vació en el camino

                    again.continueReadWrite = true;
                    again.reconnectDelayMs = 1000;
                    again.setConnectionStatus(true);
                    // StartQueue runs on this connect thread, so the set-up jobs are queued before
                    // the queue thread exists.
                    again.StartQueue();

                } catch (Exception e) {
                    Log.v(TAG, "Exception connection: " + e.getMessage());
                    OBDConnector again = ref.get();
                    if (again != null) {
                        // Reintento con backoff exponencial
                        again.reconnectDelayMs = Math.min(again.reconnectDelayMs * 2, 10000);
                        again.close(true);
                    }
                } finally {
                    // Asegurar flag de conexión liberada (incluye rutas de return/early-exit)
                    OBDConnector again = ref.get();
                    if (again != null) again.connecting = false;
                }
            } catch (Throwable e) {
                Log.v(TAG, "BtConnectTask threw: " + e.getMessage());
                OBDConnector again = ref.get();
                if (again != null) {
                    // Covers failures outside the inner try; it also schedules a retry but leaves
                    // the backoff unchanged.
                    again.close(true);
                }
            }
        }
    }

    public boolean isConnected() {
        // Copied once because BtCloseTask can null the field between the null check and the
        // isConnected call.
        BluetoothSocket current = socket;
        return current!=null && current.isConnected();
    }

    /**
     * Libera recursos de forma segura. Idempotente. No bloquea el hilo principal.
     * Cierra socket, detiene hilos y limpia colas; no dispara reconexiones.
     */
    public synchronized void dispose() {
        if (disposed) return;
        // Set under the lock that guards socket creation in BtConnectTask, so a connect thread
        // that has not yet created its socket exits instead.
        disposed = true;

        // Detén flujos sin reintentos y deja que los hilos terminen solos.
        close(false); // reconnect=false

        // Rompe referencias de memoria para ayudar al GC.
        this.modulesControllerRef = null;
        this.appContext = null;
        this.obdPreferences = null;
    }

    /**
     * Called from the connect thread right after a successful connect. Queues the set-up sequence
     * (reset, echo and line feed off, 250 timeout, automatic protocol) plus first RPM, voltage and
     * coolant readings, then starts the queue thread as a daemon so it never keeps the process
     * alive. If the socket is not connected, nothing is queued and no thread starts.
     */
    private void StartQueue() {
        // Safety checks to prevent crashes
        if(socket==null || !socket.isConnected()) {
            return;
        }

        queueJob(new ObdCommandJob(new ObdResetCommand()));
        queueJob(new ObdCommandJob(new EchoOffCommand()));
        queueJob(new ObdCommandJob(new LineFeedOffCommand()));
        queueJob(new ObdCommandJob(new TimeoutCommand(250)));

        queueJob(new ObdCommandJob(new SelectProtocolCommand(ObdProtocols.valueOf("AUTO"))));

        queueJob(new ObdCommandJob(new RPMCommand()));
        queueJob(new ObdCommandJob(new ModuleVoltageCommand()));


        queueJob(new ObdCommandJob(new EngineCoolantTemperatureCommand()));
        // Ids restart after the set-up jobs, so the first polling job gets id 1 while the set-up
        // jobs keep theirs.
        queueCounter = 0;

        queueProcessThread = new Thread(() -> {
            Thread.currentThread().setName("OBD queueProcessThread");
            try {
                // executeQueue returns on interrupt, once close or dispose stops it, or when it
                // finds the queue empty at the top of a pass.
                executeQueue();
            } catch (Exception e) {
                Log.v(TAG, "OBD queueProcessThread exception: " + e.getMessage());
            }
        });
        try { queueProcessThread.setDaemon(true); } catch (Throwable ignored) {}
        queueProcessThread.start();
    }

    /**
     * Tags the job with the next id before enqueueing. On interrupt the job is marked QUEUE_ERROR,
     * is not enqueued, and the interrupt flag is restored so the calling loop can see it.
     */
    private void queueJob(ObdCommandJob job)
    {
        job.setId(++queueCounter);
        try
        {
            jobsQueue.put(job);
        }
        catch (InterruptedException e) {
            Log.v(TAG, "OBD queueJob InterruptedException: " + e.getMessage());
            job.setState(ObdCommandJob.ObdCommandJobState.QUEUE_ERROR);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Polling loop of the queue thread, one job at a time, so commands and replies never
     * interleave on the shared socket streams. It ends when interrupted, when close clears
     * continueReadWrite, after dispose, or when the queue is empty at the top, which happens only
     * if refilling was skipped or the queue was cleared by another thread.
     */
    protected void executeQueue()
    {
        while (!Thread.currentThread().isInterrupted() && continueReadWrite && !disposed) {
            if (jobsQueue == null || jobsQueue.isEmpty()) {
                break;
            }
            ObdCommandJob job = null;
            boolean isBrokenPipe = false;
            try {
                job = jobsQueue.take();

                // Only NEW jobs run; a job in any other state is passed on unchanged.
                if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NEW)) {
                    job.setState(ObdCommandJob.ObdCommandJobState.RUNNING);
                    // With no connected socket the command is not sent and the job keeps state
                    // RUNNING.
                    if (socket != null && socket.isConnected()) {
                        job.getCommand().run(socket.getInputStream(), socket.getOutputStream());
                        // The pause follows the reset command's own exchange, so the next command,
                        // echo off, goes out 500 ms later.
                        if (job.getCommand() instanceof ObdResetCommand) {
                            // Dar tiempo al adaptador a reiniciarse antes de los siguientes comandos
                            Thread.sleep(500);
                        }
                    }
                }
            } catch (InterruptedException e) {
                Log.v(TAG, "OBD InterruptedException: " + e.getMessage());
                // Restoring the flag makes the while condition false, ending the loop after this
                // pass.
                Thread.currentThread().interrupt();
            } catch (UnsupportedCommandException u) {
                if(job != null) {
                    job.setState(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED);
                }
            } catch (IOException io) {
                // Any IOException is treated as a lost link whatever its message; the message only
                // picks the job's error state, and the job is not reported because isBrokenPipe
                // skips the result step.
                isBrokenPipe = true;
                Log.v(TAG, "OBD Queue Exception: " + io.getMessage());
                if(job != null) {
                    if (io.getMessage() != null && io.getMessage().contains("Broken pipe")) {
                        job.setState(ObdCommandJob.ObdCommandJobState.BROKEN_PIPE);
                    } else {
                        job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                    }
                }
            } catch (Exception e) {
                // Manejar errores como "No data received" y otros errores recuperables
                if (e.getMessage() != null && e.getMessage().contains("NODATA")) {
                    Log.v(TAG, "OBD Job Returned NODATA");
                } else if (e.getMessage() != null && e.getMessage().contains("Error reading response")) {
                    // Error de lectura - registrar pero no marcar como error crítico
                    Log.v(TAG, "OBD Error reading response: " + e.getMessage());
                }
                
                if(job != null && job.getCommand() != null) {
                    Log.v(TAG, "OBD Job with error was " + job.getCommand().getName());
                    // Clearing job skips the result step, so a NODATA or read failure sends
                    // nothing to the controller this cycle.
                    job = null; // el job fallido no se procesa
                }
            }

            // NOT_SUPPORTED jobs reach here from the catch above and are only logged; a job that
            // ran without an exception is still RUNNING and goes on to sendCommandData.
            if (!isBrokenPipe && job != null) {
                if (job.getState().equals(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR)) {
                    Log.v(TAG, "EXECUTION_ERROR for " + job.getCommand().getName());
                } else if (job.getState().equals(ObdCommandJob.ObdCommandJobState.BROKEN_PIPE)) {
                    Log.v(TAG, "BROKEN_PIPE for " + job.getCommand().getName());
                } else if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED)) {
                    Log.v(TAG, "NOT_SUPPORTED for " + job.getCommand().getName());
                } else {
                    // Solo enviar datos si el comando fue exitoso
                    sendCommandData(job);
                }
            }

            // Refilled on this same thread right after the last job, so polling never waits on
            // another thread; skipped after a broken pipe so the dead link is not polled again.
            if (!isBrokenPipe && jobsQueue != null && jobsQueue.isEmpty()) {
                if (continueReadWrite) {
                    generateQueueList();
                }
            }

            // Drops the remaining jobs so none run on the failed socket; close(true) then clears
            // continueReadWrite, ending this loop, and BtCloseTask schedules the reconnect.
            if(isBrokenPipe){
                if(jobsQueue != null && !jobsQueue.isEmpty()){
                    Log.v(TAG, "OBD Will not continue queue!");
                    jobsQueue.clear();
                }
                if (continueReadWrite) {
                    // Mantener backoff e intentar reconectar con el mismo dispositivo
                    close(true);
                }
            }

        }
    }

    /**
     * addIfAbsent keeps each reading at most once, so registering twice does not poll it twice per
     * cycle; the change takes effect from the next generateQueueList call.
     */
    public void addToCommandList(obdCommandsToQueue command) {
        obdCommands.addIfAbsent(command);
    }

    public void removeToCommandList(obdCommandsToQueue command) {
        // Removing an entry that is not registered does nothing.
        obdCommands.remove(command);
    }

    /**
     * Builds one polling cycle: RPM and throttle every time, a pending trouble-code reset once,
     * then one command per registered reading, some only on certain cycles. With priority cycling
     * 0..49, oil, coolant and voltage (gated on 0 or 25) run on 2 of every 50 cycles, trouble
     * codes and fuel level (gated on 0) on 1 of 50, the rest every cycle. E.g. at priority 25 with
     * speed and fuel_level registered, the cycle is RPM, throttle, speed.
     */
    private void generateQueueList()
    {
        if(obdCommandQueued == null){
            obdCommandQueued = new ArrayList<>();
        }else{
            obdCommandQueued.clear();
        }
        // Snapshot of the copy-on-write list, so readings added while this loop runs wait for the
        // next cycle.
        obdCommandQueued.addAll(obdCommands);
        
        // Siempre incluir RPM y TPS (comandos críticos de alta frecuencia)
        queueJob(new ObdCommandJob(new RPMCommand()));
        queueJob(new ObdCommandJob(new ThrottlePositionCommand()));
        if (pendingReset) {
            queueJob(new ObdCommandJob(new ResetTroubleCodesCommand()));
            // Cleared right after queueing, so several resetDTCerrors calls before one cycle still
            // send a single reset.
            pendingReset = false;
        }

            for (obdCommandsToQueue obdCommand : obdCommandQueued) {

            switch (obdCommand) {

                case speed:
                    queueJob(new ObdCommandJob(new SpeedCommand()));
                    break;

                case fuel_rate:
                    queueJob(new ObdCommandJob(new ConsumptionRateCommand()));
                    break;

                case lambda:
                    queueJob(new ObdCommandJob(new OxygenSensor1()));
                    break;

                case oil_temp:
                    // Consultas frecuentes
                    if(priority==0 || priority==25) {
                        queueJob(new ObdCommandJob(new OilTempCommand()));
                    }
                    break;

                case dtc_listener:
                    // Consultas poco frecuentes
                    if(priority==0) {
                        queueJob(new ObdCommandJob(new TroubleCodesCommand()));

                    }
                    break;

                case intake_map:
                    queueJob(new ObdCommandJob(new IntakeManifoldPressureCommand()));

                    break;

                case intake_mass:
                    queueJob(new ObdCommandJob(new MassAirFlowCommand()));
                    break;

                case intake_temp:
                    queueJob(new ObdCommandJob(new AirIntakeTemperatureCommand()));
                    break;

                case timing:
                    queueJob(new ObdCommandJob(new TimingAdvanceCommand()));
                    break;

                case fuel_level:
                    if(priority==0) {
                        queueJob(new ObdCommandJob(new FuelLevelCommand()));
                    }
                    break;

                case tb_position:
                    // Comandos críticos - ya se encolan siempre arriba
                    break;

                case coolant_temp:
                    // Consultas frecuentes
                    if(priority==0 || priority==25) {
                        queueJob(new ObdCommandJob(new EngineCoolantTemperatureCommand()));
                    }
                    break;

                case obd_voltage:
                    //Consultas frecuentes
                    if(priority==0 || priority==25) {
                        // With the preference set, OBDLinkVoltage replaces ModuleVoltageCommand;
                        // sendCommandData routes both to sendVoltage.
                        if (obdPreferences!=null && obdPreferences.getUseSTVR()) {

                            queueJob(new ObdCommandJob(new OBDLinkVoltage()));
                        } else {

                            queueJob(new ObdCommandJob(new ModuleVoltageCommand()));
                        }
                    }
                    break;

                // Every current constant has its own case, so default is reached only by constants
                // added later.
                default:
                    break;
            }

        }
        // Starts at 0, so the first cycle this connector builds includes every gated reading.
        priority++;
        if(priority==50){
            priority = 0;
        }
    }

    public void resetDTCerrors(){
        // Takes effect when the queue thread next builds a cycle, so it does nothing until a
        // connection is polling.
        pendingReset = true;
    }

    /**
     * Routes a finished job to the matching sender on the controller's OBD service manager by
     * comparing the command's getName() with fixed strings, then casting to the known command
     * class. Names without a case, including all set-up commands, fall through silently. A
     * collected controller or a job without a command sends nothing.
     */
    private void sendCommandData(ObdCommandJob job) {
        ModulesController modulesController = (modulesControllerRef != null) ? modulesControllerRef.get() : null;
        if (modulesController == null || job == null || job.getCommand() == null) return;

        String cmdName = job.getCommand().getName();
        if (cmdName == null || cmdName.isEmpty()) return;

        switch (cmdName) {
            case "Engine RPM": {
                int rawRpm = ((com.github.pires.obd.commands.engine.RPMCommand) job.getCommand()).getRPM();
                int rpm = Math.max(rawRpm, 0);
                if (rpm > 99) {
                    // Replaces every digit after the first two with 0, keeping two leading digits:
                    // 1234 becomes 1200 and 845 becomes 840; values up to 99 pass unchanged and
                    // negatives were already clamped to 0.
                    rpm = Integer.parseInt(String.valueOf(rpm).replaceAll("(?<=\\d{2})\\d", "0"));
                }
                modulesController.getObdServiceManager().sendRPM(rpm);
                break;
            }
            case "Vehicle Speed": {
                int sp = Math.max(((com.github.pires.obd.commands.SpeedCommand) job.getCommand()).getMetricSpeed(), 0);
                modulesController.getObdServiceManager().sendSpeed(sp);
                break;
            }
            case "Fuel Level": {
                int fuel = (int)((com.github.pires.obd.commands.fuel.FuelLevelCommand) job.getCommand()).getFuelLevel();
                modulesController.getObdServiceManager().sendFuelLevel(fuel);
                break;
            }
            case "Engine Coolant Temperature": {
                int temp = (int)((com.github.pires.obd.commands.temperature.TemperatureCommand) job.getCommand()).getTemperature();
                modulesController.getObdServiceManager().sendCoolantTemp(temp);
                break;
            }
            case "Air Intake Temperature": {
                int temp = (int)((com.github.pires.obd.commands.temperature.TemperatureCommand) job.getCommand()).getTemperature();
                modulesController.getObdServiceManager().sendIntakeTemp(temp);
                break;
            }
            case "Mass Air Flow": {

                modulesController.getObdServiceManager().sendMassAirFlow(((MassAirFlowCommand) job.getCommand()).getMAF());

                break;
            }
            // Both spellings, one with a trailing space, go to the same voltage sender; a reading
            // below zero is sent as 0.0.
            case "Control Module Power Supply":
            case "Control Module Power Supply ":{
                modulesController.getObdServiceManager().sendVoltage(Math.max(((ModuleVoltageCommand) job.getCommand()).getVoltage(), 0.0));

                break;
            }
            case "Timing Advance":{
                modulesController.getObdServiceManager().sendTimingAdvance(((TimingAdvanceCommand) job.getCommand()).getTimingAdvanceDouble());
                break;
            }
            case "Oxygen Sensor 1":{
                try {
                    // The calculated result is parsed as text and multiplied by 14.7, e.g. 0.95
                    // gives 13.965; a result that is not a number is dropped without sending.
                    double afRatio = Double.parseDouble(job.getCommand().getCalculatedResult()) * 14.7;
                    modulesController.getObdServiceManager().sendAirFuelRatio(afRatio);
                }catch (Exception e){
                    //Nothing to do here
                }


                break;
            }
            case "Intake Manifold Pressure":{
                modulesController.getObdServiceManager().sendMap(((PressureCommand) job.getCommand()).getMetricUnit());

                break;
            }
            case "Engine oil temperature":{
                int temp = (int)((com.github.pires.obd.commands.temperature.TemperatureCommand) job.getCommand()).getTemperature();
                modulesController.getObdServiceManager().sendOilTemp(temp);

                break;
            }
            case "Trouble Codes":{
                // A non-empty result is split on newlines into one entry per code; an empty result
                // still sends an empty list, so a clear report also reaches the controller.
                if(!job.getCommand().getCalculatedResult().isEmpty()) {
                    modulesController.getObdServiceManager().sendDtcErrors(Arrays.asList(job.getCommand().getCalculatedResult().split("\n")));
                }else{
                    modulesController.getObdServiceManager().sendDtcErrors(new ArrayList<>());
                }
                break;
            }
            case "Throttle Position":{
                modulesController.getObdServiceManager().sendTbPosition((int)(((com.github.pires.obd.commands.PercentageObdCommand) job.getCommand()).getPercentage()));
                break;
            }
            case "Fuel Consumption Rate":{
                modulesController.getObdServiceManager().sendFuelRate(((ConsumptionRateCommand) job.getCommand()).getLitersPerHour());

                break;
            }
            // As the last case it needs no break; negative voltage is clamped to 0.0 as in the
            // module voltage case.
            case "OBDLINK-VOLTAGE":{
                modulesController.getObdServiceManager().sendVoltage(Math.max(((com.renvaren.dmd2launcher.Libs.OBD.commands.control.OBDLinkVoltage) job.getCommand()).getVoltage(), 0.0));

            }


        }

    }


    /**
     * Callable from any thread, including the queue and connect threads, and returns at once.
     * Status and continueReadWrite change immediately so the controller and the polling loop react
     * now, while the socket shutdown, which can block, runs on a new BtCloseTask thread.
     * reconnect=true asks that thread to reconnect after the backoff.
     */
    public void close(boolean reconnect) {
        // detener flujo lógico ya
        setConnectionStatus(false);
        continueReadWrite = false;

        // cierre efectivo en background para no bloquear UI
        Thread t = new Thread(new BtCloseTask(this, reconnect));
        t.start();
    }

    /**
     * Tears down in a fixed order: interrupt the connect thread, send the close lines, close the
     * socket, interrupt the queue thread, clear the queue, cancel discovery, release connecting,
     * then maybe reconnect. Closing the socket before interrupting the queue thread also makes a
     * read blocked on it fail.
     */
    private static final class BtCloseTask implements Runnable {
        private final WeakReference<OBDConnector> ref;
        private final boolean reconnect;

        BtCloseTask(OBDConnector owner, boolean reconnect) {
            this.ref = new WeakReference<>(owner);
            this.reconnect = reconnect;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            Thread.currentThread().setName("OBD btConnectionStop");
            OBDConnector owner = ref.get();
            if (owner == null) return; // si el conector ya no vive, no hagas nada

            // 1) Interrumpir hilos si están vivos
            if (owner.btConnectionThread != null) {
                try {
                    if (owner.btConnectionThread.isAlive() && !owner.btConnectionThread.isInterrupted()) {
                        owner.btConnectionThread.interrupt();
                    }
                } catch (Exception ignored) {}
            }

            // 2) Cerrar socket
            if (owner.socket != null && owner.socket.isConnected()) {
                try {
                    // Intentar apagar protocolo limpiamente
                    OutputStream os = owner.socket.getOutputStream();
                    os.write("AT PC\r".getBytes()); // Protocol Close
                    os.flush();
                    // Each pause spaces the two lines and the socket close by 100 ms; an interrupt
                    // only cuts the pause short.
                    try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    os.write("AT LP\r".getBytes()); // Low Power
                    os.flush();
                    try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                } catch (Exception ignored) {}
            }

            if (owner.socket != null) {
                try {
                    owner.socket.close();
                    // Pequeña pausa para asegurar que el SO libere recursos
                    try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                } catch (Exception ignored) {}
            }
            // Nulled even if close failed; BtConnectTask checks this after connect() to abandon
            // its connection.
            owner.socket = null;

            // 3) Liberar hilo de la cola
            if (owner.queueProcessThread != null) {
                try {
                    if (owner.queueProcessThread.isAlive() && !owner.queueProcessThread.isInterrupted()) {
                        owner.queueProcessThread.interrupt();
                    }
                } catch (Exception ignored) {}
                owner.queueProcessThread = null;
            }

            if (owner.btConnectionThread != null) {
                owner.btConnectionThread = null;
            }

            // 4) Vaciar cola si procede
            if (owner.jobsQueue != null && !owner.jobsQueue.isEmpty()) {
                try {
                    owner.jobsQueue.clear();
                } catch (Throwable ignored) {}
            }

            // 5) Cancelar discovery si aplica
            try {
                BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter(owner.appContext);
                if (adapter != null && adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
            } catch (Throwable ignored) {}

            // Released only after the old socket is gone, so the reconnect below cannot start
            // while teardown is still running.
            owner.connecting = false;

            // 6) Reconexión con backoff si procede
            ModulesController controller = (owner.modulesControllerRef != null) ? owner.modulesControllerRef.get() : null;
            // No reconnect after dispose, once the controller is collected, or while it is not
            // resumed; in that last case the controller reference is kept.
            if (reconnect && !owner.disposed && controller != null && controller.isResumed()) {
                owner.continueReadWrite = true;

                if (owner.lastDeviceAddress != null && !owner.lastDeviceAddress.isEmpty()) {
                    final long backoff = owner.reconnectDelayMs;
                    Log.d(TAG, "Reconnecting in " + backoff + "ms (backoff)");
                    // Sleeps on this teardown thread, not the caller's; connectToDevice then
                    // rechecks disposed under the lock, so a dispose during the wait still
                    // prevents the reconnect.
                    try { Thread.sleep(backoff); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    owner.connectToDevice(controller, owner.appContext, owner.lastDeviceAddress);
                }
            } else if (!reconnect) {
                // A plain close drops the controller, so setConnectionStatus and sendCommandData
                // send nothing until connectToDevice supplies one again.
                owner.modulesControllerRef = null;
            }
        }
    }

    /**
     * Forwards state only when the controller and its OBD service manager both exist; any
     * exception is swallowed so status reporting never aborts a connect or close.
     */
    private void setConnectionStatus(boolean connected) {
        try {
            ModulesController modulesController = (modulesControllerRef != null) ? modulesControllerRef.get() : null;
            if (modulesController != null && modulesController.getObdServiceManager() != null) {
                modulesController.getObdServiceManager().setConnectionStatus(connected);
            }
        }catch (Throwable ignored){}
    }

    /**
     * Optional readings a caller can register with addToCommandList; each maps to one command in
     * generateQueueList, except tb_position, whose throttle command is queued every cycle anyway.
     */
    public enum obdCommandsToQueue {
        speed,
        obd_voltage,
        coolant_temp,
        tb_position,
        fuel_level,
        timing,
        intake_temp,
        intake_mass,
        intake_map,
        dtc_listener,
        oil_temp,
        lambda,
        fuel_rate,
    }
}
