// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.InstaCameraConfig (outside code no registry
// serves): what InstaCameraSDK.init is configured with.
package com.melsatra.sdk.camera

import com.melsatra.sdk.common.log.LogLevel

class InstaCameraConfig {
    var cacheDir: String? = null
    var fileDir: String? = null
    var logLevel: LogLevel = LogLevel.INFO
}
