/*
 * Collects transport events from a flow and hands each one to the device's handleTransportEvent in
 * a new coroutine launched on the device context's scope.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.camera.core.event.TransportEvent
import com.melsatra.sdk.common.log.Logger
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class TransportEventCollector(private val device: DeviceCoreImpl) : FlowCollector<TransportEvent> {

  override suspend fun emit(value: TransportEvent) {
    Logger.i("DeviceCoreImpl", "start handle $value")
    // emit returns as soon as the coroutine is launched, so the "end handle" log only marks the
    // dispatch, and handling of consecutive events can overlap.
    device.context.scope.launch {
      device.handleTransportEvent(value)
    }
    Logger.i("DeviceCoreImpl", "end handle $value")
  }
}
