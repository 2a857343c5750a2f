/*
 * Signals a full SD card; the no-argument constructor routes mask 1 through so "SD card full"
 * becomes the stored message.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * SD 卡已满
 */
public class SDCardFullException extends InstaException {
    private final String message;

    public SDCardFullException() {
        this(null, 1, null);
    }

    /**
     * Bit 1 clear keeps the caller's message.
     */
    public SDCardFullException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "SD card full" : message);
    }

    public SDCardFullException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
