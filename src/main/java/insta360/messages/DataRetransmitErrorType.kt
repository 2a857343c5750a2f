/*
 * Maps the integer codes 0 to 4 of a proto3 enum to Kotlin constants and back, and ADAPTER lets
 * Wire read and write them as varints. Decoding goes through fromValue, and for a code it does not
 * know, the adapter rejects the value instead of picking a constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class DataRetransmitErrorType(
  override val value: Int,
) : WireEnum {
  /**
   * Code 0 is the proto3 default, and the adapter receives it as the identity value.
   */
  DATA_RETRANSMIT_ERROR_UNKNOWN(0),
  DATA_RETRANSMIT_ERROR_SUCESS(1),
  DATA_RETRANSMIT_ERROR_TIMEOUT(2),
  DATA_RETRANSMIT_ERROR_CHECK_FAILED(3),
  DATA_RETRANSMIT_ERROR_SEQUENCE(4),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DataRetransmitErrorType> = object : EnumAdapter<DataRetransmitErrorType>(
        DataRetransmitErrorType::class,
        Syntax.PROTO_3,
        DATA_RETRANSMIT_ERROR_UNKNOWN
    ) {
      override fun fromValue(value: Int): DataRetransmitErrorType? = DataRetransmitErrorType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): DataRetransmitErrorType? = when (value) {
      0 -> DATA_RETRANSMIT_ERROR_UNKNOWN
      1 -> DATA_RETRANSMIT_ERROR_SUCESS
      2 -> DATA_RETRANSMIT_ERROR_TIMEOUT
      3 -> DATA_RETRANSMIT_ERROR_CHECK_FAILED
      4 -> DATA_RETRANSMIT_ERROR_SEQUENCE
      else -> null
    }
  }
}
