/*
 * Signals an SD card that cannot be used; with no arguments, mask 1 selects "SD card not
 * available" as the message getMessage returns.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * SD 卡不可操作
 */
public class SDCardUnavailableException extends InstaException {
    private final String message;

    public SDCardUnavailableException() {
        this(null, 1, null);
    }

    /**
     * Only bit 1 of mask is tested here.
     */
    public SDCardUnavailableException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "SD card not available" : message);
    }

    public SDCardUnavailableException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
