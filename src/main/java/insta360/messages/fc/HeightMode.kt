/*
 * Wraps five height modes as a Wire protobuf enum, pairing each with a number and decoding numbers
 * back through fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Flight height target mode.
 */
public enum class HeightMode(
  override val `value`: Int,
) : WireEnum {
  HEIGHT_NONE(0),
  HEIGHT_LEVEL(1),
  HEIGHT_LOW(2),
  HEIGHT_HIGH(3),
  HEIGHT_ASCENDING(4),
  ;

  public companion object {
    /**
     * HEIGHT_NONE is the proto3 identity, so an unset height mode field decodes to it rather than
     * to null.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<HeightMode> = object : EnumAdapter<HeightMode>(HeightMode::class, Syntax.PROTO_3,
        HEIGHT_NONE) {
      override fun fromValue(`value`: Int): HeightMode? = HeightMode.fromValue(`value`)
    }

    /**
     * Values 0 to 4 map in declaration order, and any other value gives null, for example
     * fromValue(5).
     */
    @JvmStatic
    public fun fromValue(`value`: Int): HeightMode? = when (`value`) {
      0 -> HEIGHT_NONE
      1 -> HEIGHT_LEVEL
      2 -> HEIGHT_LOW
      3 -> HEIGHT_HIGH
      4 -> HEIGHT_ASCENDING
      else -> null
    }
  }
}
