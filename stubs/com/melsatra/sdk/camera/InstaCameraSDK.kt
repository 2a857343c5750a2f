// Stand-in for the camera SDK's missing entry com.melsatra.sdk.camera.InstaCameraSDK (outside code no registry
// serves). init hands the application to InstaSDK, starts the SDK's thread pools (InsThreadManager), sets the log
// level and keeps the folders, by default the app's external cache and files folders.
package com.melsatra.sdk.camera

import android.app.Application
import com.cyvenor.basethread.InsDependencyInjectKt
import com.cyvenor.basethread.InsLogKt
import com.cyvenor.basethread.InsThreadManager
import com.melsatra.sdk.common.InstaSDK
import com.melsatra.sdk.common.file.DefaultRootPath_androidKt
import com.melsatra.sdk.common.log.Logger

object InstaCameraSDK {

    var config: InstaCameraConfig = InstaCameraConfig()
        private set

    fun init(application: Application, block: (InstaCameraConfig) -> Unit = {}) {
        InstaSDK.INSTANCE.setContext(application)
        InsThreadManager.init(InsLogKt.getDefaultLogImpl(), InsDependencyInjectKt.getDefaultDependencyInjectImpl())
        config = InstaCameraConfig().also(block).apply {
            if (cacheDir == null) cacheDir = DefaultRootPath_androidKt.getDefaultCachePath()
            if (fileDir == null) fileDir = DefaultRootPath_androidKt.getDefaultFilePath()
        }
        Logger.level = config.logLevel
    }
}
