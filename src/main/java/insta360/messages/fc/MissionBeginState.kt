/*
 * Encodes a mission's start state, LAND (0) or INAIR (1), for a proto3 Wire message and decodes it
 * back.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class MissionBeginState(
  override val value: Int
) : WireEnum {
  LAND(0),
  INAIR(1);

  companion object {
    /**
     * LAND, value 0, is the identity, so an unset field reads as LAND.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<MissionBeginState> = object : EnumAdapter<MissionBeginState>(
      MissionBeginState::class,
      Syntax.PROTO_3,
      LAND
    ) {
      override fun fromValue(value: Int) = MissionBeginState.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): MissionBeginState? = when (value) {
      0 -> LAND
      1 -> INAIR
      else -> null
    }
  }
}
