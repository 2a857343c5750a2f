/*
 * Raised when a download is requested for local files; the no-argument path supplies mask 1, so
 * the fixed English default is stored for getMessage.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class LocalFilesNotSupportDownload extends InstaException {
    private final String message;

    public LocalFilesNotSupportDownload() {
        this(null, 1, null);
    }

    /**
     * With bit 1 clear, the passed message is kept as is.
     */
    public LocalFilesNotSupportDownload(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Local files do not support download" : message);
    }

    public LocalFilesNotSupportDownload(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
