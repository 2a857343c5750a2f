/*
 * Raised when a WorkWrapper holds fewer than two URLs to stitch; the no-argument constructor
 * passes mask 1 so the default message naming that limit is stored.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * WorkWrapper中单支URL不可进行拼接
 */
public class StitchSeparatedFisheyeParamsException extends InstaException {
    private final String message;

    public StitchSeparatedFisheyeParamsException() {
        this(null, 1, null);
    }

    /**
     * Bit 1 clear keeps the supplied message, null included.
     */
    public StitchSeparatedFisheyeParamsException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Stitch separated fisheye failed, There are less than 2 URL in WorkWrapper" : message);
    }

    public StitchSeparatedFisheyeParamsException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
