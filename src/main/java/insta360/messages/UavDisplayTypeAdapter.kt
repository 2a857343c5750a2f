/*
 * Wire enum adapter for ExtraMetadata.UavDisplayType; the caller supplies its class, syntax and
 * identity constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import kotlin.reflect.KClass

class UavDisplayTypeAdapter internal constructor(
  kc: KClass<ExtraMetadata.UavDisplayType>,
  syntax: Syntax,
  type: ExtraMetadata.UavDisplayType
) : EnumAdapter<ExtraMetadata.UavDisplayType>(kc, syntax, type) {
  /**
   * Decoding delegates to the enum's own lookup.
   */
  override fun fromValue(value: Int): ExtraMetadata.UavDisplayType? =
      ExtraMetadata.UavDisplayType.fromValue(value)
}
