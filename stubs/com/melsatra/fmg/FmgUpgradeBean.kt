// Stand-in for the camera SDK's missing com.melsatra.fmg.FmgUpgradeBean (outside code no registry serves): one
// gimbal firmware upgrade. No file gives the firmware file's layout; here it is [part count uint8], then per part
// [length uint32][bytes], little-endian. A file that doesn't add up, or holds no part, is not valid.
package com.melsatra.fmg

class FmgUpgradeBean(
    val requestId: Long,
    fileData: ByteArray,
    val isWriteWithoutResponse: Boolean,
    val mtu: Int,
    val isWriteExtraBleOTA: Boolean
) {
    private val parts: List<ByteArray>? = split(fileData)

    val isValid: Boolean get() = !parts.isNullOrEmpty()
    val upgradePartSize: Int get() = parts?.size ?: 0
    private val totalSize: Int = parts?.sumOf { it.size } ?: 0

    var uploadedDataSize = 0
        private set

    /** How much of the firmware has gone to the gimbal, in percent. */
    val progress: Float get() = if (totalSize == 0) 0f else uploadedDataSize * 100f / totalSize

    fun getOTAFileDataByIndex(index: Int): ByteArray? = parts?.getOrNull(index)

    fun addUploadedDataSize(size: Int) {
        uploadedDataSize += size
    }

    private companion object {
        fun split(data: ByteArray): List<ByteArray>? {
            if (data.isEmpty()) return null
            val count = data[0].toInt() and 0xFF
            val parts = ArrayList<ByteArray>(count)
            var at = 1
            repeat(count) {
                if (at + 4 > data.size) return null
                val length = (0 until 4).fold(0L) { sum, i -> sum or ((data[at + i].toLong() and 0xFF) shl (8 * i)) }
                at += 4
                if (length > data.size - at) return null
                parts.add(data.copyOfRange(at, at + length.toInt()))
                at += length.toInt()
            }
            return if (at == data.size) parts else null
        }
    }
}
