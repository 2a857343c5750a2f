/*
 * Gives the two live-status constants fixed wire integers; ADAPTER writes a constant's value and
 * reads integers back through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class CameraLiveStatus(
  override val `value`: Int
) : WireEnum {
  IDLE(0),
  LIVEING(1);

  companion object {
    /**
     * IDLE is passed as the proto3 identity, so a field holding it counts as the default and is
     * not written when encoding.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<CameraLiveStatus> = object : EnumAdapter<CameraLiveStatus>(
      CameraLiveStatus::class, 
      Syntax.PROTO_3, 
      IDLE) {
      override fun fromValue(`value`: Int): CameraLiveStatus? = CameraLiveStatus.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): CameraLiveStatus? = when (value) {
      0 -> IDLE
      1 -> LIVEING
      else -> null
    }
  }
}
