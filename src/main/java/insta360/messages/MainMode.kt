/*
 * Maps the wire integers 0 to 2 to three mode constants and back, with a protobuf adapter that
 * decodes through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class MainMode(
  override val value: Int
) : WireEnum {
  MAIN_MODE_VIDEO(0),
  MAIN_MODE_PHOTO(1),
  MAIN_MODE_MSC(2);

  companion object {
    /**
     * Proto3 adapter; MAIN_MODE_VIDEO, value 0, is the default a field takes when absent.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<MainMode> = object : EnumAdapter<MainMode>(
      MainMode::class,
      Syntax.PROTO_3,
      MAIN_MODE_VIDEO
    ) {
      override fun fromValue(value: Int) = MainMode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): MainMode? = when (value) {
      0 -> MAIN_MODE_VIDEO
      1 -> MAIN_MODE_PHOTO
      2 -> MAIN_MODE_MSC
      else -> null
    }
  }
}
