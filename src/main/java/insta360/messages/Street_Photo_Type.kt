/*
 * Two-value proto3 enum written as a varint through ADAPTER, which decodes via fromValue and
 * treats NO_ADORN (0) as the default identity value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class Street_Photo_Type(
  override val `value`: Int,
) : WireEnum {
  NO_ADORN(0),
  ADORN(1),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<Street_Photo_Type> = object : EnumAdapter<Street_Photo_Type>(
      Street_Photo_Type::class,
      Syntax.PROTO_3,
      NO_ADORN
    ) {
      override fun fromValue(`value`: Int): Street_Photo_Type? = Street_Photo_Type.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): Street_Photo_Type? = when (value) {
      0 -> NO_ADORN
      1 -> ADORN
      else -> null
    }
  }
}
