/*
 * Lets Wire's EnumAdapter decode PlantformType numbers through the enum's fromValue, using the
 * passed constant as the identity value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import insta360.messages.PhotographyOptions.PlantformType
import kotlin.reflect.KClass

class PhotographyOptionsPlantformTypeAdapter(
  kClass: KClass<PlantformType>,
  syntax: Syntax,
  type: PlantformType
) : EnumAdapter<PlantformType>(kClass, syntax, type) {
  override fun fromValue(`value`: Int) = PlantformType.fromValue(value)
}
