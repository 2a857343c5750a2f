/*
 * Defines a two-valued protobuf enum, FAST or SLOW, with a Wire adapter and a static lookup from
 * wire number to constant.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class HandReturnResponseMode(
  override val `value`: Int,
) : WireEnum {
  FAST(0),
  SLOW(1),
  ;

  public companion object {
    /**
     * FAST is the identity value, so a message decodes to FAST when the field is absent.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<HandReturnResponseMode> = object :
        EnumAdapter<HandReturnResponseMode>(HandReturnResponseMode::class, Syntax.PROTO_3, FAST) {
      override fun fromValue(`value`: Int): HandReturnResponseMode? = HandReturnResponseMode.fromValue(`value`)
    }

    /**
     * Only 0 and 1 are recognized, and anything else returns null.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): HandReturnResponseMode? = when (`value`) {
      0 -> FAST
      1 -> SLOW
      else -> null
    }
  }
}
