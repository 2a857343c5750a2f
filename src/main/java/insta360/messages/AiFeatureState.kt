package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class AiFeatureState(
  override val value: Int
) : WireEnum {
  AI_FEATURE_STATE_IDLE(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AiFeatureState> = object : EnumAdapter<AiFeatureState>(
      AiFeatureState::class,
      Syntax.PROTO_3,
      AiFeatureState.AI_FEATURE_STATE_IDLE
    ) {
      override fun fromValue(value: Int): AiFeatureState? = AiFeatureState.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): AiFeatureState? = entries.firstOrNull { it.value == value }
  }
}
