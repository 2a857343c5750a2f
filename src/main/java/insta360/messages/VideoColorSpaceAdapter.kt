/*
 * Wire enum adapter for ExtraMetadata.VideoColorSpace; the caller supplies its class, syntax and
 * identity constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import kotlin.reflect.KClass

class VideoColorSpaceAdapter internal constructor(
  kc: KClass<ExtraMetadata.VideoColorSpace>,
  syntax: Syntax,
  space: ExtraMetadata.VideoColorSpace
) : EnumAdapter<ExtraMetadata.VideoColorSpace>(kc, syntax, space) {
  /**
   * Decoding delegates to the enum's own lookup.
   */
  override fun fromValue(value: Int): ExtraMetadata.VideoColorSpace? =
      ExtraMetadata.VideoColorSpace.fromValue(value)
}
