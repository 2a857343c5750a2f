package com.melsatra.sdk.camera.core.model.photography

/** The accessory fitted on the camera's lens; no file names a value of the SDK's own. */
enum class LensAccessoryType
