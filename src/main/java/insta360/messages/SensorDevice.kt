/*
 * Maps the four SensorDevice protobuf enum numbers to constants and back. It also supplies a
 * proto3 Wire adapter whose identity value is SENSOR_DEVICE_UNKNOWN.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class SensorDevice(
  public override val `value`: Int,
) : WireEnum {
  SENSOR_DEVICE_UNKNOWN(0),
  SENSOR_DEVICE_FRONT(1),
  SENSOR_DEVICE_REAR(2),
  SENSOR_DEVICE_ALL(3),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SensorDevice> = object : EnumAdapter<SensorDevice>(
      SensorDevice::class,
      Syntax.PROTO_3,
      SENSOR_DEVICE_UNKNOWN
    ) {
      protected override fun fromValue(`value`: Int): SensorDevice? =
          SensorDevice.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): SensorDevice? = when (value) {
      0 -> SENSOR_DEVICE_UNKNOWN
      1 -> SENSOR_DEVICE_FRONT
      2 -> SENSOR_DEVICE_REAR
      3 -> SENSOR_DEVICE_ALL
      else -> null
    }
  }
}
