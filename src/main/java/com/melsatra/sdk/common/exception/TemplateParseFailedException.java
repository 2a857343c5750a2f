/*
 * Signals a failed parse of a template imageAsset; the no-argument constructor passes mask 1 so
 * the default message is stored.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class TemplateParseFailedException extends InstaException {
    private final String message;

    public TemplateParseFailedException() {
        this(null, 1, null);
    }

    /**
     * Bit 1 clear keeps the supplied message.
     */
    public TemplateParseFailedException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Template imageAsset parse failed" : message);
    }

    public TemplateParseFailedException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
