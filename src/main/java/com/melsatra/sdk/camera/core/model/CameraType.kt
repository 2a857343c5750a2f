package com.melsatra.sdk.camera.core.model

/**
 * The camera models. type is the model name the camera reports as its CAMERA_TYPE option, simpleName the part of
 * it that its BLE name carries.
 */
enum class CameraType(val simpleName: String) {
    UNKNOWN(""),
    ONE_X("ONE X"),
    ONE_X2("ONE X2"),
    ONE_R("ONE RS"),
    X3("X3"),
    X4("X4"),
    X4_AIR("X4 Air"),
    X5("X5"),
    X6("X6"),
    ACE("Ace"),
    ACE_PRO("Ace Pro"),
    ACE_PRO_2("Ace Pro 2"),
    GO_2("GO 2"),
    GO_ULTRA("GO Ultra"),
    SPHERE("Sphere"),
    NANO_S("Nano S");

    val type: String get() = if (this == UNKNOWN) "" else "Insta360 $simpleName"

    companion object {
        /** The model of a reported type name; a name no model has is UNKNOWN. */
        @JvmStatic
        fun getForType(type: String?): CameraType = entries.firstOrNull { it != UNKNOWN && it.type == type } ?: UNKNOWN
    }
}
