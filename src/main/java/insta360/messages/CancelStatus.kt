/*
 * Pairs two authorization choices with codes 0 and 1 and supplies a proto3 Wire adapter that
 * decodes by delegating to fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class CancelStatus(
  override val `value`: Int
) : WireEnum {
  CANCEL_AUTHORIZATION(0),
  CONFIRM_AUTHORIZATION(1);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CancelStatus> = object : EnumAdapter<CancelStatus>(
      CancelStatus::class, 
      Syntax.PROTO_3, 
      CANCEL_AUTHORIZATION) {
      override fun fromValue(`value`: Int): CancelStatus? = CancelStatus.fromValue(value)
    }

    /**
     * Returns null for any code other than 0 or 1, for example 2, instead of throwing.
     */
    @JvmStatic
    fun fromValue(`value`: Int): CancelStatus? = when (value) {
      0 -> CANCEL_AUTHORIZATION
      1 -> CONFIRM_AUTHORIZATION
      else -> null
    }
  }
}
