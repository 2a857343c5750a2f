/*
 * Serializable holder for an optional activation object, null when the key is absent.
 */
package com.melsatra.sdk.camera.service.system

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DataBean(
    @SerialName("activation")
    val activation: ActivateBean? = null,
)
