/*
 * Lists feature codes that an iBeacon signal can carry, as a proto3 Wire enum. ADAPTER writes each
 * constant by its value and reads numbers back through the companion fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class IBeaconFeatureCode(
    override val value: Int
) : WireEnum {
    IBEACON_FEATURE_UNSPECIFIED(0),
    IBEACON_FEATURE_FAST_TRANSFER(1),
    IBEACON_FEATURE_NEW_MATERIAL_REMINDER(2),
    IBEACON_FEATURE_GENERAL_WAKEUP(3),
    IBEACON_FEATURE_AI_VOICE_WAKEUP(4),
    IBEACON_FEATURE_AI_PHOTO_EDITING_WAKEUP(5),
    IBEACON_FEATURE_OVERDUE_EDITING_WAKEUP(6);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<IBeaconFeatureCode> = object : EnumAdapter<IBeaconFeatureCode>(
            IBeaconFeatureCode::class,
            Syntax.PROTO_3,
            IBEACON_FEATURE_UNSPECIFIED
        ) {
            // Decoding goes through the same lookup that Java callers use, so any number outside 0
            // to 6 yields null here rather than a constant.
            override fun fromValue(`value`: Int): IBeaconFeatureCode? = IBeaconFeatureCode.fromValue(value)
        }

        @JvmStatic
        fun fromValue(`value`: Int): IBeaconFeatureCode? = when (value) {
            0 -> IBEACON_FEATURE_UNSPECIFIED
            1 -> IBEACON_FEATURE_FAST_TRANSFER
            2 -> IBEACON_FEATURE_NEW_MATERIAL_REMINDER
            3 -> IBEACON_FEATURE_GENERAL_WAKEUP
            4 -> IBEACON_FEATURE_AI_VOICE_WAKEUP
            5 -> IBEACON_FEATURE_AI_PHOTO_EDITING_WAKEUP
            6 -> IBEACON_FEATURE_OVERDUE_EDITING_WAKEUP
            else -> null
        }
    }
}
