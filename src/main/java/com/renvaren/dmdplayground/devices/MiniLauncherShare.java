package com.renvaren.dmdplayground.devices;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.devices.fuel.FuelSimulator;
import com.renvaren.dmdplayground.devices.tpms.TpmsSensorStore;

import java.util.List;

/**
 * Shares app-owned state with Mini Launcher over a broadcast pinned to its package and
 * guarded by a permission.
 *
 * <p>Two payloads travel here:
 * <ul>
 *   <li><b>Fuel range</b> ({@value #ACTION_FUEL_RANGE}) when {@link FuelSimulator}
 *       changes (coalesced), plus once on {@link #stop()}.</li>
 *   <li><b>Paired TPMS sensor ids</b> ({@value #ACTION_TPMS_SENSORS}) with their labels.</li>
 * </ul>
 */
public final class MiniLauncherShare implements FuelSimulator.FuelListener {

    public static final String ACTION_FUEL_RANGE =
            "com.dmdnavigation.minilauncher.action.FUEL_RANGE";
    /**
     * Paired TPMS sensor ids + labels.
     * Extras: {@code ids} (String[]) and {@code labels} (String[] parallel, empty when unset).
     */
    static final String ACTION_TPMS_SENSORS =
            "com.dmdnavigation.minilauncher.action.TPMS_SENSORS";
    /**
     * sendBroadcast with this permission delivers only to receivers that hold it.
     */
    static final String PROTECTED_PERM =
            "com.renvaren.dmdplayground.permission.RECEIVE_KEYPRESS";

    /** Coalesce a burst of fuel changes into one broadcast. */
    private static final long COALESCE_MS = 3_000L;

    public final Context appContext;
    public final FuelSimulator fuelSource;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The posted coalesced share: clears the pending flag, then sends the fuel range. */
    public final Runnable fuelShareTask;

    public boolean sharePending;

    /**
     * @param appContext any context; its application context is kept
     * @param fuelSource the single fuel-simulator instance, or null to skip fuel sharing
     */
    public MiniLauncherShare(Context appContext, FuelSimulator fuelSource) {
        // The task is built before this object registers as a listener, so a change reported
        // during addListener finds it non-null.
        fuelShareTask = () -> {
            sharePending = false;
            shareFuelRange();
        };
        this.appContext = appContext.getApplicationContext();
        this.fuelSource = fuelSource;
        // With a null source, no listener is registered and shareFuelRange() sends nothing.
        if (fuelSource != null) fuelSource.addListener(this);
    }

    /** Broadcast the current paired-sensor list. */
    public static void shareTpmsSensors(Context appContext) {
        try {
            List<TpmsSensorStore.PairedSensor> sensors =
                    new TpmsSensorStore(appContext).getSensors();
            String[] ids = new String[sensors.size()];
            String[] labels = new String[sensors.size()];
            for (int i = 0; i < sensors.size(); i++) {
                ids[i] = sensors.get(i).id;
                // labels stays parallel to ids. A null label becomes "", so neither array contains
                // null.
                labels[i] = sensors.get(i).label == null ? "" : sensors.get(i).label;
            }
            sendToMiniLauncher(appContext, new Intent(ACTION_TPMS_SENSORS)
                    .putExtra("ids", ids).putExtra("labels", labels));
        } catch (Exception e) {
            // Any failure reading the sensor store is logged, and nothing is sent.
            Log.w("LauncherShare", "TPMS share failed: " + e);
        }
    }

    @Override
    public void onFuelChanged() {
        // The first change schedules one send. Later changes before it runs are folded in, because
        // the task reads the current values when it fires. For example, changes at 0 s, 1 s and
        // 2.5 s produce one broadcast at about 3 s.
        if (sharePending) return;
        sharePending = true;
        // The handler is bound to the main looper, so the share always runs on the main thread.
        handler.postDelayed(fuelShareTask, COALESCE_MS);
    }

    /**
     * Stop sharing: sends the sensor list, cancels a pending coalesced share, then
     * sends the fuel range once synchronously.
     */
    public void stop() {
        shareTpmsSensors(appContext);
        if (fuelSource != null) fuelSource.removeListener(this);
        // The pending share is cancelled before the synchronous send, so the final value is not
        // broadcast a second time later.
        handler.removeCallbacks(fuelShareTask);
        sharePending = false;
        shareFuelRange();
    }

    public final void shareFuelRange() {
        if (fuelSource == null) return;
        Intent i = new Intent(ACTION_FUEL_RANGE)
                .putExtra("configured", fuelSource.hasCapacity())
                .putExtra("remainingKm", fuelSource.getRemainingKm())
                .putExtra("capacityKm", fuelSource.getCapacityKm());
        sendToMiniLauncher(appContext, i);
    }

    /**
     * Send {@code intent} to Mini Launcher only (setPackage pins the recipient)
     * under the protected permission, tagged with a version and our package name.
     * Failures are logged.
     */
    public static void sendToMiniLauncher(Context appContext, Intent intent) {
        try {
            Context ctx = appContext.getApplicationContext();
            intent.setPackage("com.dmdnavigation.minilauncher")
                    .putExtra("v", 1).putExtra("pkg", ctx.getPackageName());
            ctx.sendBroadcast(intent, PROTECTED_PERM);
        } catch (Exception e) {
            Log.w("LauncherShare", "share to Mini Launcher failed: " + e);
        }
    }
}
