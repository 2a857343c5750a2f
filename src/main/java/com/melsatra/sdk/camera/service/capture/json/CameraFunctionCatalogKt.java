/*
 * Keeps private key names for catalog JSON: the video, photo and live sub-mode sections, plus the
 * support attribute, list, default and dependency keys.
 */
package com.melsatra.sdk.camera.service.capture.json;

/**
 * Shared constants for catalog parsing.
 */
public final class CameraFunctionCatalogKt {
    private static final String VIDEO_KEY = "video_sub_mode";
    private static final String PHOTO_KEY = "photo_sub_mode";
    private static final String LIVE_KEY = "live_sub_mode";
    private static final String SUPPORT_ATTRS = "support_attrs";
    private static final String LIST = "list";
    private static final String DEFAULT = "default";
    private static final String DEPEND_ON = "depend_on";
}
