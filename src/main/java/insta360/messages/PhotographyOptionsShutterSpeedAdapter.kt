/*
 * Decodes ShutterSpeed numbers for Wire's EnumAdapter by delegating to ShutterSpeed.fromValue,
 * taking the passed constant as identity value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import insta360.messages.PhotographyOptions.ShutterSpeed
import kotlin.reflect.KClass

class PhotographyOptionsShutterSpeedAdapter(
  kClass: KClass<ShutterSpeed>,
  syntax: Syntax,
  speed: ShutterSpeed
) : EnumAdapter<ShutterSpeed>(kClass, syntax, speed) {
  override fun fromValue(`value`: Int) = ShutterSpeed.fromValue(value)
}
