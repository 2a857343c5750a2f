/*
 * Lists device kinds identified by an iBeacon major value, as a proto3 Wire enum. ADAPTER writes
 * each constant's value and reads numbers back through fromValue, which accepts only the thirteen
 * listed numbers.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class IBeaconMajorKind(
    override val value: Int
) : WireEnum {
    IBEACON_MAJOR_UNSPECIFIED(0),
    IBEACON_MAJOR_FLOW(1),
    /**
     * Shares value 1 with IBEACON_MAJOR_FLOW, so encoding this constant writes 1, and decoding
     * that 1 yields IBEACON_MAJOR_FLOW instead.
     */
    IBEACON_MAJOR_FLOW_PRO(1),
    IBEACON_MAJOR_FLOW_2_SE_PRO(17),
    IBEACON_MAJOR_X_PANO_X4(2),
    IBEACON_MAJOR_X_PANO_X5(18),
    IBEACON_MAJOR_X_PANO_X4_AIR(34),
    IBEACON_MAJOR_X_PANO_C9(50),
    IBEACON_MAJOR_GO_3S(3),
    IBEACON_MAJOR_GO_ULTRA(19),
    IBEACON_MAJOR_ACE_PRO_2(4),
    IBEACON_MAJOR_ACE_PRO_3(20),
    IBEACON_MAJOR_Z_03(5),
    IBEACON_MAJOR_Z_05(21);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<IBeaconMajorKind> = object : EnumAdapter<IBeaconMajorKind>(
            IBeaconMajorKind::class,
            Syntax.PROTO_3,
            IBEACON_MAJOR_UNSPECIFIED
        ) {
            override fun fromValue(`value`: Int): IBeaconMajorKind? = IBeaconMajorKind.fromValue(value)
        }

        @JvmStatic
        fun fromValue(`value`: Int): IBeaconMajorKind? = when (value) {
            0 -> IBEACON_MAJOR_UNSPECIFIED
            // Only one constant can answer for 1, and this branch returns IBEACON_MAJOR_FLOW, so
            // no number maps to IBEACON_MAJOR_FLOW_PRO.
            1 -> IBEACON_MAJOR_FLOW
            2 -> IBEACON_MAJOR_X_PANO_X4
            3 -> IBEACON_MAJOR_GO_3S
            4 -> IBEACON_MAJOR_ACE_PRO_2
            5 -> IBEACON_MAJOR_Z_03
            17 -> IBEACON_MAJOR_FLOW_2_SE_PRO
            18 -> IBEACON_MAJOR_X_PANO_X5
            19 -> IBEACON_MAJOR_GO_ULTRA
            20 -> IBEACON_MAJOR_ACE_PRO_3
            21 -> IBEACON_MAJOR_Z_05
            34 -> IBEACON_MAJOR_X_PANO_X4_AIR
            // Numbers that fall between the listed ones, such as 6 or 33, reach the else branch
            // below and return null.
            50 -> IBEACON_MAJOR_X_PANO_C9
            else -> null
        }
    }
}
