package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class AiFeatureSwtich(
  override val value: Int
) : WireEnum {
  AI_FEATURE_UNKOWN(0),
  AI_FEATURE_ENABLE(1),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AiFeatureSwtich> = object : EnumAdapter<AiFeatureSwtich>(
      AiFeatureSwtich::class,
      Syntax.PROTO_3,
      AiFeatureSwtich.AI_FEATURE_UNKOWN
    ) {
      override fun fromValue(value: Int): AiFeatureSwtich? = AiFeatureSwtich.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): AiFeatureSwtich? = entries.firstOrNull { it.value == value }
  }
}
