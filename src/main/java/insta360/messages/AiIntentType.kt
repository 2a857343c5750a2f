package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class AiIntentType(
  override val value: Int
) : WireEnum {
  AI_INTENT_UNKNOWN(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AiIntentType> = object : EnumAdapter<AiIntentType>(
      AiIntentType::class,
      Syntax.PROTO_3,
      AiIntentType.AI_INTENT_UNKNOWN
    ) {
      override fun fromValue(value: Int): AiIntentType? = AiIntentType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): AiIntentType? = entries.firstOrNull { it.value == value }
  }
}
