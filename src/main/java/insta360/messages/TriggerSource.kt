/*
 * Names the trigger source codes 0 to 4 for Wire proto3 messages, with TRIGGER_SOURCE_UNKNOWN at 0
 * as the default. The adapter and fromValue share the lookup.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class TriggerSource(
  override val `value`: Int
) : WireEnum {
  TRIGGER_SOURCE_UNKNOWN(0),
  TRIGGER_SOURCE_BOX_REC_BUTTON(1),
  TRIGGER_SOURCE_BOX_Q_BUTTON(2),
  TRIGGER_SOURCE_BOX_SS_REC_BUTTON(3),
  TRIGGER_SOURCE_BOX_SS_POWER_BUTTON(4),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TriggerSource> = object : EnumAdapter<TriggerSource>(
      TriggerSource::class, 
      Syntax.PROTO_3, 
      TRIGGER_SOURCE_UNKNOWN
    ) {
      override fun fromValue(`value`: Int): TriggerSource? = TriggerSource.fromValue(value)
    }

    /**
     * JvmStatic exposes fromValue as a static method, so Java code can call
     * TriggerSource.fromValue directly.
     */
    @JvmStatic
    fun fromValue(`value`: Int): TriggerSource? = when (value) {
      0 -> TRIGGER_SOURCE_UNKNOWN
      1 -> TRIGGER_SOURCE_BOX_REC_BUTTON
      2 -> TRIGGER_SOURCE_BOX_Q_BUTTON
      3 -> TRIGGER_SOURCE_BOX_SS_REC_BUTTON
      // A value of 5 or above, or any negative value, falls through to null.
      4 -> TRIGGER_SOURCE_BOX_SS_POWER_BUTTON
      else -> null
    }
  }
}
