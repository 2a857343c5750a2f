package com.melsatra.sdk.common.exception;

/**
 * Camera not connected.
 */
public class CameraNotConnectedException extends InstaException {
    private final String message;

    public CameraNotConnectedException() {
        this("Camera not connected");
    }

    public CameraNotConnectedException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
