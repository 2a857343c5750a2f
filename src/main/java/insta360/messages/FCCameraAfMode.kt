/*
 * Defines the five autofocus modes as a Wire proto3 enum, each with a fixed wire number, plus an
 * adapter whose decoding uses the companion lookup.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class FCCameraAfMode(
  override val value: Int
) : WireEnum {
  AF_MODE_UNKNOWN(0),
  AF_MODE_MANUAL(1),
  AF_MODE_AUTO(2),
  AF_MODE_ONCE(3),
  AF_MODE_CONTINUOUS(4),
  ;

  companion object {
    /**
     * AF_MODE_UNKNOWN is given as the identity value for proto3.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<FCCameraAfMode> = object : EnumAdapter<FCCameraAfMode>(
      FCCameraAfMode::class, 
      Syntax.PROTO_3, 
      AF_MODE_UNKNOWN
    ) {
      override fun fromValue(value: Int): FCCameraAfMode? = FCCameraAfMode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): FCCameraAfMode? = when (value) {
      0 -> AF_MODE_UNKNOWN
      1 -> AF_MODE_MANUAL
      2 -> AF_MODE_AUTO
      3 -> AF_MODE_ONCE
      4 -> AF_MODE_CONTINUOUS
      else -> null
    }
  }
}
