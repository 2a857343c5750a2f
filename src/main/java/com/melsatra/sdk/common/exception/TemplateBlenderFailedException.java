/*
 * Signals a failed image blend for a template; the no-argument constructor stores "Blend image
 * failed" by passing mask 1 to the mask constructor.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class TemplateBlenderFailedException extends InstaException {
    private final String message;

    public TemplateBlenderFailedException() {
        this(null, 1, null);
    }

    /**
     * With bit 1 clear, the supplied message is kept.
     */
    public TemplateBlenderFailedException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Blend image failed" : message);
    }

    public TemplateBlenderFailedException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
