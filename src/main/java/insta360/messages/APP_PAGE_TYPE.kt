package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class APP_PAGE_TYPE(
  override val value: Int
) : WireEnum {
  Page_None(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<APP_PAGE_TYPE> = object : EnumAdapter<APP_PAGE_TYPE>(
      APP_PAGE_TYPE::class,
      Syntax.PROTO_3,
      APP_PAGE_TYPE.Page_None
    ) {
      override fun fromValue(value: Int): APP_PAGE_TYPE? = APP_PAGE_TYPE.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): APP_PAGE_TYPE? = entries.firstOrNull { it.value == value }
  }
}
