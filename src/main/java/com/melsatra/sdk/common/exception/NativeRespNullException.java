/*
 * Signals a null native response; it fixes the parent's error code to INSTA_NATIVE_RESP_NULL and
 * keeps its own message, which getMessage returns over the parent's code-based text.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class NativeRespNullException extends NativeException {
    private final String message;

    public NativeRespNullException() {
        this(null,1,null);
    }

    /**
     * Bit 1 set, as from the no-argument constructor, stores the default text.
     */
    public NativeRespNullException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "The response returned by Native is null" : message);
    }

    public NativeRespNullException(String message) {
        super(InstaExceptionKt.INSTA_NATIVE_RESP_NULL, null, 2, null);
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
