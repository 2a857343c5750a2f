/*
 * Exception with a fixed message; the no-argument form reports "Unknown exception".
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class UnknownException extends InstaException {
    private final String message;

    public UnknownException(String str) {
        super();
        this.message = str;
    }

    public UnknownException() {
        this(null, 1, null);
    }

    /**
     * Bit 1 of the mask swaps the given string for the default text, so the null passed by the
     * no-argument constructor is replaced.
     */
    public /* synthetic */ UnknownException(String str, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? "Unknown exception" : str);
    }

    @Override // java.lang.Throwable
    public String getMessage() {
        return this.message;
    }
}
