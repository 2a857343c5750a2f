/*
 * Three live modes: panorama stream only, panorama plus capture, or plane.
 */
package com.melsatra.sdk.camera.api.preview;

public enum LiveMode {

    /**
     * 全景模式，只拉流
     */
    PANO_STITCH,

    /**
     * 全景抓拍模式，拉流+抓拍
     */
    PANO_CAPTURE,

    /**
     * 裸眼模式PLANE
     */
    PLANE,
}
