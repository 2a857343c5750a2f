package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class TrackEndReason(
  override val value: Int
) : WireEnum {
  END_REASON_UNKNOWN(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TrackEndReason> = object : EnumAdapter<TrackEndReason>(
      TrackEndReason::class,
      Syntax.PROTO_3,
      TrackEndReason.END_REASON_UNKNOWN
    ) {
      override fun fromValue(value: Int): TrackEndReason? = TrackEndReason.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): TrackEndReason? = entries.firstOrNull { it.value == value }
  }
}
