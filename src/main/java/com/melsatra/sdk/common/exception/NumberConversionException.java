/*
 * Signals a failed number conversion; the no-argument constructor passes mask 1 so "Number
 * conversion exception" is stored and later returned by getMessage.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 数据转换异常
 */
public class NumberConversionException extends InstaException {
    private final String message;

    public NumberConversionException() {
        this(null, 1, null);
    }

    /**
     * If bit 1 is clear the given message wins, null included.
     */
    public NumberConversionException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Number conversion exception" : message);
    }

    public NumberConversionException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
