/*
 * Gives Wire's EnumAdapter the integer lookup for PlayBackPhotoGroupResp.ErrorCode, where a null
 * from fromValue marks the number as unknown.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.Syntax
import insta360.messages.PlayBackPhotoGroupResp.ErrorCode
import kotlin.reflect.KClass

class PlayBackPhotoGroupRespErrorCodeAdapter(
  kClass: KClass<ErrorCode>,
  syntax: Syntax,
  code: ErrorCode
) : EnumAdapter<ErrorCode>(kClass, syntax, code) {
  override fun fromValue(`value`: Int) = ErrorCode.fromValue(value)
}
