/*
 * Reports the result of a pairing reset (initial, success or failure) as proto3 enum numbers 0 to
 * 2 that ADAPTER encodes and decodes through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class FindmyPairResetRes(
  override val value: Int,
) : WireEnum {
  /**
   * 设备初始状态
   */
  PAIRRESETRES_INIT(0),
  /**
   * 重置成功
   */
  PAIRRESETRES_SUCCESS(1),
  /**
   * 重置失败
   */
  PAIRRESETRES_FAIL(2),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FindmyPairResetRes> = object : EnumAdapter<FindmyPairResetRes>(
      FindmyPairResetRes::class,
      Syntax.PROTO_3,
      PAIRRESETRES_INIT
    ) {
      // Unknown numbers such as 3 give null here, so the adapter's decode throws for them.
      override fun fromValue(`value`: Int): FindmyPairResetRes? =
          FindmyPairResetRes.fromValue(value)
    }

    /**
     * Each branch returns the constant whose constructor value equals the number, keeping encoding
     * and decoding symmetric.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): FindmyPairResetRes? = when (value) {
      0 -> PAIRRESETRES_INIT
      1 -> PAIRRESETRES_SUCCESS
      2 -> PAIRRESETRES_FAIL
      else -> null
    }
  }
}
