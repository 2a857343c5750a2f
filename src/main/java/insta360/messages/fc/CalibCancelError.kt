/*
 * Defines the outcomes of a calibration-cancel request as a Wire proto3 enum, with a companion
 * adapter that hands the number-to-constant lookup to fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class CalibCancelError(
  override val value: Int
) : WireEnum {
  CALIB_CANCEL_OK(0),

  CALIB_CANCEL_INVALID_SENDER(1),

  CALIB_CANCEL_NO_SESSION(2),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CalibCancelError> = object : EnumAdapter<CalibCancelError>(
      CalibCancelError::class,
      Syntax.PROTO_3,
      CALIB_CANCEL_OK
    ) {
      override fun fromValue(value: Int): CalibCancelError? = CalibCancelError.fromValue(value)
    }

    /**
     * Maps 0, 1 and 2 to their constants. Any other number, such as 3, yields null, which marks it
     * as unrecognized.
     */
    @JvmStatic
    fun fromValue(value: Int): CalibCancelError? = when (value) {
      0 -> CALIB_CANCEL_OK
      1 -> CALIB_CANCEL_INVALID_SENDER
      2 -> CALIB_CANCEL_NO_SESSION
      else -> null
    }
  }
}
