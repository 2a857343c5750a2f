// Stand-in for the camera SDK's missing base of the gimbal request payloads (outside code no registry serves):
// each request names its command and packs its fixed binary layout.
package com.melsatra.fmg.fmgparser.ptz.msg.req;

public abstract class PtzDataReqMessage {

    public abstract String name();

    public abstract byte[] packData();
}
