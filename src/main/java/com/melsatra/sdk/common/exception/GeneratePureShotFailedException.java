/*
 * Carries a native error code for a failed PureShot generation, with a message stored here that
 * getMessage returns instead of the parent's code-based text.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * PureShot 生成失败
 */
public class GeneratePureShotFailedException extends NativeException {
    private final String message;

    public GeneratePureShotFailedException(int nativeErrorCode, String message) {
        super(nativeErrorCode, null, 2, null);
        this.message = message;
    }

    /**
     * Bit 2 of mask set means no message was supplied, so code -5 yields "PureShot generate
     * failed: -5"; with bit 2 clear the given message is kept.
     */
    public GeneratePureShotFailedException(int nativeErrorCode, String message, int mask, DefaultConstructorMarker marker) {
        this(nativeErrorCode, (mask & 2) != 0 ? "PureShot generate failed: " + nativeErrorCode : message);
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
