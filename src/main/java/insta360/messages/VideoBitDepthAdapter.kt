/*
 * Wire enum adapter for ExtraMetadata.VideoBitDepth; the caller supplies its class, syntax and
 * identity constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import kotlin.reflect.KClass

class VideoBitDepthAdapter internal constructor(
  kc: KClass<ExtraMetadata.VideoBitDepth>,
  syntax: Syntax,
  depth: ExtraMetadata.VideoBitDepth
) : EnumAdapter<ExtraMetadata.VideoBitDepth>(kc, syntax, depth) {
  /**
   * Decoding delegates to the enum's own lookup.
   */
  override fun fromValue(value: Int): ExtraMetadata.VideoBitDepth? =
      ExtraMetadata.VideoBitDepth.fromValue(value)
}
