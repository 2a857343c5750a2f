/*
 * Holds two private string keys, one for capture function mode and one for photography options
 * type.
 */
package com.melsatra.sdk.camera.service.capture.json;

/**
 * Shared constants for attribute resolution.
 */
public final class CameraAttributeManagerImplKt {
    private static final String CAPTURE_FUNCTION_MODE = "capture_function_mode";
    private static final String PHOTOGRAPHY_OPTION_TYPE = "photography_options_type";
}
