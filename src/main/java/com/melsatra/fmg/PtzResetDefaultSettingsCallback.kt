/*
 * Turns the gimbal's reply to a reset-to-defaults request into a FmgSetResetSettingsResp. A reply
 * counts as success only when its frame is 128, its command matches that of the request packet
 * kept at construction, and it unpacks to PtzResetDefaultSettingRespMsg. Each raw field of the
 * returned settings is then mapped to its FmgModel type, and the user adjustment is scaled to
 * degrees. Success goes through mOneDriver.driverInfoNotify with type 1020 and code 0. Every other
 * reply goes to delegate.onRequestError with the same type and null params.
 */
package com.melsatra.fmg

import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzResetDefaultSettingRespMsg
import com.melsatra.fmg.response.FmgSetResetSettingsResp
import com.melsatra.fmg.response.model.FmgModel
import com.melsatra.fmg.response.model.FmgResetSettingsParams
import com.melsatra.fmg.response.model.FmgSettingsParams
import com.melsatra.inskmp.insble.BleLogCore

/**
 * ptzDataPacket is the request that was sent, and only its cmd is read, to match the reply against
 * it.
 */
internal class PtzResetDefaultSettingsCallback(
    private val ptzDataPacket: PtzDataPacket,
    private val delegate: FmgCommDelegate
) : FmgCommDelegate.IRequestCallback {

    override fun onRequestCallback(requestId: Long, packet: PtzDataPacket) {
        val frame = packet.frame
        val cmd = packet.cmd
        // Requiring a matching cmd stops a frame-128 reply to some other command from being taken
        // as this request's result.
        if (frame == 128.toShort() && cmd == ptzDataPacket.cmd) {
            val pd = packet.unPack()
            if (pd is PtzResetDefaultSettingRespMsg) {
                val fmgSetResetSettingsParams = FmgResetSettingsParams()
                val fmgSettingsParams = FmgSettingsParams()

                fmgSettingsParams.ptzMode = FmgModel.PtzMode.findByValue(pd.settingRespMsg.mode)
                fmgSettingsParams.ptzFollowSpeed = FmgModel.PtzFollowSpeed.findByValue(pd.settingRespMsg.follow_speed)
                fmgSettingsParams.ptzRcSpeed = FmgModel.PtzRcSpeed.findByValue(pd.settingRespMsg.rc_speed)
                fmgSettingsParams.ptzZoomSpeed = FmgModel.PtzZoomSpeed.findByValue(pd.settingRespMsg.zoom_speed)
                fmgSettingsParams.ptzRcHorizontalDir = FmgModel.PtzRcHorizontalDir.findByValue(pd.settingRespMsg.horizontal_dir)
                fmgSettingsParams.ptzRcVerticalDir = FmgModel.PtzRcVerticalDir.findByValue(pd.settingRespMsg.vertical_dir)
                fmgSettingsParams.ptzSoundEnable = FmgModel.PtzSoundMode.nativeValueOf(pd.settingRespMsg.sound_enable)
                fmgSettingsParams.ptzHvMode = FmgModel.PtzHvMode.nativeValueOf(pd.settingRespMsg.hv_mode)
                fmgSettingsParams.ptzSwitchModeWay = FmgModel.PtzSwitchModeWay.nativeValueOf(pd.settingRespMsg.switch_mode_way)
                fmgSettingsParams.ptzMotorStrength = FmgModel.PtzMotorStrength.findByValue(pd.settingRespMsg.motor_strength)
                fmgSettingsParams.ptzRoll360 = FmgModel.PtzRoll360.nativeValueOf(pd.settingRespMsg.roll_360)
                fmgSettingsParams.ptzQuickStart = FmgModel.PtzQuickStart.nativeValueOf(pd.settingRespMsg.quick_start_enable)
                fmgSettingsParams.ptzPitchLed = FmgModel.PtzPitchLed.findByValue(pd.settingRespMsg.pitch_led)
                // LED brightness is kept as a plain Int instead of going through an enum lookup
                // like the other fields.
                fmgSettingsParams.ptzLedBrightness = pd.settingRespMsg.led_status.toInt()
                fmgSettingsParams.ptzEnableSaveHv = FmgModel.PtzEnableSaveHv.findByValue(pd.settingRespMsg.enable_save_hv)
                fmgSettingsParams.ptzSurroundShoot = FmgModel.PtzSurroundShoot.nativeValueOf(pd.settingRespMsg.yaw_300)

                fmgSetResetSettingsParams.fmgSettingsParams = fmgSettingsParams
                // userAdjust is in tenths of a degree, so a raw 25 becomes 2.5f, and float
                // division keeps the fraction.
                fmgSetResetSettingsParams.degrees = pd.userAdjust.toFloat() / 10

                delegate.mOneDriver.driverInfoNotify(
                    1020,
                    0,
                    FmgSetResetSettingsResp(requestId, fmgSetResetSettingsParams)
                )
                return
            }
        }
        BleLogCore.e("ptzSetActiveTime error, frame = ${FmgCommDelegate.formatValueToHex(frame)}")
        // 0 is the success code used above, so a zero frame is reported as -501 instead, while
        // nonzero frames such as 238 pass through unchanged.
        val errCode: Short = if (frame == 0.toShort()) (-501).toShort() else frame
        delegate.onRequestError(
            1020,
            errCode,
            FmgSetResetSettingsResp(requestId, null)
        )
    }
}
