/*
 * Lets Wire's EnumAdapter decode VIDEO_SELFIE_MODE numbers through VIDEO_SELFIE_MODE.fromValue,
 * with the third constructor argument as identity value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import insta360.messages.PhotographyOptions.VIDEO_SELFIE_MODE
import kotlin.reflect.KClass

class PhotographyOptionsVideoSelfieModeAdapter(
  kClass: KClass<VIDEO_SELFIE_MODE>,
  syntax: Syntax,
  mode: VIDEO_SELFIE_MODE
) : EnumAdapter<VIDEO_SELFIE_MODE>(kClass, syntax, mode) {
  override fun fromValue(`value`: Int) = VIDEO_SELFIE_MODE.fromValue(value)
}
