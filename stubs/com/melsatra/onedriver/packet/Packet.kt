// Stand-in for the camera SDK's missing packet framing class com.melsatra.onedriver.packet.Packet (outside code no
// registry serves). One frame on the camera link: little-endian length of the whole frame (u32), message code (u16,
// a MessageCode number), status (u16: 0 for a request or notification, else the answer's status), sequence number
// (u32; an answer repeats its request's), the encoded Wire message, and the CRC-32 of all that precedes it (u32).
package com.melsatra.onedriver.packet

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

class Packet(val code: Int, val sequence: Int, val status: Int, val payload: ByteArray) {

    val isAnswer: Boolean get() = status != STATUS_NONE
    val isOk: Boolean get() = status == STATUS_OK

    fun encode(): ByteArray {
        val size = HEADER + payload.size + CRC
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(size).putShort(code.toShort()).putShort(status.toShort()).putInt(sequence).put(payload)
        return buffer.putInt(crc32(buffer.array(), size - CRC)).array()
    }

    companion object {
        const val HEADER = 12
        const val CRC = 4
        const val STATUS_NONE = 0
        const val STATUS_OK = 200
        const val STATUS_ERROR = 500

        /** The frame these bytes hold; a short frame, a wrong length or a wrong checksum is refused. */
        @JvmStatic
        fun decode(frame: ByteArray): Packet {
            require(frame.size >= HEADER + CRC) { "frame too short: ${frame.size} bytes" }
            val buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
            val size = buffer.getInt()
            require(size == frame.size) { "frame length $size, received ${frame.size}" }
            require(buffer.getInt(size - CRC) == crc32(frame, size - CRC)) { "frame checksum mismatch" }
            val code = buffer.getShort().toInt() and 0xFFFF
            val status = buffer.getShort().toInt() and 0xFFFF
            val sequence = buffer.getInt()
            return Packet(code, sequence, status, frame.copyOfRange(HEADER, size - CRC))
        }

        @JvmStatic
        fun crc32(data: ByteArray, size: Int): Int = CRC32().apply { update(data, 0, size) }.value.toInt()
    }
}
