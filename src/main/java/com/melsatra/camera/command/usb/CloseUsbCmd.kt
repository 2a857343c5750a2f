/*
 * Command that closes the supplied driver, then releases the held USB service, and returns null.
 */
package com.melsatra.camera.command.usb

import com.melsatra.camera.command.InstaCmdExe
import com.melsatra.inskmp.insusb.AppUsbServiceCore
import com.melsatra.onecamera.OneDriver

class CloseUsbCmd(
    private val mAppUsbService: AppUsbServiceCore?,
) : InstaCmdExe {
    override suspend fun exeCmd(driver: OneDriver?): Any? {
        // A null driver or service just skips that step.
        driver?.close()
        mAppUsbService?.release()
        return null
    }
}
