package com.melsatra.camera.scheduler

import com.melsatra.camera.command.FormatStorageCmd
import com.melsatra.camera.command.GetDarkEisStatusCmd
import com.melsatra.camera.command.GetFileListCmd
import com.melsatra.camera.command.GetOptionCmd
import com.melsatra.camera.command.GetPhotoOptionCmd
import com.melsatra.fmg.command.SetFmgAppStatusCmd
import com.melsatra.fmg.command.SetFmgMidCalCmd
import com.melsatra.onecamera.OneDriver
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import insta360.messages.CardLocation
import insta360.messages.FormatStorage
import insta360.messages.GetFileList
import insta360.messages.GetOptions
import insta360.messages.GetPhotographyOptions
import insta360.messages.MediaType
import insta360.messages.OptionType
import insta360.messages.PhotographyOptionType
import standin.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class CoroutineCommandSchedulerTest {

    @Test
    fun batchRunsInOrderThroughTheDriverToTheDevice() = runBlocking {
        val camera = StandInCamera()
        val driver = OneDriver(camera)
        val scheduler = CoroutineCommandScheduler()

        val results = scheduler.scheduleDirect(driver, 0, SetFmgAppStatusCmd(1, 0), SetFmgMidCalCmd(doubleArrayOf(0.0, 0.0, 1.0)))
        val single = scheduler.scheduleDirect(driver, 0, GetDarkEisStatusCmd())

        assertEquals(listOf(1L, 2L), results)
        assertEquals(3, single)
        assertEquals(listOf("CMD_SET_APP_STATUS", "CMD_MID_CAL", "GET_DARK_EIS_STATUS"), camera.received.map { it.command })
        assertArrayEquals(byteArrayOf(1, 0, 0, 0), camera.received[0].payload)
        assertEquals(24, camera.received[1].payload.size)
    }

    @Test
    fun aDelayedBatchHoldsBackTheBatchQueuedBehindIt() = runBlocking {
        val camera = StandInCamera()
        val driver = OneDriver(camera)
        val scheduler = CoroutineCommandScheduler()

        val slow = async { scheduler.scheduleDirect(driver, 200, GetDarkEisStatusCmd()) }
        delay(50)
        scheduler.scheduleDirectSync(driver, 0, SetFmgAppStatusCmd(0, 1))
        slow.await()
        delay(100)

        assertEquals(listOf("GET_DARK_EIS_STATUS", "CMD_SET_APP_STATUS"), camera.received.map { it.command })
    }

    @Test
    fun fileListAndFormatRequestsReachTheCameraAsWireMessages() = runBlocking {
        val camera = StandInCamera()
        val request = GetFileList(media_type = MediaType.PHOTO, limit = 20)

        CoroutineCommandScheduler().scheduleDirect(OneDriver(camera), 0,
            GetFileListCmd(request), FormatStorageCmd(FormatStorage(CardLocation.STOR_CL_CAMERA_SD)))

        assertEquals(listOf("GetFileList", "FormatStorage"), camera.received.map { it.command })
        assertEquals(MediaType.PHOTO, GetFileList.ADAPTER.decode(camera.received[0].payload).media_type)
        assertEquals(CardLocation.STOR_CL_CAMERA_SD, FormatStorage.ADAPTER.decode(camera.received[1].payload).location)
    }

    @Test
    fun optionReadsAskForTheNamedOptionsOrEveryOption() = runBlocking {
        val camera = StandInCamera()

        CoroutineCommandScheduler().scheduleDirect(OneDriver(camera), 0,
            GetOptionCmd(listOf(OptionType.BATTERY_INFO, OptionType.STORAGE_STATE)), GetOptionCmd(null),
            GetPhotoOptionCmd(2, listOf(PhotographyOptionType.BRIGHTNESS)))

        assertEquals(listOf("GetOptions", "GetOptions", "GetPhotographyOptions"), camera.received.map { it.command })
        assertEquals(listOf(OptionType.BATTERY_INFO, OptionType.STORAGE_STATE),
            GetOptions.ADAPTER.decode(camera.received[0].payload).option_types)
        val all = GetOptions.ADAPTER.decode(camera.received[1].payload).option_types
        assertEquals(OptionType.values().size - 2, all.size)
        assertEquals(false, OptionType.OPTION_UNKNOWN in all || OptionType.OPTIONS_NUM in all)
        val photo = GetPhotographyOptions.ADAPTER.decode(camera.received[2].payload)
        assertEquals(2, photo.function_mode.value)
        assertEquals(listOf(PhotographyOptionType.BRIGHTNESS), photo.option_types)
    }
}
