/*
 * Maps PTZ_FOV wire numbers to constants for Wire's EnumAdapter through PTZ_FOV.fromValue, with
 * the given identity constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import insta360.messages.PhotographyOptions.PTZ_FOV
import kotlin.reflect.KClass

class PhotographyOptionsPtzFovAdapter(
  kClass: KClass<PTZ_FOV>,
  syntax: Syntax,
  fov: PTZ_FOV
) : EnumAdapter<PTZ_FOV>(kClass, syntax, fov) {
  override fun fromValue(`value`: Int) = PTZ_FOV.fromValue(value)
}
