// Stand-in for the camera SDK's missing command interface com.melsatra.camera.command.InstaCmdExe (outside code no
// registry serves): one command run against the driver; CoroutineCommandScheduler runs batches of them.
package com.melsatra.camera.command

import com.melsatra.onecamera.OneDriver

interface InstaCmdExe {
    suspend fun exeCmd(driver: OneDriver?): Any?
}
