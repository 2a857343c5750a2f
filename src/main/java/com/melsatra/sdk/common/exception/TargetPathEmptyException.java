/*
 * Signals an empty target path; constructing it with no arguments stores "Target path is empty"
 * through the mask constructor with mask 1.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class TargetPathEmptyException extends InstaException {
    private final String message;

    public TargetPathEmptyException() {
        this(null, 1, null);
    }

    /**
     * Bit 1 clear passes the message through.
     */
    public TargetPathEmptyException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Target path is empty" : message);
    }

    public TargetPathEmptyException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
