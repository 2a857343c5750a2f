/*
 * Suspend task for one packed firmware packet: it writes the packet over extra BLE when it is
 * present, then adds its length to the bean's uploaded size.
 */
package com.melsatra.fmg

internal class WritePackSuccessTask(
    private val buf: ByteArray?,
    private val bean: FmgUpgradeBean,
    private val packetFwDataLength: Int,
    private val index: Int,
    private val delegate: FmgCommDelegate,
    private val requestId: Long
) : suspend () -> Unit {

    override suspend fun invoke() {
        buf?.let {
            delegate.writeExtraBleData(requestId, it)
        }
        bean.addUploadedDataSize(packetFwDataLength)
        // Progress is reported only every 200 packets
        val feedback = 200
        // For example, packets 0, 200 and 400 report progress, while the size above is counted for
        // every packet, even one with no data.
        if (index % feedback == 0) {
            delegate.notifyOTAProgressChanged(requestId)
        }
    }
}
