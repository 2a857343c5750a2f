/*
 * Gives the results of audio start, stop and synthesis operations fixed protobuf integers. ADAPTER
 * encodes each constant by its value and decodes numbers through fromValue. AUDIO_STATUS_START_OK,
 * value 0, is the proto3 identity.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class AudioStatusCode(
  override val `value`: Int
) : WireEnum {
  AUDIO_STATUS_START_OK(0),
  AUDIO_STATUS_START_FAIL(1),
  AUDIO_STATUS_STOP_OK(2),
  AUDIO_STATUS_STOP_FAIL(3),
  AUDIO_STATUS_SYNTH_DONE(4),
  AUDIO_STATUS_SYNTH_FAIL(5),
  /**
   * The numbering skips 6, so this constant is sent as 7.
   */
  AUDIO_STATUS_SYNTHESIZING(7),
  AUDIO_STATUS_NOT_FOUND(8),
  AUDIO_STATUS_NO_SYNTH_TASK(9),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AudioStatusCode> = object :
        EnumAdapter<AudioStatusCode>(AudioStatusCode::class, Syntax.PROTO_3, AUDIO_STATUS_START_OK) {
      override fun fromValue(`value`: Int): AudioStatusCode? = AudioStatusCode.fromValue(value)
    }

    /**
     * Any number not listed returns null. That includes 6, which falls in the gap, and anything
     * below 0 or above 9.
     */
    @JvmStatic
    fun fromValue(`value`: Int): AudioStatusCode? = when (value) {
      0 -> AUDIO_STATUS_START_OK
      1 -> AUDIO_STATUS_START_FAIL
      2 -> AUDIO_STATUS_STOP_OK
      3 -> AUDIO_STATUS_STOP_FAIL
      4 -> AUDIO_STATUS_SYNTH_DONE
      5 -> AUDIO_STATUS_SYNTH_FAIL
      7 -> AUDIO_STATUS_SYNTHESIZING
      8 -> AUDIO_STATUS_NOT_FOUND
      9 -> AUDIO_STATUS_NO_SYNTH_TASK
      else -> null
    }
  }
}
