/*
 * Lists the states of a calibration session as a Wire proto3 enum. The adapter encodes each
 * constant as its number and decodes numbers back through fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class CalibState(
  override val value: Int
) : WireEnum {
  CALIB_STATE_IDLE(0),

  CALIB_STATE_PRECHECKING(1),

  CALIB_STATE_COLLECTING(2),

  CALIB_STATE_COMPUTING(3),

  CALIB_STATE_WRITING(4),

  CALIB_STATE_DONE(5),

  CALIB_STATE_FAILED(6),

  CALIB_STATE_CANCELLED(7),
  ;

  companion object {
    /**
     * IDLE is the identity value, so a message without this field reads as CALIB_STATE_IDLE.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<CalibState> = object : EnumAdapter<CalibState>(
      CalibState::class,
      Syntax.PROTO_3,
      CALIB_STATE_IDLE
    ) {
      override fun fromValue(value: Int): CalibState? = CalibState.fromValue(value)
    }

    /**
     * Covers 0..7 one to one, while 8 or a negative number returns null.
     */
    @JvmStatic
    fun fromValue(value: Int): CalibState? = when (value) {
      0 -> CALIB_STATE_IDLE
      1 -> CALIB_STATE_PRECHECKING
      2 -> CALIB_STATE_COLLECTING
      3 -> CALIB_STATE_COMPUTING
      4 -> CALIB_STATE_WRITING
      5 -> CALIB_STATE_DONE
      6 -> CALIB_STATE_FAILED
      7 -> CALIB_STATE_CANCELLED
      else -> null
    }
  }
}
