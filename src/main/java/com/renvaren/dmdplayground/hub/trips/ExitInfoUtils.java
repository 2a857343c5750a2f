/*
 * Reads the app's recent process-exit records from ActivityManager and condenses them into one
 * report of how the app last ended. historicalExits turns at most eight platform
 * ApplicationExitInfo entries into ExitRecord values, keeping only those whose process name equals
 * the package name or is null. lastExitReport then picks the newest record that fits a window
 * around a caller-supplied last-alive time, and uses bootEpochMillis to flag a reboot.
 * sanitizeDescription and reasonName turn the chosen record's raw description and reason code into
 * short strings for the ExitReport. No state is kept between calls.
 */
package com.renvaren.dmdplayground.hub.trips;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public abstract class ExitInfoUtils {
    /**
     * Wall-clock time of the device boot, found as current epoch time minus time since boot:
     * 1,000,300,000 minus 300,000 gives 1,000,000,000. The result moves if the wall clock is
     * changed.
     */
    public static long bootEpochMillis() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public static List historicalExits(Context context) {
        ArrayList exits = new ArrayList();
        // ApplicationExitInfo exists only from API 30, so older devices and a null context get an
        // empty list.
        if (Build.VERSION.SDK_INT < 30 || context == null) {
            return exits;
        }

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return exits;
            }

            String packageName = context.getPackageName();
            // Pid 0 asks for the package's processes without picking one, and 8 caps how many
            // records come back.
            List result = manager.getHistoricalProcessExitReasons(packageName, 0, 8);
            for (Object object : result) {
                ApplicationExitInfo info = (ApplicationExitInfo) object;
                // Exits of other processes of the app are ignored, while a record with no process
                // name is kept.
                if (info.getProcessName() == null || packageName.equals(info.getProcessName())) {
                    exits.add(new ExitRecord(info.getTimestamp(), info.getReason(), info.getImportance(), info.getDescription()));
                }
            }
        } catch (RuntimeException ignored) {
        }
        // A RuntimeException from the system service ends the loop early, and the records already
        // collected are returned.
        return exits;
    }

    /**
     * Chooses the newest exit record in a plausible window around lastAliveMillis and nowMillis. A
     * lastAliveMillis of 0 or less means unknown: it removes the lower bound, makes reboot false
     * and uptime 0.
     */
    public static ExitReport lastExitReport(List exits, long lastAliveMillis, long bootEpochMillis, long nowMillis) {
        ExitRecord chosen = null;
        if (exits != null) {
            for (Object object : exits) {
                ExitRecord record = (ExitRecord) object;
                // Drops null records, unset timestamps and timestamps more than 60 s after now, so
                // a little clock skew is tolerated.
                if (record == null || record.timestamp <= 0L || record.timestamp > nowMillis + 60_000L) {
                    continue;
                }
                // Example: lastAliveMillis 1,000,000 gives a floor of 880,000, so a record at
                // 870,000 is skipped while one at 900,000 stays.
                if (lastAliveMillis > 0L && record.timestamp < lastAliveMillis - 120_000L) {
                    continue;
                }
                // Strictly greater, so among equal timestamps the first in list order wins.
                if (chosen == null || record.timestamp > chosen.timestamp) {
                    chosen = record;
                }
            }
        }

        // A boot time later than the last alive time means the device restarted since then.
        boolean rebootSinceLastAlive = lastAliveMillis > 0L && bootEpochMillis > lastAliveMillis;
        // Time since the last alive mark, not since process start: now 1,500,000 and lastAlive
        // 1,000,000 give 500,000, and a clock that went backwards gives 0.
        long uptime = lastAliveMillis > 0L ? Math.max(0L, nowMillis - lastAliveMillis) : 0L;
        if (chosen == null) {
            // With no usable record the reason is "reboot" or "unknown", timestamp and importance
            // are 0 and description is null.
            return new ExitReport(rebootSinceLastAlive ? "reboot" : "unknown", 0L, 0, null, rebootSinceLastAlive, uptime);
        }
        return new ExitReport(reasonName(chosen.reason), chosen.timestamp, chosen.importance, sanitizeDescription(chosen.description),
                rebootSinceLastAlive, uptime);
    }

    public static String sanitizeDescription(String description) {
        if (description == null) {
            return null;
        }
        // Every run of control or whitespace characters becomes one space, so a line break and tab
        // between two words leave a single space.
        String cleaned = description.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        if (cleaned.isEmpty()) {
            // A description of only whitespace becomes null, the same as a missing one.
            return null;
        }
        return cleaned.length() > 160 ? cleaned.substring(0, 160) : cleaned;
    }

    /**
     * Maps the raw reason code of an exit record to a lowercase label. 0, negative codes and any
     * code above 16 fall to "unknown".
     */
    public static String reasonName(int reason) {
        switch (reason) {
            case 1:
                return "exit_self";
            case 2:
                return "signaled";
            case 3:
                return "low_memory";
            case 4:
                return "crash";
            case 5:
                return "crash_native";
            case 6:
                return "anr";
            case 7:
                return "initialization_failure";
            case 8:
                return "permission_change";
            case 9:
                return "excessive_resource_usage";
            case 10:
                return "user_requested";
            case 11:
                return "user_stopped";
            case 12:
                return "dependency_died";
            case 13:
                return "other";
            case 14:
                return "freezer";
            case 15:
                return "package_state_change";
            case 16:
                return "package_updated";
            default:
                return "unknown";
        }
    }

    /**
     * Holds the fields read from one ApplicationExitInfo, so that lastExitReport works on plain
     * values rather than platform objects.
     */
    public static final class ExitRecord {
        public final long timestamp;
        public final int reason;
        public final int importance;
        public final String description;

        public ExitRecord(long timestamp, int reason, int importance, String description) {
            this.timestamp = timestamp;
            this.reason = reason;
            this.importance = importance;
            this.description = description;
        }
    }

    /**
     * Result of lastExitReport. description is already sanitized and may be null, and uptimeMillis
     * is the time since the last alive mark.
     */
    public static final class ExitReport {
        public final String reasonName;
        public final long timestamp;
        public final int importance;
        public final String description;
        public final boolean reboot;
        public final long uptimeMillis;

        public ExitReport(String reasonName, long timestamp, int importance, String description, boolean reboot, long uptimeMillis) {
            this.reasonName = reasonName;
            this.timestamp = timestamp;
            this.importance = importance;
            this.description = description;
            this.reboot = reboot;
            this.uptimeMillis = uptimeMillis;
        }
    }
}
