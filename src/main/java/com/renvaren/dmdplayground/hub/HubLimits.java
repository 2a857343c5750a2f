package com.renvaren.dmdplayground.hub;

/**
 * Hub GPX upload size limit.
 */
public final class HubLimits {
    private HubLimits() {
    }

    /** Upload limit: 50 MiB. */
    public static final long MAX_GPX_UPLOAD_BYTES = 50L * 1024L * 1024L;

    /** Human-readable limit for messages. */
    public static final int MAX_GPX_UPLOAD_MB = 50;

    /**
     * Whether a local GPX file exceeds the upload limit; a file of exactly the
     * limit is allowed.
     *
     * @param length local file length in bytes
     * @return true when the file is too large
     */
    public static boolean isGpxTooLarge(long length) {
        return length > MAX_GPX_UPLOAD_BYTES;
    }
}
