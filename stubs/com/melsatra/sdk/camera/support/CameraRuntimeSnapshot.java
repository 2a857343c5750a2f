// Stand-in for the camera SDK's CameraRuntimeSnapshot (the SDK core that builds it is in no file): what the camera
// last reported of its lens offsets; only the members CameraRuntimeSnapshotKt reads. Its other readers (the kept-out
// CaptureSupportConfigFactory and support/device configs) also read the camera type, function mode and sensor.
package com.melsatra.sdk.camera.support;

public final class CameraRuntimeSnapshot {
    private final String mediaOffsetV1;
    private final String mediaOffsetV3;
    private final String mediaOffsetV6;

    public CameraRuntimeSnapshot(String mediaOffsetV1, String mediaOffsetV3, String mediaOffsetV6) {
        this.mediaOffsetV1 = mediaOffsetV1;
        this.mediaOffsetV3 = mediaOffsetV3;
        this.mediaOffsetV6 = mediaOffsetV6;
    }

    public String getMediaOffsetV1() {
        return mediaOffsetV1;
    }

    public String getMediaOffsetV3() {
        return mediaOffsetV3;
    }

    public String getMediaOffsetV6() {
        return mediaOffsetV6;
    }
}
