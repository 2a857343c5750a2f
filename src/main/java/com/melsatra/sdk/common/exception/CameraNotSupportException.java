package com.melsatra.sdk.common.exception;

/**
 * Camera not support.
 */
public class CameraNotSupportException extends InstaException {
    private final String message;

    public CameraNotSupportException() {
        this("Camera not support");
    }

    public CameraNotSupportException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
