/*
 * Turns raw scanner frames into sensor data. The scanner's callback feeds onPacket, which decodes
 * each frame, posts it to hub listeners on the main thread, and then splits by pairing. Sensors
 * with no registry label only update a SensorRecord in sensors. Labelled sensors become
 * SensorReading objects put into the shared TpmsStore, whose listeners carry them on. Pairing,
 * unpair and rename change the registry first, then correct the store entry or the unpaired map.
 */
package com.renvaren.dmdplayground.devices.tpms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * TPMS orchestrator. Owns the scanner, the registry, the reading store
 * and the list of seen but unpaired sensors. Decodes raw scanner packets
 * and pushes readings of paired sensors into the store.
 */
public final class TpmsHub {

    // ---- Types --------------------------------------------------------

    public interface ReadingListener {
        /**
         * Invoked on the main thread for every frame that decodes, paired or not.
         */
        void onReading(TpmsDecoder.TpmsReading reading, String scannerMac);
    }

    // ---- Fields -------------------------------------------------------

    public final TpmsScanner scanner;
    public final TpmsSensorStore registry;
    public final TpmsStore store = new TpmsStore();
    public TpmsManager manager;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArraySet<ReadingListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Unpaired sensors keyed by sensor ID in first-seen order. The map is written on the scanner
     * callback thread, so every access locks on the map itself.
     */
    public final LinkedHashMap<String, SensorRecord> sensors = new LinkedHashMap<>();
    public final Context appContext;

    public void addListener(ReadingListener l) {
        if (l != null) listeners.add(l);
    }

    // ---- Construction -------------------------------------------------

    public TpmsHub(Context context) {
        appContext = context.getApplicationContext();
        this.registry = new TpmsSensorStore(appContext);
        this.scanner = new TpmsScanner(appContext);
        // Routes each raw packet from the scanner's callback thread into onPacket; decoding
        // happens there, not in the scanner.
        scanner.setListener((data, addr) -> onPacket(data, addr));
    }

    // ---- Public getters ----------------------------------------------

    public TpmsStore getStore() {
        return store;
    }

    public void setManager(TpmsManager m) {
        manager = m;
    }

    public TpmsManager getManager() {
        return manager;
    }

    // ---- Scanner controls ---------------------------------------------

    public void startScanning() {
        scanner.start();
    }

    public void stopScanning() {
        scanner.stop();
    }

    // ---- Registry pass-throughs ---------------------------------------

    public void pairDevice(String sensorId, String friendlyName) {
        registry.setLabel(sensorId, friendlyName);
        // Only an existing store entry is relabelled. The put fires the store listeners, so the
        // manager reprocesses that reading under the new name.
        SensorReading existing = store.get(sensorId);
        if (existing != null) {
            store.put(existing.withName(friendlyName));
        }
        // The MainThreadDispatcher that TpmsManager registers keeps the interface's empty onClear,
        // so this call does nothing there.
        store.notifyClear();
    }

    public List<TpmsSensorStore.PairedSensor> getPairedDevices() {
        return registry.getSensors();
    }

    public List<String> getSensorIds() {
        List<TpmsSensorStore.PairedSensor> all = registry.getSensors();
        List<String> ids = new ArrayList<>(all.size());
        for (TpmsSensorStore.PairedSensor p : all) ids.add(p.id);
        return ids;
    }

    public boolean isPaired(String sensorId) {
        return registry.hasSensor(sensorId);
    }

    public List<SensorRecord> getUnpairedSensors() {
        List<SensorRecord> out;
        // Copies under the lock and skips records that have since been paired; pairDevice leaves
        // the record in sensors, so this filter is what hides it. The returned records are the
        // live objects onPacket keeps updating.
        synchronized (sensors) {
            out = new ArrayList<>(sensors.size());
            for (SensorRecord r : sensors.values()) {
                if (!registry.hasSensor(r.sensorId)) out.add(r);
            }
        }
        return out;
    }

    public void unpair(String sensorId) {
        registry.removeSensor(sensorId);
        // Only the store entry goes; the sensors map and the manager's runtime state are
        // untouched.
        store.remove(sensorId);
        store.notifyClear();
    }

    public void rename(String sensorId, String newLabel) {
        registry.addSensor(sensorId, newLabel, null);
        SensorRecord old = null;
        synchronized (sensors) {
            old = sensors.remove(sensorId);
        }
        if (old != null) {
            // old.sensorName holds the scanner address that onPacket gave SensorRecord, so it
            // fills the argument onPacket fills with scannerMac.
            store.put(new SensorReading(sensorId, newLabel,
                    old.pressure, old.temperature, old.status, old.sensorName, old.lastSeen));
        }
        store.notifyClear();
    }

    public void removeListener(ReadingListener l) {
        if (l != null) listeners.remove(l);
    }

    // ---- Internal callback --------------------------------------------

    public final void onPacket(byte[] frame, String scannerMac) {
        TpmsDecoder.TpmsReading reading = TpmsDecoder.parseFrame(frame);
        if (reading == null) return;

        // The post moves delivery off the scanner thread; the emptiness check avoids queuing a
        // runnable with no one to call.
        if (!listeners.isEmpty()) {
            mainHandler.post(() -> {
                for (ReadingListener l : listeners) l.onReading(reading, scannerMac);
            });
        }

        String friendly = registry.getLabel(reading.sensorId);
        // A null label means unpaired: the frame refreshes the record and never reaches the store
        // or TpmsManager.
        if (friendly == null) {
            synchronized (sensors) {
                SensorRecord rec = sensors.get(reading.sensorId);
                if (rec == null) {
                    rec = new SensorRecord(reading.sensorId, scannerMac);
                    sensors.put(reading.sensorId, rec);
                }
                rec.pressure = reading.pressure;
                rec.temperature = reading.temperature;
                rec.status = reading.status;
                rec.lastSeen = System.currentTimeMillis();
            }
            return;
        }

        SensorReading sensorItem = new SensorReading(
                reading.sensorId, friendly, reading.pressure,
                reading.temperature, reading.status,
                scannerMac, System.currentTimeMillis());

        // Just push into the store. The store's listener bridges into
        // TpmsManager.
        store.put(sensorItem);
    }

    /**
     * sensorName is set from the scanner address passed in onPacket; the reading fields are
     * rewritten under the sensors lock on each frame.
     */
    public static final class SensorRecord {
        public final String sensorId;
        public final String sensorName;
        public double pressure;
        public int temperature;
        public int status;
        public long lastSeen;

        public SensorRecord(String sensorId, String sensorName) {
            this.sensorId = sensorId;
            this.sensorName = sensorName;
        }
    }
}
