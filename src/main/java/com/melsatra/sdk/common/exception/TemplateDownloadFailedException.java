/*
 * Signals a failed template download; with no arguments, mask 1 picks the default "download
 * failed" message, which getMessage returns.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class TemplateDownloadFailedException extends InstaException {
    private final String message;

    public TemplateDownloadFailedException() {
        this(null, 1, null);
    }

    /**
     * Only bit 1 is tested; other bits have no effect.
     */
    public TemplateDownloadFailedException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "download failed" : message);
    }

    public TemplateDownloadFailedException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
