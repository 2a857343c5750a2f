/*
 * Holds the control values that enable or disable an audio stream as protobuf integers. ADAPTER
 * serialises them for Wire by value and decodes through fromValue, with AUDIOSTREAMCTRL_UNKOWN,
 * value 0, as the proto3 identity.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

/**
 * 音频流控制
 */
enum class AudioStreamCtrlType(
  override val `value`: Int
) : WireEnum {
  AUDIOSTREAMCTRL_UNKOWN(0),
  AUDIOSTREAMCTRL_DISABLE(1),
  AUDIOSTREAMCTRL_ENABLE(2),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AudioStreamCtrlType> = object :
        EnumAdapter<AudioStreamCtrlType>(AudioStreamCtrlType::class, Syntax.PROTO_3, AUDIOSTREAMCTRL_UNKOWN) {
      override fun fromValue(`value`: Int): AudioStreamCtrlType? = AudioStreamCtrlType.fromValue(value)
    }

    /**
     * Value 1 disables the stream and 2 enables it. The 0 constant marks an unspecified request,
     * and numbers outside 0 to 2 give null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): AudioStreamCtrlType? = when (value) {
      0 -> AUDIOSTREAMCTRL_UNKOWN
      1 -> AUDIOSTREAMCTRL_DISABLE
      2 -> AUDIOSTREAMCTRL_ENABLE
      else -> null
    }
  }
}
