// Stand-in for the camera SDK's missing media delegate (DeviceCoreImpl.mediaDelegate; outside code no registry
// serves): only the member the SDK's OptionDelegateImpl calls: once the camera reports a new window crop, photos
// captured from then on take it.
package com.melsatra.sdk.camera.core

import insta360.messages.WindowCropInfo

class MediaDelegate(private val core: DeviceCoreImpl) {
    @Volatile
    var capturedPhotoWindowCropInfo: WindowCropInfo? = null
        private set

    fun updateCapturedPhotoWindowCropInfo() {
        capturedPhotoWindowCropInfo = core.optionDelegate.windowCropInfo.getOrNull()
    }
}
