/*
 * Converts the camera protocol's flicker setting between wire numbers and enum members for Wire's
 * proto3 encoding. ADAPTER decodes through fromValue, and FLICKER_AUTO, number 0, is the adapter's
 * default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class Flicker(
  public override val `value`: Int,
) : WireEnum {
  FLICKER_AUTO(0),
  FLICKER_60HZ(1),
  FLICKER_50HZ(2),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Flicker> = object : EnumAdapter<Flicker>(
      Flicker::class,
      Syntax.PROTO_3,
      FLICKER_AUTO
    ) {
      override fun fromValue(value: Int): Flicker? = Flicker.fromValue(value)
    }

    /**
     * Any number outside 0 to 2 returns null rather than a member, so callers must handle an
     * unknown setting.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): Flicker? = when (value) {
      0 -> FLICKER_AUTO
      1 -> FLICKER_60HZ
      2 -> FLICKER_50HZ
      else -> null
    }
  }
}
