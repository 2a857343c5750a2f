/*
 * Signals a failed stitch of separated fisheye images, keeping the native error code in the parent
 * and a message of its own for getMessage.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 分离鱼眼拼接失败
 */
public class StitchSeparatedFisheyeException extends NativeException {
    private final String message;

    /**
     * Bit 2 set uses a fixed message that does not include the code, unlike NativeException's
     * default.
     */
    public StitchSeparatedFisheyeException(int nativeErrorCode, String message, int mask, DefaultConstructorMarker marker) {
        this(nativeErrorCode, (mask & 2) != 0 ? "Stitch separated fisheye failed" : message);
    }

    public StitchSeparatedFisheyeException(int nativeErrorCode, String message) {
        super(nativeErrorCode, null, 2, null);
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
