/*
 * Maps proto3 numbers to video sub-mode constants and provides a ProtoAdapter that reads and
 * writes them as enum values. The numbers run 0 through 16 and then jump to 100, and VIDEO_NORMAL
 * (0) is the identity value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class VideoSubMode(
  override val value: Int,
) : WireEnum {
  VIDEO_NORMAL(0),
  VIDEO_BULLETTIME(1),
  VIDEO_TIMELAPSE(2),
  VIDEO_HDR(3),
  VIDEO_TIMESHIFT(4),
  VIDEO_SUPER(5),
  VIDEO_LOOPRECORDING(6),
  VIDEO_FPV(7),
  VIDEO_MOVIE(8),
  VIDEO_SLOW_MOTION(9),
  VIDEO_SELFIE(10),
  VIDEO_PURE(11),
  VIDEO_LIVEVIEW(12),
  VIDEO_CAMERA_LIVEVIEW(13),
  VIDEO_DASH_CAM(14),
  VIDEO_PTZ(15),
  VIDEO_MOSQUITO(16),
  VIDEO_NONE(100),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<VideoSubMode> = object : EnumAdapter<VideoSubMode>(
      VideoSubMode::class,
      Syntax.PROTO_3,
      VideoSubMode.VIDEO_NORMAL
    ) {
      // The adapter uses the companion fromValue, so a number has the same meaning whether it is
      // decoded or looked up directly.
      override fun fromValue(`value`: Int): VideoSubMode? = VideoSubMode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): VideoSubMode? = when (value) {
      0 -> VIDEO_NORMAL
      1 -> VIDEO_BULLETTIME
      2 -> VIDEO_TIMELAPSE
      3 -> VIDEO_HDR
      4 -> VIDEO_TIMESHIFT
      5 -> VIDEO_SUPER
      6 -> VIDEO_LOOPRECORDING
      7 -> VIDEO_FPV
      8 -> VIDEO_MOVIE
      9 -> VIDEO_SLOW_MOTION
      10 -> VIDEO_SELFIE
      11 -> VIDEO_PURE
      12 -> VIDEO_LIVEVIEW
      13 -> VIDEO_CAMERA_LIVEVIEW
      14 -> VIDEO_DASH_CAM
      15 -> VIDEO_PTZ
      16 -> VIDEO_MOSQUITO
      100 -> VIDEO_NONE
      else -> null
    }
  }
}
