/*
 * Supplies Wire's EnumAdapter with TouchAFSubscribeAction lookups by delegating integers to
 * TouchAFSubscribeAction.fromValue, with the passed constant as identity value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import insta360.messages.PhotographyOptions.TouchAFSubscribeAction
import kotlin.reflect.KClass

class PhotographyOptionsTouchAfSubscribeActionAdapter(
  kClass: KClass<TouchAFSubscribeAction>,
  syntax: Syntax,
  action: TouchAFSubscribeAction
) : EnumAdapter<TouchAFSubscribeAction>(kClass, syntax, action) {
  override fun fromValue(`value`: Int) = TouchAFSubscribeAction.fromValue(value)
}
