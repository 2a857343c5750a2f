/*
 * Turns Pano_Exposure_Mode wire integers back into constants for Wire's EnumAdapter through the
 * enum's fromValue, with the given constant as its identity value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import insta360.messages.PhotographyOptions.Pano_Exposure_Mode
import kotlin.reflect.KClass

class PhotographyOptionsPanoExposureModeAdapter(
  kClass: KClass<Pano_Exposure_Mode>,
  syntax: Syntax,
  mode: Pano_Exposure_Mode
) : EnumAdapter<Pano_Exposure_Mode>(kClass, syntax, mode) {
  override fun fromValue(`value`: Int) = Pano_Exposure_Mode.fromValue(value)
}
