/*
 * Maps the protobuf integers 0 and 1 onto HeatShellType's None and Standard for Wire. Decoding
 * goes through fromValue, and any other integer yields no constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class HeatShellType(
  override val `value`: Int,
) : WireEnum {
  None(0),
  Standard(1),
  ;

  public companion object {
    /**
     * None, value 0, is the identity value used for a missing field.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<HeatShellType> = object : EnumAdapter<HeatShellType>(
      HeatShellType::class,
      Syntax.PROTO_3,
      None) {
      override fun fromValue(`value`: Int): HeatShellType? = HeatShellType.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): HeatShellType? = when (value) {
      0 -> None
      1 -> Standard
      else -> null
    }
  }
}
