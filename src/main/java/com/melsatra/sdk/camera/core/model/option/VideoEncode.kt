package com.melsatra.sdk.camera.core.model.option

/** The camera's video encoding, an option of its own; no file names a value. */
enum class VideoEncode
