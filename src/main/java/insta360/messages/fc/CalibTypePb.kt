/*
 * Declares the calibration types as a Wire proto3 enum, with an adapter that maps between the
 * constants and their numbers 0 to 2.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class CalibTypePb(
  override val value: Int
) : WireEnum {
  CALIB_TYPE_NONE(0),

  CALIB_TYPE_IMU(1),

  CALIB_TYPE_MAG(2),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CalibTypePb> = object : EnumAdapter<CalibTypePb>(
      CalibTypePb::class,
      Syntax.PROTO_3,
      CALIB_TYPE_NONE
    ) {
      override fun fromValue(value: Int): CalibTypePb? = CalibTypePb.fromValue(value)
    }

    /**
     * Any number outside 0..2 returns null. CALIB_TYPE_NONE is only what an absent field decodes
     * to, not a fallback here.
     */
    @JvmStatic
    fun fromValue(value: Int): CalibTypePb? = when (value) {
      0 -> CALIB_TYPE_NONE
      1 -> CALIB_TYPE_IMU
      2 -> CALIB_TYPE_MAG
      else -> null
    }
  }
}
