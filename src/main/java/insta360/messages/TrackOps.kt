/*
 * Maps the track operation codes 0 to 2 to enum constants, so that proto3 messages handled by Wire
 * can encode and decode them. ADAPTER hands its decoding to fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class TrackOps(
  override val `value`: Int
) : WireEnum {
  TRACK_OPS_TYPE_INIT(0),
  /**
   * 一键配置
   */
  TRACK_OPS_TYPE_ALL_SELECT(1),
  TRACK_OPS_TYPE_FILE_DETAILS(2),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TrackOps> = object : EnumAdapter<TrackOps>(
      TrackOps::class, 
      Syntax.PROTO_3, 
      TRACK_OPS_TYPE_INIT
    ) {
      // Decoding sends each integer it reads through the companion lookup, so both paths share one
      // table.
      override fun fromValue(`value`: Int): TrackOps? = TrackOps.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): TrackOps? = when (value) {
      0 -> TRACK_OPS_TYPE_INIT
      1 -> TRACK_OPS_TYPE_ALL_SELECT
      2 -> TRACK_OPS_TYPE_FILE_DETAILS
      else -> null
    }
  }
}
