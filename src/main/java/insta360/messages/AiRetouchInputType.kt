/*
 * Maps the two AI retouch input kinds to fixed protobuf integers. ADAPTER lets Wire encode a
 * constant by its value and decode a number back through the companion's fromValue, with
 * AI_RETOUCH_INPUT_IMAGE as the proto3 identity value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class AiRetouchInputType(
  override val `value`: Int
) : WireEnum {
  AI_RETOUCH_INPUT_IMAGE(0),
  AI_RETOUCH_INPUT_TASK(1),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AiRetouchInputType> = object : EnumAdapter<AiRetouchInputType>(
        AiRetouchInputType::class, 
        Syntax.PROTO_3, 
        AI_RETOUCH_INPUT_IMAGE
    ) {
      override fun fromValue(`value`: Int): AiRetouchInputType? = AiRetouchInputType.fromValue(value)
    }

    /**
     * This is an exact lookup: 1 gives AI_RETOUCH_INPUT_TASK, and any number other than 0 or 1
     * gives null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): AiRetouchInputType? = when (value) {
      0 -> AI_RETOUCH_INPUT_IMAGE
      1 -> AI_RETOUCH_INPUT_TASK
      else -> null
    }
  }
}
