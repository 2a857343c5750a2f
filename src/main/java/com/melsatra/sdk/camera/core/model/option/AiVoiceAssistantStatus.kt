/*
 * Maps native AI feature items into a voice-assistant status. fromNative picks the voice entry and
 * converts its switch, state, error code and MAC address. The MAC is formatted only when it is
 * exactly six bytes long.
 */
package com.melsatra.sdk.camera.core.model.option

import insta360.messages.AiFeatureStatusItem
import insta360.messages.AiFeatureSwtich
import insta360.messages.AiFeatureType
import okio.ByteString
import java.util.Locale

data class AiVoiceAssistantStatus internal constructor(
    val enabled: Boolean,
    val state: AiVoiceAssistantState,
    val errorCode: Int,
    val boundBtMac: String?,
) {

    companion object {

        private const val MAC_BYTE_SIZE = 6

        // Formats the raw MAC bytes as upper-case hex pairs separated by ':'
        private fun formatMac(macAddress: ByteString): String? {
            // Any other length, such as an empty ByteString, yields null, so boundBtMac is null.
            if (macAddress.size != MAC_BYTE_SIZE) {
                return null
            }

            return macAddress.toByteArray().joinToString(":") {
                (it.toInt() and 0xff).toString(16).uppercase(Locale.ROOT).padStart(2, '0')
            }
        }

        internal fun fromNative(list: List<AiFeatureStatusItem>): AiVoiceAssistantStatus? {
            // The first voice item wins, and if there is none, the whole result is null.
            return list.find {
                it.feature_type == AiFeatureType.AI_FEATURE_TYPE_VOICE
            }?.let { item ->
                AiVoiceAssistantStatus(
                    item.swtich_state == AiFeatureSwtich.AI_FEATURE_ENABLE,
                    AiVoiceAssistantState.nativeOf(item.feature_state.value),
                    item.error_code.value,
                    formatMac(item.mac_address)
                )
            }
        }
    }
}
