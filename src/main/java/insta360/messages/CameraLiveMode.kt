/*
 * Maps the two live modes to their protobuf integer codes and back, and exposes a Wire adapter
 * that encodes each constant as its value and decodes through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class CameraLiveMode(
  override val `value`: Int
) : WireEnum {
  LIVE_NORMAL(0),
  LIVE_HDR(1);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CameraLiveMode> = object : EnumAdapter<CameraLiveMode>(
      CameraLiveMode::class, 
      Syntax.PROTO_3, 
      LIVE_NORMAL) {
      // Delegates so that adapter decoding and direct lookups share one mapping table.
      override fun fromValue(`value`: Int): CameraLiveMode? = CameraLiveMode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): CameraLiveMode? = when (value) {
      0 -> LIVE_NORMAL
      1 -> LIVE_HDR
      else -> null
    }
  }
}
