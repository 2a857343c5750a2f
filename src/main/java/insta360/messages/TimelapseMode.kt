/*
 * Maps 32 timelapse mode names to consecutive protobuf integer codes, 0 through 31, for Wire
 * proto3 serialization. Each constant carries its code in value, which Wire writes when encoding.
 * When decoding, ADAPTER passes the integer it reads to fromValue, whose when table must list
 * every constant so that each code maps back to the same constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class TimelapseMode(override val value: Int) : WireEnum {
  TIMELAPSE_MIXED(0),

  MOBILE_TIMELAPSE_VIDEO(1),

  TIMELAPSE_INTERVAL_SHOOTING(2),

  STATIC_TIMELAPSE_VIDEO(3),

  TIMELAPSE_INTERVAL_VIDEO(4),

  TIMELAPSE_STARLAPSE_SHOOTING(5),

  TIMELAPSE_QC_SINGLE_PRESS(6),

  TIMELAPSE_QC_DOUBLE_PRESS(7),

  TIMELAPSE_CAMERA_SINGLE_PRESS(8),

  TIMELAPSE_CAMERA_DOUBLE_PRESS(9),

  TIMELAPSE_TIME_INTERVAL_SHOOTING(10),

  TIMELAPSE_TIME_TIMELAPSE_VIDEO(11),

  /**
   * Twenty preset slots follow, PRESET_01 through PRESET_20 at codes 12 through 31, so a preset's
   * code is its number plus 11; for example, PRESET_05 is 16.
   */
  TIMELAPSE_PRESET_01(12),

  TIMELAPSE_PRESET_02(13),

  TIMELAPSE_PRESET_03(14),

  TIMELAPSE_PRESET_04(15),

  TIMELAPSE_PRESET_05(16),

  TIMELAPSE_PRESET_06(17),

  TIMELAPSE_PRESET_07(18),

  TIMELAPSE_PRESET_08(19),

  TIMELAPSE_PRESET_09(20),

  TIMELAPSE_PRESET_10(21),

  TIMELAPSE_PRESET_11(22),

  TIMELAPSE_PRESET_12(23),

  TIMELAPSE_PRESET_13(24),

  TIMELAPSE_PRESET_14(25),

  TIMELAPSE_PRESET_15(26),

  TIMELAPSE_PRESET_16(27),

  TIMELAPSE_PRESET_17(28),

  TIMELAPSE_PRESET_18(29),

  TIMELAPSE_PRESET_19(30),

  TIMELAPSE_PRESET_20(31),
  ;

  companion object {
    /**
     * TIMELAPSE_MIXED, code 0, is the identity value, the proto3 default for this enum.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<TimelapseMode> = object : EnumAdapter<TimelapseMode>(
      TimelapseMode::class,
      Syntax.PROTO_3,
      TIMELAPSE_MIXED
    ) {
      override fun fromValue(value: Int) = TimelapseMode.fromValue(value)
    }

    /**
     * Returns null for any code outside 0 to 31, such as 32 or -1; adding a constant means adding
     * its branch here too.
     */
    @JvmStatic
    fun fromValue(value: Int): TimelapseMode? = when (value) {
      0 -> TIMELAPSE_MIXED
      1 -> MOBILE_TIMELAPSE_VIDEO
      2 -> TIMELAPSE_INTERVAL_SHOOTING
      3 -> STATIC_TIMELAPSE_VIDEO
      4 -> TIMELAPSE_INTERVAL_VIDEO
      5 -> TIMELAPSE_STARLAPSE_SHOOTING
      6 -> TIMELAPSE_QC_SINGLE_PRESS
      7 -> TIMELAPSE_QC_DOUBLE_PRESS
      8 -> TIMELAPSE_CAMERA_SINGLE_PRESS
      9 -> TIMELAPSE_CAMERA_DOUBLE_PRESS
      10 -> TIMELAPSE_TIME_INTERVAL_SHOOTING
      11 -> TIMELAPSE_TIME_TIMELAPSE_VIDEO
      12 -> TIMELAPSE_PRESET_01
      13 -> TIMELAPSE_PRESET_02
      14 -> TIMELAPSE_PRESET_03
      15 -> TIMELAPSE_PRESET_04
      16 -> TIMELAPSE_PRESET_05
      17 -> TIMELAPSE_PRESET_06
      18 -> TIMELAPSE_PRESET_07
      19 -> TIMELAPSE_PRESET_08
      20 -> TIMELAPSE_PRESET_09
      21 -> TIMELAPSE_PRESET_10
      22 -> TIMELAPSE_PRESET_11
      23 -> TIMELAPSE_PRESET_12
      24 -> TIMELAPSE_PRESET_13
      25 -> TIMELAPSE_PRESET_14
      26 -> TIMELAPSE_PRESET_15
      27 -> TIMELAPSE_PRESET_16
      28 -> TIMELAPSE_PRESET_17
      29 -> TIMELAPSE_PRESET_18
      30 -> TIMELAPSE_PRESET_19
      31 -> TIMELAPSE_PRESET_20
      else -> null
    }
  }
}
