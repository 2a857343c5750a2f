/*
 * Names the calibration outcome codes 0 to 8 of a proto3 gimbal enum for Wire encoding and
 * decoding. ADAPTER writes a constant's value and turns a read integer back into a constant via
 * fromValue. Value 0 is the unknown identity.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class GimbalCaliResult(override val value: Int) : WireEnum {
  GIMBAL_CALI_RES_UNKNOWN(0),

  GIMBAL_CALI_RES_NORMAL(1),

  /**
   * * collect finished
   **/
  GIMBAL_CALI_RES_FINISH_COLLECT(2),

  /**
   * * calibrate success
   **/
  GIMBAL_CALI_RES_SUCCESS(3),

  /**
   * * shaked
   **/
  GIMBAL_CALI_RES_SHAKE(4),

  /**
   * * timeout
   **/
  GIMBAL_CALI_RES_TIMEOUT(5),

  /**
   * * invalid params
   **/
  GIMBAL_CALI_RES_INVALID_PARAMS(6),

  /**
   * * verify fail
   **/
  GIMBAL_CALI_RES_VERIFY_FAIL(7),

  /**
   * * motor disabled
   **/
  GIMBAL_CALI_RES_MOTOR_DISABLE(8),
  ;

  companion object {
    /**
     * Passing GIMBAL_CALI_RES_UNKNOWN as the identity means a field set to it is left off the wire
     * under proto3 rules.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<GimbalCaliResult> = object : EnumAdapter<GimbalCaliResult>(
      GimbalCaliResult::class,
      Syntax.PROTO_3,
      GIMBAL_CALI_RES_UNKNOWN
    ) {
      override fun fromValue(value: Int) = GimbalCaliResult.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): GimbalCaliResult? = when (value) {
      0 -> GIMBAL_CALI_RES_UNKNOWN
      1 -> GIMBAL_CALI_RES_NORMAL
      2 -> GIMBAL_CALI_RES_FINISH_COLLECT
      3 -> GIMBAL_CALI_RES_SUCCESS
      4 -> GIMBAL_CALI_RES_SHAKE
      5 -> GIMBAL_CALI_RES_TIMEOUT
      6 -> GIMBAL_CALI_RES_INVALID_PARAMS
      7 -> GIMBAL_CALI_RES_VERIFY_FAIL
      8 -> GIMBAL_CALI_RES_MOTOR_DISABLE
      else -> null
    }
  }
}
