/*
 * Signals that the record duration parameter was not found; building it with no arguments stores
 * the fixed default text via mask bit 1.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class RecordDurationNotFoundException extends InstaException {
    private final String message;

    public RecordDurationNotFoundException() {
        this(null, 1, null);
    }

    /**
     * Mask values with bit 1 set, such as 1 or 3, discard the message argument.
     */
    public RecordDurationNotFoundException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Record duration parameter not found" : message);
    }

    public RecordDurationNotFoundException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
