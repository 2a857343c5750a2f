/*
 * Converts a three-state switch field between wire numbers 0 to 2 and constants, with the adapter
 * decoding through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class TemporaryOptionsSwitch(override val value: Int) : WireEnum {
  TEMPORARY_OPTIONS_SWITCH_NONE(0),
  TEMPORARY_OPTIONS_SWITCH_OFF(1),
  TEMPORARY_OPTIONS_SWITCH_ON(2);

  companion object {
    /**
     * NONE at 0 is the identity, so an unset field is kept apart from OFF at 1 and ON at 2.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<TemporaryOptionsSwitch> = object : EnumAdapter<TemporaryOptionsSwitch>(
        TemporaryOptionsSwitch::class,
        Syntax.PROTO_3,
        TEMPORARY_OPTIONS_SWITCH_NONE
    ) {
      override fun fromValue(`value`: Int): TemporaryOptionsSwitch? = TemporaryOptionsSwitch.fromValue(value)
    }

    /**
     * Any other number returns null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): TemporaryOptionsSwitch? = when (value) {
      0 -> TEMPORARY_OPTIONS_SWITCH_NONE
      1 -> TEMPORARY_OPTIONS_SWITCH_OFF
      2 -> TEMPORARY_OPTIONS_SWITCH_ON
      else -> null
    }
  }
}
