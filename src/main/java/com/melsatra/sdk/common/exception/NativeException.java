/*
 * Base for errors coming from native code, holding the native error code and a message; subclasses
 * here call its mask constructor with null and mask 2 so a code-based default is stored.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class NativeException extends InstaException {
    private final String message;
    private final int nativeErrorCode;

    /**
     * Code -3 with bit 2 set gives "Exception from native: -3"; with bit 2 clear the supplied
     * message is kept.
     */
    public NativeException(int nativeErrorCode, String message, int mask, DefaultConstructorMarker marker) {
        this(nativeErrorCode, (mask & 2) != 0 ? "Exception from native: " + nativeErrorCode : message);
    }

    public NativeException(int nativeErrorCode, String message) {
        this.nativeErrorCode = nativeErrorCode;
        this.message = message;
    }

    public final int getNativeErrorCode() {
        return this.nativeErrorCode;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
