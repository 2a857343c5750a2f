/*
 * Wire enum adapter for ExtraMetadata.UnderWaterModeType; the caller supplies its class, syntax
 * and identity constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import kotlin.reflect.KClass

class UnderWaterModeTypeAdapter internal constructor(
  kc: KClass<ExtraMetadata.UnderWaterModeType>,
  syntax: Syntax,
  type: ExtraMetadata.UnderWaterModeType
) : EnumAdapter<ExtraMetadata.UnderWaterModeType>(kc, syntax, type) {
  /**
   * Decoding delegates to the enum's own lookup.
   */
  override fun fromValue(value: Int): ExtraMetadata.UnderWaterModeType? =
      ExtraMetadata.UnderWaterModeType.fromValue(value)
}
