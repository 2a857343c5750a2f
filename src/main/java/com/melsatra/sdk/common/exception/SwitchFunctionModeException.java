/*
 * Signals a failed function mode switch; the no-argument constructor selects the default text
 * through mask bit 1, and getMessage returns the stored string.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class SwitchFunctionModeException extends InstaException {
    private final String message;

    public SwitchFunctionModeException() {
        this(null, 1, null);
    }

    /**
     * Any mask lacking bit 1, such as 0 or 2, keeps the given message.
     */
    public SwitchFunctionModeException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Switch function mode exception" : message);
    }

    public SwitchFunctionModeException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
