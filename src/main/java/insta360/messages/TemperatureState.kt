/*
 * Converts a proto3 enum field holding temperature levels between wire numbers 0 to 4 and
 * constants, with the adapter delegating decoding to fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class TemperatureState(override val value: Int) : WireEnum {
  TEMP_LOW(0),
  TEMP_ALERT(1),
  TEMP_MIDDLE(2),
  TEMP_HIGH(3),
  TEMP_HIGH_SHUTDOWN(4);

  companion object {
    /**
     * TEMP_LOW, numbered 0, is the identity used as the proto3 default.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<TemperatureState> = object : EnumAdapter<TemperatureState>(
        TemperatureState::class,
        Syntax.PROTO_3,
        TEMP_LOW
    ) {
      override fun fromValue(`value`: Int): TemperatureState? = TemperatureState.fromValue(value)
    }

    /**
     * An unlisted number such as 5 returns null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): TemperatureState? = when (value) {
      0 -> TEMP_LOW
      1 -> TEMP_ALERT
      2 -> TEMP_MIDDLE
      3 -> TEMP_HIGH
      4 -> TEMP_HIGH_SHUTDOWN
      else -> null
    }
  }
}
