/*
 * Listens for CAN cable broadcasts on a private HandlerThread and turns them into listener
 * callbacks on the main thread. handleIntent splits messages by "type". Readings are merged into a
 * ReadingBuffer and flushed as one batch 100 ms after the first pending one. "tenere" messages
 * replace the Tenere status, and "status" messages update presence and connection. A watchdog
 * every 8 s marks the link disconnected after 8 s without readings and clears the status after 15
 * s without a tenere message. Losing presence starts a 10 s timer that clears the persisted on-BMW
 * flag. stop tears all of this down and reports absence.
 */
package com.renvaren.dmdplayground.devices.remote.can;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

public class CanCableReceiver {

    /**
     * Every callback is posted to the main looper, and each call is wrapped so that a throwing
     * listener does not block the others.
     */
    public interface CanListener {
        void onReading(int pid, double value);
        void onPresence(boolean present, boolean connected);
        /** Cambio de la bandera "bmw". */
        default void onOnBmw(boolean onBmw) {}
        /** Nuevo estado del Tenere (null = sin estado). */
        default void onStatus(TenereCommands.TenereStatus status) {}
        /** Lote de lecturas; por defecto se entregan una a una. */
        default void onReadings(int[] pids, double[] values) {
            // Splits a batch into onReading calls in batch order; a listener can override this to
            // take the whole batch at once.
            for (int i = 0; i < pids.length; i++) {
                onReading(pids[i], values[i]);
            }
        }
    }

    /**
     * Copy-on-write, so main-thread iteration never throws while listeners are added or removed
     * from other threads.
     */
    public final CopyOnWriteArraySet<CanListener> listeners = new CopyOnWriteArraySet<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BroadcastReceiver rx;
    public boolean started = false;

    public volatile boolean present = false;
    public volatile boolean connected = false;
    /**
     * 0 means no reading has arrived yet, and the watchdog then never marks the link disconnected.
     */
    public volatile long lastDataMs = 0;

    // --- Bandera "bmw" ---
    public volatile boolean onBmw = false;
    /**
     * 0 means the grace timer is not running; otherwise it holds the time of the first reading
     * that arrived without the bmw flag.
     */
    public long lastOnBmwMs = 0;
    /**
     * Persists onBmw in the "can_cable" file across start and stop.
     */
    public SharedPreferences prefs;
    private static final String PREF_ON_BMW = "on_bmw";

    // --- Estado del Tenere (líneas tenere) ---
    public volatile TenereCommands.TenereStatus status = null;
    /**
     * Stamped for every tenere message, including seen=false ones.
     */
    public volatile long lastStatusMs = 0;

    // Lecturas pendientes; se entregan en lote FLUSH_MS después de la primera.
    public final ReadingBuffer readings = new ReadingBuffer();
    private static final long FLUSH_MS = 100;
    public final Runnable flushRunnable = this::flushReadings;
    public HandlerThread thread;
    /**
     * Volatile and copied into a local before use, because stop sets it to null while other code
     * may be about to post to it.
     */
    public volatile Handler handler;

    /**
     * Example: with the last reading at 10000 ms and a check at 18500 ms, 8500 exceeds 8000, so
     * setPresence keeps the present flag and clears connected.
     */
    public final Runnable watchdogRunnable = new Runnable() {
        @Override public void run() {
            long now = System.currentTimeMillis();
            if (connected && lastDataMs > 0 && now - lastDataMs > 8000) {
                setPresence(present, false);
            }
            // Clears a status that has had no tenere message for more than 15 s.
            if (status != null && now - lastStatusMs > 15000) setStatus(null);
            Handler h = handler;
            // Stops rescheduling itself once stop has nulled the handler.
            if (h != null) h.postDelayed(this, 8000);
        }
    };

    /**
     * Loads onBmw from prefs without notifying listeners. The receiver is registered on the given
     * context itself, so stop must be passed the same context to unregister it.
     */
    public void start(Context context) {
        if (started) return;
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("can_cable", Context.MODE_PRIVATE);
        }
        onBmw = prefs.getBoolean(PREF_ON_BMW, false);
        // A thread left by an earlier start is reused; stop clears it, so the next start creates a
        // new one.
        if (thread == null) {
            thread = new HandlerThread("CanCableReceiver");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        rx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                if (!TenereCommands.ACTION_CAN_RX.equals(intent.getAction())) return;
                handleIntent(intent);
            }
        };
        IntentFilter filter = new IntentFilter(TenereCommands.ACTION_CAN_RX);
        // From API 33 a dynamic receiver must declare itself exported so broadcasts from the other
        // package can reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(rx, filter, null, handler, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(rx, filter, null, handler);
        }
        started = true;
        // The first watchdog run comes 8 s after start. The status request goes out only after the
        // receiver is registered, so the reply can be received.
        handler.postDelayed(watchdogRunnable, 8000);
        // Pide el estado actual del Tenere.
        TenereCommands.requestStatus(context);
    }

    /**
     * Cancels the watchdog and any pending flush, then discards buffered readings rather than
     * delivering them.
     */
    public void stop(Context context) {
        if (!started) return;
        try { context.unregisterReceiver(rx); } catch (Exception ignored) {}
        rx = null;
        started = false;
        if (handler != null) {
            handler.removeCallbacks(watchdogRunnable);
            handler.removeCallbacks(flushRunnable);
        }
        // quitSafely lets messages already due on the thread run before the looper ends.
        readings.clear();
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
        // Reports absence only if the link was up; allowTimeout=false arms no on-BMW timeout.
        if (present || connected) applyState(false, false, false);
    }

    public void addListener(CanListener l) {
        if (l == null) return;
        listeners.add(l);
    }

    public void removeListener(CanListener l) {
        listeners.remove(l);
    }

    /** Entrega el lote pendiente a los listeners. */
    public final void flushReadings() {
        // Also called by applyState before presence changes, so pending readings reach listeners
        // before the presence callback. Cancelling the timer keeps an early flush from leaving a
        // later run on an empty buffer.
        Handler h = handler;
        if (h != null) h.removeCallbacks(flushRunnable);
        ReadingBuffer.ReadingBatch batch = readings.drain();
        if (batch == null) return;
        mainHandler.post(() -> {
            for (CanListener l : listeners) {
                try { l.onReadings(batch.pids, batch.values); } catch (Throwable ignored) {}
            }
        });
    }

    public boolean isPresent() { return present; }
    public boolean isConnected() { return connected; }
    public boolean isOnBmw() { return onBmw; }

    /** Último estado recibido del Tenere (null = sin estado). */
    public TenereCommands.TenereStatus getStatus() { return status; }

    /**
     * A null-to-null change is skipped. Any other call notifies listeners, even when the new
     * status carries the same values as the old one.
     */
    public final void setStatus(TenereCommands.TenereStatus s) {
        if (s == null && status == null) return;
        status = s;
        mainHandler.post(() -> {
            for (CanListener l : listeners) {
                try { l.onStatus(s); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Runs on the handler thread. A reading without a pid extra gets -1 and one without a value
     * gets NaN, and either is dropped. Each valid reading marks the cable present and connected
     * and feeds the bmw flag with doUpdate=true, which advances the grace timer.
     */
    public final void handleIntent(Intent intent) {
        String type = intent.getStringExtra("type");
        if ("reading".equals(type)) {
            int pid = intent.getIntExtra("pid", -1);
            double value = intent.getDoubleExtra("value", Double.NaN);
            if (pid < 0 || Double.isNaN(value)) return;
            lastDataMs = System.currentTimeMillis();
            if (!connected || !present) setPresence(true, true);
            updateOnBmw(intent.getBooleanExtra("bmw", false), true);
            // A flush is scheduled only when the buffer was empty. Example: pid 12 at t=0
            // schedules a flush for t=100, pid 12 again at t=40 overwrites it, and pid 13 at t=60
            // joins, so the batch at t=100 holds 12 and 13.
            if (readings.addReading(pid, value)) {
                Handler h = handler;
                if (h != null) h.postDelayed(flushRunnable, FLUSH_MS);
            }
        } else if ("tenere".equals(type)) {
            TenereCommands.TenereStatus s = new TenereCommands.TenereStatus(intent);
            // Stamped before seen is checked, so a seen=false message also resets the 15 s status
            // watchdog.
            lastStatusMs = System.currentTimeMillis();
            // seen=false: se limpia el estado.
            setStatus(s.seen ? s : null);
        } else if ("status".equals(type)) {
            // Missing extras keep the current values, so a partial status message changes only
            // what it carries.
            boolean pres = intent.getBooleanExtra("present", present);
            boolean conn = intent.getBooleanExtra("connected", connected);
            setPresence(pres, conn);
            // doUpdate=false means a missing flag never starts the grace timer here; status
            // messages can only turn the flag on, and only while present.
            if (pres) updateOnBmw(intent.getBooleanExtra("bmw", false), false);
        }
    }

    public final void setPresence(boolean p, boolean c) { applyState(p, c, true); }

    /**
     * Every call first cancels the pending timeout. Absence clears the status and, when allowed,
     * re-arms the 10 s timeout. Listeners hear only real changes, and pending readings are flushed
     * before the flags change.
     */
    public final void applyState(boolean p, boolean c, boolean allowTimeout) {
        Handler h = handler;
        if (h != null) h.removeCallbacks(timeoutRunnable);
        if (!p) {
            if (allowTimeout && h != null) h.postDelayed(timeoutRunnable, 10000);
            setStatus(null);
        }
        if (p != present || c != connected) {
            flushReadings();
            present = p;
            connected = c;
            mainHandler.post(() -> {
                for (CanListener l : listeners) {
                    try { l.onPresence(p, c); } catch (Throwable ignored) {}
                }
            });
        }
    }

    /**
     * Runs 10 s after absence is reported and clears the on-BMW flag only if the cable has not
     * come back meanwhile.
     */
    public final Runnable timeoutRunnable = () -> {
        if (!present) setOnBmw(false);
    };

    // --- Bandera "bmw" ---

    private static final long OFF_GRACE_MS = 5000; // 5 s sin bandera "bmw" = fuera de la moto

    /**
     * Example with onBmw true: an unflagged reading at 1000 ms starts the timer, one at 3000 ms
     * does nothing because 2000 is under 5000, and one at 6200 ms clears the flag. A flagged
     * reading resets the timer. The flag is cleared only when a reading arrives after the grace
     * period.
     */
    public final void updateOnBmw(boolean bmwFlag, boolean doUpdate) {
        if (bmwFlag) {
            lastOnBmwMs = 0;
            setOnBmw(true);
        } else if (doUpdate && onBmw) {
            long now = System.currentTimeMillis();
            if (lastOnBmwMs == 0) {
                lastOnBmwMs = now; // arranca el contador de gracia
            } else if (now - lastOnBmwMs >= OFF_GRACE_MS) {
                setOnBmw(false);
            }
        }
    }

    public final void setOnBmw(boolean value) {
        // The stored value is reconciled before the early return, even when the in-memory flag
        // already matches. commit writes synchronously on the calling thread.
        if (prefs != null && prefs.getBoolean(PREF_ON_BMW, false) != value) {
            prefs.edit().putBoolean(PREF_ON_BMW, value).commit();
        }
        if (value == onBmw) return;
        onBmw = value;
        // Turning the flag off also resets the grace timer for the next time it turns on.
        if (!value) lastOnBmwMs = 0;
        mainHandler.post(() -> {
            for (CanListener l : listeners) {
                try { l.onOnBmw(value); } catch (Throwable ignored) {}
            }
        });
    }
}
