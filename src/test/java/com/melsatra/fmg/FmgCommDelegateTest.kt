package com.melsatra.fmg

import com.melsatra.camera.listener.IFmgConnectSyncListener
import com.melsatra.camera.scheduler.CoroutineCommandScheduler
import com.melsatra.fmg.command.SetDwSrcEventStateCmd
import com.melsatra.fmg.fmgparser.ptz.PtzDataPacket
import com.melsatra.fmg.response.FmgGetAnalyticsDataResp
import com.melsatra.fmg.response.FmgOTACompleteResp
import com.melsatra.fmg.response.FmgOTAProgressChangedResp
import com.melsatra.fmg.response.FmgSetResetSettingsResp
import com.melsatra.fmg.response.model.FmgModel
import com.melsatra.inskmp.insble.BleManagerCore
import com.melsatra.inskmp.insble.data.BleDeviceCore
import com.melsatra.onecamera.OneDriver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.gimbal.StandInGimbal
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The gimbal jobs through the SDK's own pieces of its gimbal link, on the stand-in gimbal. */
@RunWith(RobolectricTestRunner::class)
class FmgCommDelegateTest {

    private class Notice(val type: Int, val code: Int, val data: Any?)

    private val device = BleDeviceCore(null, "gimbal", -50, null, null, null, null, null)
    private val notices = LinkedBlockingQueue<Notice>()
    private val sync = LinkedBlockingQueue<String>()
    private val driver = OneDriver { _, _, _ -> }.apply { infoListener = OneDriver.InfoListener { type, _, code, data -> notices.add(Notice(type, code, data)) } }
    private var delegate: FmgCommDelegate? = null

    @After
    fun close() {
        delegate?.close()
    }

    private fun connect(gimbal: StandInGimbal): FmgCommDelegate {
        val link = FmgCommDelegate(driver, gimbal).also { delegate = it }
        link.ptzConnectSync(device, object : IFmgConnectSyncListener {
            override fun onSyncSuccess() { sync.add("ok") }
            override fun onSyncError(errorCode: Int) { sync.add("error $errorCode") }
        })
        return link
    }

    private fun connected(gimbal: StandInGimbal) = connect(gimbal).also { assertEquals("ok", sync.poll(10, TimeUnit.SECONDS)) }

    private fun notice(): Notice = notices.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no notice")

    private fun completion(): Notice {
        while (true) notice().takeIf { it.data is FmgOTACompleteResp }?.let { return it }
    }

    @Test
    fun connectHandshakesAfterRegistrationThenKeepsTheHeartbeat() {
        val gimbal = StandInGimbal()
        connect(gimbal)

        assertEquals("ok", sync.poll(10, TimeUnit.SECONDS))
        assertEquals(244, BleManagerCore.writeSplitSize)
        assertEquals(PtzDataPacket.CMD_SHAKE_HAND, gimbal.commands[0])
        val end = System.currentTimeMillis() + 10_000
        while (PtzDataPacket.CMD_HEART_BEAT !in gimbal.commands && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(true, PtzDataPacket.CMD_HEART_BEAT in gimbal.commands)
    }

    @Test
    fun aRefusedMtuOrHandshakeEndsTheConnectWithItsCode() {
        connect(StandInGimbal().apply { mtuRefused = true })
        assertEquals("error 106", sync.poll(10, TimeUnit.SECONDS))
        delegate?.close()

        connect(StandInGimbal().apply { refusals[PtzDataPacket.CMD_SHAKE_HAND] = 3 })
        assertEquals("error 108", sync.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun aCommandForTheGimbalGoesThroughItsLinkAndReportsItsAnswer() = runBlocking {
        val gimbal = StandInGimbal()
        driver.fmgCommDelegate = connected(gimbal)

        CoroutineCommandScheduler().scheduleDirect(driver, 0, SetDwSrcEventStateCmd(true))
        val enabled = notice()
        gimbal.refusals[PtzDataPacket.CMD_SET_DW_SRC_EVENT] = 5
        CoroutineCommandScheduler().scheduleDirect(driver, 0, SetDwSrcEventStateCmd(false))
        val refused = notice()

        assertEquals(listOf(1012, 0), listOf(enabled.type, enabled.code))
        assertEquals(listOf(1013, 5), listOf(refused.type, refused.code))
    }

    @Test
    fun theButtonDisableReportsTheGimbalsRefusal() {
        ButtonDisableCallback(0x80, FmgCommDelegate(driver, StandInGimbal())).onRequestCallback(9, PtzDataPacket(0, 5))

        val refused = notice()
        assertEquals(listOf(1013, 5), listOf(refused.type, refused.code))
    }

    @Test
    fun resetToDefaultsReportsTheGimbalsSettingsAndTrim() {
        val defaults = IntArray(16) { it % 3 }
        val link = connected(StandInGimbal(defaults, trimTenths = 25))

        link.ptzResetDefaultSettings(7)

        val notice = notice()
        assertEquals(1020, notice.type)
        assertEquals(0, notice.code)
        val reset = (notice.data as FmgSetResetSettingsResp).resetSettingsParams!!
        assertEquals(7L, notice.data.requestID)
        assertEquals(2.5f, reset.degrees)
        assertEquals(FmgModel.PtzFollowSpeed.findByValue(defaults[1]), reset.fmgSettingsParams!!.ptzFollowSpeed)
        assertEquals(FmgModel.PtzSurroundShoot.findByValue(defaults[15]), reset.fmgSettingsParams!!.ptzSurroundShoot)
        assertEquals(defaults[13], reset.fmgSettingsParams!!.ptzLedBrightness)
    }

    @Test
    fun aGimbalThatDoesNotAnswerTimesOutAndTheResetFailsWithoutSettings() {
        val gimbal = StandInGimbal()
        val link = connected(gimbal)
        gimbal.silent = true

        link.ptzResetDefaultSettings(8)

        val notice = notice()
        assertEquals(1020, notice.type)
        assertEquals(-501, notice.code)
        assertNull((notice.data as FmgSetResetSettingsResp).resetSettingsParams)
    }

    @Test
    fun analyticsReadEveryKindPageByPageAndSkipKindsTheGimbalLacksThenTheBleLog() {
        val gimbal = StandInGimbal().apply {
            events[PtzDataPacket.ETD_FAST_POWER_ON] = emptyList()
            events[PtzDataPacket.ETD_KEY_POWER_ON] = listOf(11, 12, 13, 14, 15, 16)
            events[PtzDataPacket.ETD_CF] = listOf(70, 71)
        }
        val link = connected(gimbal)

        link.ptzGetAnalyticsData(9)

        val notice = notice()
        assertEquals(1026, notice.type)
        assertEquals(0, notice.code)
        val params = (notice.data as FmgGetAnalyticsDataResp).fmgAnalyticsParams!!
        assertEquals(listOf(11, 12, 13, 14, 15, 16, null), params.keyPowerOnEventArray.take(7).map { it?.serialNumber })
        assertEquals(listOf(70, 71, null), params.cfEventArray.take(3).map { it?.serialNumber })
        assertNull(params.yaw360EventArray[0])
        // One request per kind, and one more page for each further page of events (key power-on twice, CF once).
        assertEquals(2 + 1 + 8, gimbal.commands.count { it == PtzDataPacket.CMD_GET_ETD })

        gimbal.bleQuickStarts += listOf(5, 6)
        link.ptzGetBleAnalyticsData(10)
        val ble = notice().data as FmgGetAnalyticsDataResp
        assertEquals(listOf(5, 6, null), ble.fmgBleAnalyticsParams!!.quickStartEventArray!!.take(3).map { it?.serialNumber })
    }

    private fun firmwareFile(vararg parts: ByteArray): ByteArray =
        byteArrayOf(parts.size.toByte()) + parts.flatMap { part ->
            (0 until 4).map { (part.size shr (8 * it)).toByte() } + part.toList()
        }.toByteArray()

    @Test
    fun upgradeSendsEachPartThroughItsStepsWithProgressThenSucceeds() {
        val gimbal = StandInGimbal()
        val link = connected(gimbal)
        val first = ByteArray(450) { it.toByte() }
        val second = ByteArray(10) { 7 }

        link.startFmgUpgradeSteps(5, firmwareFile(first, second), false, 247, false)

        val seen = mutableListOf<Notice>()
        while (seen.lastOrNull()?.data !is FmgOTACompleteResp) seen.add(notice())
        assertEquals(0, seen.last().code)
        assertEquals(100f, (seen[seen.size - 2].data as FmgOTAProgressChangedResp).percent)
        assertEquals(4, seen.count { it.data is FmgOTAProgressChangedResp })
        assertEquals(2, gimbal.firmware.size)
        assertArrayEquals(first, gimbal.firmware[0])
        assertArrayEquals(second, gimbal.firmware[1])
        assertEquals(2, gimbal.commands.count { it == PtzDataPacket.CMD_UPDATE_RESET })
    }

    @Test
    fun theExtraBleFirmwareGoesInPacketsAndTheGimbalsResultEndsTheUpgrade() {
        val gimbal = StandInGimbal()
        val link = connected(gimbal)
        val extra = ByteArray(500) { (it * 3).toByte() }

        link.startFmgUpgradeSteps(6, firmwareFile(ByteArray(20), extra), false, 247, true)

        assertEquals(0, completion().code)
        assertArrayEquals(extra, gimbal.firmware[1])
    }

    @Test
    fun aFileThatDoesNotAddUpFailsWith224BeforeAnyStep() {
        val gimbal = StandInGimbal()
        val link = connected(gimbal)

        link.startFmgUpgradeSteps(7, byteArrayOf(1, 9, 0, 0, 0, 1), false, 247, false)

        assertEquals(224, completion().code)
        assertEquals(false, PtzDataPacket.CMD_UPDATE_RESET in gimbal.commands)
    }
}
