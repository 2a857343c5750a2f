package com.melsatra.sdk.camera.core.model.option

/** The language of the camera's menus; no file names a value. */
enum class LanguageType
