package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class AiFeatureErrorCode(
  override val value: Int
) : WireEnum {
  AI_FEATURE_ERROR_NONE(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AiFeatureErrorCode> = object : EnumAdapter<AiFeatureErrorCode>(
      AiFeatureErrorCode::class,
      Syntax.PROTO_3,
      AiFeatureErrorCode.AI_FEATURE_ERROR_NONE
    ) {
      override fun fromValue(value: Int): AiFeatureErrorCode? = AiFeatureErrorCode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): AiFeatureErrorCode? = entries.firstOrNull { it.value == value }
  }
}
