package com.melsatra.sdk.camera.core.model

/** Whether a function mode takes photos or records video. */
enum class FunctionType {
    NONE,
    PHOTO,
    VIDEO
}
