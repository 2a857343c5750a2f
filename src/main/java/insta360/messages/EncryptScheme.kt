/*
 * Defines the proto3 enum of encryption schemes and its Wire adapter. The adapter and the static
 * fromValue share one lookup table, and ENCRYPT_SCHEME_UNKNOWN (0) is the identity default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class EncryptScheme(
    override val value: Int,
) : WireEnum {
    ENCRYPT_SCHEME_UNKNOWN(0),
    ENCRYPT_SCHEME_NONE(1),
    ENCRYPT_SCHEME_XOR(2),
    ENCRYPT_SCHEME_AES_GCM_128(3),
    ;

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<EncryptScheme> = object :
                EnumAdapter<EncryptScheme>(
                EncryptScheme::class,
                Syntax.PROTO_3,
                ENCRYPT_SCHEME_UNKNOWN
                ) {
            override fun fromValue(`value`: kotlin.Int): EncryptScheme? =
                EncryptScheme.fromValue(value)
        }

        /**
         * The wire number, not the ordinal, picks the constant. Any integer outside 0..3 yields
         * null, which the adapter reports as EnumConstantNotFoundException during decoding.
         */
        @JvmStatic
        public fun fromValue(`value`: kotlin.Int): EncryptScheme? = when (value) {
            0 -> ENCRYPT_SCHEME_UNKNOWN
            1 -> ENCRYPT_SCHEME_NONE
            2 -> ENCRYPT_SCHEME_XOR
            3 -> ENCRYPT_SCHEME_AES_GCM_128
            else -> null
        }
    }
}
