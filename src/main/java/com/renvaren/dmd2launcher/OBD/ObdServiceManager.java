/*
 * Connects the UI to a vehicle data source. It opens or closes that source, keeps one listener
 * list per reading, and passes each incoming value to every listener in that list. Values reach
 * the send methods in one of two ways: from the OBDConnector created here, or, in WonderLinq mode,
 * from a performance-data broadcast that this class decodes itself. Most public methods wrap their
 * work in runInBackgroundQuickSingle, so list changes and deliveries happen later on the shared
 * quickScheduler, not on the calling thread. For most readings, each newly added listener also
 * hands a matching obdCommandsToQueue entry to the connector, and emptying that list withdraws it.
 * onDestroy runs at once on the caller's thread, closes both sources and drops the lists.
 */
package com.renvaren.dmd2launcher.OBD;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.ConnectionStatus;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorAirFuel;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorBMWAmbTemp;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorBMWGear;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorCoolant;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorDTC;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorFuel;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorFuelRate;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorIntakeTemp;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorMAP;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorMassAirFlow;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorOilTemp;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorRPM;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorSpeed;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorTBPosition;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorTimingAdvance;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorVoltage;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OBDSensorRPM itself, so sendRPM below is the interface method and an instance can be
 * passed wherever an RPM sink is expected. Each listener list stays null until the first add for
 * that reading.
 */
public class ObdServiceManager implements OBDSensorRPM {
    private final ModulesController modulesController;
    private final Handler mainThreadHandler;
    /**
     * Supplied by the caller. Nothing in this class shuts it down, and once it is shut down every
     * wrapped call is dropped without a log.
     */
    private final java.util.concurrent.ExecutorService quickScheduler;
    /**
     * Read each time a task runs for connection mode, target device and the raw-throttle flag. The
     * throttle range is read from it only once, in the constructor.
     */
    private final ObdPreferences obdPreferences;
    private final OBDConnector obdConnector;

    /**
     * Run a task on the quick background executor at low priority, swallowing any error it throws.
     */
    public void runInBackgroundQuickSingle(Runnable r) {
        // A shut-down executor makes the call a no-op, so sends and listener changes made during
        // teardown simply vanish.
        if (quickScheduler.isTerminated() || quickScheduler.isShutdown()) return;
        quickScheduler.execute(() -> {
            // Lowers the priority of the thread running the task. The setting stays on that thread
            // for any later task it runs.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            try {
                r.run();
            } catch (Throwable e) {
                // Any Throwable, Errors included, is caught, so a failing listener ends only its
                // own task. The message and each stack frame are logged on separate lines, and a
                // null message is written as the text null.
                StringBuilder s = new StringBuilder(e.getMessage()+"\n");
                for (StackTraceElement ele : e.getStackTrace()) {
                    s.append(ele.toString()).append("\n");
                }
                Log.e("DMD2", s.toString());
            }
        });
    }

    /**
     * The latest receiver registered by listenToWonderLinq. disconnectOBD unregisters it but
     * leaves the reference set; only onDestroy sets it back to null.
     */
    private BroadcastReceiver wlListener;

    /**
     * Opens no connection; connectOBD must be called for data to flow. The controller's
     * preferences profile and context must be ready here, since both are used right away.
     */
    public ObdServiceManager(ModulesController modulesController, java.util.concurrent.ExecutorService quickScheduler) {
        this.modulesController = modulesController;
        this.mainThreadHandler = modulesController.getMainThreadHandler();
        this.quickScheduler = quickScheduler;
        obdPreferences = new ObdPreferences(modulesController.getPreferencesHelper().getPreferencesProfile());
        obdConnector = new OBDConnector();

        // Copies the saved calibration once. Afterwards sendTbPosition reads only these fields, so
        // later preference changes reach it only through setMinTbValue and setMaxTbValue.
        minTbPosition = obdPreferences.getMinTbPosition();
        maxTbPosition = obdPreferences.getMaxTbPosition();
    }

    /**
     * Builds a fresh receiver for the performance-data action and registers it on the controller's
     * context. It does not remove an earlier receiver, so callers unregister the old one first, as
     * connectOBD does.
     */
    private void listenToWonderLinq(){
        wlListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handle Broadcast receiver data
                if (intent.getAction() != null && intent.getAction().equals("com.blackboxembedded.wunderlinq.ACTION_PERFORMANCE_DATA_AVAILABLE")) {
                    // Decoding and delivery are moved onto the executor, away from the main thread
                    // where onReceive runs. The Intent is captured by the lambda. Each extra is
                    // optional and handled on its own, so a broadcast carrying only speed updates
                    // only the speed listeners.
                    runInBackgroundQuickSingle(() -> {
                        if (intent.hasExtra("rpm")) {
                            int rpm = intent.getIntExtra("rpm",0);
                            sendRPM(rpm);
                        }
                        if (intent.hasExtra("voltage")) {
                            double voltage = intent.getDoubleExtra("voltage",0);
                            sendVoltage(voltage);
                        }
                        if (intent.hasExtra("throttlePosition")) {
                            double TBPosition = intent.getDoubleExtra("throttlePosition",0);
                            // Throttle, speed and temperatures arrive as doubles and are truncated
                            // toward zero: 42.9 becomes 42 and -3.7 becomes -3. The throttle value
                            // then goes through the same range scaling as connector readings.
                            sendTbPosition((int)TBPosition);
                        }
                        if (intent.hasExtra("speed")) {
                            double speed = intent.getDoubleExtra("speed",0);
                            sendSpeed((int)speed);
                        }
                        if (intent.hasExtra("fuelRange")) {
                            double fuel = intent.getDoubleExtra("fuelRange",0);
                            // The range value is multiplied by 1000 before truncation, so 12.3456
                            // is sent to the fuel-level listeners as 12345.
                            sendFuelLevel((int)(fuel*1000));
                        }
                        if (intent.hasExtra("engineTemperature")) {
                            double engineTemp = intent.getDoubleExtra("engineTemperature",0);
                            sendCoolantTemp((int)engineTemp);
                        }
                        if (intent.hasExtra("ambientTemperature")) {
                            double ambTemp = intent.getDoubleExtra("ambientTemperature",0);
                            // The ambient temperature extra goes to the intake-temperature
                            // listeners, not to the OBDSensorBMWAmbTemp list.
                            sendIntakeTemp((int)ambTemp);

                        }
                    });
                }
            }
        };
        // From TIRAMISU on, registerReceiver takes an export flag. RECEIVER_EXPORTED lets
        // broadcasts sent by another app reach this receiver, which the older overload allows
        // without a flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            modulesController.getContext().registerReceiver(wlListener, new IntentFilter("com.blackboxembedded.wunderlinq.ACTION_PERFORMANCE_DATA_AVAILABLE"), Context.RECEIVER_EXPORTED);
        } else {
            modulesController.getContext().registerReceiver(wlListener,  new IntentFilter("com.blackboxembedded.wunderlinq.ACTION_PERFORMANCE_DATA_AVAILABLE"));
        }
    }

    /**
     * Chooses the source from preferences at the moment the task runs, not when the call is made.
     * It calls the connector when the connector is not already connected and WonderLinq mode is
     * off, and re-registers the receiver when the mode is on. With the connector already connected
     * and the mode off, the call does nothing.
     */
    public void connectOBD() {
        runInBackgroundQuickSingle(() -> {
            Log.v("DMD2", "OBD Manager calling connect OBD");
            if (!obdConnector.isConnected() && !obdPreferences.getWonderLinqMode()) {
                // The device is read from preferences on every call, so a newly chosen device
                // takes effect on the next connectOBD.
                obdConnector.connectToDevice(modulesController,modulesController.getContext(),obdPreferences.getDeviceToConnect());
            } else if (obdPreferences.getWonderLinqMode()){
                // Each call in this mode replaces any earlier receiver with a new one, and
                // wlListener keeps only the latest one.
                if (wlListener != null) {
                    try {
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is not registered. Catching it lets re-registration go ahead, for
                        // example after disconnectOBD has already removed the receiver.
                        modulesController.getContext().unregisterReceiver(wlListener);
                    } catch (Exception ex) {
                        Log.v("DMD2", "OBD - Failed to Unregister Adv Ctrl Receiver: " + ex);
                    }
                }
                listenToWonderLinq();
            }
        });
    }

    /**
     * Releases both sources, whichever mode is active. Listener lists stay in place, so a later
     * connectOBD feeds the same listeners again.
     */
    public void disconnectOBD() {
        runInBackgroundQuickSingle(() -> {
            Log.v("DMD2","Called Disconnect OBD");
            if (obdConnector != null)
                obdConnector.close(false);
            // wlListener is not cleared here. A later connectOBD in WonderLinq mode, or onDestroy,
            // therefore tries to unregister it again and logs the failure from its catch.
            if (wlListener != null) {
                try {
                    modulesController.getContext().unregisterReceiver(wlListener);
                } catch (Exception ex) {
                    Log.v("DMD2", "OBD - Failed to Unregister Adv Ctrl Receiver: " + ex);
                }
            }
        });
    }

    /**
     * Listeners for link state. The list is created on the first add.
     */
    private List<ConnectionStatus> ConnectionStatusesListeners;
    /**
     * A new listener immediately gets the connector's current state, so it does not wait for the
     * next change. Adding a listener that is already present changes nothing and triggers no call.
     */
    public void addConnectionListener(ConnectionStatus connectionStatusListener) {
        runInBackgroundQuickSingle(() -> {
            if (ConnectionStatusesListeners == null) ConnectionStatusesListeners = new ArrayList<>();
            if (!ConnectionStatusesListeners.contains(connectionStatusListener)) {
                ConnectionStatusesListeners.add(connectionStatusListener);
                // Runs on the executor thread with the connector's state at that moment, not at
                // the time addConnectionListener was called.
                connectionStatusListener.isConnected(obdConnector.isConnected());
            }
        });
    }

    public void removeConnectionListener(ConnectionStatus connectionStatusListener) {
        runInBackgroundQuickSingle(() -> {
            // Removing an unknown listener, or removing before any add, is harmless: remove just
            // returns false, or the null list is skipped.
            if (ConnectionStatusesListeners != null) ConnectionStatusesListeners.remove(connectionStatusListener);
        });
    }

    /**
     * Passes the given flag as is to each registered listener without consulting obdConnector.
     * With a null or empty list it does nothing.
     */
    public void setConnectionStatus(boolean isConnected) {
        runInBackgroundQuickSingle(() -> {
            if (ConnectionStatusesListeners == null || ConnectionStatusesListeners.isEmpty()) return;
            for (ConnectionStatus l : ConnectionStatusesListeners) {
                l.isConnected(isConnected);
            }
        });
    }
    /**
     * Unlike most readings, adding an RPM listener queues no connector command.
     */
    private List<OBDSensorRPM> OBDSensorRPMListeners;
    public void addRPMListener(OBDSensorRPM rpmListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorRPMListeners == null) OBDSensorRPMListeners = new ArrayList<>();
            if (!OBDSensorRPMListeners.contains(rpmListener)) OBDSensorRPMListeners.add(rpmListener);
        });
    }

    public void removeRPMListener(OBDSensorRPM rpmListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorRPMListeners != null) OBDSensorRPMListeners.remove(rpmListener);
        });
    }

    /**
     * Delivers the value to each registered RPM listener in the order they were added.
     */
    @Override
    public void sendRPM(int RPM) {
        runInBackgroundQuickSingle(() -> {
            // Returns early rather than creating the list. Values sent before any listener joins
            // are not stored, here or in any other send method.
            if (OBDSensorRPMListeners == null || OBDSensorRPMListeners.isEmpty()) return;
            for (OBDSensorRPM r : OBDSensorRPMListeners) {
                r.sendRPM(RPM);
            }
        });
    }

    private List<OBDSensorSpeed> OBDSensorSpeedListeners;
    public void addSpeedListener(OBDSensorSpeed speedListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorSpeedListeners == null) OBDSensorSpeedListeners = new ArrayList<>();
            // Each distinct new listener triggers addToCommandList for speed, so two listeners
            // mean two calls. A repeated add of the same listener changes nothing.
            if (!OBDSensorSpeedListeners.contains(speedListener)) {
                OBDSensorSpeedListeners.add(speedListener);
                obdConnector.addToCommandList(OBDConnector.obdCommandsToQueue.speed);
            }
        });
    }

    /**
     * The speed command is withdrawn only when the list ends up empty. That also happens when the
     * listener was absent and the list was already empty.
     */
    public void removeSpeedListener(OBDSensorSpeed speedListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorSpeedListeners != null) {
                OBDSensorSpeedListeners.remove(speedListener);
                if (OBDSensorSpeedListeners.isEmpty())
                    obdConnector.removeToCommandList(OBDConnector.obdCommandsToQueue.speed);
            }
        });
    }

    /**
     * Values are passed on unchanged; a null or empty list makes this a no-op.
     */
    public void sendSpeed(int Speed) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorSpeedListeners == null || OBDSensorSpeedListeners.isEmpty()) return;
            for (OBDSensorSpeed s : OBDSensorSpeedListeners) {
                s.sendSpeed(Speed);
            }
        });
    }
    /**
     * Same add and remove pattern as speed, keyed to the obd_voltage entry. sendVoltage passes the
     * double on unchanged.
     */
    private List<OBDSensorVoltage> OBDSensorVoltageListeners;
    public void addVoltageListener(OBDSensorVoltage voltageListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorVoltageListeners == null) OBDSensorVoltageListeners = new ArrayList<>();
            if (!OBDSensorVoltageListeners.contains(voltageListener)) {
                OBDSensorVoltageListeners.add(voltageListener);
                obdConnector.addToCommandList(OBDConnector.obdCommandsToQueue.obd_voltage);
            }
        });
    }

    public void removeVoltageListener(OBDSensorVoltage voltageListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorVoltageListeners != null) {
                OBDSensorVoltageListeners.remove(voltageListener);
                if (OBDSensorVoltageListeners.isEmpty())
                    obdConnector.removeToCommandList(OBDConnector.obdCommandsToQueue.obd_voltage);
            }
        });
    }

    public void sendVoltage(double voltage) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorVoltageListeners == null || OBDSensorVoltageListeners.isEmpty()) return;
            for (OBDSensorVoltage s : OBDSensorVoltageListeners) {
                s.sendVoltage(voltage);
            }
        });
    }
    /**
     * Same pattern keyed to coolant_temp. In WonderLinq mode, sendCoolantTemp also receives the
     * truncated engine temperature.
     */
    private List<OBDSensorCoolant> OBDSensorCoolantListeners;
    public void addCoolantListener(OBDSensorCoolant coolantListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorCoolantListeners == null) OBDSensorCoolantListeners = new ArrayList<>();
            if (!OBDSensorCoolantListeners.contains(coolantListener)) {
                OBDSensorCoolantListeners.add(coolantListener);
                obdConnector.addToCommandList(OBDConnector.obdCommandsToQueue.coolant_temp);
            }
        });
    }

    public void removeCoolantListener(OBDSensorCoolant coolantListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorCoolantListeners != null) {
                OBDSensorCoolantListeners.remove(coolantListener);
                if (OBDSensorCoolantListeners.isEmpty())
                    obdConnector.removeToCommandList(OBDConnector.obdCommandsToQueue.coolant_temp);
            }
        });
    }

    public void sendCoolantTemp(int coolant) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorCoolantListeners == null || OBDSensorCoolantListeners.isEmpty()) return;
            for (OBDSensorCoolant s : OBDSensorCoolantListeners) {
                s.sendCoolantTemp(coolant);
            }
        });
    }

    /**
     * Adding gear listeners, like ambient-temperature listeners below, queues no connector
     * command. Their values arrive only through sendBMWGear and sendBMWAmbTemp.
     */
    private List<OBDSensorBMWGear> OBDSensorBMWListeners;

    public void addBMWGearListener(OBDSensorBMWGear bmwGearListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorBMWListeners == null) OBDSensorBMWListeners = new ArrayList<>();
            if (!OBDSensorBMWListeners.contains(bmwGearListener)) {
                OBDSensorBMWListeners.add(bmwGearListener);
            }
        });
    }

    public void removeBMWGearListener(OBDSensorBMWGear bmwGearListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorBMWListeners != null) {
                OBDSensorBMWListeners.remove(bmwGearListener);
            }
        });
    }

    /**
     * Delivers through each listener's setGear method.
     */
    public void sendBMWGear(int gear) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorBMWListeners == null || OBDSensorBMWListeners.isEmpty()) return;
            for (OBDSensorBMWGear s : OBDSensorBMWListeners) {
                s.setGear(gear);
            }
        });
    }
    private List<OBDSensorBMWAmbTemp> OBDSensorBMWAmbTempListeners;

    public void addBMWAmbTempListener(OBDSensorBMWAmbTemp bmwAmbTemp) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorBMWAmbTempListeners == null) OBDSensorBMWAmbTempListeners = new ArrayList<>();
            if (!OBDSensorBMWAmbTempListeners.contains(bmwAmbTemp)) {
                OBDSensorBMWAmbTempListeners.add(bmwAmbTemp);
            }
        });
    }

    public void removeBMWAmbTempListener(OBDSensorBMWAmbTemp bmwAmbTemp) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorBMWAmbTempListeners != null) {
                OBDSensorBMWAmbTempListeners.remove(bmwAmbTemp);
            }
        });
    }

    public void sendBMWAmbTemp(int temperature) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorBMWAmbTempListeners == null || OBDSensorBMWAmbTempListeners.isEmpty())
                return;
            for (OBDSensorBMWAmbTemp s : OBDSensorBMWAmbTempListeners) {
                s.sendAmbientTemperature(temperature);
            }
        });
    }
    /**
     * Same pattern keyed to the oil_temp entry.
     */
    private List<OBDSensorOilTemp> OBDSensorOilTempListeners;
    public void addOilTempListener(OBDSensorOilTemp coolantListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorOilTempListeners == null) OBDSensorOilTempListeners = new ArrayList<>();
            if (!OBDSensorOilTempListeners.contains(coolantListener)) {
                OBDSensorOilTempListeners.add(coolantListener);
                obdConnector.addToCommandList(OBDConnector.obdCommandsToQueue.oil_temp);
            }
        });
    }

    public void removeOilTempListener(OBDSensorOilTemp coolantListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorOilTempListeners != null) {
                OBDSensorOilTempListeners.remove(coolantListener);
                if (OBDSensorOilTempListeners.isEmpty())
                    obdConnector.removeToCommandList(OBDConnector.obdCommandsToQueue.oil_temp);
            }
        });
    }

    public void sendOilTemp(int coolant) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorOilTempListeners == null || OBDSensorOilTempListeners.isEmpty()) return;
            for (OBDSensorOilTemp s : OBDSensorOilTempListeners) {
                s.sendOilTemp(coolant);
            }
        });
    }
    /**
     * Keyed to the lambda entry; sendAirFuelRatio passes the double on unchanged.
     */
    private List<OBDSensorAirFuel> OBDSensorAirFuelListeners;
    public void addAirFuelListener(OBDSensorAirFuel airFuel) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorAirFuelListeners == null) OBDSensorAirFuelListeners = new ArrayList<>();
            if (!OBDSensorAirFuelListeners.contains(airFuel)) {
                OBDSensorAirFuelListeners.add(airFuel);
                obdConnector.addToCommandList(OBDConnector.obdCommandsToQueue.lambda);
            }
        });
    }

    public void removeAirFuelListener(OBDSensorAirFuel airFuel) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorAirFuelListeners != null) {
                OBDSensorAirFuelListeners.remove(airFuel);
                if (OBDSensorAirFuelListeners.isEmpty())
                    obdConnector.removeToCommandList(OBDConnector.obdCommandsToQueue.lambda);
            }
        });
    }

    public void sendAirFuelRatio(double lambda) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorAirFuelListeners == null || OBDSensorAirFuelListeners.isEmpty()) return;
            for (OBDSensorAirFuel s : OBDSensorAirFuelListeners) {
                s.sendAirFuelRatio(lambda);
            }
        });
    }
    /**
     * Keyed to the fuel_rate entry; sendFuelRate passes the double on unchanged.
     */
    private List<OBDSensorFuelRate> OBDSensorFuelRateListeners;
    public void addFuelRateListener(OBDSensorFuelRate fuelRate) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorFuelRateListeners == null) OBDSensorFuelRateListeners = new ArrayList<>();
            if (!OBDSensorFuelRateListeners.contains(fuelRate)) {
                OBDSensorFuelRateListeners.add(fuelRate);
                obdConnector.addToCommandList(OBDConnector.obdCommandsToQueue.fuel_rate);
            }
        });
    }

    public void removeFuelRateListener(OBDSensorFuelRate fuelRate) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorFuelRateListeners != null) {
                OBDSensorFuelRateListeners.remove(fuelRate);
                if (OBDSensorFuelRateListeners.isEmpty())
                    obdConnector.removeToCommandList(OBDConnector.obdCommandsToQueue.fuel_rate);
            }
        });
    }

    public void sendFuelRate(double rate) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorFuelRateListeners == null || OBDSensorFuelRateListeners.isEmpty()) return;
            for (OBDSensorFuelRate s : OBDSensorFuelRateListeners) {
                s.sendFuelRate(rate);
            }
        });
    }

    /**
     * Keyed to tb_position. Readings reach these listeners through sendTbPosition, which may
     * rescale them.
     */
    private List<OBDSensorTBPosition> OBDSensorTbPositionListeners;
    public void addTbPositionListener(OBDSensorTBPosition tbPositionListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorTbPositionListeners == null) OBDSensorTbPositionListeners = new ArrayList<>();
            if (!OBDSensorTbPositionListeners.contains(tbPositionListener)) {
                OBDSensorTbPositionListeners.add(tbPositionListener);
                obdConnector.addToCommandList(OBDConnector.obdCommandsToQueue.tb_position);
            }
        });
    }

    public void removeTbPositionListener(OBDSensorTBPosition tbPositionListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorTbPositionListeners != null) {
                OBDSensorTbPositionListeners.remove(tbPositionListener);
                if (OBDSensorTbPositionListeners.isEmpty())
                    obdConnector.removeToCommandList(OBDConnector.obdCommandsToQueue.tb_position);
            }
        });
    }

    /**
     * Throttle range used for rescaling; the pair 0 and 100 means no rescaling. The constructor
     * overwrites both from preferences.
     */
    private int minTbPosition = 0;
    private int maxTbPosition = 100;
    /**
     * While true, sendTbPosition passes raw readings on unchanged.
     */
    private boolean throttleCalibrating = false;

    /**
     * Takes effect for any sendTbPosition task that runs after it. Preferences are not updated
     * here.
     */
    public void setMinTbValue(int minTbValue) {
        minTbPosition = minTbValue;
    }

    public void setMaxTbValue(int maxTbValue) {
        maxTbPosition = maxTbValue;
    }

    public void setThrottleCalibrating(boolean calibrating) {
        throttleCalibrating = calibrating;
    }

    /**
     * Turns a raw throttle reading into a 0 to 100 percentage of the calibrated range: clamp to
     * min and max, then compute (pos - min) * 100 / (max - min) with integer division. Example
     * with min 10 and max 90: raw 50 gives 40*100/80 = 50, raw 5 clamps to 10 and gives 0, raw 95
     * clamps to 90 and gives 100, and raw 11 gives 100/80 = 1.
     */
    public void sendTbPosition(int tbPos) {
        runInBackgroundQuickSingle(() -> {
            int position = tbPos;
            if (OBDSensorTbPositionListeners == null || OBDSensorTbPositionListeners.isEmpty())
                return;
            // Scaling is skipped while calibrating, when preferences ask for raw values, or when
            // the range is still the default 0 to 100.
            if (!throttleCalibrating && !obdPreferences.getUseRawTbPosition()) {
                if (minTbPosition != 0 || maxTbPosition != 100) {
                    // When min equals max, every reading is pinned to min, so the zero branch
                    // yields 0 and the divisor is never used.
                    if (position < minTbPosition) position = minTbPosition;
                    if (position > maxTbPosition) position = maxTbPosition;
                    //Percentage
                    if ((position - minTbPosition) * 100 == 0)
                        position = 0;
                    else if (maxTbPosition - minTbPosition != 0)
                        position = ((position - minTbPosition) * 100) / (maxTbPosition - minTbPosition);
                }
            }
            // Each listener receives the same value, scaled or not.
            for (OBDSensorTBPosition s : OBDSensorTbPositionListeners) {
                s.sendTBPos(position);
            }
        });
    }

    /**
     * Same pattern keyed to fuel_level.
     */
    private List<OBDSensorFuel> OBDSensorFuelListeners;
    public void addFuelListener(OBDSensorFuel fuelListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorFuelListeners == null) OBDSensorFuelListeners = new ArrayList<>();
            if (!OBDSensorFuelListeners.contains(fuelListener)) {
                OBDSensorFuelListeners.add(fuelListener);
                obdConnector.addToCommandList(OBDConnector.obdCommandsToQueue.fuel_level);
            }
        });
    }

    public void removeFuelListener(OBDSensorFuel fuelListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorFuelListeners != null) {
                OBDSensorFuelListeners.remove(fuelListener);
                if (OBDSensorFuelListeners.isEmpty())
                    obdConnector.removeToCommandList(OBDConnector.obdCommandsToQueue.fuel_level);
            }
        });
    }

    public void sendFuelLevel(int fuelLevelLtr) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorFuelListeners == null || OBDSensorFuelListeners.isEmpty()) return;
            for (OBDSensorFuel s : OBDSensorFuelListeners) {
                s.sendFuelLevel(fuelLevelLtr);
            }
        });
    }

    /**
     * Keyed to the timing entry. The matching removal method is named removeTimingListener.
     */
    private List<OBDSensorTimingAdvance> OBDSensorTimingListeners;
    public void addTimingAdvanceListener(OBDSensorTimingAdvance timingListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorTimingListeners == null) OBDSensorTimingListeners = new ArrayList<>();
            if (!OBDSensorTimingListeners.contains(timingListener)) {
                OBDSensorTimingListeners.add(timingListener);
                obdConnector.addToCommandList(OBDConnector.obdCommandsToQueue.timing);
            }
        });
    }

    public void removeTimingListener(OBDSensorTimingAdvance timingListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorTimingListeners != null) {
                OBDSensorTimingListeners.remove(timingListener);
                if (OBDSensorTimingListeners.isEmpty())
                    obdConnector.removeToCommandList(OBDConnector.obdCommandsToQueue.timing);
            }
        });
    }

    public void sendTimingAdvance(double timingAdv) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorTimingListeners == null || OBDSensorTimingListeners.isEmpty()) return;
            for (OBDSensorTimingAdvance s : OBDSensorTimingListeners) {
                s.sendTimingAdvance(timingAdv);
            }
        });
    }

    /**
     * Keyed to intake_temp. In WonderLinq mode this list also receives the ambient temperature.
     */
    private List<OBDSensorIntakeTemp> OBDSensorIntakeTempListeners;
    public void addIntakeTempListener(OBDSensorIntakeTemp intakeTempListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorIntakeTempListeners == null) OBDSensorIntakeTempListeners = new ArrayList<>();
            if (!OBDSensorIntakeTempListeners.contains(intakeTempListener)) {
                OBDSensorIntakeTempListeners.add(intakeTempListener);
                obdConnector.addToCommandList(OBDConnector.obdCommandsToQueue.intake_temp);
            }
        });
    }

    public void removeIntakeTempListener(OBDSensorIntakeTemp intakeTempListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorIntakeTempListeners != null) {
                OBDSensorIntakeTempListeners.remove(intakeTempListener);
                if (OBDSensorIntakeTempListeners.isEmpty())
                    obdConnector.removeToCommandList(OBDConnector.obdCommandsToQueue.intake_temp);
            }
        });
    }

    public void sendIntakeTemp(int intakeTempDegC) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorIntakeTempListeners == null || OBDSensorIntakeTempListeners.isEmpty())
                return;
            for (OBDSensorIntakeTemp s : OBDSensorIntakeTempListeners) {
                s.sendIntakeTemp(intakeTempDegC);
            }
        });
    }


    /**
     * Keyed to the intake_mass entry; sendMassAirFlow passes the double on unchanged.
     */
    private List<OBDSensorMassAirFlow> OBDSensorMassAirFlowListeners;
    public void addMassAirFlowListener(OBDSensorMassAirFlow massAirFlowListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorMassAirFlowListeners == null)
                OBDSensorMassAirFlowListeners = new ArrayList<>();
            if (!OBDSensorMassAirFlowListeners.contains(massAirFlowListener)) {
                OBDSensorMassAirFlowListeners.add(massAirFlowListener);
                obdConnector.addToCommandList(OBDConnector.obdCommandsToQueue.intake_mass);
            }
        });
    }

    public void removeMassAirFlowListener(OBDSensorMassAirFlow massAirFlowListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorMassAirFlowListeners != null) {
                OBDSensorMassAirFlowListeners.remove(massAirFlowListener);
                if (OBDSensorMassAirFlowListeners.isEmpty())
                    obdConnector.removeToCommandList(OBDConnector.obdCommandsToQueue.intake_mass);
            }
        });
    }

    public void sendMassAirFlow(double mafGPerSec) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorMassAirFlowListeners == null || OBDSensorMassAirFlowListeners.isEmpty())
                return;
            for (OBDSensorMassAirFlow s : OBDSensorMassAirFlowListeners) {
                s.sendMassAirFlow(mafGPerSec);
            }
        });
    }

    /**
     * Keyed to intake_map; sendMap passes the int on unchanged.
     */
    private List<OBDSensorMAP> OBDSensorMAPListeners;
    public void addMAPListener(OBDSensorMAP mapListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorMAPListeners == null) OBDSensorMAPListeners = new ArrayList<>();
            if (!OBDSensorMAPListeners.contains(mapListener)) {
                OBDSensorMAPListeners.add(mapListener);
                obdConnector.addToCommandList(OBDConnector.obdCommandsToQueue.intake_map);
            }
        });
    }

    public void removeMAPListener(OBDSensorMAP mapListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorMAPListeners != null) {
                OBDSensorMAPListeners.remove(mapListener);
                if (OBDSensorMAPListeners.isEmpty())
                    obdConnector.removeToCommandList(OBDConnector.obdCommandsToQueue.intake_map);
            }
        });
    }

    public void sendMap(int mapKpa) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorMAPListeners == null || OBDSensorMAPListeners.isEmpty()) return;
            for (OBDSensorMAP s : OBDSensorMAPListeners) {
                s.sendMAP(mapKpa);
            }
        });
    }

    /**
     * currentDtcCodes holds the last labelled list and stays null until the first sendDtcErrors.
     */
    private List<OBDSensorDTC> OBDSensorDTCListeners;
    private List<String> currentDtcCodes = null;
    public void addDTCListener(OBDSensorDTC dtcListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorDTCListeners == null) OBDSensorDTCListeners = new ArrayList<>();
            if (!OBDSensorDTCListeners.contains(dtcListener)) {
                OBDSensorDTCListeners.add(dtcListener);
                obdConnector.addToCommandList(OBDConnector.obdCommandsToQueue.dtc_listener);
            }
        });
    }

    public void removeDTCListener(OBDSensorDTC dtcListener) {
        runInBackgroundQuickSingle(() -> {
            if (OBDSensorDTCListeners != null) {
                OBDSensorDTCListeners.remove(dtcListener);
                if (OBDSensorDTCListeners.isEmpty())
                    obdConnector.removeToCommandList(OBDConnector.obdCommandsToQueue.dtc_listener);
            }
        });
    }

    /**
     * Code-to-label map, loaded from resources on first use and kept until onDestroy sets it to
     * null.
     */
    private Map<String, String> dtcErrorsList = null;
    private Map<String, String> getDtcErrorsLabels() {
        if (dtcErrorsList == null) {
            dtcErrorsList = getDict();
            return dtcErrorsList;
        } else {
            return dtcErrorsList;
        }
    }

    /**
     * Pairs the two string arrays by index. If one array is longer, its extra entries are ignored.
     * A repeated key keeps the later label, because put overwrites.
     */
    private Map<String, String> getDict() {
        String[] keys = modulesController.getContext().getResources().getStringArray(R.array.dtc_keys);
        String[] values = modulesController.getContext().getResources().getStringArray(R.array.dtc_values);
        Map<String, String> dict = new HashMap<>();
        int maxLen = Math.min(keys.length, values.length);
        for (int i = 0; i < maxLen; i++) dict.put(keys[i], values[i]);
        return dict;
    }

    /**
     * Rebuilds currentDtcCodes on each call. A code found in the map gets " : " and its label
     * appended; a code without a label stays as it is. The same list instance goes to every
     * listener and is cleared and refilled on the next call, so a listener that keeps the
     * reference sees it change.
     */
    public void sendDtcErrors(List<String> dtcErrors) {
        runInBackgroundQuickSingle(() -> {
            if (currentDtcCodes == null) {
                currentDtcCodes = new ArrayList<>();
            } else {
                currentDtcCodes.clear();
            }
            // A null or empty input leaves currentDtcCodes empty, and listeners still receive that
            // empty list.
            if (dtcErrors != null && !dtcErrors.isEmpty()) {
                for (String s : dtcErrors) {
                    if (getDtcErrorsLabels().get(s) != null)
                        s += " : " + getDtcErrorsLabels().get(s);
                    // Duplicates are dropped after labelling, so a code sent twice appears once,
                    // in the order of its first appearance.
                    if (!currentDtcCodes.contains(s)) currentDtcCodes.add(s);
                }
            }
            // The list is rebuilt even with no listeners; nothing else in this class reads it.
            if (OBDSensorDTCListeners == null || OBDSensorDTCListeners.isEmpty()) return;
            for (OBDSensorDTC s : OBDSensorDTCListeners) {
                s.setDtcErrors(currentDtcCodes);
            }

        });
    }

    /**
     * Asks the connector to clear codes only when it reports a connection. Otherwise it shows a
     * short toast with obd_dtc_dialog_error_reset_error and sends nothing.
     */
    public void resetDTCErrors() {
        runInBackgroundQuickSingle(() -> {
            if (obdConnector.isConnected()) {
                obdConnector.resetDTCerrors();
            } else {
                // The toast is posted through mainThreadHandler because this runs on an executor
                // thread, and a Toast must be shown from a thread with a Looper.
                mainThreadHandler.post(() -> Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.obd_dtc_dialog_error_reset_error), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Runs synchronously, so the connector and receiver are released before it returns. Tasks
     * still queued on quickScheduler can run afterwards, and any add call among them recreates its
     * list lazily.
     */
    public void onDestroy() {
        // Close OBD connector first
        try {
            // Each step has its own try, so a failure while closing the connector does not stop
            // the receiver and lists from being released.
            if (obdConnector != null) obdConnector.close(false);
        } catch (Throwable ignored) {}
        try {
            if (wlListener != null) {
                try {
                    modulesController.getContext().unregisterReceiver(wlListener);
                } catch (Exception ex) {
                    Log.v("DMD2", "OBD - Failed to unregister WL receiver on destroy: " + ex);
                }
                // Cleared so a later connect or disconnect finds no receiver to unregister.
                wlListener = null;
            }
            // Null out lists after clearing
            try { if (ConnectionStatusesListeners != null) ConnectionStatusesListeners.clear(); } catch (Exception ignore) {}
            // Clearing before nulling also empties the list for anything else still holding the
            // same instance.
            ConnectionStatusesListeners = null;
            try { if (OBDSensorRPMListeners != null) OBDSensorRPMListeners.clear(); } catch (Exception ignore) {}
            OBDSensorRPMListeners = null;
            try { if (OBDSensorSpeedListeners != null) OBDSensorSpeedListeners.clear(); } catch (Exception ignore) {}
            OBDSensorSpeedListeners = null;
            try { if (OBDSensorVoltageListeners != null) OBDSensorVoltageListeners.clear(); } catch (Exception ignore) {}
            OBDSensorVoltageListeners = null;
            try { if (OBDSensorCoolantListeners != null) OBDSensorCoolantListeners.clear(); } catch (Exception ignore) {}
            OBDSensorCoolantListeners = null;
            try { if (OBDSensorBMWListeners != null) OBDSensorBMWListeners.clear(); } catch (Exception ignore) {}
            OBDSensorBMWListeners = null;
            try { if (OBDSensorOilTempListeners != null) OBDSensorOilTempListeners.clear(); } catch (Exception ignore) {}
            OBDSensorOilTempListeners = null;
            try { if (OBDSensorAirFuelListeners != null) OBDSensorAirFuelListeners.clear(); } catch (Exception ignore) {}
            OBDSensorAirFuelListeners = null;
            try { if (OBDSensorFuelRateListeners != null) OBDSensorFuelRateListeners.clear(); } catch (Exception ignore) {}
            OBDSensorFuelRateListeners = null;
            try { if (OBDSensorTbPositionListeners != null) OBDSensorTbPositionListeners.clear(); } catch (Exception ignore) {}
            OBDSensorTbPositionListeners = null;
            try { if (OBDSensorFuelListeners != null) OBDSensorFuelListeners.clear(); } catch (Exception ignore) {}
            OBDSensorFuelListeners = null;
            try { if (OBDSensorTimingListeners != null) OBDSensorTimingListeners.clear(); } catch (Exception ignore) {}
            OBDSensorTimingListeners = null;
            try { if (OBDSensorIntakeTempListeners != null) OBDSensorIntakeTempListeners.clear(); } catch (Exception ignore) {}
            OBDSensorIntakeTempListeners = null;
            try { if (OBDSensorMassAirFlowListeners != null) OBDSensorMassAirFlowListeners.clear(); } catch (Exception ignore) {}
            OBDSensorMassAirFlowListeners = null;
            try { if (OBDSensorMAPListeners != null) OBDSensorMAPListeners.clear(); } catch (Exception ignore) {}
            OBDSensorMAPListeners = null;
            try { if (OBDSensorDTCListeners != null) OBDSensorDTCListeners.clear(); } catch (Exception ignore) {}
            OBDSensorDTCListeners = null;
            // Clear simple fields
            currentDtcCodes = null;
            // With the label map gone, the next sendDtcErrors reloads it from resources. Only the
            // calibration flag below is reset; the throttle range keeps its values.
            dtcErrorsList = null;
            // Put flags back to defaults
            throttleCalibrating = false;
        } catch (Exception e) {
        }
    }

}
