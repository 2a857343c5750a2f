/*
 * Wire enum adapter for ExtraMetadata.WaterMarkType; the caller supplies its class, syntax and
 * identity constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import kotlin.reflect.KClass

class WaterMarkTypeAdapter internal constructor(
  kc: KClass<ExtraMetadata.WaterMarkType>,
  syntax: Syntax,
  type: ExtraMetadata.WaterMarkType
) : EnumAdapter<ExtraMetadata.WaterMarkType>(kc, syntax, type) {
  /**
   * Decoding delegates to the enum's own lookup.
   */
  override fun fromValue(value: Int): ExtraMetadata.WaterMarkType? =
      ExtraMetadata.WaterMarkType.fromValue(value)
}
