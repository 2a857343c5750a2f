package com.melsatra.sdk.camera.api

import com.melsatra.inskmp.insble.BleManagerCore
import com.melsatra.inskmp.insble.data.BleDeviceCore
import com.melsatra.sdk.camera.api.param.gps.GpsInfo
import com.melsatra.sdk.camera.api.param.listener.BatteryListener
import com.melsatra.sdk.camera.api.param.listener.BleWakeUpListener
import com.melsatra.sdk.camera.api.param.listener.CaptureStatusListener
import com.melsatra.sdk.camera.api.param.listener.StorageStateListener
import com.melsatra.sdk.camera.core.DeviceCore
import com.melsatra.sdk.camera.core.model.CameraType
import com.melsatra.sdk.camera.core.model.ConnectType
import com.melsatra.sdk.camera.core.model.FunctionMode
import com.melsatra.sdk.camera.core.model.authorization.AuthorizationStatus
import com.melsatra.sdk.camera.core.model.capture.CameraCaptureStatus
import com.melsatra.sdk.camera.core.model.file.MediaFileType
import com.melsatra.sdk.camera.core.model.option.BatteryData
import com.melsatra.sdk.camera.core.model.option.LocalTime
import com.melsatra.sdk.camera.core.model.option.SensorMode
import com.melsatra.sdk.camera.core.model.option.StorageData
import com.melsatra.sdk.common.callback.Callback
import com.melsatra.sdk.common.exception.CameraTypeNotSupportException
import insta360.messages.CardLocation
import insta360.messages.CardState
import insta360.messages.FunctionMode as ProtoFunctionMode
import insta360.messages.SensorDevice
import insta360.messages.StorageState
import insta360.messages.SyncCaptureMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.camera.StandInCamera

/** The app's camera jobs through the SDK's public API, on a stand-in camera in radio range. */
@RunWith(RobolectricTestRunner::class)
class CameraDeviceTest {

    private val heard: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private var device: CameraDevice? = null

    @After
    fun release() {
        device?.release()
        BleManagerCore.radio = null
    }

    private fun scanned(name: String) = BleDeviceCore(null, name, -60, null, null, null, null, null)

    private suspend fun connect(camera: StandInCamera): Result<CameraDevice> {
        BleManagerCore.radio = camera
        val camDevice = CameraDevice.get(ConnectType.BLE).also { device = it }
        val done = CompletableDeferred<Result<Unit>>()
        camDevice.connectBle(scanned("Insta360 ${camera.cameraType.simpleName} Q9"), true, object : Callback<Unit> {
            override fun onSuccess(value: Unit) { done.complete(Result.success(Unit)) }
            override fun onThrowable(throwable: Throwable) { done.complete(Result.failure(throwable)) }
        })
        return withTimeout(10_000) { done.await() }.map { camDevice }
    }

    private suspend fun waitFor(count: Int) = withTimeout(10_000) { while (heard.size < count) delay(10) }

    private fun listenToCapture(device: CameraDevice) = device.capture.registerCaptureStatusListener(object : CaptureStatusListener {
        override fun onCaptureStarting(functionMode: FunctionMode) { heard.add("starting $functionMode") }
        override fun onCaptureWorking(functionMode: FunctionMode) { heard.add("working") }
        override fun onCaptureStopping(functionMode: FunctionMode) { heard.add("stopping") }
        override fun onCaptureFinish(functionMode: FunctionMode, filePaths: List<String>) { heard.add("finished $filePaths") }
        override fun onCaptureError(functionMode: FunctionMode, throwable: Throwable) { heard.add("error") }
        override fun onCaptureTimeChanged(functionMode: FunctionMode, captureTime: Long) { heard.add("time $captureTime") }
        override fun onCaptureCountChanged(functionMode: FunctionMode, captureCount: Int) { heard.add("count $captureCount") }
        override fun onCaptureSubStatusChanged(functionMode: FunctionMode, subStatus: CameraCaptureStatus.SubStatus) {}
    })

    @Test
    fun connectHandshakesAndRefusesAModelWithoutConfig() = runBlocking {
        val camera = StandInCamera()
        val connected = connect(camera).getOrThrow()

        assertTrue(connected.isConnected)
        // The handshake gives the camera the app's id without waiting for its answer.
        withTimeout(5_000) { while (camera.appId.isEmpty()) delay(10) }
        connected.release()

        val other = connect(StandInCamera(cameraType = CameraType.X3))
        assertTrue("${other.exceptionOrNull()}", other.exceptionOrNull() is CameraTypeNotSupportException)
        assertFalse(device!!.isConnected)
    }

    @Test
    fun wakeUpReachesOnlyTheSleepingCameraOfThatModelAndSerial() = runBlocking {
        val camera = StandInCamera().apply { asleep = true }
        BleManagerCore.radio = camera
        assertTrue(connect(camera).isFailure)
        val wake = object : BleWakeUpListener {
            override fun onWakeUpSuccess() { heard.add("awake") }
            override fun onWakeUpError(code: Int) { heard.add("error $code") }
        }

        device!!.bleWakeUp(CameraType.X5, "000000", wake)
        device!!.bleWakeUp(CameraType.X5, camera.serialNumber.takeLast(6), wake)

        assertEquals(listOf("error ${BleManagerCore.ERROR_NO_ANSWER}", "awake"), heard.toList())
        assertTrue(connect(camera).isSuccess)
    }

    @Test
    fun statusReadsBatteryStorageFirmwareSerialAndModel() = runBlocking {
        val camera = StandInCamera(firmware = "2.1.0")
        val system = connect(camera).getOrThrow().system

        assertEquals(BatteryData(80, 100, false), system.getBatteryData().getOrThrow())
        assertEquals(listOf(StorageData(StorageData.FileLocation.SD, StorageData.State.NORMAL, 48_000_000_000L, 64_000_000_000L)),
            system.getStorageDataList().getOrThrow())
        assertEquals("2.1.0", system.getFirmwareRevision().getOrThrow())
        assertEquals(camera.serialNumber, system.getSerialNumber().getOrThrow())
        assertEquals(CameraType.X5, system.getCameraType().getOrThrow())
    }

    @Test
    fun liveBatteryAndStorageNoticesReachTheListeners() = runBlocking {
        val camera = StandInCamera()
        val system = connect(camera).getOrThrow().system
        system.registerBatteryListener(object : BatteryListener {
            override fun onBatteryLevelChange(batteryData: BatteryData) { heard.add("battery ${batteryData.level} ${batteryData.isCharging}") }
            override fun onLowBatteryWarning() { heard.add("low") }
        })
        system.registerStorageStatusListener(object : StorageStateListener {
            override fun onStorageStateListChanged(storageDataList: List<StorageData>) {
                heard.add("storage ${storageDataList.map { it.state }}")
            }
        })

        camera.setBattery(40, charging = true)
        waitFor(1)
        camera.setStorage(StorageState(card_state = CardState.STOR_CS_NOCARD, location = CardLocation.STOR_CL_CAMERA_SD))
        waitFor(2)
        camera.setBattery(5, charging = false)
        waitFor(4)

        assertEquals("battery 40 true", heard[0])
        assertEquals("storage [NO_CARD]", heard[1])
        assertEquals(setOf("low", "battery 5 false"), heard.drop(2).toSet())
    }

    @Test
    fun aDroppedLinkTellsTheDisconnectListenerAndReleaseEndsTheDevice() = runBlocking {
        val camera = StandInCamera()
        val connected = connect(camera).getOrThrow()
        connected.registerDisconnectListener { heard.add("dropped: ${it?.message}") }

        camera.powerOff()
        waitFor(1)

        assertEquals(listOf("dropped: camera powered off"), heard.toList())
        assertFalse(connected.isConnected)
        connected.release()
        assertTrue(CameraDevice.get(ConnectType.BLE) !== connected)
    }

    @Test
    fun captureModeLensAndHdrAreSetOnTheCamera() = runBlocking {
        val camera = StandInCamera()
        val capture = connect(camera).getOrThrow().capture

        capture.functionMode.setValue(FunctionMode.VIDEO_TIMELAPSE).getOrThrow()
        assertEquals(SyncCaptureMode.SYNC_MODE_TIMELAPSE_VIDEO, camera.syncMode)
        capture.functionMode.setValue(FunctionMode.VIDEO_NORMAL).getOrThrow()
        capture.hdrSwitch.setValue(true).getOrThrow()
        assertTrue(camera.hdrOf(ProtoFunctionMode.FUNCTION_MODE_NORMAL_VIDEO))
        assertEquals(true, capture.hdrSwitch.getValue().getOrThrow())
        assertTrue("a mode the camera can't be switched to is refused", capture.functionMode.setValue(FunctionMode.VIDEO_LIVE).isFailure)

        capture.lensType.setValue(SensorMode.FRONT).getOrThrow()
        assertEquals(SensorDevice.SENSOR_DEVICE_FRONT, camera.sensor)
        assertEquals(SensorMode.FRONT, capture.lensType.getValue().getOrThrow())
    }

    @Test
    fun recordingStartsReportsItsTimeAndStopsWithTheSavedVideo() = runBlocking {
        val camera = StandInCamera()
        val capture = connect(camera).getOrThrow().capture
        listenToCapture(device!!)

        capture.startCapture(null)
        assertTrue(capture.isWorking())
        camera.elapse(3)
        waitFor(3)
        capture.stopCapture(null)
        waitFor(5)

        assertEquals(listOf("starting VIDEO_NORMAL", "working", "time 3", "stopping", "finished [/DCIM/Camera01/VID_1.insv]"),
            heard.toList())
        assertFalse(capture.isWorking())
    }

    @Test
    fun aPhotoFinishesWithTheSavedImageAndAFullCardRefusesTheNext() = runBlocking {
        val camera = StandInCamera()
        val capture = connect(camera).getOrThrow().capture
        capture.functionMode.setValue(FunctionMode.PHOTO_NORMAL).getOrThrow()
        listenToCapture(device!!)

        capture.startCapture(null)
        waitFor(3)
        camera.setStorage(camera.storage.copy(card_state = CardState.STOR_CS_NOSPACE))
        assertTrue(runCatching { capture.startCapture(null) }.isFailure)
        waitFor(5)

        assertEquals(listOf("starting PHOTO_NORMAL", "working", "finished [/DCIM/Camera01/IMG_1.insp]",
            "starting PHOTO_NORMAL", "error"), heard.toList())
    }

    @Test
    fun mediaFilesListInPagesWithTheirTotal() = runBlocking {
        val camera = StandInCamera()
        val connected = connect(camera).getOrThrow()
        listenToCapture(connected)
        connected.capture.startCapture(null)
        connected.capture.stopCapture(null)
        waitFor(4)
        connected.capture.functionMode.setValue(FunctionMode.PHOTO_NORMAL).getOrThrow()
        connected.capture.startCapture(null)

        val page = connected.listMediaFiles(false, MediaFileType.VIDEO_AND_PHOTO, 1, 5)

        assertEquals(listOf("/DCIM/Camera01/IMG_2.insp") to 2, page)
    }

    @Test
    fun gpsGoesToTheCameraAsItsRecordBothWays() = runBlocking {
        val camera = StandInCamera()
        val capture = connect(camera).getOrThrow().capture

        capture.setGpsInfo(GpsInfo(-33.5, 151.25, 40.0, 1_700_000_000_123L))
        capture.camera.setGpsData(ByteArray(53) { 7 })

        val record = ByteBuffer.wrap(camera.gpsRecords[0]).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(53, camera.gpsRecords[0].size)
        assertEquals(1_700_000_000L, record.getLong())
        assertEquals(123.toShort(), record.getShort())
        assertEquals('A'.code.toByte(), record.get())
        assertEquals(33.5, record.getDouble(), 0.0)
        assertEquals('S'.code.toByte(), record.get())
        assertEquals(151.25, record.getDouble(), 0.0)
        assertEquals('E'.code.toByte(), record.get())
        assertEquals(7.toByte(), camera.gpsRecords[1][52])
    }

    @Test
    fun clockIsSetWithItsZoneInOneRequest() = runBlocking {
        val camera = StandInCamera()
        val system = connect(camera).getOrThrow().system

        system.setLocalTime(LocalTime(1_700_000_000L, 3600)).getOrThrow()

        assertEquals(1_700_000_000L, camera.localTime)
        assertEquals(3600, camera.timeZone)
    }

    @Test
    fun deletedFilesLeaveTheCameraAndOnesItLacksFailTheRequest() = runBlocking {
        val camera = StandInCamera().apply { files += listOf("/DCIM/Camera01/VID_1.insv", "/DCIM/Camera01/IMG_2.insp") }
        val connected = connect(camera).getOrThrow()

        connected.deleteFiles(listOf("/DCIM/Camera01/VID_1.insv"))
        val missing = runCatching { connected.deleteFiles(listOf("/DCIM/Camera01/IMG_2.insp", "/DCIM/Camera01/VID_9.insv")) }

        assertEquals(emptyList<String>(), camera.files.toList())
        assertEquals("not deleted: [/DCIM/Camera01/VID_9.insv]", missing.exceptionOrNull()?.message)
    }

    @Test
    fun fileInfoListsTheFilesOfTheCardAskedFor() = runBlocking {
        val camera = StandInCamera().apply { files += listOf("/DCIM/Camera01/VID_1.insv", "/DCIM/Camera01/IMG_2.insp") }
        val connected = connect(camera).getOrThrow()

        assertEquals(camera.files.toList(), connected.getFileInfoList(StorageData.FileLocation.SD).map { it.url })
        assertEquals(emptyList<String>(), connected.getFileInfoList(StorageData.FileLocation.INNER).map { it.url })
    }

    @Test
    fun formatEmptiesTheCardAndACameraWithoutOneRefuses() = runBlocking {
        val camera = StandInCamera().apply { files += "/DCIM/Camera01/VID_1.insv" }
        val connected = connect(camera).getOrThrow()

        connected.formatStorage(StorageData.FileLocation.SD)
        assertEquals(emptyList<String>(), camera.files.toList())
        assertEquals(camera.storage.total_space, camera.storage.free_space)
        camera.setStorage(camera.storage.copy(card_state = CardState.STOR_CS_NOCARD))
        assertTrue(runCatching { connected.formatStorage(StorageData.FileLocation.SD) }.isFailure)
    }

    @Test
    fun cameraWifiOpensAndCloses() = runBlocking {
        val camera = StandInCamera()
        val connected = connect(camera).getOrThrow()

        connected.openCameraWifi()
        assertTrue(camera.wifiOpen)
        connected.closeCameraWifi()
        assertFalse(camera.wifiOpen)
    }

    @Test
    fun thisPhoneIsAuthorizedUntilItCancels() = runBlocking {
        val connected = connect(StandInCamera()).getOrThrow()

        assertEquals(AuthorizationStatus.AUTHORIZED, connected.checkAuthorization())
        connected.cancelAuthorization()
        assertEquals(AuthorizationStatus.UNAUTHORIZED, connected.checkAuthorization())
    }

    @Test
    fun gyroCalibratesOnlyWhileTheCameraIsNotCapturing() = runBlocking {
        val camera = StandInCamera()
        val connected = connect(camera).getOrThrow()

        connected.calibrateGyro()
        connected.capture.startCapture(null)

        assertTrue(runCatching { connected.calibrateGyro() }.isFailure)
        assertEquals(1, camera.gyroCalibrations)
    }
}
