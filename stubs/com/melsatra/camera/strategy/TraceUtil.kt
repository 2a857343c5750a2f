// Stand-in for the camera SDK's missing com.melsatra.camera.strategy.TraceUtil (outside code no registry serves):
// whether the SDK writes its byte-level trace logs; off unless a run turns it on.
package com.melsatra.camera.strategy

object TraceUtil {
    @JvmField
    var TRACE = false
}
