/*
 * Wire enum adapter for ExtraMetadata.UavControlType; the caller supplies its class, syntax and
 * identity constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import kotlin.reflect.KClass

class UavControlTypeAdapter internal constructor(
  kc: KClass<ExtraMetadata.UavControlType>,
  syntax: Syntax,
  type: ExtraMetadata.UavControlType
) : EnumAdapter<ExtraMetadata.UavControlType>(kc, syntax, type) {
  /**
   * Decoding delegates to the enum's own lookup.
   */
  override fun fromValue(value: Int): ExtraMetadata.UavControlType? =
      ExtraMetadata.UavControlType.fromValue(value)
}
