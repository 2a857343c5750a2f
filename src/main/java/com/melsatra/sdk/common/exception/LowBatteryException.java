/*
 * Signals that battery is too low to shoot photos or video; the no-argument constructor selects
 * the default message through mask bit 1.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 相机电量低，不能拍照、录像
 */
public class LowBatteryException extends InstaException {
    private final String message;

    public LowBatteryException() {
        this(null, 1, null);
    }

    /**
     * Any mask with bit 1 set, such as 1 or 3, ignores the message argument.
     */
    public LowBatteryException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Low battery level, unable to take photos and videos" : message);
    }

    public LowBatteryException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
