package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class AiFeatureType(
  override val value: Int
) : WireEnum {
  AI_FEATURE_TYPE_NONE(0),
  AI_FEATURE_TYPE_VOICE(1),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AiFeatureType> = object : EnumAdapter<AiFeatureType>(
      AiFeatureType::class,
      Syntax.PROTO_3,
      AiFeatureType.AI_FEATURE_TYPE_NONE
    ) {
      override fun fromValue(value: Int): AiFeatureType? = AiFeatureType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): AiFeatureType? = entries.firstOrNull { it.value == value }
  }
}
