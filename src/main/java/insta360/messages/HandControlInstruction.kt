/*
 * Maps the protobuf integers 0 to 3 onto the HandControlInstruction constants and back for Wire.
 * ADAPTER turns a constant into its value on encode and resolves integers through fromValue on
 * decode.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class HandControlInstruction(
  override val `value`: Int,
) : WireEnum {
  HAND_CONTROL_UNSUPPORTED(0),
  HAND_CONTROL_START_RECORDING(1),
  HAND_CONTROL_STOP_RECORDING(2),
  HAND_CONTROL_TAKE_PHOTO(3),
  ;

  public companion object {
    /**
     * HAND_CONTROL_UNSUPPORTED, value 0, serves as the identity value, so an absent field reads as
     * HAND_CONTROL_UNSUPPORTED.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<HandControlInstruction> = object : EnumAdapter<HandControlInstruction>(
      HandControlInstruction::class,
      Syntax.PROTO_3,
      HAND_CONTROL_UNSUPPORTED) {
      override fun fromValue(`value`: Int): HandControlInstruction? = HandControlInstruction.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): HandControlInstruction? = when (value) {
      0 -> HAND_CONTROL_UNSUPPORTED
      1 -> HAND_CONTROL_START_RECORDING
      2 -> HAND_CONTROL_STOP_RECORDING
      3 -> HAND_CONTROL_TAKE_PHOTO
      else -> null
    }
  }
}
