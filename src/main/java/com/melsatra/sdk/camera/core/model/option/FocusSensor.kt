package com.melsatra.sdk.camera.core.model.option

/** The lens a single-lens pano takes its focus from; no file gives their numbers. */
enum class FocusSensor { FRONT, REAR }
