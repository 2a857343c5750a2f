/*
 * Declares fcp protocol versions as a proto3 Wire enum numbered 0 to 4, with ADAPTER passing
 * decoding to fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * fcp协议版本
 */
enum class FcpProtocolVersion(override val `value`: Int) : WireEnum {
  UNKNOWN(0),
  V1(1),
  V2(2),
  V3(3),
  V4(4),
  ;

  companion object {
    /**
     * UNKNOWN, number 0, serves as the identity value for proto3 defaults.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<FcpProtocolVersion> = object : EnumAdapter<FcpProtocolVersion>(
      FcpProtocolVersion::class, 
      Syntax.PROTO_3, 
      UNKNOWN
    ) {
      override fun fromValue(value: Int): FcpProtocolVersion? = FcpProtocolVersion.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): FcpProtocolVersion? = when (value) {
      0 -> UNKNOWN
      1 -> V1
      2 -> V2
      3 -> V3
      4 -> V4
      else -> null
    }
  }
}
