/*
 * Encodes the autofocus modes, unknown, global and local, as protobuf integers. ADAPTER converts
 * them for Wire by value and decodes through fromValue, with AUTO_FOCUS_MODE_UNKNOWN, value 0, as
 * the proto3 identity.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class AutoFocusMode(
  override val `value`: Int
) : WireEnum {
  AUTO_FOCUS_MODE_UNKNOWN(0),
  AUTO_FOCUS_MODE_GLOBAL(1),
  AUTO_FOCUS_MODE_LOCAL(2),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AutoFocusMode> = object :
        EnumAdapter<AutoFocusMode>(AutoFocusMode::class, Syntax.PROTO_3, AUTO_FOCUS_MODE_UNKNOWN) {
      override fun fromValue(`value`: Int): AutoFocusMode? = AutoFocusMode.fromValue(value)
    }

    /**
     * Maps 1 to global and 2 to local focus. Any number outside 0 to 2 returns null instead of a
     * constant.
     */
    @JvmStatic
    fun fromValue(`value`: Int): AutoFocusMode? = when (value) {
      0 -> AUTO_FOCUS_MODE_UNKNOWN
      1 -> AUTO_FOCUS_MODE_GLOBAL
      2 -> AUTO_FOCUS_MODE_LOCAL
      else -> null
    }
  }
}
