/*
 * Numbers nine media kinds 0 through 8 for protobuf messages; ADAPTER reads and writes them,
 * relying on fromValue to turn an integer back into a constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class MediaType(
  override val value: Int
) : WireEnum {
  VIDEO(0),
  PHOTO(1),
  VIDEO_AND_PHOTO(2),
  DNG(3),
  MP4(4),
  JPG(5),
  INS_DATA(6),
  IDLE_ANALYSIS(7),
  PROFILE_DATA(8);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<MediaType> = object : EnumAdapter<MediaType>(
      MediaType::class,
      Syntax.PROTO_3,
      VIDEO
    ) {
      override fun fromValue(value: Int) = MediaType.fromValue(value)
    }

    /**
     * Returns null for any number outside 0 to 8, such as 9 or -1, instead of falling back to
     * VIDEO.
     */
    @JvmStatic
    fun fromValue(value: Int): MediaType? = when (value) {
      0 -> VIDEO
      1 -> PHOTO
      2 -> VIDEO_AND_PHOTO
      3 -> DNG
      4 -> MP4
      5 -> JPG
      6 -> INS_DATA
      7 -> IDLE_ANALYSIS
      8 -> PROFILE_DATA
      else -> null
    }
  }
}
