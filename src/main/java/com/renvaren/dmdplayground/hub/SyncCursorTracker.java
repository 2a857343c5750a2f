/*
 * Polls the server for a map of named counters and runs a registered callback on the main thread
 * for each counter that has grown since the last poll. startPeriodicSync uses a single background
 * thread that only posts fetchOnce to the main looper, first at once and then with a fixed delay.
 * inProgress skips a poll while the previous request is still open. applyCursors compares each
 * value with the one stored under field_ plus the name in a private prefs file, stores larger
 * values and posts the matching handler. A handler registered after a value has already been
 * stored is not called for that increase.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncCursorTracker {

    private ScheduledExecutorService syncExecutor;
    private ScheduledFuture<?> syncFuture;
    /**
     * Keyed by cursor field name; a later registerHandler for the same field replaces the earlier
     * handler.
     */
    private final Map<String, Runnable> handlers = new HashMap<>();
    /**
     * Cleared in both callbacks, so a failed fetch does not block later polls.
     */
    private final AtomicBoolean inProgress = new AtomicBoolean(false);
    private final HubApiService api;
    private final Handler handler;
    private final SharedPreferences prefs;

    public SyncCursorTracker(Context context, HubApiService api) {
        this.api = api;
        this.handler = new Handler(Looper.getMainLooper());
        this.prefs = context.getSharedPreferences("hub_sync_cursor", Context.MODE_PRIVATE);
        Log.d("HubCursor", "instantiated");
    }

    public void stop() {
        cancelSchedule();
        // Handlers are dropped as well, so a restart needs them registered again.
        handlers.clear();
    }

    public void registerHandler(String field, Runnable handler) {
        if (field == null || handler == null) return;
        handlers.put(field, handler);
    }

    public void startPeriodicSync(long intervalMs) {
        // Any earlier schedule is cancelled first, so repeated calls never leave two pollers
        // running.
        cancelSchedule();
        Log.d("HubCursor", "startPeriodicSync intervalMs=" + intervalMs + " handlers=" + handlers.keySet());
        SyncCursorTracker self = this;
        syncExecutor = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 polls at once, and because the executor thread only posts to the
        // main handler, fetchOnce runs on the main thread.
        syncFuture = syncExecutor.scheduleWithFixedDelay(
                () -> self.handler.post(self::fetchOnce), 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    public void cancelSchedule() {
        if (syncFuture != null) {
            // cancel(false) lets a post already running finish; shutdownNow then stops the thread.
            syncFuture.cancel(false);
            syncFuture = null;
        }
        if (syncExecutor != null) {
            syncExecutor.shutdownNow();
            syncExecutor = null;
        }
    }

    public void fetchOnce() {
        // Skipped while a request from an earlier call has not answered.
        if (!inProgress.compareAndSet(false, true)) return;
        api.fetchSyncCursor(new HubApiService.CursorCallback() {
            @Override
            public void onSuccess(Map<String, Long> cursors) {
                try {
                    applyCursors(cursors);
                } finally {
                    inProgress.set(false);
                }
            }

            @Override
            public void onError(String error) {
                Log.w("HubCursor", "fetchSyncCursor failed: " + error);
                inProgress.set(false);
            }
        });
    }

    private void applyCursors(Map<String, Long> cursors) {
        if (cursors == null || cursors.isEmpty()) return;

        SharedPreferences.Editor edit = prefs.edit();
        boolean anyChanged = false;

        for (Map.Entry<String, Long> entry : cursors.entrySet()) {
            String field = entry.getKey();
            // A null value counts as 0 and never advances a field, since stored values start at 0;
            // example: stored 5 and server 7 stores 7 and fires the handler, while a later 7 or
            // lower does nothing.
            Long newVal = entry.getValue() != null ? entry.getValue() : 0L;
            // A field never seen before reads 0, so any positive value fires its handler on the
            // first poll.
            long stored = prefs.getLong("field_" + field, 0);

            if (newVal > stored) {
                Log.i("HubCursor", "field '" + field + "' advanced " + stored
                        + " -> " + newVal
                        + (handlers.containsKey(field) ? " (firing handler)" : " (no handler registered)"));
                edit.putLong("field_" + field, newVal);
                anyChanged = true;

                Runnable h = handlers.get(field);
                if (h != null) {
                    // Each handler runs in its own post with its own catch, so one throwing
                    // handler does not stop the others; the new value is stored either way, so a
                    // failed handler is not retried for that value.
                    handler.post(() -> {
                        try {
                            h.run();
                        } catch (Throwable t) {
                            Log.w("HubCursor", "Handler for '" + field + "' threw: " + t.getMessage());
                        }
                    });
                }
            }
        }

        // All changed fields share one editor that is written once, and only when something
        // advanced.
        if (anyChanged) edit.apply();
    }
}
