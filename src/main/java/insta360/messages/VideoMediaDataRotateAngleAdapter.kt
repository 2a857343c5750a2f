/*
 * Wire enum adapter for ExtraMetadata.VideoMediaDataRotateAngle; the caller supplies its class,
 * syntax and identity constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import kotlin.reflect.KClass

class VideoMediaDataRotateAngleAdapter internal constructor(
  kc: KClass<ExtraMetadata.VideoMediaDataRotateAngle>,
  syntax: Syntax,
  angle: ExtraMetadata.VideoMediaDataRotateAngle
) : EnumAdapter<ExtraMetadata.VideoMediaDataRotateAngle>(kc, syntax, angle) {
  /**
   * Decoding delegates to the enum's own lookup, so any number it does not match yields null.
   */
  override fun fromValue(value: Int): ExtraMetadata.VideoMediaDataRotateAngle? =
      ExtraMetadata.VideoMediaDataRotateAngle.fromValue(value)
}
