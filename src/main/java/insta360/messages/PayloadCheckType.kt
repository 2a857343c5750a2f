/*
 * Encodes three enum constants as proto3 integers 0 to 2 through a Wire adapter whose decoding
 * delegates to fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class PayloadCheckType(
  override val value: Int
) : WireEnum {
  PAYLOAD_CHECK_NONE(0),

  PAYLOAD_CHECK_CRC16(1),

  PAYLOAD_CHECK_CRC32(2);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<PayloadCheckType> = object : EnumAdapter<PayloadCheckType>(
      PayloadCheckType::class,
      Syntax.PROTO_3,
      PAYLOAD_CHECK_NONE
    ) {
      override fun fromValue(value: Int): PayloadCheckType? = PayloadCheckType.fromValue(value)
    }

    /**
     * Returns null for anything outside 0 to 2, for example 3, so callers get no constant and must
     * handle that case.
     */
    @JvmStatic
    fun fromValue(value: Int): PayloadCheckType? = when (value) {
      0 -> PAYLOAD_CHECK_NONE
      1 -> PAYLOAD_CHECK_CRC16
      2 -> PAYLOAD_CHECK_CRC32
      else -> null
    }
  }
}
