package com.melsatra.sdk.camera.core.model.option

/**
 * State of the camera's AI voice assistant; nativeValue is the number of insta360.messages.AiFeatureState.
 */
enum class AiVoiceAssistantState(val nativeValue: Int) {
    IDLE(0),
    UNKNOWN(-1);

    companion object {
        /** A state number the SDK doesn't know reads as UNKNOWN. */
        fun nativeOf(value: Int): AiVoiceAssistantState = entries.find { it.nativeValue == value } ?: UNKNOWN
    }
}
