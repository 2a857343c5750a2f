/*
 * Names the calibration state codes 0 to 5 of a proto3 gimbal enum and converts them to and from
 * wire integers through ADAPTER and fromValue. Value 0 is the unknown identity.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class GimbalCaliState(override val value: Int) : WireEnum {
  GIMBAL_CALI_STATE_UNKNOWN(0),

  /**
   * * device idle
   **/
  GIMBAL_CALI_STATE_IDLE(1),

  /**
   * * calibration start
   **/
  GIMBAL_CALI_STATE_START(2),

  GIMBAL_CALI_STATE_STOP(3),

  /**
   * * calibrating
   **/
  GIMBAL_CALI_STATE_PROCESS(4),

  GIMBAL_CALI_STATE_FINISH(5),
  ;

  companion object {
    /**
     * The identity constant is the proto3 zero value, so encoding a field that holds it writes
     * nothing.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<GimbalCaliState> = object : EnumAdapter<GimbalCaliState>(
      GimbalCaliState::class,
      Syntax.PROTO_3,
      GIMBAL_CALI_STATE_UNKNOWN
    ) {
      override fun fromValue(value: Int) = GimbalCaliState.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): GimbalCaliState? = when (value) {
      0 -> GIMBAL_CALI_STATE_UNKNOWN
      1 -> GIMBAL_CALI_STATE_IDLE
      2 -> GIMBAL_CALI_STATE_START
      3 -> GIMBAL_CALI_STATE_STOP
      4 -> GIMBAL_CALI_STATE_PROCESS
      5 -> GIMBAL_CALI_STATE_FINISH
      else -> null
    }
  }
}
