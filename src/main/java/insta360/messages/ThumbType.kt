/*
 * Defines a Wire proto3 enum of three thumbnail kinds with codes 0 to 2. ADAPTER decodes by
 * calling fromValue and uses ThumbType_ALBUM as its identity value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class ThumbType(override val value: Int) : WireEnum {
  ThumbType_ALBUM(0),

  ThumbType_NORMAL(1),

  ThumbType_PHOTO_GROUP(2),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ThumbType> = object : EnumAdapter<ThumbType>(
      ThumbType::class,
      Syntax.PROTO_3,
      ThumbType_ALBUM
    ) {
      override fun fromValue(value: Int) = ThumbType.fromValue(value)
    }

    /**
     * Any code outside 0 to 2, such as 3, gives null.
     */
    @JvmStatic
    fun fromValue(value: Int): ThumbType? = when (value) {
      0 -> ThumbType_ALBUM
      1 -> ThumbType_NORMAL
      2 -> ThumbType_PHOTO_GROUP
      else -> null
    }
  }
}
