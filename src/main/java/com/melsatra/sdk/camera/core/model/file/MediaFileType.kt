package com.melsatra.sdk.camera.core.model.file

import com.melsatra.sdk.camera.core.model.BaseEnum

/** Which files a media listing asks for; nativeValue is the number of the protocol's MediaType. */
enum class MediaFileType(override val nativeValue: Int) : BaseEnum {
    VIDEO(0),
    PHOTO(1),
    VIDEO_AND_PHOTO(2),
    DNG(3),
    JPG(5)
}
