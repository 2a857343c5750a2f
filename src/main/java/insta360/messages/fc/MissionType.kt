/*
 * Maps mission kinds to the integer codes a proto3 Wire message carries. ADAPTER encodes a
 * constant's value and decodes via fromValue. The codes are not contiguous: 3 is skipped and DEBUG
 * sits far above the rest.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class MissionType(
  override val value: Int
) : WireEnum {
  NONE(0),
  MANUAL(1),
  FOLLOW(2),
  CUSTOM_MISSION_PLAN(4),
  PRESET_MISSION_ORBIT(5),
  PRESET_MISSION_RETREAT(6),
  PRESET_MISSION_ROCKET(7),
  PRESET_MISSION_SPIRAL(8),
  PRESET_MISSION_COMET(9),
  COMBINE_MISSION(10),
  CREATIVE_MISSION(11),
  SELFIE_STICK_MISSION(12),
  FPV_JOYSTICK(13),
  FPV_MOTION(14),
  CYCLING(15),
  SKI(16),
  /**
   * 10000 needs a two-byte varint on the wire, 0x90 0x4E, while every other code here, being at
   * most 16, fits in one byte.
   */
  DEBUG(10000);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<MissionType> = object : EnumAdapter<MissionType>(
      MissionType::class,
      Syntax.PROTO_3,
      NONE
    ) {
      override fun fromValue(value: Int) = MissionType.fromValue(value)
    }

    /**
     * fromValue(3) returns null, as does any code with no branch here.
     */
    @JvmStatic
    fun fromValue(value: Int): MissionType? = when (value) {
      0 -> NONE
      1 -> MANUAL
      2 -> FOLLOW
      4 -> CUSTOM_MISSION_PLAN
      5 -> PRESET_MISSION_ORBIT
      6 -> PRESET_MISSION_RETREAT
      7 -> PRESET_MISSION_ROCKET
      8 -> PRESET_MISSION_SPIRAL
      9 -> PRESET_MISSION_COMET
      10 -> COMBINE_MISSION
      11 -> CREATIVE_MISSION
      12 -> SELFIE_STICK_MISSION
      13 -> FPV_JOYSTICK
      14 -> FPV_MOTION
      15 -> CYCLING
      16 -> SKI
      10000 -> DEBUG
      else -> null
    }
  }
}
