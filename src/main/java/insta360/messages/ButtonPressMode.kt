/*
 * Defines a protobuf-3 enum of 25 press modes, coded 0 through 24, with each constant's value as
 * its wire integer. The companion ADAPTER encodes by value and decodes through fromValue. The
 * codes are contiguous, so the when in fromValue covers every constant exactly once.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class ButtonPressMode(
  override val `value`: Int
) : WireEnum {
  /**
   * DO_NOT_CHANGE holds 0, so it is both the proto3 default and the adapter's identity value,
   * distinct from DO_NOTHING at 1.
   */
  DO_NOT_CHANGE(0),
  DO_NOTHING(1),
  SHUT_DOWN(2),
  TAKE_PICTURE(3),
  CAPTURE(4),
  SELFTIMER(5),
  TIMELAPSE(6),
  HIGH_FRAME_RATE(7),
  ACTION_TIMELAPSE_VIDEO(8),
  INTERVAL_SHOOTING(9),
  ACTION_INTERVAL_VIDEO(10),
  TAKE_HDR_IMAGE(11),
  ACTION_STATIC_TIMELAPSE(12),
  ACTION_CALIBRATE_GYRO(13),
  ACTION_HDR_CAPTURE(14),
  ACTION_TIMESHIFT(15),
  TAKE_BURST_IMAGE(16),
  TAKE_AEB_NIGHT_IMAGE(17),
  SUPER_CAPTURE(18),
  ACTION_LOOPRECORDING(19),
  TAKE_STARLAPSE_IMAGE(20),
  FPV_RECORDING(21),
  MOVIE_RECORDING(22),
  SLOW_MOTION_RECORDING(23),
  SELFIE_RECORDING(24);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ButtonPressMode> = object : EnumAdapter<ButtonPressMode>(
      ButtonPressMode::class, 
      Syntax.PROTO_3, 
      DO_NOT_CHANGE
    ) {
      override fun fromValue(`value`: Int) = ButtonPressMode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): ButtonPressMode? = when (value) {
      0 -> DO_NOT_CHANGE
      1 -> DO_NOTHING
      2 -> SHUT_DOWN
      3 -> TAKE_PICTURE
      4 -> CAPTURE
      5 -> SELFTIMER
      6 -> TIMELAPSE
      7 -> HIGH_FRAME_RATE
      8 -> ACTION_TIMELAPSE_VIDEO
      9 -> INTERVAL_SHOOTING
      10 -> ACTION_INTERVAL_VIDEO
      11 -> TAKE_HDR_IMAGE
      12 -> ACTION_STATIC_TIMELAPSE
      13 -> ACTION_CALIBRATE_GYRO
      14 -> ACTION_HDR_CAPTURE
      15 -> ACTION_TIMESHIFT
      16 -> TAKE_BURST_IMAGE
      17 -> TAKE_AEB_NIGHT_IMAGE
      18 -> SUPER_CAPTURE
      19 -> ACTION_LOOPRECORDING
      20 -> TAKE_STARLAPSE_IMAGE
      21 -> FPV_RECORDING
      22 -> MOVIE_RECORDING
      23 -> SLOW_MOTION_RECORDING
      24 -> SELFIE_RECORDING
      else -> null
    }
  }
}
