package com.renvaren.dmdplayground.hub;

/** Size check for files above 50 MB. */
public abstract class LargeFileCheck {

    public static boolean isLarge(long bytes) {
        // 50 MiB is 52,428,800 bytes; exactly that size is not large.
        return bytes > 50L * 1024 * 1024;
    }
}
