/*
 * Reports a capture mode undefined for the current lens, storing the mode name, exposed by
 * getMode, and the message that getMessage returns.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 配置的拍摄模式在当前镜头下未定义
 */
public class InvalidModeException extends InstaException {
    private final String message;
    private final String mode;

    /**
     * With bit 2 set, mode "hdr" produces "Capture mode 'hdr' is not defined for current lens";
     * otherwise the caller's message stays.
     */
    public InvalidModeException(String mode, String message, int mask, DefaultConstructorMarker marker) {
        this(mode, (mask & 2) != 0 ? "Capture mode '" + mode + "' is not defined for current lens" : message);
    }

    public InvalidModeException(String mode, String message) {
        this.mode = mode;
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }

    public final String getMode() {
        return this.mode;
    }
}
