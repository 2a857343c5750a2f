/*
 * Maps flight mission kinds to and from the integers used in protobuf messages, with ADAPTER
 * handing encoding and decoding to Wire and fromValue turning numbers back into constants.
 */
package insta360.messages.fc.extra

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class FlightMission(
  state: Int
) : WireEnum {
  /**
   * Each constructor number is the wire value; 3 is not assigned, so fromValue(3) yields null.
   */
  NO_MISSION(0),
  MANUAL(1),
  FOLLOW(2),
  CUSTOM_TRAJECTORY(4),
  TEMPLATE_ORBIT(5),
  TEMPLATE_RETREAT(6),
  TEMPLATE_ROCKET(7),
  TEMPLATE_SPIRAL(8),
  TEMPLATE_COMET(9),
  COMBINE_TEMPLATE(10),
  CREATIVE_TEMPLATE(11),
  SELFIE_STICK_MISSION(12);

  override val value: Int

  init {
    this.value = state
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FlightMission> = object : EnumAdapter<FlightMission>(FlightMission::class, Syntax.PROTO_3, NO_MISSION) {
      override fun fromValue(value: Int): FlightMission? = FlightMission.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(value: Int): FlightMission? = when (value) {
      0 -> NO_MISSION
      1 -> MANUAL
      2 -> FOLLOW
      4 -> CUSTOM_TRAJECTORY
      5 -> TEMPLATE_ORBIT
      6 -> TEMPLATE_RETREAT
      7 -> TEMPLATE_ROCKET
      8 -> TEMPLATE_SPIRAL
      9 -> TEMPLATE_COMET
      10 -> COMBINE_TEMPLATE
      11 -> CREATIVE_TEMPLATE
      12 -> SELFIE_STICK_MISSION
      else -> null
    }
  }
}
