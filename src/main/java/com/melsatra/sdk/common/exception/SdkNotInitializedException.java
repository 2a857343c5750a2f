/*
 * Signals use before SDK initialization; the no-argument constructor sends mask 1 through the mask
 * constructor, storing "SDK not initialized" for getMessage.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 未初始化SDK
 */
public class SdkNotInitializedException extends InstaException {
    private final String message;

    public SdkNotInitializedException() {
        this(null, 1, null);
    }

    /**
     * With bit 1 clear, the passed message is used unchanged.
     */
    public SdkNotInitializedException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "SDK not initialized" : message);
    }

    public SdkNotInitializedException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
