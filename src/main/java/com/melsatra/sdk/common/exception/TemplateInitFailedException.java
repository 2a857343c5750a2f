/*
 * Signals that template initialisation failed; the no-argument constructor routes mask 1 through
 * the mask constructor to store the default message.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class TemplateInitFailedException extends InstaException {
    private final String message;

    public TemplateInitFailedException() {
        this(null, 1, null);
    }

    /**
     * Mask 3 also selects the default, since bit 1 is set.
     */
    public TemplateInitFailedException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Template init failed" : message);
    }

    public TemplateInitFailedException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
