/*
 * Serves Wire's EnumAdapter for PreviewOrientation by mapping decoded integers through
 * PreviewOrientation.fromValue, with the third constructor argument as identity value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import insta360.messages.PhotographyOptions.PreviewOrientation
import kotlin.reflect.KClass

class PhotographyOptionsPreviewOrientationAdapter(
  kClass: KClass<PreviewOrientation>,
  syntax: Syntax,
  orientation: PreviewOrientation
) : EnumAdapter<PreviewOrientation>(kClass, syntax, orientation) {
  override fun fromValue(`value`: Int) = PreviewOrientation.fromValue(value)
}
