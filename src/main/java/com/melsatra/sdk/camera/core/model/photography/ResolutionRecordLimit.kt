package com.melsatra.sdk.camera.core.model.photography

/**
 * 不同分辨率下的录制限制
 */
data class ResolutionRecordLimit(
    var recordResolution: RecordResolution, // 视频分辨率
    var limit: Int
)
