/*
 * Decides whether forward exposure linkage applies, from the camera config's linkage tier, whether
 * the camera is in pro-panel mode (read from the iq_3a_mode attribute) and a config flag. It can
 * also copy an exposure into the attribute cache. It writes one exposure to both the still and
 * video settings of a mode. When the video write succeeds, it can repeat the video write for
 * VIDEO_LIVE through the mirror helper.
 */
package com.melsatra.sdk.camera.service.capture.param

import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.photography.Exposure
import com.melsatra.sdk.camera.core.model.photography.ExposureLinkageRule
import com.melsatra.sdk.camera.core.model.photography.ExposureLinkageTier
import com.melsatra.sdk.camera.service.capture.json.CameraAttributeManager
import com.melsatra.sdk.common.kotlin.fractionToString
import com.melsatra.sdk.common.log.Logger

private const val TAG = "LinkedExposureWriter"

/** 相机配置给出的曝光联动档位；无配置时为 DISABLED，固件版本未知时按 1.0.0 处理 */
fun exposureLinkageTier(core: DeviceCore): ExposureLinkageTier {
    val config = core.cameraConfig.getOrNull() ?: return ExposureLinkageTier.DISABLED
    return config.exposureLinkageTier(core.firmwareRevision.getOrDefault("1.0.0"))
}

/** 是否启用正向曝光联动 */
fun isForwardLinkageActive(core: DeviceCore, manager: CameraAttributeManager?): Boolean =
        ExposureLinkageRule.isForwardLinkageActive(
                exposureLinkageTier(core),
                manager != null && isProPanelMode(manager),
                proPanelLinksExposureProgram(core),
        )

/** 当前是否处于专业面板模式（依据 iq_3a_mode 属性） */
fun isProPanelMode(manager: CameraAttributeManager): Boolean {
    // Both queries fall back to an empty list when they fail, so a failed read counts as "not
    // supported" or "no options" instead of an error.
    val selfFunctionSupported =
            "iq_3a_mode" in manager.supportedAttributes().getOrDefault(emptyList())
    val options = manager.attributeOptions("iq_3a_mode").getOrDefault(emptyList())
    return ExposureLinkageRule.isProPanel(selfFunctionSupported, options)
}

/** 当前相机配置是否允许专业面板联动 exposure_program */
fun proPanelLinksExposureProgram(core: DeviceCore): Boolean =
        core.cameraConfig.getOrNull()?.proPanelLinksExposureProgram() == true

/** 将曝光参数同步到属性缓存 */
fun syncExposureCache(manager: CameraAttributeManager, exposure: Exposure) {
    // Program goes through setEnumValue using its native value, while ISO and shutter use
    // setAttrValue; the shutter is stored as a fraction string.
    manager.setEnumValue("exposure_program", exposure.program.nativeValue)
    manager.setAttrValue("exposure_iso", exposure.iso)
    manager.setAttrValue("exposure_shutter_speed", exposure.shutterSpeed.fractionToString())
}

/** 曝光联写策略 */
suspend fun DeviceCore.writeStillAndVideoExposure(
    mode: FunctionMode,
    exposure: Exposure
): Result<Unit> {
    // The shutter is logged as a double, not in the fraction form written to the cache.
    Logger.i(TAG,
            "writeExposure mode=$mode program=${exposure.program} iso=${exposure.iso} shutter=${exposure.shutterSpeedDoubleValue()}")
    // 拍照曝光与视频曝光都写当前 mode；拍照写入的结果不影响返回值
    setStillExposure(mode, exposure)
    // The VIDEO_LIVE mirror below reuses this same exposure and setVideoExposure, so it receives
    // identical values.
    val videoResult = setVideoExposure(mode, exposure)
    // 视频写入失败则不再做 VIDEO_LIVE 镜像
    return videoResult.thenMirrorVideoLiveIfNeeded(this, mode) {
        // 镜像写入 VIDEO_LIVE
        setVideoExposure(FunctionMode.VIDEO_LIVE, exposure)
    }
}
