// Stand-in for the camera SDK's missing com.melsatra.sdk.camera.core.event.TransportEvent (outside code no registry
// serves): what the camera link reports. Only the events that the code in the build reads are here: the camera's
// notices that a recording or a timelapse stopped, with the video it saved.
package com.melsatra.sdk.camera.core.event

import insta360.messages.Video

sealed class TransportEvent {
    data class RecordVideoEvent(val video: Video?) : TransportEvent()
    data class TimelapseEvent(val video: Video?) : TransportEvent()
}
