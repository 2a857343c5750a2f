package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Traces which views fire {@code TYPE_WINDOW_CONTENT_CHANGED}. Opt-in via a file marker
 * dropped by `adb`, debuggable builds only:
 * <pre>adb push /dev/null /sdcard/Android/data/&lt;pkg&gt;/files/a11y_trace</pre>
 * Restart the app — tracing then runs for the session. Delete the file and restart to disable.
 * Logs land in logcat under tag {@code A11yTrace}.
 * <p>
 * Uses a {@link View.AccessibilityDelegate}: its {@code onRequestSendAccessibilityEvent} receives
 * the parent and the child that requested the event, which is the (parent, child) pair logged.
 */
public final class A11yEventTracer {
    private static final String TAG = "A11yTrace";
    private static final String FLAG_FILE = "a11y_trace";
    /** Rate limit per (source -> child) pair so a single noisy view can't flood logcat. */
    private static final Map<String, Long> lastLog = new HashMap<>();

    private A11yEventTracer() {}

    /**
     * Install tracing on {@code content} and every view below it (re-walked on global layout,
     * at most once a second, to pick up new views) iff the marker file exists in the app-scoped
     * external files dir AND the app is debuggable.
     * Safe to call unconditionally — bails out cheaply on the common path.
     */
    public static void maybeInstall(@NonNull Context context, @Nullable View content) {
        Context app = context.getApplicationContext();
        // Checked first so non-debuggable builds return before any file-system access, whatever
        // files exist.
        if ((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        File dir = app.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, which counts as "no
        // marker".
        if (dir == null || !new File(dir, FLAG_FILE).exists()) return;
        if (content == null) return;
        Log.w(TAG, "tracing accessibility events (files/a11y_trace present)");
        // The first walk covers the views present now. The listener below only picks up views
        // added later, with at most one re-walk per 1000 ms of uptime.
        wrapTree(content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            long now = SystemClock.uptimeMillis();
            // lastWalk is static, so every installed root shares one limit: two roots laying out
            // within the same second get one walk between them.
            if (now - lastWalk > 1000) {
                lastWalk = now;
                wrapTree(content);
            }
        });
    }

    /** Time of the last tree re-walk, for the once-a-second limit. */
    private static long lastWalk;

    private static void wrapTree(@NonNull View v) {
        // Re-walks reach views that are already wrapped. Skipping them keeps each view at exactly
        // one TraceDelegate instead of a chain that grows by one per walk.
        if (!(v.getAccessibilityDelegate() instanceof TraceDelegate)) {
            v.setAccessibilityDelegate(new TraceDelegate(v.getAccessibilityDelegate()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, n = vg.getChildCount(); i < n; i++) wrapTree(vg.getChildAt(i));
        }
    }

    /**
     * Holds the view's previous delegate and forwards every call to it, or to the default
     * behaviour when there was none, so tracing only observes.
     */
    private static final class TraceDelegate extends View.AccessibilityDelegate {
        @Nullable private final View.AccessibilityDelegate prev;
        TraceDelegate(@Nullable View.AccessibilityDelegate prev) { this.prev = prev; }

        @Override
        public boolean onRequestSendAccessibilityEvent(@NonNull ViewGroup host,
                @NonNull View child, @NonNull AccessibilityEvent event) {
            if (event != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                // The key includes size and position, so the same pair logs again as soon as
                // either view moves or resizes, even within the second.
                String key = describe(host) + " -> " + describe(child);
                long now = SystemClock.uptimeMillis();
                Long last = lastLog.get(key);
                // The limit is per key: e.g. logged at 5000 ms, suppressed through 6000 ms, logged
                // again at 6001 ms.
                if (last == null || now - last > 1000) {
                    lastLog.put(key, now);
                    Log.i(TAG, "CONTENT_CHANGED types=" + event.getContentChangeTypes() + "  " + key);
                }
            }
            // Forwarding leaves the event's path unchanged; the returned value decides whether the
            // event continues up the tree.
            if (prev != null) return prev.onRequestSendAccessibilityEvent(host, child, event);
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }

        // Pure pass-through for every other delegate method — keeps any pre-existing delegate
        // working exactly as before.
        @Override public boolean performAccessibilityAction(@NonNull View host, int action, @Nullable Bundle args) {
            return prev != null ? prev.performAccessibilityAction(host, action, args) : super.performAccessibilityAction(host, action, args);
        }
        @Override public void sendAccessibilityEvent(@NonNull View host, int eventType) {
            if (prev != null) prev.sendAccessibilityEvent(host, eventType); else super.sendAccessibilityEvent(host, eventType);
        }
        @Override public void sendAccessibilityEventUnchecked(@NonNull View host, @NonNull AccessibilityEvent event) {
            if (prev != null) prev.sendAccessibilityEventUnchecked(host, event); else super.sendAccessibilityEventUnchecked(host, event);
        }
        @Override public boolean dispatchPopulateAccessibilityEvent(@NonNull View host, @NonNull AccessibilityEvent event) {
            return prev != null ? prev.dispatchPopulateAccessibilityEvent(host, event) : super.dispatchPopulateAccessibilityEvent(host, event);
        }
        @Override public void onPopulateAccessibilityEvent(@NonNull View host, @NonNull AccessibilityEvent event) {
            if (prev != null) prev.onPopulateAccessibilityEvent(host, event); else super.onPopulateAccessibilityEvent(host, event);
        }
        @Override public void onInitializeAccessibilityEvent(@NonNull View host, @NonNull AccessibilityEvent event) {
            if (prev != null) prev.onInitializeAccessibilityEvent(host, event); else super.onInitializeAccessibilityEvent(host, event);
        }
        @Override public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfo info) {
            if (prev != null) prev.onInitializeAccessibilityNodeInfo(host, info); else super.onInitializeAccessibilityNodeInfo(host, info);
        }
        @Override public AccessibilityNodeProvider getAccessibilityNodeProvider(@NonNull View host) {
            return prev != null ? prev.getAccessibilityNodeProvider(host) : super.getAccessibilityNodeProvider(host);
        }
    }

    private static String describe(@Nullable View v) {
        if (v == null) return "null";
        String id = "";
        try {
            int vid = v.getId();
            // getResourceEntryName throws for ids with no resource entry, such as ids from
            // View.generateViewId().
            if (vid != View.NO_ID) id = "#" + v.getResources().getResourceEntryName(vid);
        } catch (Exception ignored) { /* id without a resource name: leave it out */ }
        // e.g. "TextView#speed[320x48@0,96] cd=Speed"; a view with no id gives
        // "TextView[320x48@0,96]".
        return v.getClass().getSimpleName() + id
                + "[" + v.getWidth() + "x" + v.getHeight() + "@" + v.getLeft()
                + "," + v.getTop() + "]"
                + (v.getContentDescription() != null ? " cd=" + v.getContentDescription() : "");
    }
}
