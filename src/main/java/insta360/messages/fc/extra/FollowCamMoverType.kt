/*
 * Maps follow-camera mover kinds to protobuf integers 0 through 5, which ADAPTER encodes and
 * decodes through fromValue.
 */
package insta360.messages.fc.extra

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class FollowCamMoverType(
  state: Int
) : WireEnum {
  NO_MOVE(0),
  ORBIT(1),
  SPIRAL(2),
  RETREAT(3),
  ROCKET(4),
  COMET(5);

  override val value: Int

  init {
    this.value = state
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FollowCamMoverType> = object : EnumAdapter<FollowCamMoverType>(FollowCamMoverType::class, Syntax.PROTO_3, NO_MOVE) {
      override fun fromValue(value: Int): FollowCamMoverType? = FollowCamMoverType.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(value: Int): FollowCamMoverType? = when (value) {
      0 -> NO_MOVE
      1 -> ORBIT
      2 -> SPIRAL
      3 -> RETREAT
      4 -> ROCKET
      5 -> COMET
      else -> null
    }
  }
}
