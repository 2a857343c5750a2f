package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class MATERIAL_TYPE(
  override val value: Int
) : WireEnum {
  MATERIAL_TYPE_ALL(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<MATERIAL_TYPE> = object : EnumAdapter<MATERIAL_TYPE>(
      MATERIAL_TYPE::class,
      Syntax.PROTO_3,
      MATERIAL_TYPE.MATERIAL_TYPE_ALL
    ) {
      override fun fromValue(value: Int): MATERIAL_TYPE? = MATERIAL_TYPE.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): MATERIAL_TYPE? = entries.firstOrNull { it.value == value }
  }
}
