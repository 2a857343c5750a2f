package com.melsatra.sdk.camera.core.model.option

/** The lens accessory the camera reports (LENS_ACCESSORIES_INFO); no file reads a member of it. */
class LensAccessoryInfo
