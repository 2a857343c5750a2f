/*
 * Maps the wire integers 0 and 1 to RAW and ADTS so Wire can read and write this proto3 enum; the
 * adapter defers to fromValue, and RAW is the identity value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class AACBSType(
    override val value: Int
) : WireEnum {
    RAW(0),
    ADTS(1);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<AACBSType> = object : EnumAdapter<AACBSType>(
            AACBSType::class, 
            Syntax.PROTO_3, 
            RAW
        ) {
            override fun fromValue(value: Int) = AACBSType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): AACBSType? = when(value) {
            0 -> RAW
            1 -> ADTS
            else -> null
        }
    }
}
