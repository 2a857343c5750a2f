/*
 * Declares the option kinds as a proto3 Wire enum whose constants carry wire numbers 0 to 8. The
 * shared ADAPTER decodes numbers by calling fromValue, so both lookup paths use one mapping.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class FCOptionType(override val `value`: Int) : WireEnum {
  OPTION_UNKNOWN(0),
  /**
   * 避障
   */
  AVOID_OBSTACLE(1),
  /**
   * RTH
   */
  AUTO_RETURN(2),
  /**
   * 一键返回
   */
  HAND_RETURN(3),
  /**
   * 定点返回
   */
  STATIC_RETURN(4),
  /**
   * 自动编辑
   */
  AUTO_EDITOR(5),
  /**
   * 手势控制
   */
  GESTURE_CONTROL(6),
  /**
   * 飞机-RC SN 对码
   */
  SN_NUMBER(7),
  /**
   * 飞机-AppUid对码
   */
  UAS_ID(8),
  ;

  companion object {
    /**
     * OPTION_UNKNOWN, number 0, is passed as the identity value, which is the proto3 default for
     * this enum.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<FCOptionType> = object : EnumAdapter<FCOptionType>(
      FCOptionType::class, 
      Syntax.PROTO_3, 
      OPTION_UNKNOWN
    ) {
      override fun fromValue(value: Int): FCOptionType? = FCOptionType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): FCOptionType? = when (value) {
      0 -> OPTION_UNKNOWN
      1 -> AVOID_OBSTACLE
      2 -> AUTO_RETURN
      3 -> HAND_RETURN
      4 -> STATIC_RETURN
      5 -> AUTO_EDITOR
      6 -> GESTURE_CONTROL
      7 -> SN_NUMBER
      8 -> UAS_ID
      else -> null
    }
  }
}
