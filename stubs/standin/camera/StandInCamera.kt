// Stand-in for a camera and its gimbal (devices): the far end of OneDriver's link. It takes every request frame in
// the order sent, so a run can see what the SDK's commands put on the wire.
package standin.camera

import com.melsatra.onecamera.OneDriver

class StandInCamera : OneDriver.Link {

    class Frame(val sequence: Int, val command: String, val payload: ByteArray)

    val received: MutableList<Frame> = java.util.Collections.synchronizedList(mutableListOf())

    override fun send(sequence: Int, command: String, payload: ByteArray) {
        received.add(Frame(sequence, command, payload))
    }
}
