/*
 * Signals an invalid template offset; building it with no arguments stores the default text via
 * mask bit 1, returned by getMessage.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class TemplateInvalidOffsetException extends InstaException {
    private final String message;

    public TemplateInvalidOffsetException() {
        this(null, 1, null);
    }

    /**
     * Mask 0 keeps the given message; mask 1 replaces it.
     */
    public TemplateInvalidOffsetException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Template invalid offset" : message);
    }

    public TemplateInvalidOffsetException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
