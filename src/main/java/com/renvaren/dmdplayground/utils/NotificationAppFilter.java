package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The user's list of apps whose notifications must not be captured.
 *
 * <p>This is a block list: apps not on it are allowed.
 *
 * <p>The in-memory set is the source of truth. Writes update the set
 * synchronously and persist on a background worker; reads only touch disk for
 * the first load.
 */
public final class NotificationAppFilter {

    private static final String PREFS = "notification_app_filter";
    private static final String K_BLOCKED = "blocked_packages";

    /** Serialises persistence without blocking whoever edits the list. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "notif-filter-io");
        t.setDaemon(true);
        return t;
    });

    /**
     * Null until first load. Afterwards it is only ever replaced whole with an unmodifiable set,
     * so readers always see a consistent snapshot.
     */
    private static volatile Set<String> blocked;

    private NotificationAppFilter() {}

    private static Set<String> ensureLoaded(Context ctx) {
        // Fast path without the lock. The volatile read makes the double-checked load correct.
        Set<String> snapshot = blocked;
        if (snapshot != null) return snapshot;
        synchronized (NotificationAppFilter.class) {
            if (blocked == null) {
                // The set from getStringSet is copied, so later changes to the preferences' set
                // never reach the snapshot.
                Set<String> loaded = prefs(ctx).getStringSet(K_BLOCKED, null);
                blocked = loaded == null ? Collections.emptySet()
                        : Collections.unmodifiableSet(new HashSet<>(loaded));
            }
            return blocked;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True if notifications from {@code pkg} are blocked. */
    public static boolean isBlocked(Context ctx, String pkg) {
        return pkg != null && ensureLoaded(ctx).contains(pkg);
    }

    /** The blocked packages, as an unmodifiable set. */
    public static Set<String> getBlocked(Context ctx) {
        return ensureLoaded(ctx);
    }

    /** Add or remove {@code pkg}; a no-op if it is already in that state. */
    public static void setBlocked(Context ctx, String pkg, boolean block) {
        if (pkg == null) return;
        final Set<String> next;
        synchronized (NotificationAppFilter.class) {
            Set<String> current = ensureLoaded(ctx);
            // Returns before scheduling any write when nothing changes.
            if (current.contains(pkg) == block) return;
            HashSet<String> copy = new HashSet<>(current);
            if (block) copy.add(pkg); else copy.remove(pkg);
            // Copy-and-publish happens under the lock, so two concurrent edits cannot lose each
            // other's change.
            blocked = next = Collections.unmodifiableSet(copy);
        }
        // The write captures the application context, never the caller's context.
        Context app = ctx.getApplicationContext();
        Set<String> toWrite = new HashSet<>(next);
        // The single-thread executor runs writes in submission order, so the last edit is
        // persisted last.
        IO.execute(() -> prefs(app).edit().putStringSet(K_BLOCKED, toWrite).commit());
    }
}
