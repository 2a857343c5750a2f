/*
 * Routes each event reported by the transport layer into the device core. Connection events decide
 * whether the connected camera type is supported and settle the one-shot connectCallback. Scan
 * events filter BLE devices by name, collect them and report them to bleScanCallback. Reply events
 * find their pending Callback in callbackMap by request id under callbackMutex. Status events such
 * as battery, storage, temperature, live stream and authorization become DeviceEvent values
 * emitted on context.events. Both connectCallback and bleScanCallback are set to null right after
 * they are invoked, so a later event in the same phase notifies nothing.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.camera.config.ICameraConfig
import com.melsatra.sdk.camera.core.event.DeviceEvent
import com.melsatra.sdk.camera.core.event.TransportEvent
import com.melsatra.sdk.camera.core.model.ConnectType
import com.melsatra.sdk.camera.core.model.option.SensorMode
import com.melsatra.sdk.camera.service.preview.PreviewStatus
import com.melsatra.sdk.common.callback.Callback
import com.melsatra.sdk.common.exception.CameraOptionFetchException
import com.melsatra.sdk.common.exception.CameraTypeGetFailedException
import com.melsatra.sdk.common.exception.CameraTypeNotSupportException
import com.melsatra.sdk.common.log.Logger
import insta360.messages.OptionType
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 处理传输层上报的 [TransportEvent]。
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun DeviceCoreImpl.handleTransportEvent(event: TransportEvent) {
    // The trailing else branch ignores every event type not listed here, so a new TransportEvent
    // subtype does nothing until a branch is added.
    when (event) {
        is TransportEvent.ConnectionEvent.Connected -> {
            val timeMs = 30_000L
            // 等待连接稳定（最长 30 秒），之后识别相机型号
            withTimeoutOrNull(timeMs) { awaitConnectionStable() }
            // withTimeoutOrNull returns null when the 30,000 ms wait runs out instead of throwing,
            // so type detection runs whether or not the connection became stable in time.
            getCameraType()
                .onSuccess { type ->
                    if (ICameraConfig.supportCameraType().contains(type)) {
                        // The config is stored before anything else on the success path, and the
                        // low-power check below reads it back from context.
                        context.cameraConfig = ICameraConfig.createCameraConfig(type, connectType)
                        captureDelegate.syncCaptureStatus()
                        context.transport.setAppid(createAppId())
                        // This flag is what the Disconnected branch checks: true means a drop
                        // after a finished connect, false means a drop while connecting.
                        _isConnected = true
                        val cameraConfig = context.cameraConfig
                        // Low-power keep-alive starts only when the config allows it and the link
                        // is WIFI or WIFI_AWARE; BLE links never start it.
                        if (cameraConfig != null && cameraConfig.supportLowPowerMode() &&
                            (connectType == ConnectType.WIFI || connectType == ConnectType.WIFI_AWARE)
                        ) {
                            // The keep-alive is launched in context.scope so this handler carries
                            // on to the callback and the battery task without waiting for it.
                            context.scope.launch { startLowPowerModeKeepAlive() }
                        }
                        // connectCallback is invoked once and then set to null, so a second
                        // Connected event cannot report success twice.
                        connectCallback?.onSuccess(Unit)
                        connectCallback = null
                        startBatteryCheckTask()
                    } else {
                        // For an unsupported type the link is dropped and the caller gets
                        // CameraTypeNotSupportException carrying the raw type value; no config is
                        // stored.
                        disconnect()
                        _isConnected = false
                        connectCallback?.onThrowable(CameraTypeNotSupportException(type.type))
                        connectCallback = null
                    }
                }
                .onFailure {
                    // When the type query itself fails, the aware DNS registration is removed
                    // before disconnecting and the caller gets CameraTypeGetFailedException.
                    unregisterAwareDnsIfNeeded()
                    disconnect()
                    _isConnected = false
                    connectCallback?.onThrowable(CameraTypeGetFailedException())
                    connectCallback = null
                }
        }

        is TransportEvent.ConnectionEvent.Disconnected -> {
            unregisterAwareDnsIfNeeded()
            // The config is cleared on every disconnect, so code that checks
            // context.cameraConfig?.supportInnerStorage() sees null and skips its work until the
            // next Connected.
            context.cameraConfig = null
            // After a successful connect, listeners get a DisconnectedEvent. A drop during setup
            // fails connectCallback with CameraOptionFetchException, whose message is empty when
            // the event has no throwable.
            if (_isConnected) {
                val disconnectEvent = DeviceEvent.DisconnectedEvent(
                    event.connectType,
                    event.throwable
                )
                context.events.emit(disconnectEvent)
            } else {
                connectCallback?.onThrowable(
                    CameraOptionFetchException(
                        event.throwable?.message ?: ""
                    )
                )
                connectCallback = null
            }
            _isConnected = false
            // The battery job is cancelled and set to null here, and Connected starts it again
            // through startBatteryCheckTask.
            batteryCheckJob?.cancel()
            batteryCheckJob = null
        }

        is TransportEvent.ConnectionEvent.Failed -> {
            // Failed clears the connect flag and the pending callback but, unlike Disconnected,
            // leaves cameraConfig and batteryCheckJob unchanged.
            unregisterAwareDnsIfNeeded()
            _isConnected = false
            connectCallback?.onThrowable(event.throwable)
            connectCallback = null
        }

        is TransportEvent.ScanEvent.Started -> {
            bleScanCallback?.onStarted()
        }

        is TransportEvent.ScanEvent.Scanning -> {
            // A device is kept only if its advertised name contains the simpleName of some
            // supported camera type; devices with no name are dropped.
            val name = event.bleDevice.name
            if (name != null && ICameraConfig.supportCameraType()
                    .any { c -> name.contains(c.simpleName) }
            ) {
                // Matching devices are appended and also reported one by one through onScanning.
                bleDeviceList.add(event.bleDevice)
                bleScanCallback?.onScanning(event.bleDevice)
            }
        }

        is TransportEvent.ScanEvent.Finished -> {
            // Finished hands over everything gathered in bleDeviceList; the list is not cleared in
            // this branch.
            bleScanCallback?.onFinished(bleDeviceList)
            bleScanCallback = null
        }

        is TransportEvent.ScanEvent.Failed -> {
            bleScanCallback?.onError(event.throwable)
            bleScanCallback = null
        }

        is TransportEvent.SwitchWifiChannelEvent.Success -> {
            // Each reply removes its callback from callbackMap while holding callbackMutex, so one
            // request id is completed at most once and a repeated reply finds nothing. The
            // callback then runs after the lock is released. The safe cast yields null for a
            // non-Callback entry, and the reply is then dropped.
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            callback?.onSuccess(Unit)
        }

        is TransportEvent.SwitchWifiChannelEvent.Failed -> {
            // Failure replies also remove the entry under the lock and pass the transport
            // throwable through unchanged.
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.BatteryLowEvent -> {
            // On low battery, a BATTERY_INFO option fetch runs first, then BatteryLowEvent is
            // emitted, then onBatteryUpdate runs.
            optionDelegate.fetchOptions(
                listOf(
                    OptionType.BATTERY_INFO
                )
            )
            context.events.emit(DeviceEvent.BatteryLowEvent)
            onBatteryUpdate()
        }

        is TransportEvent.BatteryUpdateEvent,
        is TransportEvent.ChargeBoxConnectStatusUpdateEvent,
        is TransportEvent.ChargeBoxBatteryUpdateEvent -> {
            // These three events only trigger onBatteryUpdate; their payloads are not read here.
            onBatteryUpdate()
        }

        is TransportEvent.MainStorageChangedEvent -> {
            applyMainStorageChanged(event.location)
        }

        is TransportEvent.CameraCaptureStatusNotifyEvent -> {
            // Storage is re-read only when the current config reports inner storage; a null config
            // gives null and nothing is emitted.
            val storageResult =
                if (context.cameraConfig?.supportInnerStorage() == true) {
                    optionDelegate.fetchStorageDataList()
                } else {
                    null
                }
            if (storageResult?.isSuccess == true) {
                // tryEmit does not suspend, unlike the emit calls elsewhere in this handler, and
                // its Boolean result is ignored.
                context.events.tryEmit(DeviceEvent.StorageUpdateEvent(storageResult.getOrThrow()))
            }
        }

        is TransportEvent.TemperatureEvent -> {
            context.events.emit(DeviceEvent.TemperatureEvent(event.tempState))
        }

        is TransportEvent.GetSensorModeEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            // The raw sensor device value is converted through SensorMode.nativeOf before it is
            // delivered to the caller.
            callback?.onSuccess(SensorMode.nativeOf(event.sensorDevice.value))
        }

        is TransportEvent.GetSensorModeEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.SetSensorModeEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            callback?.onSuccess(Unit)
        }

        is TransportEvent.SetSensorModeEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.GetMediaFileListEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            // The URI and count are sent as a single Pair through Callback<Any>, so the receiver
            // must cast the value back to the matching Pair type.
            callback?.onSuccess(Pair(event.uri, event.count))
        }

        is TransportEvent.GetMediaFileListEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.DeleteMediaFileListEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            callback?.onSuccess(Unit)
        }

        is TransportEvent.DeleteMediaFileListEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.GetCameraFileListEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            // As with the media list, the file path and version arrive together as a Pair.
            callback?.onSuccess(Pair(event.filePath, event.version))
        }

        is TransportEvent.GetCameraFileListEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.ResetCameraWiFiEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            callback?.onSuccess(Unit)
        }

        is TransportEvent.ResetCameraWiFiEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.OpenCameraWiFiEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            callback?.onSuccess(Unit)
        }

        is TransportEvent.OpenCameraWiFiEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.CloseCameraWiFiEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            callback?.onSuccess(Unit)
        }

        is TransportEvent.CloseCameraWiFiEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.SetWifiModeEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            callback?.onSuccess(Unit)
        }

        is TransportEvent.SetWifiModeEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.PackCameraLogFileEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            // The packed log file path is the success value of this callback.
            callback?.onSuccess(event.filePath)
        }

        is TransportEvent.PackCameraLogFileEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.CalibrateGyroEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            callback?.onSuccess(Unit)
        }

        is TransportEvent.CalibrateGyroEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.LiveViewBeginRotateEvent -> {
            // The posture update is passed through unchanged inside a DeviceEvent.
            context.events.emit(DeviceEvent.LiveViewBeginRotateEvent(event.cameraPostureUpdate))
        }

        is TransportEvent.SetLockScreenStateEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            callback?.onSuccess(Unit)
        }

        is TransportEvent.SetLockScreenStateEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.EraseSdCardEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            callback?.onSuccess(Unit)
        }

        is TransportEvent.EraseSdCardEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.FormatStorageEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            callback?.onSuccess(Unit)
        }

        is TransportEvent.FormatStorageEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.SetMainStorageEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            callback?.onSuccess(Unit)
        }

        is TransportEvent.SetMainStorageEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.LiveStreamEvent.Success -> {
            // Live stream replies map to preview states: Success gives OPENED, while Failed and
            // Stopped both give IDLE.
            context.events.emit(
                DeviceEvent.LiveStreamEvent(
                    PreviewStatus.OPENED
                )
            )
        }

        is TransportEvent.LiveStreamEvent.Failed -> {
            context.events.emit(
                DeviceEvent.LiveStreamEvent(
                    PreviewStatus.IDLE
                )
            )
        }

        is TransportEvent.LiveStreamEvent.Stopped -> {
            context.events.emit(DeviceEvent.LiveStreamEvent(PreviewStatus.IDLE))
        }

        is TransportEvent.LiveStreamEvent.ParamsUpdate -> {
            // The window crop is cached only when it is present, while the half-window crop is
            // passed on even when it is null. The emitted event carries the possibly-null
            // windowCropInfo together with PARAMS_CHANGED.
            event.windowCropInfo?.let {
                optionDelegate.updateOptionCache(OptionType.WINDOW_CROP_INFO, it)
            }
            optionDelegate.updateHalfWindowCropInfo(event.halfWindowCropInfo)
            context.events.emit(
                DeviceEvent.LiveStreamEvent(
                    PreviewStatus.PARAMS_CHANGED,
                    event.windowCropInfo
                )
            )
        }

        is TransportEvent.GetFileInfoEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            // The file info list is the success value as it arrived.
            callback?.onSuccess(event.fileInfoList)
        }

        is TransportEvent.GetFileInfoEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.CheckAuthorizationEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            // The authorization status goes to the caller as the success value.
            callback?.onSuccess(event.status)
        }

        is TransportEvent.CheckAuthorizationEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.AuthorizationCommandEvent.Success -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as? Callback<Any> }
            callback?.onSuccess(Unit)
        }

        is TransportEvent.AuthorizationCommandEvent.Failed -> {
            val callback = callbackMutex.withLock { callbackMap.remove(event.requestId) as Callback<*>? }
            callback?.onThrowable(event.throwable)
        }

        is TransportEvent.NotifyAuthorizationEvent -> {
            // Authorization results that the camera reports on its own are logged and then
            // emitted, since no request id links them to a pending callback.
            Logger.i(
                "DeviceCoreImpl",
                "notify authorization: operationType=${event.operationType}  result=${event.result}"
            )
            context.events.emit(
                DeviceEvent.AuthorizationResultEvent(
                    event.operationType,
                    event.result
                )
            )
        }

        // Full and Update both re-read the storage list and emit it only on success. Unlike the
        // capture-status branch, there is no supportInnerStorage check here.
        TransportEvent.StorageEvent.Full, TransportEvent.StorageEvent.Update -> {
            val sr = optionDelegate.fetchStorageDataList()
            if (sr.isSuccess) {
                context.events.tryEmit(DeviceEvent.StorageUpdateEvent(sr.getOrThrow()))
            }
        }

        else -> {
        }
    }
}
