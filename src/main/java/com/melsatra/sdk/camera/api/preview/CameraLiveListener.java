package com.melsatra.sdk.camera.api.preview;

/**
 * Every callback has an empty default, so implementers override only the events they need.
 */
public interface CameraLiveListener {

    /**
     * 已开始拉流
     */
    default void onStarted() {
    }

    /**
     * 拉流失败
     *
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     * */
    default void onFailed(
            int errorCode,
            String errorMessage
    ) {
    }

    /**
     * 已停止拉流，建议在此方法内进行资源释放
     */
    default void onStopped() {
    }

    /**
     * 拉流期间每秒直播帧完成回调
     *
     * @param fps 每秒直播帧数
     */
    default void onFps(int fps) {
    }
}
