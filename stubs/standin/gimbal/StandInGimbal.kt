// Stand-in for the gimbal (a device): the far end of the SDK's FmgCommDelegate over BLE GATT. It grants the MTU and
// the notify/indicate registrations, takes each write in chunks of the BLE manager's split size, and answers each
// PTZ packet from its own state: the handshake and heartbeat, a reset of its settings to defaults, its event log a
// page at a time (238 for a kind it doesn't keep), and the firmware upgrade steps, keeping the parts it was sent;
// on the extra OTA characteristic it gathers the firmware packets and indicates the result when they end.
package standin.gimbal

import com.melsatra.fmg.FmgCommDelegate
import com.melsatra.fmg.fmgparser.ota.OtaCmdPacketPack
import com.melsatra.fmg.fmgparser.ota.OtaFirmwarePacketPack
import com.melsatra.fmg.fmgparser.ota.OtaStatus
import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.inskmp.insble.BleManagerCore
import com.melsatra.inskmp.insble.callback.BleIndicateCallbackCore
import com.melsatra.inskmp.insble.callback.BleMtuChangedCallbackCore
import com.melsatra.inskmp.insble.callback.BleNotifyCallbackCore
import com.melsatra.inskmp.insble.callback.BleWriteCallbackCore
import com.melsatra.inskmp.insble.data.BleDeviceCore
import com.melsatra.inskmp.insble.exception.BleExceptionCore
import java.io.ByteArrayOutputStream
import java.util.Collections

class StandInGimbal(private val defaults: IntArray = IntArray(16), private val trimTenths: Int = 0) : FmgCommDelegate.Gatt {

    /** What the gimbal keeps in its event log, by kind (PtzDataPacket.ETD_*): each event's serial number. */
    val events = mutableMapOf<Int, List<Int>>()
    val bleQuickStarts = mutableListOf<Int>()
    var mtuRefused = false
    /** The commands the gimbal refuses, with the frame it answers them. */
    val refusals: MutableMap<Short, Int> = java.util.concurrent.ConcurrentHashMap()
    /** While set, the gimbal takes writes but answers nothing. */
    var silent = false

    val commands: MutableList<Short> = Collections.synchronizedList(mutableListOf())
    val chunkSizes: MutableList<Int> = Collections.synchronizedList(mutableListOf())
    /** The firmware parts it took: each one sent by UPDATING requests up to its reboot, or over the extra OTA link. */
    val firmware: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())
    var settings = IntArray(16)
        private set

    private var ptz: BleNotifyCallbackCore? = null
    private var ota: BleIndicateCallbackCore? = null
    private val part = ByteArrayOutputStream()
    private val otaPart = ByteArrayOutputStream()
    private var otaPackets = 0

    override fun setMtu(device: BleDeviceCore, mtu: Int, callback: BleMtuChangedCallbackCore) =
        if (mtuRefused) callback.onSetMTUFailure(BleExceptionCore(MTU_REFUSED, "MTU refused")) else callback.onMtuChanged(mtu)

    override fun notify(device: BleDeviceCore, characteristic: String, callback: BleNotifyCallbackCore) {
        ptz = callback
        callback.onNotifySuccess()
    }

    override fun indicate(device: BleDeviceCore, characteristic: String, callback: BleIndicateCallbackCore) {
        ota = callback
        callback.onIndicateSuccess()
    }

    override fun write(device: BleDeviceCore, characteristic: String, data: ByteArray, callback: BleWriteCallbackCore) {
        val size = BleManagerCore.writeSplitSize
        val total = (data.size + size - 1) / size
        for (i in 0 until total) {
            val chunk = data.copyOfRange(i * size, minOf((i + 1) * size, data.size))
            chunkSizes.add(chunk.size)
            callback.onWriteSuccess(i + 1, total, chunk)
        }
        if (characteristic == FmgCommDelegate.EXTRA_OTA_CHARACTERISTIC) otaPacket(data)
        else PtzDataPacket.parse(data)?.let { answer(it) }
    }

    private fun answer(request: PtzDataPacket) {
        commands.add(request.cmd)
        if (silent) return
        val p = request.payload
        val reply = when (request.cmd) {
            in refusals -> done(request, frame = refusals.getValue(request.cmd))
            PtzDataPacket.CMD_RESET_DEFAULT_SETTINGS -> {
                settings = defaults.copyOf()
                done(request, ByteArray(16) { settings[it].toByte() } + byteArrayOf(trimTenths.toByte(), (trimTenths shr 8).toByte()))
            }
            PtzDataPacket.CMD_GET_ETD -> page(request, events[p[0].toInt()], p)
            PtzDataPacket.CMD_GET_BLE_ETD -> page(request, bleQuickStarts, p)
            PtzDataPacket.CMD_UPDATING -> {
                part.write(p, 4, p.size - 4)
                done(request)
            }
            PtzDataPacket.CMD_UPDATE_REBOOT -> {
                firmware.add(part.toByteArray())
                part.reset()
                done(request)
            }
            else -> done(request)
        }
        ptz?.onCharacteristicChanged(reply.pack())
    }

    private fun done(request: PtzDataPacket, payload: ByteArray = ByteArray(0), frame: Int = PtzDataPacket.FRAME_DONE) =
        PtzDataPacket(request.cmd, frame.toShort(), payload)

    /** One page of events from the index asked: [count uint16][serial uint16 each]; none past the end. */
    private fun page(request: PtzDataPacket, kept: List<Int>?, p: ByteArray): PtzDataPacket {
        kept ?: return done(request, frame = PtzDataPacket.FRAME_NOT_SUPPORTED)
        val from = (p[1].toInt() and 0xFF) or ((p[2].toInt() and 0xFF) shl 8)
        val serials = kept.drop(from).take(PAGE)
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(serials.size.toByte(), (serials.size shr 8).toByte()))
        serials.forEach { out.write(byteArrayOf(it.toByte(), (it shr 8).toByte())) }
        return done(request, out.toByteArray(), frame = p[0].toInt())
    }

    private fun otaPacket(data: ByteArray) {
        when (data[0]) {
            OtaFirmwarePacketPack.FIRMWARE_PACKET -> {
                otaPart.write(data, 3, data.size - 3)
                otaPackets++
            }
            OtaCmdPacketPack.END_UPDATE -> {
                val count = (data[1].toInt() and 0xFF) or ((data[2].toInt() and 0xFF) shl 8)
                val status = if (count == otaPackets) OtaStatus.OTA_SUCCESS else OtaStatus.OTA_DATA_UNCOMPLETE
                if (status == OtaStatus.OTA_SUCCESS) firmware.add(otaPart.toByteArray())
                otaPart.reset()
                otaPackets = 0
                ota?.onCharacteristicChanged(byteArrayOf(OtaCmdPacketPack.END_UPDATE, 0xFF.toByte(), status.toByte()))
            }
        }
    }

    companion object {
        const val PAGE = 4
        const val MTU_REFUSED = 1
    }
}
