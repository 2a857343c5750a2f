package com.renvaren.dmdplayground.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The program's own diagnostics: a ring of breadcrumbs, a few keys (phase, picture-in-picture,
 * developer device), state snapshots from the parts that register one, and JSON reports written
 * to files/crash_reports (crashes, freezes, hub-auth, group radio, profile-sync and other events).
 */
public final class CrashReporter {

    private static final String TAG = "CrashReporter";
    private static final int MAX_BREADCRUMBS = 100;
    /** Reports kept on disk; the oldest are deleted past this count. */
    static final int MAX_REPORTS = 30;

    /** Adds the state of a part to every report. */
    public interface StateSnapshotter {
        void snapshot(JSONObject state) throws Exception;
    }

    private static final ArrayDeque<String> breadcrumbs = new ArrayDeque<>();
    private static final Map<String, String> keys = new LinkedHashMap<>();
    private static final List<StateSnapshotter> snapshotters = new CopyOnWriteArrayList<>();
    private static volatile Context appContext;
    private static volatile boolean pictureInPicture;
    private static volatile boolean devDevice;

    private CrashReporter() {}

    /** Keeps the application context and writes a crash report before the default handler runs. */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
    }

    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        final Thread.UncaughtExceptionHandler previous;
        CrashHandler(Thread.UncaughtExceptionHandler previous) { this.previous = previous; }
        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            try {
                JSONObject ctx = new JSONObject();
                ctx.put("thread", thread.getName());
                StringWriter sw = new StringWriter();
                error.printStackTrace(new PrintWriter(sw));
                ctx.put("stack", sw.toString());
                writeReport("crash", ctx);
            } catch (Throwable ignored) {
            }
            if (previous != null) previous.uncaughtException(thread, error);
        }
    }

    public static void addBreadcrumb(String tag, String message) {
        String line = System.currentTimeMillis() + " [" + tag + "] " + message;
        synchronized (breadcrumbs) {
            if (breadcrumbs.size() >= MAX_BREADCRUMBS) breadcrumbs.removeFirst();
            breadcrumbs.addLast(line);
        }
    }

    public static void breadcrumb(String tag, String message) { addBreadcrumb(tag, message); }

    public static void log(String tag, String message) {
        Log.i(tag, message);
        addBreadcrumb(tag, message);
    }

    public static void setKey(String key, String value) {
        synchronized (keys) { keys.put(key, value); }
    }

    public static void setPictureInPicture(boolean inPip) { pictureInPicture = inPip; }

    public static void setDevDevice(boolean enabled) { devDevice = enabled; }

    public static void addStateSnapshotter(StateSnapshotter s) { if (s != null && !snapshotters.contains(s)) snapshotters.add(s); }
    public static void registerSnapshotter(StateSnapshotter s) { addStateSnapshotter(s); }
    public static void removeStateSnapshotter(StateSnapshotter s) { snapshotters.remove(s); }
    public static void unregisterSnapshotter(StateSnapshotter s) { snapshotters.remove(s); }

    /** ANDROID_ID, or "unknown" before init or when the platform has none. */
    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        Context c = appContext;
        String id = c == null ? null : Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null || id.isEmpty() ? "unknown" : id;
    }

    /** SHA-256 of the device id, hex. */
    public static String deviceIdHash() {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(getDeviceId().getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** The first 8 hex digits of {@link #deviceIdHash()}. */
    public static String deviceIdShortHash() {
        String h = deviceIdHash();
        return h.length() > 8 ? h.substring(0, 8) : h;
    }

    public static void logEvent(String event, JSONObject ctx) { writeReport(event, ctx); }
    public static void reportEvent(JSONObject event) { writeReport("event", event); }
    public static void writeHubAuthReport(String event, JSONObject ctx) { writeReport("hubauth_" + event, ctx); }
    public static void writeGroupLoraReport(String event, JSONObject report) { writeReport("grouplora_" + event, report); }
    public static void writeProfileSyncReport(String event, JSONObject report) { writeReport("psync_" + event, report); }
    public static void reportSyncDecision(String decision, JSONObject entry) { writeReport("psync_" + decision, entry); }

    public static void writeManageServiceReport(String event, String report) {
        JSONObject ctx = new JSONObject();
        try { ctx.put("report", report); } catch (Exception ignored) { }
        writeReport(event, ctx);
    }

    public static void writeFreezeReport(long durationMs, String mainStack, String allStacks, boolean inGrace) {
        writeFreezeReport(durationMs, mainStack, allStacks, inGrace, false, false);
    }

    public static void writeFreezeReport(long durationMs, String mainStack, String allStacks,
                                         boolean slowStart, boolean stackRecovered, boolean idleDuringFreeze) {
        JSONObject ctx = new JSONObject();
        try {
            ctx.put("freeze_ms", durationMs);
            ctx.put("main_stack", mainStack);
            ctx.put("all_stacks", allStacks);
            ctx.put("slow_start", slowStart);
            ctx.put("stack_recovered", stackRecovered);
            ctx.put("idle_during_freeze", idleDuringFreeze);
        } catch (Exception ignored) { }
        writeReport("freeze", ctx);
    }

    /** The folder of the written reports; null before init. */
    public static File getReportsDir() {
        Context c = appContext;
        return c == null ? null : new File(c.getFilesDir(), "crash_reports");
    }

    /** Builds the report (event, context, keys, breadcrumbs, snapshots) and writes it; returns the file or null. */
    static File writeReport(String event, JSONObject ctx) {
        File dir = getReportsDir();
        try {
            JSONObject report = new JSONObject();
            report.put("event", event);
            report.put("time", System.currentTimeMillis());
            report.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            report.put("sdk", Build.VERSION.SDK_INT);
            report.put("pip", pictureInPicture);
            report.put("dev_device", devDevice);
            if (ctx != null) report.put("context", ctx);
            JSONObject k = new JSONObject();
            synchronized (keys) { for (Map.Entry<String, String> e : keys.entrySet()) k.put(e.getKey(), e.getValue()); }
            report.put("keys", k);
            StringBuilder crumbs = new StringBuilder();
            synchronized (breadcrumbs) { for (String b : breadcrumbs) crumbs.append(b).append('\n'); }
            report.put("breadcrumbs", crumbs.toString());
            JSONObject state = new JSONObject();
            for (StateSnapshotter s : snapshotters) {
                try { s.snapshot(state); } catch (Throwable t) { state.put("snapshot_error", String.valueOf(t)); }
            }
            report.put("state", state);
            Log.w(TAG, "report " + event);
            if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) return null;
            File out = new File(dir, event.replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + System.currentTimeMillis() + ".json");
            try (FileOutputStream os = new FileOutputStream(out)) {
                os.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            prune(dir);
            return out;
        } catch (Throwable t) {
            Log.w(TAG, "report failed: " + event, t);
            return null;
        }
    }

    private static void prune(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length <= MAX_REPORTS) return;
        java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length - MAX_REPORTS; i++) files[i].delete();
    }
}
