package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import kotlin.reflect.KClass

/**
 * Enum adapter for MessageCode that decodes values via MessageCode.fromValue().
 */
class MessageCodeAdapter(
  kc: KClass<MessageCode>,
  syntax: Syntax,
  code: MessageCode
) : EnumAdapter<MessageCode>(kc, syntax, code) {
  /**
   * Decoding follows MessageCode.fromValue; code is the proto3 default, expected to be its zero
   * value.
   */
  override fun fromValue(value: Int) = MessageCode.fromValue(value)
}
