/*
 * Lists the feature kinds as a proto3 enum numbered 0 through 4, and converts between numbers and
 * constants through the ADAPTER, which hands each lookup to fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class FeatureType(override val value: Int) : WireEnum {
    /**
     * Number 0 is the adapter's identity value, the one an absent field decodes to.
     */
    FEATURE_TYPE_UNKNOWN(0),
    /**
     * The constants use mixed casing, and lookups by name are case-sensitive, so callers must use
     * these exact spellings.
     */
    Feature_Type_GPS_ASSISTANT(1),
    /**
     * 不限期使用免费剪辑功能
     */
    Feature_Type_NO_OVERDUE_EDITING(2),
    Feature_Type_AI_PHOTO_PS(3),
    Feature_Type_AI_VOICE_ASSISTANT(4),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FeatureType> = object : EnumAdapter<FeatureType>(
            FeatureType::class,
            Syntax.PROTO_3,
            FEATURE_TYPE_UNKNOWN
        ) {
            override fun fromValue(value: Int): FeatureType? = FeatureType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): FeatureType? = when (value) {
            0 -> FEATURE_TYPE_UNKNOWN
            1 -> Feature_Type_GPS_ASSISTANT
            2 -> Feature_Type_NO_OVERDUE_EDITING
            3 -> Feature_Type_AI_PHOTO_PS
            4 -> Feature_Type_AI_VOICE_ASSISTANT
            else -> null
        }
    }
}
