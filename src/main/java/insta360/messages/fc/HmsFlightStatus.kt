/*
 * Encodes the three flight states as protobuf enum numbers and decodes them through a Wire adapter
 * backed by fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * HMS FlightMode Status:
 * 0 - ground
 * 1 - to-fly
 * 2 - flying
 */
public enum class HmsFlightStatus(
  override val `value`: Int,
) : WireEnum {
  GROUND(0),
  TAKEOFFING(1),
  FLYING(2),
  ;

  public companion object {
    /**
     * GROUND is the identity value, so a status field that was never set reads as GROUND.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<HmsFlightStatus> = object : EnumAdapter<HmsFlightStatus>(HmsFlightStatus::class,
        Syntax.PROTO_3, GROUND) {
      override fun fromValue(`value`: Int): HmsFlightStatus? = HmsFlightStatus.fromValue(`value`)
    }

    /**
     * Numbers outside 0 to 2 return null instead of a status.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): HmsFlightStatus? = when (`value`) {
      0 -> GROUND
      1 -> TAKEOFFING
      2 -> FLYING
      else -> null
    }
  }
}
