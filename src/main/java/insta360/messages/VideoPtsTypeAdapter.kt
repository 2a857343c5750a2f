/*
 * Wire enum adapter for ExtraMetadata.VideoPtsType; the caller supplies its class, syntax and
 * identity constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import kotlin.reflect.KClass

class VideoPtsTypeAdapter internal constructor(
  kc: KClass<ExtraMetadata.VideoPtsType>,
  syntax: Syntax,
  type: ExtraMetadata.VideoPtsType
) : EnumAdapter<ExtraMetadata.VideoPtsType>(kc, syntax, type) {
  /**
   * Decoding delegates to the enum's own lookup.
   */
  override fun fromValue(value: Int): ExtraMetadata.VideoPtsType? =
      ExtraMetadata.VideoPtsType.fromValue(value)
}
