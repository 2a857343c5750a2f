package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Map;

/**
 * Detects main-thread freezes that don't end in an exception.
 *
 * <h3>Mechanism</h3>
 * A background watchdog thread, active only while the app is in the foreground,
 * posts a small {@link Runnable} to the main-thread {@link Handler}. The runnable
 * updates {@link #lastMainTickAt} and clears the pending tick when it runs. If the
 * watchdog finds the pending tick has been waiting at least
 * {@link #FREEZE_THRESHOLD_MS}, the main thread is treated as frozen and the stacks
 * of all threads are handed to {@link CrashReporter}.
 *
 * <h3>Resume grace</h3>
 * For {@link #RESUME_GRACE_MS} after the app comes to the foreground, the wider
 * {@link #RESUME_GRACE_THRESHOLD_MS} is used instead, so slow start-up work is
 * not reported as a regular freeze; such reports are marked as a slow start.
 *
 * <h3>Cooldown</h3>
 * After a report, no further report is written for {@link #COOL_DOWN_MS}.
 */
public final class MainThreadFreezeWatchdog {

    private static final String TAG = "FreezeWatchdog";

    /** How long the main thread must be unresponsive (outside the resume grace) before we report. */
    private static final long FREEZE_THRESHOLD_MS = 2_000L;

    /** Wider freeze threshold inside the resume grace window. */
    private static final long RESUME_GRACE_THRESHOLD_MS = 10_000L;

    /** After coming to the foreground, use the wider threshold for this long. */
    private static final long RESUME_GRACE_MS = 15_000L;

    /** Watchdog poll period. */
    private static final long POLL_INTERVAL_MS = 1_000L;

    /** Minimum gap between two reports — caps log volume during a persistent freeze. */
    private static final long COOL_DOWN_MS = 60_000L;

    // ─── State ───────────────────────────────────────────────────────────────

    private static volatile Thread watchdogThread;
    private static volatile boolean installed = false;
    private static volatile boolean shuttingDown = false;
    private static volatile boolean foreground = false;

    /** {@link SystemClock#elapsedRealtime()} of the last transition to the foreground.
     *  Used to apply {@link #RESUME_GRACE_MS}. */
    private static volatile long lastForegroundAt = 0L;

    /** Last time a posted tick ran on the main thread. */
    private static volatile long lastMainTickAt = 0L;

    /** Last time we wrote a freeze report — used to enforce {@link #COOL_DOWN_MS}. */
    private static volatile long lastFreezeAt = 0L;

    /** When the outstanding tick was posted, or 0 if no tick is outstanding. */
    private static volatile long pendingTickPostedAt = 0L;

    /** Set once a freeze has crossed the threshold, until the main thread next ticks.
     *  Keeps a single freeze from being measured and reported more than once. */
    private static volatile boolean awaitingRecovery = false;

    private static volatile Handler mainHandler;

    // Count of started activities, driving the foreground flag. Only touched on the main thread.
    private static int resumedActivities = 0;
    private static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity a, Bundle b) {}
        @Override public void onActivityStarted(Activity a) {
            resumedActivities++;
        }
        @Override public void onActivityResumed(Activity a) {
            if (!foreground) {
                foreground = true;
                // Dropping the outstanding tick stops time spent in the background from counting
                // as freeze age. A stale tick that still runs only clears the field again.
                pendingTickPostedAt = 0L; // start the next ping from now
                // Starts the resume grace window and resets the tick clock to now.
                lastMainTickAt = lastForegroundAt = SystemClock.elapsedRealtime();
                Log.d(TAG, "Foreground — detection resumed");
            }
        }
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivityStopped(Activity a) {
            // Never drops below zero, e.g. for a stop whose start came before the callbacks were
            // registered.
            if (resumedActivities > 0) resumedActivities--;
            if (resumedActivities == 0 && foreground) {
                foreground = false;
                pendingTickPostedAt = 0L;
                Log.d(TAG, "Background — detection paused");
            }
        }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {}
    };

    private MainThreadFreezeWatchdog() { /* static */ }

    /**
     * Install the watchdog. Idempotent.
     * Registers the lifecycle callback + launches the watchdog thread.
     */
    public static void install(Application app) {
        if (installed) return;
        installed = true;

        // Bound to the main looper, so ticks run on the main thread whichever thread calls
        // install.
        mainHandler = new Handler(Looper.getMainLooper());
        // Tick timestamps use elapsedRealtime, which keeps counting through deep sleep and is
        // unaffected by wall-clock changes.
        lastMainTickAt = SystemClock.elapsedRealtime();

        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        Thread watchdog = new Thread(MainThreadFreezeWatchdog::watchdogLoop, "FreezeWatchdog");
        // Daemon, so the thread never keeps the process alive. Minimum priority, so it doesn't
        // compete with real work.
        watchdog.setDaemon(true);
        watchdog.setPriority(Thread.MIN_PRIORITY);
        watchdog.start();
        watchdogThread = watchdog;

        Log.i(TAG, "Installed (threshold=" + FREEZE_THRESHOLD_MS + "ms, poll=" + POLL_INTERVAL_MS + "ms)");
    }

    /**
     * Ask the watchdog thread to exit at its next poll.
     */
    public static void shuttingDown() {
        // installed stays true, so a later install does not start a new thread.
        shuttingDown = true;
    }

    // ─── Watchdog loop ───────────────────────────────────────────────────────

    /**
     * Polling loop. Each iteration:
     * <ol>
     *   <li>If {@link #shuttingDown} → exit.</li>
     *   <li>If backgrounded or awaiting recovery → skip.</li>
     *   <li>If no pending tick exists, post one (a tiny runnable that updates
     *       {@link #lastMainTickAt} when it executes).</li>
     *   <li>Otherwise check the pending tick's age against
     *       {@link #FREEZE_THRESHOLD_MS}, or {@link #RESUME_GRACE_THRESHOLD_MS}
     *       within {@link #RESUME_GRACE_MS} of coming to the foreground. Past it,
     *       write a freeze report unless a debugger is attached or the
     *       {@link #COOL_DOWN_MS} has not passed.</li>
     * </ol>
     */
    private static void watchdogLoop() {
        while (true) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and exits. An interrupt ends the watchdog for good.
                Thread.currentThread().interrupt();
                return;
            }
            if (shuttingDown) return;
            if (!foreground) continue;
            // After a freeze crossed the threshold, wait until the main thread drains the tick it
            // had queued, so the same freeze is not measured again.
            if (awaitingRecovery) continue;

            long now = SystemClock.elapsedRealtime();
            // Zero means no tick is outstanding. The stamp is set before posting, so the next poll
            // can measure the tick's age. It is read once, because the tick may clear it on the
            // main thread between the check and the age below.
            final long postedAt = pendingTickPostedAt;
            if (postedAt == 0) {
                pendingTickPostedAt = now;
                if (mainHandler != null) {
                    mainHandler.post(() -> {
                        lastMainTickAt = SystemClock.elapsedRealtime();
                        // Clearing lets the next poll post a fresh tick.
                        pendingTickPostedAt = 0L;
                        if (awaitingRecovery) {
                            awaitingRecovery = false;
                            Log.i(TAG, "Main thread recovered — re-arming");
                        }
                    });
                }
                continue;
            }

            // Posted at 100 000 and checked at 102 000 gives age 2 000, which is enough outside
            // grace. With 1 s polling a freeze is reported 2–3 s after the tick was posted.
            long age = now - postedAt;
            long foregroundAge = now - lastForegroundAt;
            // A negative age, when the foreground stamp was written after now was read, counts as
            // outside grace. Example: foreground at 95 000 and now 105 000 is inside the 15 s
            // window, so the 10 s threshold applies.
            boolean inGrace = foregroundAge >= 0 && foregroundAge < RESUME_GRACE_MS;
            long threshold = inGrace ? RESUME_GRACE_THRESHOLD_MS : FREEZE_THRESHOLD_MS;
            if (age >= threshold) {
                // Breakpoints stall the main thread, so no report is written while a debugger is
                // attached.
                if (Debug.isDebuggerConnected()) {
                    // Don't report while a debugger is attached, but still wait for recovery.
                    awaitingRecovery = true;
                    continue;
                }
                // lastFreezeAt is not updated here, so the cooldown counts from the last written
                // report, not the last detected freeze.
                if (now - lastFreezeAt < COOL_DOWN_MS) {
                    awaitingRecovery = true;
                    continue;
                }
                lastFreezeAt = now;
                awaitingRecovery = true;
                // durationMs is the tick's age at detection, not the total length of the freeze.
                handleFreeze(age, inGrace);
            }
        }
    }

    /**
     * Capture all-thread stacks and call {@link CrashReporter#writeFreezeReport}.
     * Heavy only when triggered; the per-tick cost stays O(1).
     */
    private static void handleFreeze(long durationMs, boolean inGrace) {
        Log.w(TAG, "Main-thread freeze detected (" + durationMs + " ms"
                + (inGrace ? ", slow start" : "") + ")");
        try {
            String mainStack = captureMainThreadStack();
            String allStacks = captureAllThreadStacks();
            CrashReporter.writeFreezeReport(durationMs, mainStack, allStacks, inGrace);
        } catch (Throwable t) {
            // The watchdog must never crash itself — log and continue.
            Log.e(TAG, "handleFreeze failed", t);
        }
    }

    /**
     * Capture just the main thread's current stack.
     */
    private static String captureMainThreadStack() {
        try {
            Thread main = Looper.getMainLooper().getThread();
            StackTraceElement[] frames = main.getStackTrace();
            StringBuilder sb = new StringBuilder(2048);
            sb.append("\"").append(main.getName()).append("\" tid=").append(main.getId()).append('\n');
            for (StackTraceElement f : frames) sb.append("    at ").append(f).append('\n');
            return sb.toString();
        } catch (Throwable t) {
            return "main-stack capture failed: " + t.getMessage();
        }
    }

    /**
     * Capture the current stack and state of every thread except the main thread.
     * The other threads' stacks often show what the main thread is waiting on.
     */
    private static String captureAllThreadStacks() {
        try {
            Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
            StringBuilder sb = new StringBuilder(8192);
            for (Map.Entry<Thread, StackTraceElement[]> entry : all.entrySet()) {
                Thread t = entry.getKey();
                // The main thread is captured on its own by captureMainThreadStack.
                if (t == Looper.getMainLooper().getThread()) continue; // covered separately
                sb.append("\"").append(t.getName()).append("\" tid=").append(t.getId())
                        .append(" state=").append(t.getState()).append('\n');
                for (StackTraceElement f : entry.getValue()) {
                    sb.append("    at ").append(f).append('\n');
                }
                sb.append('\n');
            }
            return sb.toString();
        } catch (Throwable t) {
            return "all-stacks capture failed: " + t.getMessage();
        }
    }
}
