/*
 * Helpers for capture handling: one spots an IDLE status paired with a RECORD_SAVE sub-status, two
 * pull a video uri out of record and timelapse events, and one decides from a function mode and
 * two flags whether waiting for a capture notification can be skipped.
 */
package com.melsatra.sdk.camera.core.delegate.capture;

import com.melsatra.sdk.camera.core.event.TransportEvent;
import com.melsatra.sdk.camera.core.model.FunctionMode;
import com.melsatra.sdk.camera.core.model.FunctionType;
import com.melsatra.sdk.camera.core.model.capture.CameraCaptureStatus;
import com.melsatra.sdk.camera.core.model.capture.CaptureStatus;

import insta360.messages.Video;

import java.util.Collections;
import java.util.List;


/**
 * CaptureDelegateImpl 的扩展工具函数
 */
public final class CaptureDelegateImplKt {

    /**
     * 判断是否为迟到的录制保存通知。
     * 即设备状态为 IDLE 但子状态为 RECORD_SAVE。
     */
    public static final boolean isStaleRecordSaveNotify(CaptureStatus status, CameraCaptureStatus.SubStatus subStatus) {
        // Enum values compare by identity, so IDLE with any other sub-status, or a null argument,
        // gives false.
        return status == CaptureStatus.IDLE && subStatus == CameraCaptureStatus.SubStatus.RECORD_SAVE;
    }

    /**
     * 从录制事件中解析视频文件路径列表
     */
    public static final List<String> resolveRecordVideoFilePaths(TransportEvent.RecordVideoEvent event) {
        Video video = event.getVideo();
        String uri = null;
        if (video != null) {
            uri = video.uri;
            // A null or empty uri becomes null, the same result as a missing video.
            if (uri == null || uri.length() <= 0) {
                uri = null;
            }
        }
        // The list always holds exactly one element, so when there is no usable uri the caller
        // gets a list containing null, not an empty list.
        return Collections.singletonList(uri);
    }

    /**
     * 从延时摄影事件中解析视频文件路径列表
     */
    public static final List<String> resolveTimelapseFilePaths(TransportEvent.TimelapseEvent event) {
        Video video = event.getVideo();
        String uri = null;
        if (video != null) {
            uri = video.uri;
            if (uri == null || uri.length() <= 0) {
                uri = null;
            }
        }
        // Same single-element rule as the record helper above.
        return Collections.singletonList(uri);
    }

    /**
     * 判断是否不需要等待捕获通知
     */
    public static final boolean shouldNotCaptureNotifyFinish(FunctionMode mode, boolean includePhoto, boolean includeInterval) {
        // NONE returns here before getFunctionType is ever called on the mode.
        if (mode == FunctionMode.NONE) return true;
        // VIDEO-type modes and the two interval photo modes ignore includePhoto, e.g.
        // PHOTO_INTERVAL with includeInterval false returns true.
        if (mode.getFunctionType() == FunctionType.VIDEO ||
            mode == FunctionMode.PHOTO_INTERVAL ||
            mode == FunctionMode.PHOTO_STARLAPSE) {
            return !includeInterval;
        }
        switch (mode) {
            case PHOTO_INTERVAL:
            case PHOTO_STARLAPSE:
                return !includeInterval;
        }
        // Any other PHOTO-type mode returns includePhoto, and a NONE function type returns true.
        switch (mode.getFunctionType()) {
            case VIDEO:
                return false;
            case PHOTO:
                return includePhoto;
            case NONE:
                return true;
        }
        // Reached only when the function type is none of VIDEO, PHOTO or NONE; the method then
        // throws instead of returning.
        throw new kotlin.NoWhenBranchMatchedException();
    }
}
