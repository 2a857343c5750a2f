/*
 * Wire enum adapter for ExtraMetadata.UavCameraMode; the caller supplies its class, syntax and
 * identity constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import kotlin.reflect.KClass

class UavCameraModeAdapter internal constructor(
  kc: KClass<ExtraMetadata.UavCameraMode>,
  syntax: Syntax,
  mode: ExtraMetadata.UavCameraMode
) : EnumAdapter<ExtraMetadata.UavCameraMode>(kc, syntax, mode) {
  /**
   * Decoding delegates to the enum's own lookup.
   */
  override fun fromValue(value: Int): ExtraMetadata.UavCameraMode? =
      ExtraMetadata.UavCameraMode.fromValue(value)
}
