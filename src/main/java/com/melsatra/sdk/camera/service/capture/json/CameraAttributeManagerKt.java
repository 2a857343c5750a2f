/*
 * Creates a CameraAttributeManager from catalog and proto JSON strings: it rejects null for all
 * three arguments and returns the implementation companion's result unchanged.
 */
package com.melsatra.sdk.camera.service.capture.json;

/**
 * Public entry-point for creating a [CameraAttributeManager] from JSON strings.
 */
public final class CameraAttributeManagerKt {
    public static final Object fromJsonStrings(final CameraAttributeManager.Companion companion, final String catalogJson, final String protoJson) {
        companion.getClass();
        catalogJson.getClass();
        protoJson.getClass();
        return CameraAttributeManagerImpl.Companion.fromJsonStrings_gIAlu_s(catalogJson, protoJson);
    }
}
