package com.melsatra.sdk.camera.core.model.option

/** The output the camera is set to expect of its files; no file names a value. */
enum class ExpectOutputType
