/*
 * Reports a timelapse option that is null, storing the option key for getOptionKey and the message
 * returned by getMessage.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 缩时摄影的某个option为 null
 */
public class TimelapseOptionValueNullException extends InstaException {
    private final String message;
    private final String optionKey;

    /**
     * Bit 2 set builds the text from the key: key "interval" gives " Timelapse option 'interval'
     * is null", leading space included; bit 2 clear keeps the given message.
     */
    public TimelapseOptionValueNullException(String optionKey, String message, int mask, DefaultConstructorMarker marker) {
        this(optionKey, (mask & 2) != 0 ? " Timelapse option '" + optionKey + "' is null" : message);
    }

    public TimelapseOptionValueNullException(String optionKey, String message) {
        this.optionKey = optionKey;
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }

    public final String getOptionKey() {
        return this.optionKey;
    }
}
