/*
 * Signals a bad parameter; the no-argument constructor sends mask 1 through the mask constructor
 * so the stored message becomes "Invalid parameter".
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Parameter 错误
 */
public class InvalidParameterException extends InstaException {
    private final String message;

    public InvalidParameterException() {
        this(null, 1, null);
    }

    /**
     * Bit 1 clear keeps the supplied message unchanged, null included.
     */
    public InvalidParameterException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Invalid parameter" : message);
    }

    public InvalidParameterException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
