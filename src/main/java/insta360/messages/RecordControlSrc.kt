/*
 * Maps the wire integers 0 through 6 of a proto3 enum to its constants and back, so a Wire adapter
 * can read and write the enum as a varint field.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class RecordControlSrc(
  override val `value`: Int
) : WireEnum {
  RECORD_CONTROL_SRC_UNKNOW(0),
  RECORD_CONTROL_SRC_BUTTON(1),
  RECORD_CONTROL_SRC_BT(2),
  RECORD_CONTROL_SRC_CHARGINGBOX(3),
  RECORD_CONTROL_SRC_APP(4),
  RECORD_CONTROL_SRC_TIMER(5),
  RECORD_CONTROL_SRC_MOBVOI(6);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RecordControlSrc> = object : EnumAdapter<RecordControlSrc>(
      RecordControlSrc::class, 
      Syntax.PROTO_3, 
      RECORD_CONTROL_SRC_UNKNOW
    ) {
      override fun fromValue(`value`: Int): RecordControlSrc? = RecordControlSrc.fromValue(value)
    }

    /**
     * Any value outside 0 to 6 yields null; the adapter built on this lookup then rejects the
     * number as an unknown enum constant, without guessing a constant for it.
     */
    @JvmStatic
    fun fromValue(`value`: Int): RecordControlSrc? = when (value) {
      0 -> RECORD_CONTROL_SRC_UNKNOW
      1 -> RECORD_CONTROL_SRC_BUTTON
      2 -> RECORD_CONTROL_SRC_BT
      3 -> RECORD_CONTROL_SRC_CHARGINGBOX
      4 -> RECORD_CONTROL_SRC_APP
      5 -> RECORD_CONTROL_SRC_TIMER
      6 -> RECORD_CONTROL_SRC_MOBVOI
      else -> null
    }
  }
}
