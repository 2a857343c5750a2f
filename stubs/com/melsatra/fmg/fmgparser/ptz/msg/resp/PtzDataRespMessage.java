// Stand-in for the camera SDK's missing base of the gimbal response payloads (outside code no registry serves):
// each response names its command and reads its fields from the payload bytes.
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

public abstract class PtzDataRespMessage {

    public abstract String name();

    public abstract void unpack(byte[] data);
}
