/*
 * Defines a two-value proto3 enum with a Wire adapter whose identity value is NORMALMP4.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class VideoType(override val value: Int) : WireEnum {
  NORMALMP4(0),

  FRAGMENTMP4(1);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<VideoType> = object : EnumAdapter<VideoType>(
      VideoType::class,
      Syntax.PROTO_3,
      NORMALMP4
    ) {
      override fun fromValue(value: Int): VideoType? = VideoType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): VideoType? = when (value) {
      0 -> NORMALMP4
      1 -> FRAGMENTMP4
      else -> null
    }
  }
}
