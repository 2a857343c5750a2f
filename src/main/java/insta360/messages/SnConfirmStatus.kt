/*
 * Defines a two-code proto3 acknowledgement enum and the Wire adapter that converts wire integers
 * to these constants and back.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class SnConfirmStatus(
  override val value: Int
) : WireEnum {
  CANCEL_SN_ACK(0),
  CONFIRM_SN_ACK(1);

  companion object {
    /**
     * CANCEL_SN_ACK (0) is the identity value, so it is what an absent field means; any code other
     * than 0 or 1 gives null from fromValue.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<SnConfirmStatus> = object : EnumAdapter<SnConfirmStatus>(
      SnConfirmStatus::class,
      Syntax.PROTO_3,
      CANCEL_SN_ACK
    ) {
      protected override fun fromValue(value: kotlin.Int): SnConfirmStatus? = SnConfirmStatus.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(value: kotlin.Int): SnConfirmStatus? = when (value) {
      0 -> CANCEL_SN_ACK
      1 -> CONFIRM_SN_ACK
      else -> null
    }
  }
}
