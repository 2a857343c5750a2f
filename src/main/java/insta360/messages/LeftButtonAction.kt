/*
 * Defines the numbered left-button actions carried in proto3 messages, together with a Wire
 * adapter. The adapter decodes numbers with the companion fromValue, so both paths share one
 * mapping.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class LeftButtonAction(
  override val value: Int
) : WireEnum {
  LEFT_BUTTON_ACTION_UNKNOWN(0),

  LEFT_BUTTON_ACTION_PRE_RECORD(1),

  LEFT_BUTTON_ACTION_AUDIO_RECORD(2),

  LEFT_BUTTON_ACTION_INTERVAL_VIDEO(3),

  LEFT_BUTTON_ACTION_RATIO_SWITCH(4),
  ;

  companion object {
    /**
     * LEFT_BUTTON_ACTION_UNKNOWN (value 0) is the adapter's identity value under proto3.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<LeftButtonAction> = object : EnumAdapter<LeftButtonAction>(
        LeftButtonAction::class,
        Syntax.PROTO_3,
        LEFT_BUTTON_ACTION_UNKNOWN
      ) {
      override fun fromValue(value: Int): LeftButtonAction? = LeftButtonAction.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): LeftButtonAction? = when (value) {
      0 -> LEFT_BUTTON_ACTION_UNKNOWN
      1 -> LEFT_BUTTON_ACTION_PRE_RECORD
      2 -> LEFT_BUTTON_ACTION_AUDIO_RECORD
      3 -> LEFT_BUTTON_ACTION_INTERVAL_VIDEO
      4 -> LEFT_BUTTON_ACTION_RATIO_SWITCH
      else -> null
    }
  }
}
