/*
 * Holds only a private tag string for capture support config messages.
 */
package com.melsatra.sdk.camera.support;

public final class CaptureSupportConfigKt {
   private static final String TAG = "CaptureSupportConfig";
}
