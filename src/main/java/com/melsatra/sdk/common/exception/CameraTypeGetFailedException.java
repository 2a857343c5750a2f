package com.melsatra.sdk.common.exception;

/**
 * Camera type get failed.
 */
public class CameraTypeGetFailedException extends InstaException {
    private final String message;

    public CameraTypeGetFailedException() {
        this("Camera type get failed");
    }

    public CameraTypeGetFailedException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
