package com.renvaren.dmdplayground.devices.remote.obd;

import com.renvaren.dmdplayground.devices.remote.obd.transport.DongleTransport;

/**
 * Classifies a scanned Bluetooth device from its name and class bits alone.
 *
 * Confidence only RANKS candidates — it is NEVER a gate. {@link #isRecognised}
 * is always true. Also exposes the shared display-name / ordering helpers for
 * the picker.
 */
public abstract class ObdClassifier {

    /** Device class, ordered best-first — drives both the picker order and {@link #ordinalOf}. */
    public enum DeviceClass {
        /** Name looks like an OBD dongle. */
        LIKELY_OBD,
        /** Nothing else matched. */
        OTHER,
        /** Audio device by its class bits. */
        AUDIO,
        /** BLE-only device. */
        LE_ONLY,
        /** Wearable — watches, fitness bands. */
        WEARABLE,
        /** Phone. Deprioritised, never excluded. */
        PHONE,
        /** Computer or any other recognised kind. Deprioritised, never excluded. */
        COMPUTER,
    }

    /**
     * Classify a device. An OBD-like name wins; then the transport's device
     * kind; then BLE-only devices; then audio devices; everything else is OTHER.
     */
    public static DeviceClass classifyDevice(int deviceClassRaw, String deviceName, boolean bleOnly) {
        // An OBD-like name is checked before the class bits, so a dongle whose class bits mark it
        // as a phone or computer still ranks first.
        if (DongleTransport.looksLikeObd(deviceName)) return DeviceClass.LIKELY_OBD;
        DongleTransport.DongleKind kind = DongleTransport.kindOf(deviceClassRaw, deviceName);
        // A null kind falls through to the BLE-only and audio checks.
        if (kind != null) {
            switch (kind) {
                case WEARABLE:     return DeviceClass.WEARABLE;
                case PHONE:        return DeviceClass.PHONE;
                // Any other kind ranks last.
                default:           return DeviceClass.COMPUTER;
            }
        }
        if (bleOnly) return DeviceClass.LE_ONLY;
        // A negative raw class skips the audio test and ends as OTHER.
        if (deviceClassRaw >= 0 && DongleTransport.isAudio(deviceClassRaw, deviceName)) {
            return DeviceClass.AUDIO;
        }
        // Everything else stays a candidate.
        return DeviceClass.OTHER;
    }

    /** Rank of a class: lower is better. */
    public static int ordinalOf(DeviceClass c) { return c.ordinal(); }

    /** Ranks rather than gates, so every candidate is recognised. */
    public static boolean isRecognised(DeviceClass c) { return true; }

    /** First non-blank of {@code name}, else {@code fallback} — the picker's label. */
    public static String firstNonBlank(String name, String fallback) {
        // Blank means null, empty or whitespace only. A non-blank name is returned as given,
        // untrimmed.
        return (name != null && !name.trim().isEmpty()) ? name : fallback;
    }
}
