/*
 * Wraps other template errors with a native error code kept in NativeException and a separate
 * message returned by this class's getMessage.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class TemplateOtherException extends NativeException {
    private final String message;

    /**
     * Bit 2 set stores a fixed text that omits the code.
     */
    public TemplateOtherException(int nativeErrorCode, String message, int mask, DefaultConstructorMarker marker) {
        this(nativeErrorCode, (mask & 2) != 0 ? "Template other exception" : message);
    }

    public TemplateOtherException(int nativeErrorCode, String message) {
        super(nativeErrorCode, null, 2, null);
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
