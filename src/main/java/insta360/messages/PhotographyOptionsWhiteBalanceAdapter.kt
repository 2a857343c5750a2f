/*
 * Maps WhiteBalance wire numbers to constants for Wire's EnumAdapter by delegating to
 * WhiteBalance.fromValue, with the passed identity constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import insta360.messages.PhotographyOptions.WhiteBalance
import kotlin.reflect.KClass

class PhotographyOptionsWhiteBalanceAdapter(
  kClass: KClass<WhiteBalance>,
  syntax: Syntax,
  balance: WhiteBalance
) : EnumAdapter<WhiteBalance>(kClass, syntax, balance) {
  override fun fromValue(`value`: Int) = WhiteBalance.fromValue(value)
}
