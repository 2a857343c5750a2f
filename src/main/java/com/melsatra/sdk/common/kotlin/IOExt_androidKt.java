/*
 * Exposes okio's system FileSystem as one shared instance for file access.
 */
package com.melsatra.sdk.common.kotlin;

import okio.FileSystem;

public final class IOExt_androidKt {
    private static final FileSystem fs = FileSystem.SYSTEM;

    public static final FileSystem getFs() {
        return fs;
    }
}
