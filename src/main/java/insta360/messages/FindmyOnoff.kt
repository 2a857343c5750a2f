/*
 * Represents the initial, on and off states of FindmyOnoff as proto3 enum numbers, encoded and
 * decoded by ADAPTER with fromValue as the reverse lookup.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class FindmyOnoff(
  override val value: Int,
) : WireEnum {
  /**
   * 初始状态
   */
  FINDMY_INIT(0),
  /**
   * 开启查找
   */
  FINDMY_ON(1),
  /**
   * 关闭查找
   */
  FINDMY_OFF(2),
  ;

  public companion object {
    /**
     * FINDMY_INIT, number 0, is the identity value, so it is the proto3 default for fields of this
     * type.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<FindmyOnoff> = object : EnumAdapter<FindmyOnoff>(
      FindmyOnoff::class,
      Syntax.PROTO_3,
      FINDMY_INIT
    ) {
      override fun fromValue(`value`: Int): FindmyOnoff? = FindmyOnoff.fromValue(value)
    }

    /**
     * fromValue(2) gives FINDMY_OFF, while negative or larger numbers give null.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): FindmyOnoff? = when (value) {
      0 -> FINDMY_INIT
      1 -> FINDMY_ON
      2 -> FINDMY_OFF
      else -> null
    }
  }
}
