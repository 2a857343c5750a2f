package com.melsatra.sdk.common.exception;

/**
 * Camera option fetch failed.
 */
public class CameraOptionFetchException extends InstaException {
    private final String message;

    public CameraOptionFetchException() {
        this("Camera option fetch failed");
    }

    public CameraOptionFetchException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
