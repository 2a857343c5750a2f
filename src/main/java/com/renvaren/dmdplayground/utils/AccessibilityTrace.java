package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Optional, opt-in tracing of the accessibility framework's content-change events.
 *
 * Everything here is inert unless the app is debuggable AND the trigger file
 * {@value #TRIGGER_FILE} exists under {@code <externalFilesDir>}.
 *
 * With the file present, every accessibility content-change event requested by a
 * wrapped view group is logged under the tag {@code A11yTrace}, at most once per
 * second for each parent/child pair.
 */
public abstract class AccessibilityTrace {

    /** Drop an (empty) file with this name in {@link Context#getExternalFilesDir(String)}
     *  to enable tracing; delete it to disable. */
    public static final String TRIGGER_FILE = "a11y_trace";

    /**
     * Shared by every watch root. It starts at 0, so the first layout pass re-wraps at once.
     */
    public static long lastTraceMillis;

    /**
     * Keyed by the describe() text of host and child. That text includes size and position, so a
     * view that moves or resizes gets a new key and is logged again at once.
     */
    public static final Map<String, Long> lastLogTimes = new HashMap<>();

    /**
     * Install tracing if the app is debuggable and the trigger file is present.
     * The delegates of {@code watchRoot}'s subtree are wrapped now and again whenever
     * it lays out (at most once per second), so views added later get traced too.
     */
    public static void enableTracing(Context context, View watchRoot) {
        Context app = context.getApplicationContext();
        // Non-debuggable builds return here before the file system is touched.
        if ((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;

        File dir = app.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, which leaves
        // tracing off.
        if (dir == null || !new File(dir, TRIGGER_FILE).exists()) return;
        if (watchRoot == null) return;

        Log.w("A11yTrace", "tracing accessibility events (files/" + TRIGGER_FILE + " present)");
        wrapDelegates(watchRoot);
        // Views attached after this call have no wrapper until the next re-wrap pass.
        ViewTreeObserver.OnGlobalLayoutListener listener = () -> {
            long now = SystemClock.uptimeMillis();
            // Example: last pass at 4300, layout at 5400 re-wraps; layout at 5300 (exactly 1000)
            // is skipped.
            if (now - lastTraceMillis > 1000L) {
                lastTraceMillis = now;
                wrapDelegates(watchRoot);
            }
        };
        watchRoot.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /** Wraps the accessibility delegate of {@code view} and all its descendants. */
    public static void wrapDelegates(View view) {
        // Keeps wrapping idempotent. Without this check, each re-wrap pass would nest another
        // TracingDelegate around the last one.
        if (!(view.getAccessibilityDelegate() instanceof TracingDelegate)) {
            // The previous delegate, possibly null, is kept so its behaviour continues through the
            // wrapper.
            view.setAccessibilityDelegate(new TracingDelegate(view.getAccessibilityDelegate()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                wrapDelegates(group.getChildAt(i));
            }
        }
    }

    /**
     * Example: "TextView#title[120x40@0,16] cd=Speed". A view without an id, or whose id has no
     * resource entry, shows no "#" part.
     */
    public static String describe(View view) {
        if (view == null) return "null";
        String id = "";
        try {
            if (view.getId() != View.NO_ID) {
                id = "#" + view.getResources().getResourceEntryName(view.getId());
            }
        } catch (Exception ignored) {
        }
        CharSequence cd = view.getContentDescription();
        return view.getClass().getSimpleName() + id
                + "[" + view.getWidth() + "x" + view.getHeight()
                + "@" + view.getLeft() + "," + view.getTop() + "]"
                + (cd != null ? " cd=" + cd : "");
    }

    /** Pass-through delegate that logs content-change events. */
    public static final class TracingDelegate extends View.AccessibilityDelegate {
        /**
         * Null means the view had no delegate; calls then fall back to the framework default via
         * super.
         */
        public final View.AccessibilityDelegate delegate;

        public TracingDelegate(View.AccessibilityDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host,
                                                       View child,
                                                       AccessibilityEvent event) {
            // Only content changes are logged, but every event is still forwarded below.
            if (event != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                String key = describe(host) + " -> " + describe(child);
                long now = SystemClock.uptimeMillis();
                Long last = lastLogTimes.get(key);
                // Example: logged at 2000, repeat at 2800 dropped, repeat at 3001 logged.
                if (last == null || now - last > 1000L) {
                    lastLogTimes.put(key, now);
                    Log.i("A11yTrace", "CONTENT_CHANGED types=" + event.getContentChangeTypes()
                            + "  " + key);
                }
            }
            // The forwarded result decides whether the event continues up the tree, so it is
            // returned even when nothing was logged.
            return delegate != null
                    ? delegate.onRequestSendAccessibilityEvent(host, child, event)
                    : super.onRequestSendAccessibilityEvent(host, child, event);
        }

        // Pass-throughs so the wrapper is behaviourally invisible.
        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            if (delegate != null) delegate.sendAccessibilityEvent(host, eventType);
            else super.sendAccessibilityEvent(host, eventType);
        }

        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
            if (delegate != null) delegate.sendAccessibilityEventUnchecked(host, event);
            else super.sendAccessibilityEventUnchecked(host, event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            return delegate != null
                    ? delegate.dispatchPopulateAccessibilityEvent(host, event)
                    : super.dispatchPopulateAccessibilityEvent(host, event);
        }

        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            if (delegate != null) delegate.onPopulateAccessibilityEvent(host, event);
            else super.onPopulateAccessibilityEvent(host, event);
        }

        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            if (delegate != null) delegate.onInitializeAccessibilityEvent(host, event);
            else super.onInitializeAccessibilityEvent(host, event);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            if (delegate != null) delegate.onInitializeAccessibilityNodeInfo(host, info);
            else super.onInitializeAccessibilityNodeInfo(host, info);
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            return delegate != null
                    ? delegate.performAccessibilityAction(host, action, args)
                    : super.performAccessibilityAction(host, action, args);
        }

        @Override
        public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
            return delegate != null
                    ? delegate.getAccessibilityNodeProvider(host)
                    : super.getAccessibilityNodeProvider(host);
        }
    }
}
