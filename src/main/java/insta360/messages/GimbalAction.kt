/*
 * Names the gimbal command codes of a proto3 enum, with 0 as the unknown default. ADAPTER encodes
 * each constant as its value and decodes through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class GimbalAction(override val value: Int) : WireEnum {
  GIMBAL_ACTION_UNKNOWN(0),

  /**
   * * move gimbal
   **/
  GIMBAL_ACTION_MOVE(1),

  /**
   * * back to center
   **/
  GIMBAL_ACTION_BACK_CENTER(2),

  /**
   * * flip
   **/
  GIMBAL_ACTION_FLIP(3),

  /**
   * * calibrate
   **/
  GIMBAL_ACTION_CALI(4),
  ;

  companion object {
    /**
     * GIMBAL_ACTION_UNKNOWN is the identity constant, which Wire does not write out for proto3
     * fields.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<GimbalAction> = object : EnumAdapter<GimbalAction>(
      GimbalAction::class,
      Syntax.PROTO_3,
      GIMBAL_ACTION_UNKNOWN
    ) {
      override fun fromValue(value: Int) = GimbalAction.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): GimbalAction? = when (value) {
      0 -> GIMBAL_ACTION_UNKNOWN
      1 -> GIMBAL_ACTION_MOVE
      2 -> GIMBAL_ACTION_BACK_CENTER
      3 -> GIMBAL_ACTION_FLIP
      4 -> GIMBAL_ACTION_CALI
      else -> null
    }
  }
}
