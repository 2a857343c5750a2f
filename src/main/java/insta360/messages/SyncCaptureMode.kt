/*
 * Translates a proto3 enum field between wire numbers 0 to 10 and named capture-mode constants.
 * Decoding passes each read number through the adapter to fromValue, so a new constant needs a
 * when branch with the same number.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class SyncCaptureMode(override val value: Int) : WireEnum {
  SYNC_MODE_UNKNOWN(0),
  SYNC_MODE_NORMAL_IMAGE(1),
  SYNC_MODE_NORMAL_VIDEO(2),
  SYNC_MODE_HDR_IMAGE(3),
  SYNC_MODE_HDR_VIDEO(4),
  SYNC_MODE_INTERVAL_IMAGE(5),
  SYNC_MODE_TIMELAPSE_VIDEO(6),
  SYNC_MODE_BURST_PHOTO(7),
  SYNC_MODE_BULLETTIME_VIDEO(8),
  SYNC_MODE_TIMESHIFT_VIDEO(9),
  SYNC_MODE_AEB_NIGHT_PHOTO(10);

  companion object {
    /**
     * The zero constant is given as the identity, which is the proto3 default for an absent field.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<SyncCaptureMode> = object : EnumAdapter<SyncCaptureMode>(
        SyncCaptureMode::class,
        Syntax.PROTO_3,
        SYNC_MODE_UNKNOWN
    ) {
      override fun fromValue(`value`: Int): SyncCaptureMode? = SyncCaptureMode.fromValue(value)
    }

    /**
     * Numbers outside 0 to 10, such as 11 or -1, give null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): SyncCaptureMode? = when (value) {
      0 -> SYNC_MODE_UNKNOWN
      1 -> SYNC_MODE_NORMAL_IMAGE
      2 -> SYNC_MODE_NORMAL_VIDEO
      3 -> SYNC_MODE_HDR_IMAGE
      4 -> SYNC_MODE_HDR_VIDEO
      5 -> SYNC_MODE_INTERVAL_IMAGE
      6 -> SYNC_MODE_TIMELAPSE_VIDEO
      7 -> SYNC_MODE_BURST_PHOTO
      8 -> SYNC_MODE_BULLETTIME_VIDEO
      9 -> SYNC_MODE_TIMESHIFT_VIDEO
      10 -> SYNC_MODE_AEB_NIGHT_PHOTO
      else -> null
    }
  }
}
