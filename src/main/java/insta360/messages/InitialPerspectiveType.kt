/*
 * Encodes a three-state flag for an initial perspective as a proto3 Wire enum, keeping UNKNOWN at
 * 0 apart from an explicit NO at 1.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class InitialPerspectiveType(
    override val value: Int
) : WireEnum {
    INITIAL_PERSPECTIVE_UNKNOWN(0),
    INITIAL_PERSPECTIVE_NO(1),
    INITIAL_PERSPECTIVE_YES(2);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<InitialPerspectiveType> = object : EnumAdapter<InitialPerspectiveType>(
            InitialPerspectiveType::class,
            Syntax.PROTO_3,
            INITIAL_PERSPECTIVE_UNKNOWN
        ) {
            override fun fromValue(`value`: Int): InitialPerspectiveType? = InitialPerspectiveType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(`value`: Int): InitialPerspectiveType? = when (value) {
            0 -> INITIAL_PERSPECTIVE_UNKNOWN
            1 -> INITIAL_PERSPECTIVE_NO
            2 -> INITIAL_PERSPECTIVE_YES
            else -> null
        }
    }
}
