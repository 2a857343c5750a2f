/*
 * Decides when a write made for one mode should also be repeated for VIDEO_LIVE. It then runs that
 * extra write only after the first write has succeeded.
 */
package com.melsatra.sdk.camera.service.capture.param

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode

/** 非 VIDEO_LIVE 且相机不支持新拍摄控制流（或配置未知）时才执行 VIDEO_LIVE 镜像。 */
fun shouldWriteVideoLiveMirror(core: DeviceCore, mode: FunctionMode): Boolean =
        mode != FunctionMode.VIDEO_LIVE &&
                core.cameraConfig.getOrNull()?.supportNewCaptureControlFlow() != true

/**
 * 首次写入成功且需要镜像时执行 [block]；首次写失败则直接返回原结果。
 * 镜像写入失败不影响结果，仍返回成功。
 */
internal suspend fun Result<Unit>.thenMirrorVideoLiveIfNeeded(
    core: DeviceCore,
    mode: FunctionMode,
    block: suspend () -> Result<Unit>
): Result<Unit> {
    if (this.isFailure) return this
    // Skipping returns a fresh success, the same value a successful receiver would give.
    if (!shouldWriteVideoLiveMirror(core, mode)) {
        return Result.success(Unit)
    }
    val mirrorResult = block()
    // Both branches yield success. For example, a successful first write with a failing mirror
    // still returns Result.success(Unit).
    return if (mirrorResult.exceptionOrNull() == null) {
        mirrorResult
    } else {
        Result.success(Unit)
    }
}
