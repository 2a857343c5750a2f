/*
 * Converts a proto3 enum field between wire numbers 0 to 3 and temperature-tag constants, with the
 * adapter decoding through fromValue below.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class TemperatureTag(override val value: Int) : WireEnum {
  TEMP_SENSOR(0),
  TEMP_BATTERY(1),
  TEMP_BSP(2),
  TEMP_NULL(3);

  companion object {
    /**
     * TEMP_SENSOR, numbered 0, is the identity, so it is the proto3 default.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<TemperatureTag> = object : EnumAdapter<TemperatureTag>(
        TemperatureTag::class,
        Syntax.PROTO_3,
        TEMP_SENSOR
    ) {
      override fun fromValue(`value`: Int): TemperatureTag? = TemperatureTag.fromValue(value)
    }

    /**
     * Numbers outside 0 to 3 return null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): TemperatureTag? = when (value) {
      0 -> TEMP_SENSOR
      1 -> TEMP_BATTERY
      2 -> TEMP_BSP
      3 -> TEMP_NULL
      else -> null
    }
  }
}
