/*
 * Signals an invalid state; the no-argument constructor stores the default text via mask 1, and
 * getMessage returns whatever was stored.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 无效的状态
 */
public class InvalidStateException extends InstaException {
    private final String message;

    public InvalidStateException() {
        this(null, 1, null);
    }

    /**
     * Only bit 1 decides between the default and the given message; mask 3 still picks the
     * default.
     */
    public InvalidStateException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Invalid state exception" : message);
    }

    public InvalidStateException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
