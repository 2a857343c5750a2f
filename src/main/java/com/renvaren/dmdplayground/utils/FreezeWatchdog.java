package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Map;

/**<p>
 * Freeze watchdog for the main thread.
 * <p>
 * A background thread wakes every poll interval. When no probe is pending it
 * records the time and posts a task to the main Looper that clears the probe
 * again. If the probe is still pending after the threshold, the main thread is
 * considered frozen.
 * <p>
 * When a freeze fires, the watchdog captures:
 * <ul>
 *   <li>Main-thread stack (where it was parked)</li>
 *   <li>All other threads' stacks (who was running)</li>
 * </ul>
 * and hands them to {@link CrashReporter}.
 * <p>
 * Lifecycle is tracked through {@link ActivityTracker}:
 * <ul>
 *   <li>First activity resumed → foreground (detection active, start tracing)</li>
 *   <li>Last activity stopped → background (detection paused, stop tracing)</li>
 * </ul>
 * After a report, detection is re-armed only once the main thread runs the
 * pending probe.
 */
public abstract class FreezeWatchdog {

    private static final String TAG = "FreezeWatchdog";

    /**
     * The thread checks once per poll, so a stall is reported at the first poll where it has
     * lasted the threshold. With 1000 and 2000 ms, that is about two polls after the probe was
     * posted.
     */
    private static final long POLL_INTERVAL_MS = 1000L;
    private static final long FREEZE_THRESHOLD_MS = 2000L;
    /** Threshold used during the startup phase. */
    private static final long SLOW_START_THRESHOLD_MS = 10000L;
    /** Duration of the startup phase (15 s from launch or return to foreground). */
    private static final long STARTUP_PHASE_MS = 15000L;
    /** Minimum interval between freeze reports. */
    private static final long REPORT_COOLDOWN_MS = 60000L;

    /**
     * 0 means no probe is pending. Any other value is the elapsedRealtime at which the current
     * probe was posted. The monitor thread, the probe and the lifecycle callbacks all write it.
     */
    public static volatile long freezeStart = 0;
    public static volatile long lastReportTime = 0;
    public static volatile long resumeTime = 0;
    public static volatile long launchTime = 0;
    /**
     * While true, the loop posts no new probe. Only the pending probe, once the main thread runs
     * it, sets this back to false.
     */
    public static volatile boolean freezeReported = false;
    public static volatile boolean foreground = false;

    public static volatile boolean stopped = false;
    public static volatile boolean installed = false;
    public static volatile Thread thread;
    public static volatile Handler mainHandler;
    /**
     * Not volatile. Only the lifecycle callbacks on the main thread touch it; the monitor thread
     * reads foreground instead.
     */
    public static int activityCount = 0;

    /**
     * Checks if the app is in the foreground.
     *
     * @return true if the app is in the foreground, false otherwise
     */
    public static boolean isForeground() {
        return foreground;
    }

    /**
     * Gets the count of active activities.
     *
     * @return the number of active activities
     */
    public static int getActivityCount() {
        return activityCount;
    }

    /**
     * Sets the foreground state.
     *
     * @param foreground true if the app is in the foreground, false otherwise
     */
    public static void setForeground(boolean foreground) {
        FreezeWatchdog.foreground = foreground;
    }

    /**
     * Sets the launch time.
     *
     * @param launchTime the startup timestamp
     */
    public static void setLaunchTime(long launchTime) {
        FreezeWatchdog.launchTime = launchTime;
    }

    /**
     * Sets the resume time.
     *
     * @param resumeTime the resume timestamp
     */
    public static void setResumeTime(long resumeTime) {
        FreezeWatchdog.resumeTime = resumeTime;
    }

    /**
     * Sets the time when a potential freeze began.
     *
     * @param freezeStart the freeze start timestamp
     */
    public static void setFreezeStart(long freezeStart) {
        FreezeWatchdog.freezeStart = freezeStart;
    }

    /**
     * Sets the activity count.
     *
     * @param activityCount the activity count
     */
    public static void setActivityCount(int activityCount) {
        FreezeWatchdog.activityCount = activityCount;
    }

    /**
     * Captures the stack traces of all threads except the main thread, so the
     * report shows what the other threads were doing during the freeze.
     */
    public static String captureAllStacks() {
        // Any failure, including an Error, comes back as text, so the report is still written and
        // the watchdog thread keeps running.
        try {
            Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
            StringBuilder sb = new StringBuilder(8192);
            for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
                Thread t = e.getKey();
                // Skip the main thread — already captured separately
                if (t == Looper.getMainLooper().getThread()) continue;
                sb.append("\"").append(t.getName()).append("\"")
                  .append(" tid=").append(t.getId())
                  .append(" state=").append(t.getState())
                  .append('\n');
                for (StackTraceElement el : e.getValue()) {
                    sb.append("    at ").append(el).append('\n');
                }
                sb.append('\n');
            }
            return sb.toString();
        } catch (Throwable t) {
            return "all-stacks capture failed: " + t.getMessage();
        }
    }

    /**
     * Captures the main thread stack only.
     */
    public static String captureMainStack() {
        try {
            Thread main = Looper.getMainLooper().getThread();
            StackTraceElement[] frames = main.getStackTrace();
            StringBuilder sb = new StringBuilder(2048);
            sb.append("\"").append(main.getName()).append("\"")
                    .append(" tid=").append(main.getId())
                    .append('\n');
            for (StackTraceElement el : frames) {
                sb.append("    at ").append(el).append('\n');
            }
            return sb.toString();
        } catch (Throwable t) {
            return "main-stack capture failed: " + t.getMessage();
        }
    }

    /**
     * Handles a freeze detection, performing all diagnostic logging and report generation.
     *
     * @param freezeMs       Duration of the freeze in milliseconds
     * @param isSlowStart    Whether this was a slow startup stall
     * @param detectedAtMs   Freeze start timestamp seen when the freeze was detected
     */
    public static void handleFreeze(long freezeMs, boolean isSlowStart, long detectedAtMs) {
        try {
            // The main stack is captured before freezeStart is compared with detectedAtMs. If the
            // probe ran in between, freezeStart is 0 or newer, so the stack may show the thread
            // after recovery. Only an unchanged value lets a nativePollOnce top frame be reported
            // as idle while blocked.
            String main = captureMainStack();

            // Check if freeze start has changed (stack recovered after freeze began)
            boolean stackRecovered = (freezeStart != detectedAtMs);

            // Idle detection: main idle even though the dispatch hasn't returned
            boolean idleDuringFreeze = !stackRecovered && isIdleStack(main);

            Log.w(TAG, "Main-thread freeze detected ("
                    + freezeMs + " ms"
                    + (isSlowStart ? ", slow start" : "")
                    + (stackRecovered ? ", stack after recovery" : "")
                    + (idleDuringFreeze ? ", main idle while blocked" : "")
                    + ")");

            String allStacks = captureAllStacks();

            if (isSlowStart) {
                // Only stalls inside the startup phase add the startup timing report.
                StartupTimer.logReport();
            }

            CrashReporter.writeFreezeReport(freezeMs, main, allStacks,
                    isSlowStart, stackRecovered, idleDuringFreeze);

        } catch (Throwable t) {
            // A failed capture or report never ends the monitor thread. The stall stays marked as
            // reported either way.
            Log.e(TAG, "handleFreeze failed", t);
        }
    }

    /**
     * Starts the stall detection thread.
     *
     * @param app the application context
     */
    public static void install(Application app) {
        // Later calls do nothing. stop() leaves this flag set, so a stopped watchdog cannot be
        // installed again in this process.
        if (installed) return;
        installed = true;
        // Bound to the main Looper, so probes run on the main thread whichever thread calls
        // install.
        mainHandler = new Handler(Looper.getMainLooper());
        resumeTime = SystemClock.elapsedRealtime();

        // Enable diagnostic tracing
        StartupTimer.startTracing();

        // Detection stays off until the first activity resumes, because foreground starts false.
        app.registerActivityLifecycleCallbacks(new ActivityTracker());

        Thread t = new Thread(FreezeWatchdog::monitorLoop, "FreezeWatchdog");
        // A daemon thread never holds up process exit. It runs at the lowest priority.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        thread = t;

        Log.i(TAG, "Installed "
                + "(threshold=" + FREEZE_THRESHOLD_MS + "ms, "
                + "poll=" + POLL_INTERVAL_MS + "ms)");
    }

    /**
     * Determines if the main thread is idle/blocked waiting on the MessageQueue.
     */
    public static boolean isIdleStack(String mainStack) {
        if (mainStack == null) return false;
        // Only the first "at " line, the top frame, is checked; the quoted header line is skipped.
        // A null stack, or one with no frames, counts as not idle.
        String[] lines = mainStack.split("\\R");
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("at ")) {
                return line.contains("android.os.MessageQueue.nativePollOnce");
            }
        }
        return false;
    }

    /**
     * Stops the freeze detection thread.
     */
    public static void stop() {
        // The loop sees this after its current sleep, up to one poll interval later, and exits.
        // installed stays true.
        stopped = true;
    }

    /**
     * Monitors the main thread for freezes by periodically posting tasks.
     * This is the main detection loop that runs in a separate thread.
     */
    public static void monitorLoop() {
        while (true) {
            try {
                // An interrupt ends the loop at once, with the interrupt flag restored.
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }

            // Exit if stop() was called
            if (stopped) break;

            // Startup phase: if traces are active and past the grace period, stop them
            if (StartupTimer.isTracing()
                    && StartupTimer.getElapsedTime() >= STARTUP_PHASE_MS
                    && (SystemClock.elapsedRealtime() - launchTime) >= STARTUP_PHASE_MS) {
                // Tracing stops only once both the timer and the time since the last launch or
                // return to the foreground have reached 15 s.
                StartupTimer.stopTracing();
            }

            // Background time is never measured: no probe is posted and no stall is evaluated.
            if (!isForeground()) continue;

            // After a report, or a suppressed one, the loop waits here until the pending probe
            // re-arms it.
            if (freezeReported) continue;

            long now = SystemClock.elapsedRealtime();

            final long probeStart = freezeStart;
            if (probeStart == 0) {
                // Start a new probe: the posted task clears freezeStart once the
                // main thread gets to run it.
                freezeStart = now;

                final Handler handler = mainHandler;
                if (handler != null) {
                    handler.post(() -> {
                        // This runs only after every message queued before it, so reaching it
                        // shows the main thread was free again.
                        resumeTime = SystemClock.elapsedRealtime();
                        freezeStart = 0;
                        if (freezeReported) {
                            freezeReported = false;
                            Log.i(TAG, "Main thread recovered — re-arming");
                        }
                    });
                }
            } else {
                // Stall detected – if it persists, treat as freeze
                long elapsed = now - probeStart;
                long sinceLaunch = now - launchTime;
                // A negative sinceLaunch, from a resume racing with now, uses the normal
                // threshold. Example: a probe at launch+3000 blocked until launch+13000 reaches
                // 10000 ms at sinceLaunch 13000 and is a slow start. A stall from launch+14000
                // reaches 2000 ms at launch+16000, past the phase.
                boolean isSlowStart = (sinceLaunch >= 0 && sinceLaunch < STARTUP_PHASE_MS);
                long startupThreshold = SLOW_START_THRESHOLD_MS;

                if (elapsed < (isSlowStart ? startupThreshold : FREEZE_THRESHOLD_MS)) {
                    continue;
                }

                // Don't report if a debugger is attached — breakpoints would cause false reports
                if (Debug.isDebuggerConnected()) {
                    // Marked as reported without a report, so the loop stays quiet until the main
                    // thread runs the probe.
                    freezeReported = true;
                    continue;
                }

                // Cooldown guard
                if ((now - lastReportTime) < REPORT_COOLDOWN_MS) {
                    // Within 60 s of the last report the stall is dropped but still marked as
                    // reported. lastReportTime starts at 0, so stalls within 60 s of device boot
                    // are dropped too.
                    freezeReported = true;
                    continue;
                }
                lastReportTime = now;
                freezeReported = true;

                final long freezeMs = elapsed;
                final boolean slowStart = isSlowStart;
                // This is freezeStart as read at the top of this pass. handleFreeze compares it
                // after its stack capture to tell whether the probe ran meanwhile.
                final long detectedAtMs = probeStart;

                // Runs on this thread, so no new probe is posted until the capture and report
                // finish.
                handleFreeze(freezeMs, slowStart, detectedAtMs);
            }
        }
    }

    /**
     * Lifecycle callbacks that track when the app leaves the foreground so we can
     * suspend freeze detection, and resume it when the user returns.
     */
    public static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            // Counts started activities. Switching activities starts the new one before the old
            // one stops, so the count does not pass through 0 and foreground stays on.
            setActivityCount(getActivityCount() + 1);
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            if (!isForeground()) {
                setForeground(true);
                // A probe posted before going to the background no longer counts. If it runs
                // later, it just clears freezeStart again.
                setFreezeStart(0L);
                long now = SystemClock.elapsedRealtime();
                setResumeTime(now);
                // Restarts the 15 s startup phase, with its larger threshold, on every return to
                // the foreground.
                setLaunchTime(now);
                StartupTimer.startTracing();
                Log.d(TAG, "Foreground — detection resumed");
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // Floored at 0, so a stop without a counted start cannot make the count negative.
            if (getActivityCount() > 0) setActivityCount(getActivityCount() - 1);
            if (getActivityCount() == 0 && isForeground()) {
                setForeground(false);
                // Drops any pending probe, so background time is never measured as a stall.
                // freezeReported is left as it is; only the probe clears it.
                setFreezeStart(0L);
                StartupTimer.stopTracing();
                Log.d(TAG, "Background — detection paused");
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
