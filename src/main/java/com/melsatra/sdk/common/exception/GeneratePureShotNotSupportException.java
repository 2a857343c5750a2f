/*
 * Raised when a WorkWrapper cannot use PureShot; the no-argument constructor routes through the
 * mask constructor with bit 1 set, so the default English message is stored.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 当前{@link WorkWrapper} 不支持 PureShot 功能
 */
public class GeneratePureShotNotSupportException extends InstaException {
    private final String message;

    public GeneratePureShotNotSupportException() {
        this(null, 1, null);
    }

    /**
     * Bit 1 of mask picks the fixed default text; when it is clear, the supplied message is used
     * as is, including null.
     */
    public GeneratePureShotNotSupportException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "This WorkWrapper does not support PureShot" : message);
    }

    public GeneratePureShotNotSupportException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
