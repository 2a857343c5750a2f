package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class TrackOnoff(
  override val value: Int
) : WireEnum {
  TRACK_INIT(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TrackOnoff> = object : EnumAdapter<TrackOnoff>(
      TrackOnoff::class,
      Syntax.PROTO_3,
      TrackOnoff.TRACK_INIT
    ) {
      override fun fromValue(value: Int): TrackOnoff? = TrackOnoff.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): TrackOnoff? = entries.firstOrNull { it.value == value }
  }
}
