/*
 * Converts the three manual sub-mode codes, 0 to 2, between wire integers and enum constants for
 * proto3 Wire encoding, with decoding relying on fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class ManualSubMode(
  override val value: Int
) : WireEnum {
  MANUAL_NONE(0),
  MANUAL_1(1),
  MANUAL_2(2);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ManualSubMode> = object : EnumAdapter<ManualSubMode>(
      ManualSubMode::class,
      Syntax.PROTO_3,
      MANUAL_NONE
    ) {
      override fun fromValue(value: Int) = ManualSubMode.fromValue(value)
    }

    /**
     * Codes above 2 or below 0 return null instead of a constant.
     */
    @JvmStatic
    fun fromValue(value: Int): ManualSubMode? = when (value) {
      0 -> MANUAL_NONE
      1 -> MANUAL_1
      2 -> MANUAL_2
      else -> null
    }
  }
}
