/*
 * Defines the proto3 enum of encryption error codes and a Wire adapter that converts between wire
 * integers and constants. The adapter hands lookup to fromValue, so both use one
 * integer-to-constant table. ENCRYPT_ERROR_UNKNOWN (0) is the identity default the adapter is
 * given.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class EncryptErrorCode(
    override val value: Int,
) : WireEnum {
    ENCRYPT_ERROR_UNKNOWN(0),
    ENCRYPT_ERROR_NONE(1),
    ENCRYPT_ERROR_UNSUPPORTED_SCHEME(2),
    ENCRYPT_ERROR_BAD_PUBLIC_KEY(3),
    ENCRYPT_ERROR_KEY_DERIVE_FAILED(4),
    ENCRYPT_ERROR_NO_COMMON_SCHEME(5),
    ;

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<EncryptErrorCode> = object :
                EnumAdapter<EncryptErrorCode>(
                EncryptErrorCode::class,
                Syntax.PROTO_3,
                ENCRYPT_ERROR_UNKNOWN
                ) {
            override fun fromValue(`value`: kotlin.Int): EncryptErrorCode? =
                EncryptErrorCode.fromValue(value)
        }

        /**
         * Looks up the constructor value, not the ordinal. Any integer outside 0..5 returns null,
         * and Wire's EnumAdapter reports that null as EnumConstantNotFoundException while
         * decoding.
         */
        @JvmStatic
        public fun fromValue(`value`: kotlin.Int): EncryptErrorCode? = when (value) {
            0 -> ENCRYPT_ERROR_UNKNOWN
            1 -> ENCRYPT_ERROR_NONE
            2 -> ENCRYPT_ERROR_UNSUPPORTED_SCHEME
            3 -> ENCRYPT_ERROR_BAD_PUBLIC_KEY
            4 -> ENCRYPT_ERROR_KEY_DERIVE_FAILED
            5 -> ENCRYPT_ERROR_NO_COMMON_SCHEME
            else -> null
        }
    }
}
