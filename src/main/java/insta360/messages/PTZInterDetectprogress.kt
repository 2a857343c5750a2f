/*
 * Gives four enum constants the proto3 wire values 0 to 3 and pairs them with a Wire adapter.
 * Encoding writes each constant's value, and decoding goes through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class PTZInterDetectprogress(
  override val value: Int
) : WireEnum {
  PTZ_PRO_IDLE(0),

  PTZ_PRO_BUSY(1),

  PTZ_PRO_PASS(2),

  PTZ_PRO_NG(3);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<PTZInterDetectprogress> = object : EnumAdapter<PTZInterDetectprogress>(
      PTZInterDetectprogress::class,
      Syntax.PROTO_3,
      PTZ_PRO_IDLE
    ) {
      override fun fromValue(value: Int): PTZInterDetectprogress? = PTZInterDetectprogress.fromValue(value)
    }

    /**
     * Looks up a constant by integer for ADAPTER: 2 yields PTZ_PRO_PASS, while 4 or -1 yields
     * null, which Wire's EnumAdapter reports as an unknown constant.
     */
    @JvmStatic
    fun fromValue(value: Int): PTZInterDetectprogress? = when (value) {
      0 -> PTZ_PRO_IDLE
      1 -> PTZ_PRO_BUSY
      2 -> PTZ_PRO_PASS
      3 -> PTZ_PRO_NG
      else -> null
    }
  }
}
