/*
 * Defines a five-code protobuf-3 enum, 0 to 4, whose constant values are written on the wire. The
 * companion ADAPTER decodes integers through fromValue and uses the zero constant as its default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class ButtonPressParamsType(
  override val `value`: Int
) : WireEnum {
  BUTTON_PRESS_PARAMS_UNKNOWN(0),
  BUTTON_PARAM_RECORD_RESOLUTION(1),
  BUTTON_PARAM_LAPSE_TIME(2),
  BUTTON_PARAM_RES_REC_LIMIT(3),
  BUTTON_PARAM_NUM(4);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ButtonPressParamsType> = object : EnumAdapter<ButtonPressParamsType>(
      ButtonPressParamsType::class, 
      Syntax.PROTO_3, 
      BUTTON_PRESS_PARAMS_UNKNOWN
    ) {
      override fun fromValue(`value`: Int) = ButtonPressParamsType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): ButtonPressParamsType? = when (value) {
      0 -> BUTTON_PRESS_PARAMS_UNKNOWN
      1 -> BUTTON_PARAM_RECORD_RESOLUTION
      2 -> BUTTON_PARAM_LAPSE_TIME
      3 -> BUTTON_PARAM_RES_REC_LIMIT
      4 -> BUTTON_PARAM_NUM
      else -> null
    }
  }
}
