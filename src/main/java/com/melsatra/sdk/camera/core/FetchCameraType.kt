/*
 * Requests only the camera-type option through fetchOptions and returns that call's result
 * unchanged.
 */
package com.melsatra.sdk.camera.core

import insta360.messages.OptionType

internal suspend fun DeviceCoreImpl.fetchCameraType() =
  fetchOptions(listOf(OptionType.CAMERA_TYPE), 2, 8000)
