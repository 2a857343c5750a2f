/*
 * Gives Wire's EnumAdapter the number-to-constant lookup for StarLapse_Export_Type through its
 * fromValue, with the third argument serving as identity value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import insta360.messages.PhotographyOptions.StarLapse_Export_Type
import kotlin.reflect.KClass

class PhotographyOptionsStarLapseExportTypeAdapter(
  kClass: KClass<StarLapse_Export_Type>,
  syntax: Syntax,
  type: StarLapse_Export_Type
) : EnumAdapter<StarLapse_Export_Type>(kClass, syntax, type) {
  override fun fromValue(`value`: Int) = StarLapse_Export_Type.fromValue(value)
}
