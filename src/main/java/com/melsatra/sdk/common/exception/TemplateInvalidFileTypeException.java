/*
 * Signals an invalid template file type; the no-argument constructor passes mask 1 so "Template
 * invalid file type" is stored for getMessage.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class TemplateInvalidFileTypeException extends InstaException {
    private final String message;

    public TemplateInvalidFileTypeException() {
        this(null, 1, null);
    }

    /**
     * With bit 1 clear, the caller's message is used even if null.
     */
    public TemplateInvalidFileTypeException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Template invalid file type" : message);
    }

    public TemplateInvalidFileTypeException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
