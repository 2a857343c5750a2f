package com.melsatra.sdk.camera.api.preview;

public enum PreviewStreamType {

    /**
     * 视频流，任何相机都支持
     */
    VIDEO,

    /**
     * 左目视频流，仅双目相机支持
     */
    VIDEO_L,

    /**
     * 右目视频流，仅双目相机支持
     */
    VIDEO_R,

    /**
     * 音频流，仅部分相机支持
     */
    AUDIO,

    /**
     * 陀螺仪流，仅部分相机支持
     */
    GYRO,

    /**
     * 其他，SDK 未做特殊处理
     */
    OTHER,

    /**
     * 未知，服务器设置了 SDK 不能处理的流类型
     */
    UNKNOWN;

    /**
     * True only for the three video variants; AUDIO, GYRO, OTHER and UNKNOWN return false.
     */
    public final boolean isVideo() {
        return (this == VIDEO || this == VIDEO_L || this == VIDEO_R);
    }
}
