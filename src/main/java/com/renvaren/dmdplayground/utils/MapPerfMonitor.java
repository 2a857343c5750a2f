package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Detects main-thread jank in the map experience.
 *
 * On every jank we print one report with the stall or frame-window duration, the main
 * thread's stack, GC counters (Debug.getRuntimeStat), Java and native heap and thread count.
 * Sources:
 *  - a main-handler watchdog (catches long stalls),
 *  - Choreographer frame callbacks (low FPS over a window of frames).
 */
public abstract class MapPerfMonitor {

    /** Tag for logcat. */
    private static final String TAG = "MapPerf";
    /** Watchdog tick period. */
    private static final long WATCHDOG_PERIOD_MS = 300;
    /** A stretch where the main loop makes no progress this long counts as a stall. */
    private static final long STALL_THRESHOLD_MS = 350;
    /** FPS below this over a frame window counts as jank. */
    static final double LOW_FPS_THRESHOLD = 30.0;
    /** Ignore everything in the first N ms after install(). */
    private static final long STARTUP_GRACE_MS = 8_000;
    /** Throttle: emit at most this many jank reports per process. */
    private static final int MAX_REPORTS = 8;
    /** Gaps between frames longer than this are treated as pauses, not jank. */
    static final long FRAME_RESET_GAP_NANOS = 500_000_000L; // 0.5 s
    /** Cap the stack in the log. */
    private static final int MAX_STACK_FRAMES = 16;

    /** Receives jank reports. */
    public interface JankReporter {
        /**
         * Called on whichever thread detected the jank: the watchdog thread for STALL, the main
         * thread for LOW_FPS. Exceptions thrown here are caught and logged by emitJank.
         */
        void onJankReport(JankReport report);
    }

    /** Current report sink; logs to logcat by default. */
    public static volatile JankReporter reporter = MapPerfMonitor::logJank;

    // current foreground stats
    public static volatile boolean inForeground = false;          // any activity started
    public static void setForeground(boolean value) {
        inForeground = value;
    }

    // Entry point for the watchdog and the frame probe.
    public static void report(String kind, long durationMs, double value, StackTraceElement[] stack) {
        // Runs on the caller's thread; all filtering happens in emitJank.
        emitJank(kind, durationMs, value, stack);
    }

    /**
     * Null or empty gives a placeholder line. Only the top 16 frames are kept, so a 20-frame stack
     * prints 16 lines plus "… 4 more".
     */
    public static String formatStack(StackTraceElement[] stack) {
        if (stack == null || stack.length == 0) return "    (unavailable)";
        StringBuilder sb = new StringBuilder(256);
        int n = Math.min(stack.length, MAX_STACK_FRAMES);
        for (int i = 0; i < n; i++) {
            sb.append("    at ").append(stack[i]).append('\n');
        }
        if (stack.length > n) sb.append("    … ").append(stack.length - n).append(" more");
        return sb.toString();
    }

    // supplier of a label describing the app's current state, used in jank reports.
    public static volatile Supplier contextSupplier = null;

    /**
     * Returns 0 when the stat is missing or not a number, so callers never see an exception.
     */
    public static long readRuntimeStat(String name) {
        try { return Long.parseLong(Debug.getRuntimeStat(name)); }
        catch (Throwable t) { return 0L; }
    }

    // The actual report
    public static final class JankReport {
        public final String kind;
        /** Stall duration for STALL, window span for LOW_FPS (ms). */
        public final long durationMs;
        /** FPS for LOW_FPS; NaN otherwise. */
        public final double value;
        /**
         * Counts since the previous report, or since install() for the first one.
         */
        public final int gcCount;      // GC runs since the last report
        public final long gcTimeMs;    // GC pause time since the last report
        public final long javaHeapMb;
        public final long maxHeapMb;
        public final long nativeHeapMb;
        public final int threadCount;
        public final String context;   // label from the context supplier
        public final String device;    // model / Android release
        public final String stackTrace;

        public JankReport(String kind, long durationMs, double value, int gcCount,
                   long gcTimeMs, long javaHeapMb, long maxHeapMb, long nativeHeapMb,
                   int threadCount, String context, String device, String stackTrace) {
            this.kind = kind; this.durationMs = durationMs; this.value = value;
            this.gcCount = gcCount; this.gcTimeMs = gcTimeMs;
            this.javaHeapMb = javaHeapMb; this.maxHeapMb = maxHeapMb;
            this.nativeHeapMb = nativeHeapMb; this.threadCount = threadCount;
            this.context = context; this.device = device; this.stackTrace = stackTrace;
        }
    }

    // === Logcat sink (the default) ===
    public static void logJank(JankReport r) {
        StringBuilder m = new StringBuilder(512);
        m.append("⚠ MAP JANK [").append(r.kind);
        if ("LOW_FPS".equals(r.kind)) {
            m.append(' ').append(String.format(java.util.Locale.US, "%.1f fps", r.value));
        } else {
            m.append(' ').append(r.durationMs).append("ms");
        }
        m.append("]\n  context: ").append(r.context)
          .append("\n  gc: +").append(r.gcCount).append(" collections / +")
                .append(r.gcTimeMs).append("ms since last report")
                .append(";  heap ").append(r.javaHeapMb).append('/').append(r.maxHeapMb)
                .append("MB java, ").append(r.nativeHeapMb).append("MB native")
                .append(";  threads=").append(r.threadCount)
                .append("\n  device: ").append(r.device)
                .append("\n  main-thread stack:\n")
                .append(r.stackTrace);
        Log.w(TAG, m.toString());
    }

    // Builds a throttled, deduplicated report with GC, heap and device info and hands it to the reporter.
    public static void emitJank(String kind, long durationMs, double value,
                                 StackTraceElement[] stack) {
        // Grace and foreground are checked before the throttle, so ignored events never use up one
        // of the MAX_REPORTS slots.
        long now = SystemClock.uptimeMillis();
        // startUptime is 0 until install(), so before that the grace window is measured from boot.
        if (now - startUptime < STARTUP_GRACE_MS) return; // startup grace period
        if (!inForeground) return;                             // background: not useful
        // reportCount and reportedKeys are only changed while holding this lock. A kind plus stack
        // seen once is dropped for the rest of the process.
        synchronized (reportedKeys) {
            if (reportCount >= MAX_REPORTS) return;            // throttle
            if (!reportedKeys.add(fingerprint(kind, stack))) return; // dedupe
            reportCount++;
        }
        int gcDelta;
        long gcTimeDelta;
        synchronized (reportedKeys) {
            long gcCount = readRuntimeStat("art.gc.gc-count");
            long gcTime  = readRuntimeStat("art.gc.gc-time");
            // Clamped at 0 so a lower reading never yields a negative delta.
            gcDelta = (int) Math.max(0, gcCount - lastGcCount);
            gcTimeDelta = Math.max(0, gcTime - lastGcTime);
            lastGcCount = gcCount; lastGcTime = gcTime;
        }
        Runtime rt = Runtime.getRuntime();
        // Used Java heap is total minus free, truncated to whole MB. For example, 50 MB total with
        // 20.5 MB free gives 29.
        long javaHeapMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long maxHeapMb = rt.maxMemory() / (1024 * 1024);
        long nativeHeapMb = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);
        String context;
        try {
            Supplier s = contextSupplier;
            // The raw Supplier is cast to String. A non-String result throws ClassCastException
            // and ends up as "context-error".
            context = (s != null) ? (String) s.get() : "unknown";
        } catch (Throwable t) {
            context = "context-error: " + t.getMessage();
        }
        String device = Build.MODEL + " / Android " + Build.VERSION.RELEASE;
        JankReport r = new JankReport(
                kind, durationMs, value, gcDelta, gcTimeDelta,
                javaHeapMb, maxHeapMb, nativeHeapMb, Thread.activeCount(),
                context, device, formatStack(stack));
        // Reporter failures are swallowed so the watchdog and the frame probe keep running.
        try { reporter.onJankReport(r); } catch (Throwable t) { Log.w(TAG, "reporter threw", t); }
    }

    /** Labels jank reports with the app's current state.
     *  If it throws an exception it will be caught and labeled "context-error: …". */
    public static void setContextSupplier(Supplier<String> supplier) {
        contextSupplier = supplier;
    }

    /** Hash of the first few frames of a stack, for deduping jank reports. */
    public static int fingerprint(String kind, StackTraceElement[] stack) {
        // Only kind and the top 8 frames count, so stalls that differ deeper in the stack share
        // one key. A null stack hashes the kind alone.
        int h = kind.hashCode();
        if (stack != null) {
            int n = Math.min(stack.length, 8);
            for (int i = 0; i < n; i++) h = h * 31 + String.valueOf(stack[i]).hashCode();
        }
        return h;
    }

    // --- dedupe / throttle state ---
    public static final Set<Integer> reportedKeys = new HashSet<>();
    public static int reportCount = 0;

    // Timing and memory state
    public static long startUptime = 0;
    public static long lastGcCount = 0, lastGcTime = 0;

    // --- install -------------------------------------------------------------

    /**
     * Arms the detector: lifecycle callbacks, the stall watchdog and the
     * frame-rate probe. Does nothing if already installed.
     */
    public static void install(Application app) {
        if (installed) return;
        installed = true;
        // The grace window and GC baselines start here, so the first report's GC deltas count from
        // install.
        startUptime = SystemClock.uptimeMillis();
        lastGcCount = readRuntimeStat("art.gc.gc-count");
        lastGcTime = readRuntimeStat("art.gc.gc-time");
        registerLifecycle(app);
        startStallWatchdog();
        installFrameProbe();
        Log.d(TAG, "installed");
    }

    public static void installFrameProbe() {
        // Choreographer.getInstance() is per-thread and needs a Looper. Posting to the main looper
        // makes the probe use the main thread's Choreographer whatever thread install() runs on.
        new Handler(Looper.getMainLooper()).post(() ->
                Choreographer.getInstance().postFrameCallback(new FrameRateProbe()));
    }

    public static void startStallWatchdog() {
        Handler main = new Handler(Looper.getMainLooper());
        final Thread mainThread = Looper.getMainLooper().getThread();
        // Progress counter bumped by the main thread. If it is unchanged after STALL_THRESHOLD_MS,
        // the main loop did not run the posted bump in that time.
        final AtomicLong progress = new AtomicLong(0);
        final Runnable bump = progress::incrementAndGet;
        HandlerThread ht = new HandlerThread("MapPerfWatchdog");
        ht.start();
        Handler bg = new Handler(ht.getLooper());

        bg.post(new Runnable() {
            private long lastCount = 0;
            // Limits a continuous stall to one report. The flag resets once progress is seen
            // again.
            private boolean reportedInThisStretch = false;

            @Override public void run() {
                try {
                    main.post(bump);
                    // One tick takes about 350 ms of sleep plus the 300 ms repost delay, so
                    // roughly 650 ms.
                    try { Thread.sleep(STALL_THRESHOLD_MS); }
                    catch (InterruptedException e) { return; }

                    long now = progress.get();
                    if (now == lastCount) {
                        if (!reportedInThisStretch) {
                            reportedInThisStretch = true;
                            // The reported duration is always the threshold, a lower bound, not
                            // the measured stall length.
                            report("STALL", STALL_THRESHOLD_MS, Double.NaN, mainThread.getStackTrace());
                        }
                    } else {
                        lastCount = now;
                        reportedInThisStretch = false;
                    }
                } catch (Throwable t) {
                    // the watchdog itself must never crash the app
                }
                // Rescheduled even after a Throwable in the tick.
                bg.postDelayed(this, WATCHDOG_PERIOD_MS);
            }
        });
    }

    // --- lifecycle presence --------------------------------------------------

    public static void registerLifecycle(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private int started = 0;
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            // Counts started activities. The app is foreground on the 0→1 transition.
            @Override public void onActivityStarted(Activity a) { if (++started == 1) setForeground(true); }
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {
                // Clamped to 0 so a stop without a matching start, such as an activity started
                // before registration, cannot drive the count negative.
                if (--started <= 0) { started = 0; setForeground(false); }
            }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    public static volatile boolean installed = false;
}
