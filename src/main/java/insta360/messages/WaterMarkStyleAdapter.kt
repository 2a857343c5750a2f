/*
 * Wire enum adapter for ExtraMetadata.WaterMarkStyle; the caller supplies its class, syntax and
 * identity constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import kotlin.reflect.KClass

class WaterMarkStyleAdapter internal constructor(
  kc: KClass<ExtraMetadata.WaterMarkStyle>,
  syntax: Syntax,
  style: ExtraMetadata.WaterMarkStyle
) : EnumAdapter<ExtraMetadata.WaterMarkStyle>(kc, syntax, style) {
  /**
   * Decoding delegates to the enum's own lookup.
   */
  override fun fromValue(value: Int): ExtraMetadata.WaterMarkStyle? =
      ExtraMetadata.WaterMarkStyle.fromValue(value)
}
