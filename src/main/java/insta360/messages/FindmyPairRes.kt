/*
 * Reports pairing progress as five proto3 enum numbers, from initial through waiting and
 * processing to success or failure. ADAPTER writes each constant's value and decodes via
 * fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class FindmyPairRes(
  override val value: Int,
) : WireEnum {
  /**
   * 初始状态
   */
  PAIRRESULT_INIT(0),
  /**
   * 等待配对
   */
  PAIRRESULT_WAITING(1),
  /**
   * 配对中
   */
  PAIRRESULT_PROCESSING(2),
  /**
   * 配对成功
   */
  PAIRRESULT_SUCCESS(3),
  /**
   * 配对失败
   */
  PAIRRESULT_FAIL(4),
  ;

  public companion object {
    /**
     * PAIRRESULT_INIT is the identity value, so an unset proto3 field of this type reads as the
     * initial state.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<FindmyPairRes> = object : EnumAdapter<FindmyPairRes>(
      FindmyPairRes::class,
      Syntax.PROTO_3,
      PAIRRESULT_INIT
    ) {
      override fun fromValue(`value`: Int): FindmyPairRes? = FindmyPairRes.fromValue(value)
    }

    /**
     * fromValue(4) gives PAIRRESULT_FAIL, while 5 or any negative number gives null.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): FindmyPairRes? = when (value) {
      0 -> PAIRRESULT_INIT
      1 -> PAIRRESULT_WAITING
      2 -> PAIRRESULT_PROCESSING
      3 -> PAIRRESULT_SUCCESS
      4 -> PAIRRESULT_FAIL
      else -> null
    }
  }
}
