/*
 * Collects readings from Bluetooth LE tyre-pressure sensors, maps them to the bike or car wheel
 * slots saved in shared preferences, and pushes TpmsSensor objects to registered tpmsListener
 * instances. Live scan results pass from TpmsScanCallback to processScanResult, which splits the
 * advertisement into AD structures. CheckRecord then decodes each 13-byte payload, stores it as a
 * hex string for its slot and updates the shared sensors list. sendLastSensors replays those
 * stored hex strings through CheckRecord, so listeners see the last known values before a new scan
 * arrives. A timer started by onResume and ended by onPause restarts or stops scans, and the
 * scaning flag, the sensors list and the listeners list are shared between these paths.
 */
package com.renvaren.dmd2launcher.Libs.TPMS;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;

import com.renvaren.dmd2launcher.Libs.TPMS.Settings.TPMSSettingsView;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.Settings.RoadbookSettingsInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class TPMSmanager {

    /**
     * Source of preferences, context, thread runners and the main-thread handler used by every
     * method here.
     */
    private final ModulesController modulesController;

    /**
     * Loads the front and rear low-pressure thresholds at creation, so getFrontSensorMin and
     * getRearSensorMin return stored values before the settings view is ever opened.
     */
    public TPMSmanager(ModulesController modulesController){
        this.modulesController = modulesController;
        getAlarmSettings();
    }

    /**
     * These Bluetooth objects are built lazily by scanSensors and reused across scans; stopScan
     * clears only the callback, and onDestroy clears all five.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner mBluetoothLeScanner = null;
    private ScanFilter filter = null;
    private ScanSettings scanSettings = null;
    private ScanCallback mLeScanCallback = null;

    /**
     * Created on first use by getListeners or addListener and set back to null by onDestroy, which
     * is why every reader checks for null first.
     */
    private List<tpmsListener> listeners = null;

    /**
     * Returns the live list, not a copy, and creates it when absent so callers never get null.
     */
    public List<tpmsListener> getListeners(){
        if(listeners == null){
            listeners = new ArrayList<>();
        }

        return listeners;
    }

    /**
     * Registration, the initial push and the scan attempt all run inside one runSingleThread task.
     * A listener added twice is stored once but still receives the current sensors again. It first
     * gets every sensor already in memory, then the replayed saved readings, and then a scan is
     * attempted; scanSensors returns early when a scan is running or its 15 s cooldown has not
     * passed.
     */
    public void addListener(tpmsListener listener) {
        modulesController.runSingleThread(() -> {
            if (TPMSmanager.this.listeners == null) {
                TPMSmanager.this.listeners = new ArrayList<>();
            }
            if (!TPMSmanager.this.listeners.contains(listener)) {
                TPMSmanager.this.listeners.add(listener);
            }

            if (TPMSmanager.this.sensors != null && !TPMSmanager.this.sensors.isEmpty()) {
                for (TpmsSensor sensor : TPMSmanager.this.sensors) {
                    listener.updateSensor(sensor);
                }
            }

            // This only schedules the replay; the decoded values arrive later through
            // CheckRecord's own listener notification.
            sendLastSensors();

            scanSensors();

        });
    }

    /**
     * Stops scanning once the last listener is gone, which also drops the scan callback so the
     * next scanSensors builds a new one.
     */
    public void removeListener(tpmsListener listener){
        modulesController.runSingleThread(() -> {
            if(TPMSmanager.this.listeners != null && !TPMSmanager.this.listeners.isEmpty()){
                TPMSmanager.this.listeners.remove(listener);
            }

            if(TPMSmanager.this.listeners == null || TPMSmanager.this.listeners.isEmpty()) {
                stopScan();
            }

        });
    }

    /**
     * Sensors decoded from live scans, keyed by uniqID. Being a CopyOnWriteArrayList, an add from
     * a scan task on one thread does not break an iteration running on another. onDestroy clears
     * it and sets it to null.
     */
    private List<TpmsSensor> sensors = null;
    public List<TpmsSensor> getSensors(){
        if(sensors == null){
            sensors = new CopyOnWriteArrayList<>();
        }

        return sensors;
    }

    /**
     * Linear search by uniqID that returns null when the list is empty, not yet created, or has no
     * match. The synchronized add in CheckRecord keeps one entry per ID.
     */
    public TpmsSensor getSensorById(String sensorId){
        if(sensors != null && !sensors.isEmpty()) {
            for (TpmsSensor sensor : getSensors()) {
                if(sensor.getUniqID().equals(sensorId)){
                    return sensor;
                }
            }
        }

        return null;
    }

    /**
     * Each of the six wheel slots keeps three preference strings: the sensor ID under
     * tpms_sensor_<slot>_id, the BLE address, and the last raw hex payload. An empty string means
     * the slot is unassigned. SelectSensor's callback builds the ID keys the same way, so renaming
     * a slot key here must be matched there.
     */
    public String getSensorBikeFrontId(){
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_bike_front_id", "");
    }

    /**
     * The stored value is the space-separated hex string built in CheckRecord, which
     * sendLastSensors later feeds back into it as savedData.
     */
    public void saveSensorBikeFrontLastData(String data){
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("saveSensorBikeFrontLastData", data).apply();
    }

    public void saveSensorBikeFrontAddress(String address){
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("tpms_sensor_bike_front_address", address).apply();
    }

    public String getSensorBikeFrontAddress(){
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_bike_front_address", "");
    }

    public String getSensorBikeRearId(){
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_bike_rear_id", "");
    }

    public void saveSensorBikeRearLastData(String data){
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("saveSensorBikeRearLastData", data).apply();
    }

    public void saveSensorBikeRearAddress(String address){
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("tpms_sensor_bike_rear_address", address).apply();
    }

    public String getSensorBikeRearAddress(){
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_bike_rear_address", "");
    }

    public String getSensorCarFrontLeftId(){
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_car_front_left_id", "");
    }

    public void saveSensorCarFrontLeftLastData(String data){
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("saveSensorCarFrontLeftLastData", data).apply();
    }

    public void saveSensorCarFrontLeftAddress(String address){
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("tpms_sensor_car_front_left_address", address).apply();
    }

    public String getSensorCarFrontLeftAddress(){
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_car_front_left_address", "");
    }

    public String getSensorCarFrontRightId(){
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_car_front_right_id", "");
    }

    public void saveSensorCarFrontRightLastData(String data){
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("saveSensorCarFrontRightLastData", data).apply();
    }

    public void saveSensorCarFrontRightAddress(String address){
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("tpms_sensor_car_front_right_address", address).apply();
    }

    public String getSensorCarFrontRightAddress(){
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_car_front_right_address", "");
    }

    public String getSensorCarRearLeftId(){
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_car_rear_left_id", "");
    }

    public void saveSensorCarRearLeftLastData(String data){
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("saveSensorCarRearLeftLastData", data).apply();
    }

    public void saveSensorCarRearLeftAddress(String address){
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("tpms_sensor_car_rear_left_address", address).apply();
    }

    public String getSensorCarRearLeftAddress(){
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_car_rear_left_address", "");
    }

    public String getSensorCarRearRightId(){
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_car_rear_right_id", "");
    }

    public void saveSensorCarRearRightLastData(String data){
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("saveSensorCarRearRightLastData", data).apply();
    }

    public void saveSensorCarRearRightAddress(String address){
        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("tpms_sensor_car_rear_right_address", address).apply();
    }

    public String getSensorCarRearRightAddress(){
        return modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_sensor_car_rear_right_address", "");
    }

    /**
     * Handle to the latest replay task, so a newer call can cancel one that has not started yet;
     * onDestroy cancels it as well.
     */
    private Future<?> sendLastSensors = null;

    /**
     * Replays the last stored payload of every assigned slot in the current mode through
     * CheckRecord with saveRecord false. That path builds fresh TpmsSensor objects and notifies
     * listeners without touching the sensors list or rewriting preferences.
     */
    private void sendLastSensors() {

        // cancel pending task
        if (sendLastSensors != null && !sendLastSensors.isCancelled() && !sendLastSensors.isDone()) {
            // cancel(false) does not interrupt a replay already running; it only stops one that is
            // still waiting.
            sendLastSensors.cancel(false);
        }

        // schedule new task on multi-thread pool
        sendLastSensors = modulesController.runMultiThread(() -> {

            // The mode defaults to two_wheels, and any other stored value is treated as car mode.
            String mode = modulesController.getPreferencesHelper()
                    .getPreferencesProfile()
                    .getString("tpms_sensor_mode", "two_wheels");

            if (mode.equals("two_wheels")) {
                // Front bike
                if (!getSensorBikeFrontId().isEmpty()) {
                    // 14 is the only record type CheckRecord accepts, matching the length byte of
                    // the advertisement structures it decodes. Passing null data makes it parse
                    // savedData instead.
                    CheckRecord(14, null, modulesController.getPreferencesHelper().getPreferencesProfile()
                            .getString("saveSensorBikeFrontLastData", ""), false, getSensorBikeFrontAddress());
                }
                // Rear bike
                if (!getSensorBikeRearId().isEmpty()) {
                    CheckRecord(14, null, modulesController.getPreferencesHelper().getPreferencesProfile()
                            .getString("saveSensorBikeRearLastData", ""), false, getSensorBikeRearAddress());
                }
            } else {
                // Front left car
                if (!getSensorCarFrontLeftId().isEmpty()) {
                    // Car slots pass an empty address, so replayed car sensors carry no device
                    // address.
                    CheckRecord(14, null, modulesController.getPreferencesHelper().getPreferencesProfile()
                            .getString("saveSensorCarFrontLeftLastData", ""), false, "");
                }
                // Front right car
                if (!getSensorCarFrontRightId().isEmpty()) {
                    CheckRecord(14, null, modulesController.getPreferencesHelper().getPreferencesProfile()
                            .getString("saveSensorCarFrontRightLastData", ""), false, "");
                }
                // Rear left car
                if (!getSensorCarRearLeftId().isEmpty()) {
                    CheckRecord(14, null, modulesController.getPreferencesHelper().getPreferencesProfile()
                            .getString("saveSensorCarRearLeftLastData", ""), false, "");
                }
                // Rear right car
                if (!getSensorCarRearRightId().isEmpty()) {
                    CheckRecord(14, null, modulesController.getPreferencesHelper().getPreferencesProfile()
                            .getString("saveSensorCarRearRightLastData", ""), false, "");
                }
            }
        });
    }

    /**
     * Set to true just before startScan and cleared by stopScan or onDestroy. scanSensors returns
     * at once while it is set, and TPMSTimer uses it to choose between its timeout branch and its
     * cooldown branch.
     */
    private boolean scaning = false;
    /**
     * In-memory start time used by TPMSTimer's 59 s limit and 15 s cooldown. It is set before the
     * permission and adapter checks, so a refused attempt also restarts the 15 s wait.
     */
    public long lastScanStartTime = 0;
    /**
     * Starts a filtered low-latency BLE scan when none is running and more than 15 s have passed
     * since the last one. The last start time is kept in the persisted ble_scan_last_time, so the
     * cooldown also holds across a new manager instance.
     */
    private void scanSensors() {

        if (scaning) {
            return;
        }

        // Example: with the last scan stored at 100 000 ms, a call at 110 000 returns (difference
        // 10 000), while one at 115 001 proceeds.
        long now = System.currentTimeMillis();
        long lastScan = modulesController.getPreferencesHelper()
                .getPreferencesProfile()
                .getLong("ble_scan_last_time", 0);

        // Scan cooldown 15 seconds
        if (now - lastScan <= 15000L) {
            return;
        }

        lastScanStartTime = now;

        // Permission check (Android 12+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(modulesController.getContext(),
                        Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED) {

            // Without BLUETOOTH_SCAN on Android 12 and later the scan is skipped without any
            // message, and TPMSTimer retries on a later tick.
            return;
        }

        // Get adapter lazily
        if (mBluetoothAdapter == null) {
            BluetoothManager manager =
                    (BluetoothManager) modulesController.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = manager.getAdapter();
        }

        // A missing or disabled adapter posts the enable_bt action to the view model through the
        // main-thread handler. scaning stays false, so a later timer tick can retry.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {

            modulesController.getMainThreadHandler().post(() ->
                    modulesController.getViewModel().doAction("enable_bt")
            );

            return;
        }

        // Init scanner
        if (mBluetoothLeScanner == null) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        // Init settings + filter once
        if (scanSettings == null) {
            // Low-latency mode with aggressive matching reports advertisements as fast as the
            // platform allows, at a higher power cost.
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .build();
        }

        if (filter == null) {
            // Only advertisements that list the 16-bit service UUID EEFD, written in the Bluetooth
            // base UUID form, reach the callback.
            filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(
                            UUID.fromString("0000EEFD-0000-1000-8000-00805F9B34FB")))
                    .build();
        }

        // Create callback only if needed
        if (mLeScanCallback == null) {
            // stopScan nulls this field, so the first scan after a stop uses a new callback
            // object.
            mLeScanCallback = new TpmsScanCallback(this);
        }

        // Update scan timestamp
        modulesController.getPreferencesHelper()
                .getPreferencesProfile()
                .edit()
                .putLong("ble_scan_last_time",
                        System.currentTimeMillis())
                .apply();

        // Start scan
        scaning = true;
        // The timestamp is written and scaning set before startScan, so the next call or cooldown
        // check already sees this scan.
        mBluetoothLeScanner.startScan(
                Collections.singletonList(filter),
                scanSettings,
                mLeScanCallback
        );
    }

    //Callback
    private static final class TpmsScanCallback extends ScanCallback {

        /**
         * A weak reference, so a scan the platform keeps alive does not keep the manager alive;
         * results that arrive after it is collected are dropped.
         */
        private final WeakReference<TPMSmanager> ref;

        TpmsScanCallback(TPMSmanager manager) {
            this.ref = new WeakReference<>(manager);
        }

        /**
         * Each result is decoded as a separate multi-thread task rather than on the callback
         * thread, so results may be processed in parallel and out of order.
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            TPMSmanager tpms = ref.get();
            if (tpms == null) return;

            tpms.modulesController.runMultiThread(() ->
                    tpms.processScanResult(result)
            );
        }

        /**
         * Batch delivery is handled the same way, with one task per non-null result.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            TPMSmanager tpms = ref.get();
            if (tpms == null || results == null) return;

            for (ScanResult result : results) {
                if (result == null) continue;

                tpms.modulesController.runMultiThread(() ->
                        tpms.processScanResult(result)
                );
            }
        }

        @Override
        public void onScanFailed(int errorCode) {

        }
    }

    /**
     * Accepts a device if its name is DMDSSR or its address equals any non-empty saved slot
     * address. It then walks the advertisement's raw AD structures and hands each payload to
     * CheckRecord with saveRecord true.
     */
    private void processScanResult(ScanResult result) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(modulesController.getContext(),
                        Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {

            BluetoothDevice device = result.getDevice();
            if (device == null) return;

            // The address matches let an assigned sensor through even when its advertisement
            // carries a different name or none.
            boolean matched =
                    "DMDSSR".equals(device.getName()) ||

                            (!getSensorBikeFrontAddress().isEmpty() &&
                                    device.getAddress().equals(getSensorBikeFrontAddress())) ||

                            (!getSensorBikeRearAddress().isEmpty() &&
                                    device.getAddress().equals(getSensorBikeRearAddress())) ||

                            (!getSensorCarFrontLeftAddress().isEmpty() &&
                                    device.getAddress().equals(getSensorCarFrontLeftAddress())) ||

                            (!getSensorCarFrontRightAddress().isEmpty() &&
                                    device.getAddress().equals(getSensorCarFrontRightAddress())) ||

                            (!getSensorCarRearLeftAddress().isEmpty() &&
                                    device.getAddress().equals(getSensorCarRearLeftAddress())) ||

                            (!getSensorCarRearRightAddress().isEmpty() &&
                                    device.getAddress().equals(getSensorCarRearRightAddress()));

            if (!matched) return;

            ScanRecord record = result.getScanRecord();
            if (record == null) return;

            // Each structure starts with a length byte L that counts the type byte plus the data.
            // The payload copied runs from byte i+2 up to i+1+L exclusive, so it has L-1 bytes.
            // For L = 14 at i = 0 this copies bytes 2 to 14 (13 bytes), and i moves to 15. The
            // length, not the type, is passed as recordType, so only 14-byte structures get past
            // CheckRecord's filter.
            int i = 0;
            byte[] datos = record.getBytes();
            int len = datos.length;

            while (i < len) {

                // Each AD structure: length byte, type byte, then data
                int size = datos[i];

                // A zero length or zero type byte ends the walk, which stops it at zero padding
                // after the last structure.
                if (size == 0 || datos[i + 1] == 0) break;

                // A structure running past the buffer end makes copyOfRange pad with zeros, or
                // makes a later index throw; the catch below swallows that exception.
                byte[] part = Arrays.copyOfRange(datos, i + 2, i + 1 + size);

                CheckRecord(size, part, null, true, device.getAddress());

                i += 1 + size;
            }

        } catch (Exception ignored) {
            // Malformed advertisement data is ignored
        }
    }

    /**
     * Decodes one 13-byte TPMS payload, given either as raw bytes or as the hex string saved
     * earlier. With saveRecord true the reading is stored for its slot and merged into the sensors
     * list; with false, a throwaway TpmsSensor is only sent to listeners. Anything other than
     * recordType 14, fewer than 13 tokens, a type other than 8, or unparsable hex is dropped
     * silently.
     */
    public void CheckRecord(int recordType, byte[] data, String savedData, boolean saveRecord, String sensorAddres){
        // Returns when both inputs are null or empty.
        if ((data == null || data.length <= 0) && (savedData == null || savedData.isEmpty())) {
            return;
        }

        if(recordType!=14){
            return;
        }

        String tpmsData;
        // Saved strings are already in the hex form built below, so they skip re-encoding; when
        // savedData is null, data is encoded instead.
        if(!saveRecord && savedData!=null) {
            tpmsData = savedData;
        }else{
            // Each byte becomes two upper-case hex digits and a space, so bytes 0x01, 0xAB give
            // "01 AB ".
            StringBuilder sb = new StringBuilder();
            for (byte b : data) {
                sb.append(String.format(Locale.US, "%02X ", b));
            }
            tpmsData = sb.toString();
        }

        // split drops the trailing empty token, so 13 bytes yield exactly 13 tokens.
        String[] split = tpmsData.split(" ");

        if (split.length >= 13) {
            try {
                // Tokens 2 to 7 form the 12-digit sensor ID that serves as the list key and is
                // compared with the saved slot IDs.
                String uniqID = split[2] + split[3] + split[4] + split[5] + split[6] + split[7];
                // Temperature is token 12 minus 52, so token "48" (72) gives 20.
                int temperature = Integer.parseInt(split[12], 16) - 52;
                // Pressure is the little-endian 16-bit value in tokens 8 and 9 divided by 100. For
                // example, token 8 "2C" and token 9 "01" give 0x012C = 300, which becomes 3.00.
                double bar = (double) Integer.parseInt(split[9] + split[8], 16) / 100.0d;
                // Type is the high hex digit of token 11.
                int type = Integer.parseInt(split[11].substring(0, 1), 16);
                // Battery is parsed from the low digit of token 11 followed by the whole token, so
                // token "8A" gives type 8 and battery 0xA8A = 2698.
                int battery = Integer.parseInt(split[11].substring(1, 2) + split[11], 16);
                String slot = "";
                // Only type 8 payloads are used; all others are discarded after parsing.
                if(type==8){

                    // This value is replaced inside the synchronized block, where the lookup that
                    // decides add or update is done.
                    TpmsSensor tpmsSensor = getSensorById(uniqID);

                    double loMin = 0;

                    // Only the slots of the current mode are checked, so in bike mode an ID saved
                    // for a car slot ends up with an empty slot.
                    boolean twowheels = modulesController.getPreferencesHelper()
                            .getPreferencesProfile()
                            .getString("tpms_sensor_mode", "two_wheels")
                            .equals("two_wheels");

                    // A sensor that matches no saved ID keeps slot "" and loMin 0, and is still
                    // listed and sent to listeners.
                    if(twowheels) {
                        // Front bike
                        if (uniqID.equals(getSensorBikeFrontId())) {
                            // Only live readings rewrite the saved hex and address, which keeps
                            // what sendLastSensors replays up to date.
                            if(saveRecord) {
                                saveSensorBikeFrontLastData(tpmsData);
                                saveSensorBikeFrontAddress(sensorAddres);
                            }
                            slot = "bike_front";

                            // The threshold is parsed as stored, so a value Double.parseDouble
                            // rejects leaves loMin at 0.
                            try{
                                String loMinStr = modulesController.getPreferencesHelper()
                                        .getPreferencesProfile()
                                        .getString("tpms_front_low_pressure_value", "0");
                                loMin = Double.parseDouble(loMinStr);
                            }catch (Exception ignored){}
                        } else if (uniqID.equals(getSensorBikeRearId())) {
                            if(saveRecord) {
                                saveSensorBikeRearLastData(tpmsData);
                                saveSensorBikeRearAddress(sensorAddres);
                            }
                            slot = "bike_rear";

                            try{
                                String loMinStr = modulesController.getPreferencesHelper()
                                        .getPreferencesProfile()
                                        .getString("tpms_rear_low_pressure_value", "0");
                                loMin = Double.parseDouble(loMinStr);
                            }catch (Exception ignored){}
                        }
                    } else {
                        // Front left car
                        if (uniqID.equals(getSensorCarFrontLeftId())) {
                            if(saveRecord) {
                                saveSensorCarFrontLeftLastData(tpmsData);
                                saveSensorCarFrontLeftAddress(sensorAddres);
                            }
                            // Both front car slots read the front threshold, and both rear car
                            // slots read the rear one.
                            slot = "car_front_left";
                            try{
                                String loMinStr = modulesController.getPreferencesHelper()
                                        .getPreferencesProfile()
                                        .getString("tpms_front_low_pressure_value", "0");
                                loMin = Double.parseDouble(loMinStr);
                            }catch (Exception ignored){}
                        } else if (uniqID.equals(getSensorCarFrontRightId())) {
                            if(saveRecord) {
                                saveSensorCarFrontRightLastData(tpmsData);
                                saveSensorCarFrontRightAddress(sensorAddres);
                            }
                            slot = "car_front_right";
                            try{
                                String loMinStr = modulesController.getPreferencesHelper()
                                        .getPreferencesProfile()
                                        .getString("tpms_front_low_pressure_value", "0");
                                loMin = Double.parseDouble(loMinStr);
                            }catch (Exception ignored){}
                        }
                        // Rear left car
                        else if (uniqID.equals(getSensorCarRearLeftId())) {
                            if(saveRecord) {
                                saveSensorCarRearLeftLastData(tpmsData);
                                saveSensorCarRearLeftAddress(sensorAddres);
                            }
                            slot = "car_rear_left";
                            try{
                                String loMinStr = modulesController.getPreferencesHelper()
                                        .getPreferencesProfile()
                                        .getString("tpms_rear_low_pressure_value", "0");
                                loMin = Double.parseDouble(loMinStr);
                            }catch (Exception ignored){}
                        } else if (uniqID.equals(getSensorCarRearRightId())) {
                            if(saveRecord) {
                                saveSensorCarRearRightLastData(tpmsData);
                                saveSensorCarRearRightAddress(sensorAddres);
                            }
                            slot = "car_rear_right";
                            try{
                                String loMinStr = modulesController.getPreferencesHelper()
                                        .getPreferencesProfile()
                                        .getString("tpms_rear_low_pressure_value", "0");
                                loMin = Double.parseDouble(loMinStr);
                            }catch (Exception ignored){}
                        }
                    }

                    // Replayed readings never enter the sensors list, so getSensorById only finds
                    // sensors heard in a live scan.
                    if(!saveRecord) {
                        TpmsSensor sensor = new TpmsSensor(R.drawable.dmd_tpms_model_1, uniqID, temperature, bar, type, battery, slot, modulesController.getPreferencesHelper().isUsePsi(), loMin, sensorAddres);

                        if (listeners != null && !listeners.isEmpty()) {
                            modulesController.runSingleThread(() -> {
                                for (tpmsListener listener : listeners) {
                                    if (listener != null) {
                                        listener.updateSensor(sensor);
                                    }
                                }
                            });
                        }
                    } else {
                        // The lookup and the add happen under the manager's lock, so two scan
                        // tasks decoding the same new sensor cannot both add it.
                        synchronized (this) {
                        tpmsSensor = getSensorById(uniqID);
                        if (tpmsSensor == null) {
                            // ADD NEW TO LIST
                            tpmsSensor = new TpmsSensor(R.drawable.dmd_tpms_model_1, uniqID, temperature, bar, type, battery, slot, modulesController.getPreferencesHelper().isUsePsi(), loMin, sensorAddres);

                            getSensors().add(tpmsSensor);
                        } else {
                            // checkLeak runs before the setters, so it sees the previous
                            // temperature and pressure still stored on the sensor.
                            tpmsSensor.checkLeak(temperature, bar);
                            tpmsSensor.setBattery(battery);
                            tpmsSensor.setPressure(bar);
                            tpmsSensor.setTemp(temperature);
                            tpmsSensor.setSlot(slot);
                            tpmsSensor.setUsePsi(modulesController.getPreferencesHelper().isUsePsi());
                            tpmsSensor.setMinPressure(loMin);
                            tpmsSensor.setDeviceAddress(sensorAddres);
                        }
                        }

                        // Listeners receive the object looked up when the task runs, which is the
                        // shared instance that later updates modify.
                        if (listeners != null && !listeners.isEmpty()) {
                            modulesController.runSingleThread(() -> {
                                for (tpmsListener listener : listeners) {
                                    listener.updateSensor(getSensorById(uniqID));
                                }
                            });
                        }

                        // The dialog field is checked again on the main thread because it can be
                        // cleared between posting and running.
                        if(sensorSelectorDialog!=null){
                            modulesController.getMainThreadHandler().post(() -> {
                                if(sensorSelectorDialog!=null) {
                                    sensorSelectorDialog.notifyDataChange();
                                }
                            });
                        }
                    }
                }
            }catch (NumberFormatException | IndexOutOfBoundsException ignored){}
        }

    }

    /**
     * Non-null while the settings view is loaded; toggleSettings uses it as the open/closed state.
     */
    private TPMSSettingsView settingsView = null;

    /**
     * Opens the settings view, or closes it if it is open. Both ways of closing, this toggle and
     * the view's own close callback, clear the field and reload the alarm thresholds so new
     * low-pressure values take effect.
     */
    public void toggleSettings(RoadbookSettingsInterface outInterface) {
        if (settingsView == null) {

            RoadbookSettingsInterface localClose = () -> {
                if (outInterface != null) {
                    outInterface.closeSettings();
                }
                settingsView = null;
                getAlarmSettings();
            };

            settingsView = new TPMSSettingsView(modulesController, localClose);
            settingsView.loadView();

        } else {
            settingsView.unloadView();
            settingsView = null;
            getAlarmSettings();
        }
    }

    /**
     * Non-null while a sensor selection dialog is open. TPMSTimer keeps scanning past 59 s while
     * it is set, and live readings refresh it.
     */
    private SensorSelectorDialog sensorSelectorDialog = null;
    /**
     * Opens a dialog for choosing the sensor of one slot, starting a scan first if none is
     * running. The slot name is built from the arguments: car, front, left gives car_front_left.
     */
    public void SelectSensor(String bikeOrCar, String rearOrFront, String leftOrRight, String currentSensor){

        if(!scaning){
            modulesController.runSingleThread(this::scanSensors);
        }

        // On selection, s is first removed from every slot that holds it, so one sensor is never
        // assigned to two slots; the chosen slot is then written below.
        SensorSelectorInterface ssi = (s, address, slot) -> {
            if(getSensorBikeFrontId().equals(s)){
                saveSensorBikeFrontLastData("");
                saveSensorBikeFrontAddress("");
                modulesController.getPreferencesHelper()
                        .getPreferencesProfile()
                        .edit()
                        .putString("tpms_sensor_bike_front_id", "")
                        .apply();
            }

            if(getSensorBikeRearId().equals(s)){
                saveSensorBikeRearLastData("");
                saveSensorBikeRearAddress("");
                modulesController.getPreferencesHelper()
                        .getPreferencesProfile()
                        .edit()
                        .putString("tpms_sensor_bike_rear_id", "")
                        .apply();
            }

            if(getSensorCarFrontLeftId().equals(s)){
                saveSensorCarFrontLeftLastData("");
                saveSensorCarFrontLeftAddress("");
                modulesController.getPreferencesHelper()
                        .getPreferencesProfile()
                        .edit()
                        .putString("tpms_sensor_car_front_left_id", "")
                        .apply();
            }

            if(getSensorCarFrontRightId().equals(s)){
                saveSensorCarFrontRightLastData("");
                saveSensorCarFrontRightAddress("");
                modulesController.getPreferencesHelper()
                        .getPreferencesProfile()
                        .edit()
                        .putString("tpms_sensor_car_front_right_id", "")
                        .apply();
            }

            if(getSensorCarRearLeftId().equals(s)){
                saveSensorCarRearLeftLastData("");
                saveSensorCarRearLeftAddress("");
                modulesController.getPreferencesHelper()
                        .getPreferencesProfile()
                        .edit()
                        .putString("tpms_sensor_car_rear_left_id", "")
                        .apply();
            }

            if(getSensorCarRearRightId().equals(s)){
                saveSensorCarRearRightLastData("");
                saveSensorCarRearRightAddress("");
                modulesController.getPreferencesHelper()
                        .getPreferencesProfile()
                        .edit()
                        .putString("tpms_sensor_car_rear_right_id", "")
                        .apply();
            }

            // The key is built from the slot name, so slot car_front_left writes
            // tpms_sensor_car_front_left_id, matching the getters above; a slot name outside the
            // six writes a key no getter reads.
            modulesController.getPreferencesHelper()
                    .getPreferencesProfile()
                    .edit()
                    .putString("tpms_sensor_"+slot+"_id", s)
                    .apply();

            // The address goes to the first slot name the string contains, and each of the six
            // names matches exactly one branch.
            if(slot.contains("bike_front")){
                saveSensorBikeFrontAddress(address);
            } else if (slot.contains("bike_rear")){
                saveSensorBikeRearAddress(address);
            }else if (slot.contains("car_front_left")){
                saveSensorCarFrontLeftAddress(address);
            }else if (slot.contains("car_front_right")){
                saveSensorCarFrontRightAddress(address);
            }else if (slot.contains("car_rear_left")){
                saveSensorCarRearLeftAddress(address);
            }else if (slot.contains("car_rear_right")){
                saveSensorCarRearRightAddress(address);
            }

            sensorSelectorDialog = null;

            // Every listener then receives every sensor currently in the list.
            if(listeners!=null && !listeners.isEmpty()){
                modulesController.runSingleThread(() -> {
                    for(tpmsListener listener : listeners){
                        if(getSensors()!=null) {
                            List<TpmsSensor> list = getSensors();
                            for (TpmsSensor sensor : list) {
                                listener.updateSensor(sensor);
                            }
                        }
                    }
                });
            }
        };

        // The ternary adds the underscore only when leftOrRight is non-empty, so bike, rear, ""
        // gives bike_rear with no trailing separator.
        sensorSelectorDialog = new SensorSelectorDialog(ssi, modulesController, modulesController.getContext().getString(R.string.tpms_sensor_dialog_select_sensor), modulesController.getContext().getString(R.string.tpms_sensor_dialog_select), modulesController.getContext().getString(R.string.cancel), bikeOrCar+"_"+rearOrFront+(!leftOrRight.isEmpty()?"_"+leftOrRight:leftOrRight), currentSensor);
    }

    /**
     * Clears the ID, address and saved payload of all six slots and tells listeners to reset. The
     * in-memory sensors list is kept, so live readings keep arriving, now with an empty slot.
     */
    public void resetAllSensors(){

        //Reset sensors
        saveSensorBikeFrontLastData("");
        saveSensorBikeFrontAddress("");
        modulesController.getPreferencesHelper()
                .getPreferencesProfile()
                .edit()
                .putString("tpms_sensor_bike_front_id", "")
                .apply();

        saveSensorBikeRearLastData("");
        saveSensorBikeRearAddress("");
        modulesController.getPreferencesHelper()
                .getPreferencesProfile()
                .edit()
                .putString("tpms_sensor_bike_rear_id", "")
                .apply();

        saveSensorCarFrontLeftLastData("");
        saveSensorCarFrontLeftAddress("");
        modulesController.getPreferencesHelper()
                .getPreferencesProfile()
                .edit()
                .putString("tpms_sensor_car_front_left_id", "")
                .apply();

        saveSensorCarFrontRightLastData("");
        saveSensorCarFrontRightAddress("");
        modulesController.getPreferencesHelper()
                .getPreferencesProfile()
                .edit()
                .putString("tpms_sensor_car_front_right_id", "")
                .apply();

        saveSensorCarRearLeftLastData("");
        saveSensorCarRearLeftAddress("");
        modulesController.getPreferencesHelper()
                .getPreferencesProfile()
                .edit()
                .putString("tpms_sensor_car_rear_left_id", "")
                .apply();

        saveSensorCarRearRightLastData("");
        saveSensorCarRearRightAddress("");
        modulesController.getPreferencesHelper()
                .getPreferencesProfile()
                .edit()
                .putString("tpms_sensor_car_rear_right_id", "")
                .apply();

        // Notify listeners of the reset
        if(listeners!=null && !listeners.isEmpty()){
            modulesController.runSingleThread(() -> {
                for(tpmsListener listener : listeners){
                    listener.resetAll();
                }
            });
        }
    }

    /**
     * Acts only when the adapter, scanner and callback all exist. With the adapter off, only the
     * flag is reset; on Android 12 and later, the stop call is made only when BLUETOOTH_CONNECT is
     * granted.
     */
    private void stopScan() {

        if (mBluetoothAdapter != null &&
                mBluetoothLeScanner != null &&
                mLeScanCallback != null) {

            if (!mBluetoothAdapter.isEnabled()) {
                scaning = false;
            } else if (scaning &&
                    (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S ||
                    ActivityCompat.checkSelfPermission(modulesController.getContext(),
                            Manifest.permission.BLUETOOTH_CONNECT)
                            == PackageManager.PERMISSION_GRANTED)) {

                try {
                    mBluetoothLeScanner.stopScan(mLeScanCallback);
                } catch (Throwable ignored) {
                    // never break the scanner flow
                }

                scaning = false;
            }
        }

        // Always release the callback
        mLeScanCallback = null;
    }

    /**
     * Makes repeated onPause or onResume calls do nothing; TPMSTimer also reads it to end its
     * chain of rescheduled runs.
     */
    private boolean isResumed = false;
    public void onPause(){
        if(isResumed) {
            isResumed = false;
            // Stopping and cancelling run as a queued task, so a scan result can still be handled
            // between onPause returning and that task running.
            modulesController.runSingleThread(() -> {
                stopScan();
                if (checkTimer != null && !checkTimer.isCancelled() && !checkTimer.isDone()) {
                    checkTimer.cancel(false);
                }
            });
        }
    }

    public void onResume(){
        if(!isResumed) {
            isResumed = true;
            // Cancels a pending tick before starting a new chain, then replays saved readings so
            // listeners show values before the first scan result.
            modulesController.runSingleThread(() -> {
                if (checkTimer != null && !checkTimer.isCancelled() && !checkTimer.isDone()) {
                    checkTimer.cancel(false);
                }
                TPMSTimer();
                sendLastSensors();
            });
        }
    }

    /**
     * Future of the most recent timer tick; TPMSTimer will not start a second chain while it is
     * not done.
     */
    private Future<?> checkTimer = null;
    /**
     * Runs one tick every 5 s while resumed. A scan running over 59 s is stopped unless the
     * selector dialog is open; when idle, a new scan is tried once 15 s have passed since
     * lastScanStartTime and at least one listener is registered.
     */
    private void TPMSTimer() {
        if (!isResumed) return;

        // avoid duplicate timers
        if (checkTimer != null && !checkTimer.isDone()) {
            return;
        }

        checkTimer = modulesController.runSingleThread(() -> {

            long now = System.currentTimeMillis();

            // scan timeout protection (max 59 s)
            if (scaning) {

                // Example: for a scan started at 0 and checked at 60 000 ms, 60 000 > 59 000, so
                // the scan ends and lastScanStartTime becomes 60 000; the cooldown branch then
                // waits until after 75 000.
                if (now - lastScanStartTime > 59000L) {

                    if (sensorSelectorDialog != null) {
                        // while the selector is open, keep scanning
                    } else {
                        lastScanStartTime = now;
                        stopScan();
                    }
                }

            } else {

                // cooldown check (15s)
                if (now - lastScanStartTime > 15000L) {

                    // scanSensors also applies its own 15 s check against the persisted time, so
                    // both checks must pass.
                    if (listeners != null && !listeners.isEmpty()) {
                        scanSensors();
                    }
                }
            }

            // schedule next iteration only while resumed
            if (isResumed) {
                // The future of this delayed call is not stored, so after onPause it is the
                // isResumed check at the top of the method that ends the chain.
                modulesController.runSingleThread(this::TPMSTimer, 5_000);
            }

        });
    }

    /**
     * Returns the threshold loaded by getAlarmSettings, which is 0 when unset or unparsable.
     */
    public double getFrontSensorMin(){
        return this.frontSensorMin;
    }

    public double getRearSensorMin(){
        return this.rearSensorMin;
    }

    /**
     * Alarms are off unless the profile has tpms_enable_alarms set to true.
     */
    public boolean getEnableAlarm(){
        return modulesController.getPreferencesHelper()
                .getPreferencesProfile()
                .getBoolean("tpms_enable_alarms", false);
    }

    private double frontSensorMin = 0;
    private double rearSensorMin = 0;

    /**
     * Reloads both thresholds from the profile, resetting each to 0 first. A comma is accepted as
     * the decimal separator, so "2,3" becomes 2.3; a stored "0", or text that fails to parse,
     * leaves 0.
     */
    private void getAlarmSettings() {

        this.rearSensorMin = 0;
        String rearSensorMinStr = modulesController.getPreferencesHelper()
                .getPreferencesProfile()
                .getString("tpms_rear_low_pressure_value", "0");

        if (!rearSensorMinStr.equals("0")) {
            rearSensorMinStr = rearSensorMinStr.replace(",", ".");

            try {
                this.rearSensorMin = Double.parseDouble(rearSensorMinStr);
            } catch (Exception ignored) {}
        }

        this.frontSensorMin = 0;
        String frontSensorMinStr = modulesController.getPreferencesHelper()
                .getPreferencesProfile()
                .getString("tpms_front_low_pressure_value", "0");

        if (!frontSensorMinStr.equals("0")) {
            frontSensorMinStr = frontSensorMinStr.replace(",", ".");

            try {
                this.frontSensorMin = Double.parseDouble(frontSensorMinStr);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Tears everything down. onPause only queues its stop, so the scan is also stopped here
     * directly; then pending tasks are cancelled, views closed, and all lists and Bluetooth
     * objects dropped.
     */
    public void onDestroy() {

        // --- Stop scan safely
        try {
            onPause();
        } catch (Exception ignored) {}

        try {
            // Runs whether or not the queued stopScan has already run; if it has, the callback is
            // null and this step is skipped.
            if (mBluetoothAdapter != null &&
                    mBluetoothLeScanner != null &&
                    mLeScanCallback != null &&
                    (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S ||
                    ActivityCompat.checkSelfPermission(
                            modulesController.getContext(),
                            Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED)) {

                mBluetoothLeScanner.stopScan(mLeScanCallback);
            }
        } catch (Exception ignored) {}

        // --- Cancel tasks and release references
        try {
            // Cleared here because the direct stop above does not touch the flag.
            scaning = false;

            try {
                if (checkTimer != null && !checkTimer.isDone() && !checkTimer.isCancelled()) {
                    checkTimer.cancel(false);
                }
            } catch (Exception ignored) {}

            try {
                if (sendLastSensors != null && !sendLastSensors.isDone() && !sendLastSensors.isCancelled()) {
                    sendLastSensors.cancel(false);
                }
            } catch (Exception ignored) {}

            if (settingsView != null) {
                try {
                    settingsView.unloadView();
                } catch (Exception ignored) {}
                settingsView = null;
            }

            if (sensorSelectorDialog != null) {
                try {
                    sensorSelectorDialog.destroy();
                } catch (Exception ignored) {}
                sensorSelectorDialog = null;
            }

            // After this, getListeners and getSensors create new empty lists on demand, and
            // addListener would start scanning again.
            if (listeners != null) {
                try {
                    listeners.clear();
                } catch (Exception ignored) {}
                listeners = null;
            }

            if (sensors != null) {
                try {
                    sensors.clear();
                } catch (Exception ignored) {}
                sensors = null;
            }

            // The next scanSensors would rebuild the adapter, scanner, settings, filter and
            // callback from scratch.
            mLeScanCallback = null;
            mBluetoothLeScanner = null;
            mBluetoothAdapter = null;
            scanSettings = null;
            filter = null;

        } catch (Exception ignored) {}
    }
}
