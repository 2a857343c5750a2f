/*
 * Lists the live-stream automatic bitrate states as a proto3 enum. ADAPTER turns wire numbers into
 * constants through fromValue, with LIVE_AUTO_BITRATE_UNKNOWN (0) as the default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class LiveAutoBitrateSwitch(
  override val value: Int
) : WireEnum {
  LIVE_AUTO_BITRATE_UNKNOWN(0),

  LIVE_AUTO_BITRATE_DISABLE(1),

  LIVE_AUTO_BITRATE_ENABLE(2);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<LiveAutoBitrateSwitch> = object : EnumAdapter<LiveAutoBitrateSwitch>(
        LiveAutoBitrateSwitch::class, Syntax.PROTO_3, LIVE_AUTO_BITRATE_UNKNOWN) {
      override fun fromValue(value: Int): LiveAutoBitrateSwitch? = LiveAutoBitrateSwitch.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): LiveAutoBitrateSwitch? = when (value) {
      0 -> LIVE_AUTO_BITRATE_UNKNOWN
      1 -> LIVE_AUTO_BITRATE_DISABLE
      2 -> LIVE_AUTO_BITRATE_ENABLE
      else -> null
    }
  }
}
