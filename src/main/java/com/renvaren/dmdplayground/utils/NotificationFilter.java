/*
 * Keeps the set of blocked packages as an unmodifiable in-memory snapshot that is loaded once from
 * shared preferences and replaced copy-on-write. Reads go through getBlockedPackages, which loads
 * the set lazily under the class lock and then returns the cached set without locking. Writes
 * compute a new set with applyBlockChanges under the same lock and publish it at once. A copy is
 * then saved on a single background thread, so writes land in the order they were made.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Per-app notification filter. Only the packages the user turned off are
 * stored; every other package passes.
 */
public abstract class NotificationFilter {
    // Loaded lazily; replaced wholesale under the class lock and never mutated,
    // so readers can use the returned instance without locking.
    public static volatile Set<String> blockedPackages;
    /**
     * A single daemon thread, so queued commits run one at a time in submission order.
     */
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "notif-filter-io");
        thread.setDaemon(true);
        return thread;
    });

    public static boolean isBlocked(Context context, String packageName) {
        // A null package is never reported as blocked.
        return packageName != null && getBlockedPackages(context).contains(packageName);
    }

    public static void setBlocked(
            Context context,
            String packageName,
            boolean blocked
    ) {
        if (packageName == null) return;
        setBlockedAll(context, Collections.singleton(packageName), blocked);
    }

    public static void setBlockedAll(
            Context context,
            Collection<String> packageNames,
            boolean blocked
    ) {
        // Null or empty input leaves both memory and storage untouched.
        if (packageNames == null || packageNames.isEmpty()) return;
        final Set<String> snapshot;
        synchronized (NotificationFilter.class) {
            Set<String> current = getBlockedPackages(context);
            Set<String> updated = applyBlockChanges(current, packageNames, blocked);
            // The same instance means no package changed state, so nothing is published or
            // written.
            if (updated == current) return;

            blockedPackages = Collections.unmodifiableSet(updated);
            // The writer gets its own copy, so the stored set does not share the published
            // instance.
            snapshot = new HashSet<>(blockedPackages);
        }

        // One commit() writes the whole set; the single-thread IO queue
        // serializes rapid toggles. The in-memory set is already current, so
        // readers never wait for the write.
        Context appContext = context.getApplicationContext();
        ioExecutor.execute(() -> getFilterPrefs(appContext)
                .edit()
                .putStringSet("blocked_packages", snapshot)
                .commit());
    }

    public static Set<String> applyBlockChanges(
            Set<String> current,
            Collection<String> packageNames,
            boolean blocked
    ) {
        Set<String> updated = null;
        for (String packageName : packageNames) {
            // Skips nulls and packages already in the wanted state; for example, current {a} with
            // names [a, b] and blocked true skips a and adds b, giving {a, b}.
            if (packageName == null || current.contains(packageName) == blocked) continue;
            // The copy is made only on the first real change, so current itself is never modified.
            if (updated == null) updated = new HashSet<>(current);
            if (blocked) updated.add(packageName);
            else updated.remove(packageName);
        }
        return updated == null ? current : updated;
    }

    public static Set<String> getBlockedPackagesView(Context context) {
        return getBlockedPackages(context);
    }

    public static Set<String> getBlockedPackages(Context context) {
        Set<String> cached = blockedPackages;
        // After the first load, the volatile field is read with no locking.
        if (cached != null) return cached;
        synchronized (NotificationFilter.class) {
            // Checked again under the lock so concurrent first callers load only once; a missing
            // key yields an empty set.
            if (blockedPackages == null) {
                Set<String> stored = getFilterPrefs(context)
                        .getStringSet("blocked_packages", null);
                blockedPackages = stored == null
                        ? Collections.emptySet()
                        : Collections.unmodifiableSet(new HashSet<>(stored));
            }
            return blockedPackages;
        }
    }

    public static SharedPreferences getFilterPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                "notification_app_filter",
                Context.MODE_PRIVATE
        );
    }
}
