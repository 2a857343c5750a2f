/*
 * Maps the wire numbers 0 and 1 to BTPeripheralType for Wire protobuf encoding, with ALL as the
 * proto3 default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class BTPeripheralType(override val value: Int) : WireEnum {
    ALL(0),
    REMOTE_CONTROLLER(1);

    companion object {
        @JvmField val ADAPTER: ProtoAdapter<BTPeripheralType> = object : EnumAdapter<BTPeripheralType>(BTPeripheralType::class, Syntax.PROTO_3, ALL) {
            override fun fromValue(value: Int): BTPeripheralType? = BTPeripheralType.fromValue(value)
        }

        /**
         * Any other number gives null, which the adapter reports as an unknown enum constant.
         */
        @JvmStatic fun fromValue(value: Int): BTPeripheralType? = when (value) {
            0 -> ALL
            1 -> REMOTE_CONTROLLER
            else -> null
        }
    }
}
