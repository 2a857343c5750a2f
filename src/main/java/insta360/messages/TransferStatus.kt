/*
 * Represents a transfer outcome as the codes 0 to 2 for Wire proto3 messages, with TransferUnknown
 * as the zero default passed to the adapter.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class TransferStatus(
  override val `value`: Int
) : WireEnum {
  TransferUnknown(0),
  TransferSuccess(1),
  TransferFail(2),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TransferStatus> = object : EnumAdapter<TransferStatus>(
      TransferStatus::class, 
      Syntax.PROTO_3, 
      TransferUnknown
    ) {
      override fun fromValue(`value`: Int): TransferStatus? = TransferStatus.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): TransferStatus? = when (value) {
      0 -> TransferUnknown
      1 -> TransferSuccess
      // Only 0, 1 and 2 are recognised, so fromValue(-1) or fromValue(3) returns null rather than
      // TransferUnknown.
      2 -> TransferFail
      else -> null
    }
  }
}
