package com.melsatra.sdk.camera.core.model.authorization

import com.melsatra.sdk.camera.core.model.BaseEnum

/**
 * Whether the camera lets this phone control it; nativeValue is the number of the protocol's
 * CheckAuthorizationResp.AuthorizationStatus.
 */
enum class AuthorizationStatus(override val nativeValue: Int) : BaseEnum {
    AUTHORIZED(0),
    UNAUTHORIZED(1),
    SYSTEM_BUSY(2),
    CONNECTED_BY_OTHER_PHONE(3),
    CONNECTED_BY_OTHER_WATCH(4),
    CONNECTED_BY_OTHER_CYCLOCOMPUTER(5),
    CONNECTED_BY_OTHER_REMOTE(6),
    FAILED_SLEEPING(7);

    companion object {
        @JvmStatic
        fun nativeOf(value: Int): AuthorizationStatus? = entries.find { it.nativeValue == value }
    }
}
