/*
 * Converts the integer LED function codes of proto3 messages to LedFunctionType constants, using a
 * Wire adapter that resolves numbers through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class LedFunctionType(
  override val value: Int
) : WireEnum {
  LED_FUNCTION_NULL(0),

  LED_FUNCTION_IDLE(1),

  LED_FUNCTION_FASTDOWNLOAD(2),
  ;

  companion object {
    /**
     * LED_FUNCTION_NULL (0) is passed as the adapter's identity value.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<LedFunctionType> = object : EnumAdapter<LedFunctionType>(
        LedFunctionType::class,
        Syntax.PROTO_3,
        LED_FUNCTION_NULL
      ) {
      override fun fromValue(value: Int): LedFunctionType? = LedFunctionType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): LedFunctionType? = when (value) {
      0 -> LED_FUNCTION_NULL
      1 -> LED_FUNCTION_IDLE
      2 -> LED_FUNCTION_FASTDOWNLOAD
      else -> null
    }
  }
}
