package com.melsatra.sdk.common.exception;

/**
 * Camera type not support.
 */
public class CameraTypeNotSupportException extends InstaException {
    private final String message;

    public CameraTypeNotSupportException() {
        this("Camera type not support");
    }

    public CameraTypeNotSupportException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
