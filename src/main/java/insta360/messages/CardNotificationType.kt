/*
 * Gives the four CardNotificationType constants fixed protobuf integers 0 to 3; ADAPTER encodes
 * each constant by its value and decodes integers through fromValue under proto3 rules.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class CardNotificationType(
  override val value: Int,
) : WireEnum {
  CARD_NOTIFICATION_UNKNOW(0),
  CARD_NOTIFICATION_UPDATE(1),
  CARD_NOTIFICATION_INSERT(2),
  CARD_NOTIFICATION_REMOVE(3),
  ;

  companion object {
    /**
     * CARD_NOTIFICATION_UNKNOW, value 0, is the identity value that a proto3 field omits when
     * encoding; integers outside 0 to 3 get null from fromValue, so they cannot decode to a
     * constant.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<CardNotificationType> = object : EnumAdapter<CardNotificationType>(
        CardNotificationType::class,
        Syntax.PROTO_3,
        CARD_NOTIFICATION_UNKNOW,
      ) {
      override fun fromValue(`value`: Int): CardNotificationType? = CardNotificationType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): CardNotificationType? = when (value) {
      0 -> CARD_NOTIFICATION_UNKNOW
      1 -> CARD_NOTIFICATION_UPDATE
      2 -> CARD_NOTIFICATION_INSERT
      3 -> CARD_NOTIFICATION_REMOVE
      else -> null
    }
  }
}
