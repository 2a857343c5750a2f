/*
 * Collects sensor broadcasts into one shared SensorData record and passes throttled copies of it
 * to per-instance listeners on the main thread. Each instance joins the static SensorHub through
 * start. A registration made while no broadcast receiver exists creates the background
 * HandlerThread if needed and registers a receiver for the sensor action. onIntent merges the
 * extras that are present into the shared record under its lock. scheduleDispatch then posts
 * roughly one dispatch per 50 ms to the main looper, where each registered instance's
 * notifyListener hands its listener a fresh snapshot. The receiver is unregistered once the last
 * instance stops.
 */
package com.renvaren.dmdplayground.devices.remote.bmw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

public class BmwSensorReceiver {

    /**
     * Called on the main thread with a private copy of the data, so the listener may keep or
     * change it without affecting the shared record.
     */
    public interface SensorListener {
        void onData(SensorData data);
    }

    /**
     * A mutable record. The shared instance in SensorHub is guarded by locking on the object
     * itself, while listeners get separate copies made by snapshot.
     */
    public static final class SensorData {

        /**
         * Each field keeps its last received value because onIntent overwrites only the fields
         * whose extra is present; before any broadcast the ints read 0.
         */
        public int rpm;
        public int gear;
        public int engineTemp;
        public int ambTemp;
        public int tbPosition;
        /**
         * Wall-clock milliseconds of the last intent that changed at least one field; stays 0
         * until then.
         */
        public long timestamp;

        // -1.0f significa "no data" (sentinela).
        public float tpmsFront = -1f;
        /**
         * Unlike the ints, both TPMS fields start at the -1 sentinel, so a consumer can tell
         * "never received" from a real pressure of 0.
         */
        public float tpmsRear  = -1f;
    }

    // ----------------------------
    // SensorHub (estado compartido)
    // ----------------------------
    public abstract static class SensorHub {

        /**
         * The single record that every instance reads; onIntent and snapshot both synchronize on
         * this object.
         */
        public static final SensorData data = new SensorData();

        /**
         * Copy-on-write, so dispatchRunnable and hasActiveReceiver can iterate on other threads
         * while register and unregister change the set without a ConcurrentModificationException.
         */
        public static final CopyOnWriteArraySet<BmwSensorReceiver> receivers = new CopyOnWriteArraySet<>();

        public static Context appContext;
        /**
         * The thread and handler are created once and kept. The handler runs onReceive and the
         * delayed dispatch timers off the main thread, and a non-null rx tells register that the
         * system registration is already in place.
         */
        public static HandlerThread thread;
        public static Handler handler;
        public static BroadcastReceiver rx;

        public static final Handler mainHandler = new Handler(Looper.getMainLooper());

        /**
         * 50 ms between dispatches gives the 20 Hz ceiling.
         */
        private static final long MIN_INTERVAL_MS = 50; // 20 Hz máximo
        /**
         * Throttle state read and written by scheduleDispatch and by the delayed task it posts.
         */
        public static long lastDispatchMs = 0;
        public static boolean dispatchScheduled = false;

        /**
         * Runs on the main looper. Each listener's Throwable is swallowed so that one failing
         * instance does not stop the rest, and notifyListener itself rechecks started and paused.
         */
        public static final Runnable dispatchRunnable = () -> {
            for (BmwSensorReceiver r : receivers) {
                try { r.notifyListener(); } catch (Throwable ignored) {}
            }

        };


        /**
         * Synchronized with unregister so that set changes and the creation or teardown of rx do
         * not interleave. Adding an instance that is already registered has no effect because the
         * set ignores duplicates.
         */
        public static synchronized void register(BmwSensorReceiver r, Context context) {
            receivers.add(r);
            if (rx != null) return;

            if (thread == null) {
                thread = new HandlerThread("BMWSensorReceiver");
                thread.start();
                handler = new Handler(thread.getLooper());
            }

            // Registers on the application context so the registration does not depend on the
            // caller's context; if that is null, the given context is used.
            appContext = (context.getApplicationContext() != null)
                    ? context.getApplicationContext()
                    : context;

            rx = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Keeps onIntent from ever seeing an intent whose action differs from the
                    // filter's.
                    if (!"com.renvaren.wireddevices.sensor".equals(intent.getAction())) return;
                    onIntent(intent);
                }
            };

            IntentFilter filter = new IntentFilter("com.renvaren.wireddevices.sensor");

            // From API 33 a dynamic receiver must declare whether it is exported;
            // RECEIVER_EXPORTED lets broadcasts from other apps arrive. Passing the handler makes
            // onReceive run on the background thread.
            if (Build.VERSION.SDK_INT >= 33) {
                appContext.registerReceiver(rx, filter, null, handler, Context.RECEIVER_EXPORTED);
            } else {
                appContext.registerReceiver(rx, filter, null, handler);
            }
        }

        /**
         * Tears down only the broadcast receiver, and only when no instance is left. The
         * HandlerThread and handler stay alive, so a later register reuses them.
         */
        public static synchronized void unregister(BmwSensorReceiver r, Context context) {
            receivers.remove(r);

            if (receivers.isEmpty() && rx != null) {
                // Errors such as IllegalArgumentException, when the receiver is not registered,
                // are ignored so that rx is still reset.
                try { appContext.unregisterReceiver(rx); } catch (Exception ignored) {}
                rx = null;
            }
        }

        /**
         * Runs on the background handler. Each present extra replaces its field, using the current
         * value as the default. For example, an intent carrying only rpm=3000 and gear=3 changes
         * those two fields, and the TPMS values stay at -1 or at their last reading.
         */
        public static void onIntent(Intent intent) {

            boolean any = false;
            synchronized (data) {

            if (intent.hasExtra("rpm")) { data.rpm = intent.getIntExtra("rpm", data.rpm); any = true; }
            if (intent.hasExtra("gear")) { data.gear = intent.getIntExtra("gear", data.gear); any = true; }
            if (intent.hasExtra("engine_temp")) { data.engineTemp = intent.getIntExtra("engine_temp", data.engineTemp); any = true; }
            if (intent.hasExtra("amb_temp")) { data.ambTemp = intent.getIntExtra("amb_temp", data.ambTemp); any = true; }

            if (intent.hasExtra("tb_position")) {
                data.tbPosition = intent.getIntExtra("tb_position", data.tbPosition);
                any = true;
            }


            // TPMS como floats (tpms_front/tpms_rear)
            if (intent.hasExtra("tpms_front")) {
                data.tpmsFront = intent.getFloatExtra("tpms_front", data.tpmsFront);
                any = true;
            }

            if (intent.hasExtra("tpms_rear")) {
                data.tpmsRear = intent.getFloatExtra("tpms_rear", data.tpmsRear);
                any = true;
            }

            // Returning inside the lock means an intent with none of the known extras leaves the
            // timestamp unchanged and triggers no dispatch.
            if (!any) return;

            data.timestamp = System.currentTimeMillis();
            }
            // Called after the lock is released so that scheduling never holds the data lock.
            scheduleDispatch();
        }

        /**
         * Example: with the last dispatch at 1000 ms and an intent at 1030 ms, elapsed is 30, so
         * one task is posted with delay 20 and fires at about 1050. An intent at 1040 finds it
         * already scheduled and is dropped, yet the 1050 dispatch still delivers its values
         * because snapshot reads the record at notify time. An intent at 1100 or later is
         * dispatched at once.
         */
        public static void scheduleDispatch() {
            // When every instance is stopped, paused or without a listener, nothing is posted and
            // the throttle clock is left untouched.
            if (!hasActiveReceiver()) return;
            long now = System.currentTimeMillis();
            long elapsed = now - lastDispatchMs;

            if (elapsed < MIN_INTERVAL_MS) {
                if (!dispatchScheduled) {
                    dispatchScheduled = true;
                    long delay = MIN_INTERVAL_MS - elapsed;
                    if (handler != null) {
                        handler.postDelayed(() -> {
                            dispatchScheduled = false;
                            // Checked again because instances may pause or stop between scheduling
                            // and firing.
                            if (!hasActiveReceiver()) return;
                            lastDispatchMs = System.currentTimeMillis();
                            mainHandler.post(dispatchRunnable);
                        }, delay);
                    }
                }
                return;
            }

            lastDispatchMs = now;
            dispatchScheduled = false;
            mainHandler.post(dispatchRunnable);
        }

        /**
         * True when at least one instance is started, not paused, and has a listener.
         */
        public static boolean hasActiveReceiver() {
            for (BmwSensorReceiver r : receivers) {
                if (r.isActive()) return true;
            }
            return false;
        }
    }

    // ----------------------------
    // Instancia del consumidor
    // ----------------------------
    public volatile SensorListener listener;
    /**
     * Volatile because it is written by the owner and read on the background and main threads.
     */
    public volatile boolean paused = false;

    /**
     * Makes repeated start or stop calls no-ops, so each instance registers and unregisters at
     * most once per cycle.
     */
    public boolean started = false;

    /**
     * Returns the live shared object, not a copy; its fields can change between reads unless the
     * caller locks on it as snapshot does.
     */
    public SensorData getCurrentData() {
        return SensorHub.data;
    }

    /**
     * Registers without setting a listener, so the instance counts as active only after
     * setListener is called with a non-null value.
     */
    public void start(Context context) {
        if (started) return;
        started = true;
        SensorHub.register(this, context);
    }

    public void setListener(SensorListener listener) {
        this.listener = listener;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void stop(Context context) {
        if (!started) return;
        started = false;
        SensorHub.unregister(this, context);
    }

    /**
     * The same condition hasActiveReceiver uses to decide whether dispatching is needed at all.
     */
    public final boolean isActive() {
        return started && !paused && listener != null;
    }

    /**
     * Reads the volatile listener once into a local, so a concurrent setListener(null) cannot
     * cause a call on null.
     */
    public final void notifyListener() {
        SensorListener l = listener;
        if (l != null && !paused && started) l.onData(snapshot());
    }

    /**
     * Copies every field under the data lock so the listener sees values from a single consistent
     * moment.
     */
    private static SensorData snapshot() {
        SensorData d = SensorHub.data;
        SensorData s = new SensorData();
        synchronized (d) {
            s.rpm = d.rpm;
            s.gear = d.gear;
            s.engineTemp = d.engineTemp;
            s.ambTemp = d.ambTemp;
            s.tbPosition = d.tbPosition;
            s.timestamp = d.timestamp;
            s.tpmsFront = d.tpmsFront;
            s.tpmsRear = d.tpmsRear;
        }
        return s;
    }
}
