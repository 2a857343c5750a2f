/*
 * Sorts the JVM's heap headroom (maximum heap minus heap in use) into safe, warn or block levels
 * and gates loads on it. guardLoad reads the level, logs it, asks notifyLowMemory for a notice,
 * and returns whether the load may go ahead. Warn and block notices keep separate timestamps, so
 * each kind is rate-limited on its own.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ResourceIds2;

public abstract class MemoryGuard {

    /** Below this much heap headroom, loads are refused. */
    private static final long BLOCK_BELOW_BYTES = 20L * 1024 * 1024;

    /** Below this much heap headroom, loads go ahead with a warning. */
    private static final long WARN_BELOW_BYTES = 60L * 1024 * 1024;

    private static final long TOAST_INTERVAL_MS = 5000;
    public static volatile long lastWarnAt;
    public static volatile long lastBlockAt;

    public enum MemoryLevel {
        SAFE,
        WARN,
        BLOCK;

        public static MemoryLevel[] allLevels() {
            return new MemoryLevel[]{SAFE, WARN, BLOCK};
        }
    }

    public static MemoryLevel currentLevel() {
        long headroom = headroomBytes();
        // Checked strictest first: with 30 MB headroom, 30 is not below 20 but is below 60, so the
        // level is WARN.
        if (headroom < BLOCK_BELOW_BYTES) {
            return MemoryLevel.BLOCK;
        }
        if (headroom < WARN_BELOW_BYTES) {
            return MemoryLevel.WARN;
        }
        return MemoryLevel.SAFE;
    }

    public static long headroomBytes() {
        Runtime rt = Runtime.getRuntime();
        // maxMemory minus used also counts heap the runtime has not yet reserved, not just free
        // space in the current heap.
        long used = rt.totalMemory() - rt.freeMemory();
        return rt.maxMemory() - used;
    }

    public static long headroomMb() {
        // Integer division truncates, so 20.9 MB of headroom reports as 20.
        return (headroomBytes()) / (1024 * 1024);
    }

    /**
     * Gate before a load. Returns true to proceed; false to refuse (notice
     * already shown). On warn, shows the notice but allows the load.
     */
    public static boolean guardLoad(Context context) {
        MemoryLevel level = currentLevel();
        // Headroom is measured again here, so the logged figure can differ slightly from the one
        // the level was chosen on.
        long headroomMb = headroomMb();
        switch (level) {
            case BLOCK:
                android.util.Log.w("MemoryGuard", "Refused load — headroom=" + headroomMb
                        + " MB (block threshold " + (BLOCK_BELOW_BYTES / (1024 * 1024)) + " MB)");
                notifyLowMemory(context, true);
                return false;
            case WARN:
                android.util.Log.w("MemoryGuard", "Loading despite low memory — headroom=" + headroomMb
                        + " MB (warn threshold " + (WARN_BELOW_BYTES / (1024 * 1024)) + " MB)");
                notifyLowMemory(context, false);
                return true;
            default:
                return true;
        }
    }

    public static void notifyLowMemory(Context context, boolean blocking) {
        long now = System.currentTimeMillis();
        long last = blocking ? lastBlockAt : lastWarnAt;
        // A notice of the same kind within 5000 ms of the last one is dropped; the timestamp is
        // set before showing, so a notice that throws still counts.
        if (now - last < TOAST_INTERVAL_MS) {
            return;
        }
        if (blocking) {
            lastBlockAt = now;
        } else {
            lastWarnAt = now;
        }
        try {
            DMDApplication.showNotice(
                    context.getString(blocking ? ResourceIds2.memoryBlockedTitle : ResourceIds2.memoryWarnTitle),
                    context.getString(blocking ? ResourceIds2.memoryBlockedText : ResourceIds2.memoryWarnText));
        } catch (Throwable ignored) {
            // a failed notice must not break the caller
        }
    }
}
