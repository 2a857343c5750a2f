/*
 * Defines the outcomes of a calibration-start request as a Wire proto3 enum, whose adapter turns
 * wire numbers into constants through fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class CalibStartError(
  override val value: Int
) : WireEnum {
  CALIB_START_OK(0),

  CALIB_START_INVALID_SENDER(1),

  CALIB_START_ALREADY_IN_SESSION(2),

  CALIB_START_PROPELLER_ARMED(3),

  CALIB_START_HW_FAULT(4),
  ;

  companion object {
    /**
     * CALIB_START_OK is the identity, so an OK result is left out when encoded, and a missing
     * field decodes as OK rather than as null.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<CalibStartError> = object : EnumAdapter<CalibStartError>(
      CalibStartError::class,
      Syntax.PROTO_3,
      CALIB_START_OK
    ) {
      override fun fromValue(value: Int): CalibStartError? = CalibStartError.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): CalibStartError? = when (value) {
      0 -> CALIB_START_OK
      1 -> CALIB_START_INVALID_SENDER
      2 -> CALIB_START_ALREADY_IN_SESSION
      3 -> CALIB_START_PROPELLER_ARMED
      4 -> CALIB_START_HW_FAULT
      else -> null
    }
  }
}
