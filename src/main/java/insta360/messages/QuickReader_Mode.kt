/*
 * Defines the proto3 enum of QuickReader modes and its Wire adapter. QuickReader_Mode_Vendor (0)
 * is the default, so a field holding it is not written and reads back as Vendor.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class QuickReader_Mode(
    override val value: Int
) : WireEnum {
    QuickReader_Mode_Vendor(0),
    QuickReader_Mode_MSC_Device(1),
    QuickReader_Mode_MSC_Host(2);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<QuickReader_Mode> = object : EnumAdapter<QuickReader_Mode>(
            QuickReader_Mode::class,
            Syntax.PROTO_3,
            QuickReader_Mode_Vendor
        ) {
            override fun fromValue(`value`: Int): QuickReader_Mode? = QuickReader_Mode.fromValue(value)
        }

        @JvmStatic
        fun fromValue(`value`: Int): QuickReader_Mode? = when (value) {
            0 -> QuickReader_Mode_Vendor
            1 -> QuickReader_Mode_MSC_Device
            2 -> QuickReader_Mode_MSC_Host
            else -> null
        }
    }
}
