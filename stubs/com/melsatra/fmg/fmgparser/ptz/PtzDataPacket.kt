// Stand-in for the camera SDK's missing gimbal packet framing com.melsatra.fmg.fmgparser.ptz.PtzDataPacket (outside
// code no registry serves). A packet is [cmd uint16][frame uint8][payload length uint16][payload], little-endian. A
// request goes out with frame 0; the gimbal's answer echoes the cmd and carries in frame its status (0x80 done, 238
// command not supported, any other number an error) or, for an event-log page, the kind of event asked for.
// No file gives the gimbal's command numbers: these are the stand-in gimbal's.
package com.melsatra.fmg.fmgparser.ptz

import com.melsatra.fmg.fmgparser.FmgByteUtils
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzDataRespMessage
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdBleQuickStartEventRespMsg
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdCFEventRespMsg
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdErrorStateEventRespMsg
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdPowerOffEventRespMsg
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdPowerOnEventRespMsg
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzGetEtdYaw360EventRespMsg
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzResetDefaultSettingRespMsg

class PtzDataPacket(val cmd: Short, val frame: Short, val payload: ByteArray = ByteArray(0)) {

    fun pack(): ByteArray = byteArrayOf(cmd.toByte(), (cmd.toInt() shr 8).toByte(), frame.toByte(),
        payload.size.toByte(), (payload.size shr 8).toByte()) + payload

    /** The answer's message, read from the payload: by the cmd, and for an event-log page by its kind; null for none. */
    fun unPack(): PtzDataRespMessage? {
        val message = when (cmd) {
            CMD_RESET_DEFAULT_SETTINGS -> PtzResetDefaultSettingRespMsg()
            CMD_GET_ETD -> when (frame.toInt()) {
                ETD_FAST_POWER_ON, ETD_KEY_POWER_ON -> PtzGetEtdPowerOnEventRespMsg()
                ETD_FAST_POWER_OFF, ETD_KEY_POWER_OFF, ETD_FORCE_POWER_OFF -> PtzGetEtdPowerOffEventRespMsg()
                ETD_ERROR_STATE -> PtzGetEtdErrorStateEventRespMsg()
                ETD_CF -> PtzGetEtdCFEventRespMsg()
                ETD_YAW_360 -> PtzGetEtdYaw360EventRespMsg()
                else -> null
            }
            CMD_GET_BLE_ETD -> if (frame.toInt() == ETD_BLE_QUICK_START) PtzGetEtdBleQuickStartEventRespMsg() else null
            else -> null
        }
        return message?.apply { unpack(payload) }
    }

    override fun toString() = "PtzDataPacket(cmd=$cmd, frame=$frame, ${payload.size} bytes)"

    companion object {
        const val CMD_SHAKE_HAND: Short = 1
        const val CMD_HEART_BEAT: Short = 2
        const val CMD_RESET_DEFAULT_SETTINGS: Short = 3
        const val CMD_GET_ETD: Short = 4
        const val CMD_GET_BLE_ETD: Short = 5
        const val CMD_UPDATE_RESET: Short = 6
        const val CMD_UPDATE_SHAKE_HAND: Short = 7
        const val CMD_UPDATE_INFO: Short = 8
        const val CMD_UPDATING: Short = 9
        const val CMD_UPDATED: Short = 10
        const val CMD_UPDATE_REBOOT: Short = 11
        const val CMD_SET_DW_SRC_EVENT: Short = 12

        const val FRAME_DONE = 0x80
        const val FRAME_NOT_SUPPORTED = 238

        // The kinds of event in the gimbal's log, in the order the SDK reads them.
        const val ETD_FAST_POWER_ON = 1
        const val ETD_KEY_POWER_ON = 2
        const val ETD_FAST_POWER_OFF = 3
        const val ETD_KEY_POWER_OFF = 4
        const val ETD_FORCE_POWER_OFF = 5
        const val ETD_ERROR_STATE = 6
        const val ETD_CF = 7
        const val ETD_YAW_360 = 8
        const val ETD_BLE_QUICK_START = 2

        /** The packet in a notified value; null when it is too short or its length disagrees with its payload. */
        @JvmStatic
        fun parse(data: ByteArray): PtzDataPacket? {
            if (data.size < 5) return null
            val length = FmgByteUtils.INSTANCE.uint16BytesToInt(data[3], data[4])
            if (data.size != 5 + length) return null
            return PtzDataPacket(FmgByteUtils.INSTANCE.uint16BytesToInt(data[0], data[1]).toShort(),
                (data[2].toInt() and 0xFF).toShort(), data.copyOfRange(5, data.size))
        }
    }
}
