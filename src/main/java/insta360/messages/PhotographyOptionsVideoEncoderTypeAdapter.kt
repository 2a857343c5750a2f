/*
 * Turns VideoEncoderType wire integers into constants for Wire's EnumAdapter through
 * VideoEncoderType.fromValue, with the given identity constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import insta360.messages.PhotographyOptions.VideoEncoderType
import kotlin.reflect.KClass

class PhotographyOptionsVideoEncoderTypeAdapter(
  kClass: KClass<VideoEncoderType>,
  syntax: Syntax,
  type: VideoEncoderType
) : EnumAdapter<VideoEncoderType>(kClass, syntax, type) {
  override fun fromValue(`value`: Int) = VideoEncoderType.fromValue(value)
}
