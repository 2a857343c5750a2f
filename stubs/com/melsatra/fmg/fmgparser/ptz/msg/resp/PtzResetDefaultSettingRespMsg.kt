// Stand-in for the camera SDK's missing com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzResetDefaultSettingRespMsg
// (outside code no registry serves): the gimbal's settings after a reset to defaults, one byte each in the order of
// their fields, then the user's trim as a signed uint16 in tenths of a degree.
package com.melsatra.fmg.fmgparser.ptz.msg.resp

class PtzResetDefaultSettingRespMsg : PtzDataRespMessage() {

    class SettingRespMsg(values: IntArray) {
        val mode = values[0]
        val follow_speed = values[1]
        val rc_speed = values[2]
        val zoom_speed = values[3]
        val horizontal_dir = values[4]
        val vertical_dir = values[5]
        val sound_enable = values[6]
        val hv_mode = values[7]
        val switch_mode_way = values[8]
        val motor_strength = values[9]
        val roll_360 = values[10]
        val quick_start_enable = values[11]
        val pitch_led = values[12]
        val led_status = values[13]
        val enable_save_hv = values[14]
        val yaw_300 = values[15]

        companion object {
            const val SIZE = 16
        }
    }

    var settingRespMsg = SettingRespMsg(IntArray(SettingRespMsg.SIZE))
        private set
    var userAdjust: Short = 0
        private set

    override fun name() = "CMD_RESET_DEFAULT_SETTINGS"

    override fun unpack(data: ByteArray) {
        if (data.size < SettingRespMsg.SIZE + 2) return
        settingRespMsg = SettingRespMsg(IntArray(SettingRespMsg.SIZE) { data[it].toInt() and 0xFF })
        userAdjust = ((data[SettingRespMsg.SIZE].toInt() and 0xFF) or (data[SettingRespMsg.SIZE + 1].toInt() shl 8)).toShort()
    }
}
