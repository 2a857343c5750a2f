/*
 * Encodes the three speech-activity states as protobuf integers. ADAPTER reads and writes them
 * inside Wire messages, turning each decoded number into a constant through fromValue, and treats
 * AUDIOACTIVITY_UNKOWN, value 0, as the proto3 identity.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

/**
 * 语音趋势
 */
enum class AudioActivityState(
  override val `value`: Int
) : WireEnum {
  AUDIOACTIVITY_UNKOWN(0),
  AUDIOACTIVITY_NO_SILENT(1),
  AUDIOACTIVITY_SILENT(2),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AudioActivityState> = object :
        EnumAdapter<AudioActivityState>(AudioActivityState::class, Syntax.PROTO_3, AUDIOACTIVITY_UNKOWN) {
      override fun fromValue(`value`: Int): AudioActivityState? = AudioActivityState.fromValue(value)
    }

    /**
     * Matches numbers exactly: 2 gives AUDIOACTIVITY_SILENT, while 3 or any negative number gives
     * null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): AudioActivityState? = when (value) {
      0 -> AUDIOACTIVITY_UNKOWN
      1 -> AUDIOACTIVITY_NO_SILENT
      2 -> AUDIOACTIVITY_SILENT
      else -> null
    }
  }
}
