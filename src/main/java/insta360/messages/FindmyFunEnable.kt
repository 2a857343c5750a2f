/*
 * Carries the FindmyFunEnable states as proto3 numbers 0 to 2 for the Wire runtime, with ADAPTER
 * and fromValue translating between wire integers and constants.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class FindmyFunEnable(
  override val value: Int,
) : WireEnum {
  /**
   * 初始状态
   */
  FINDMY_FUN_INIT(0),
  /**
   * Values 1 and 2 are the numbers sent on the wire, so renumbering them changes what the other
   * side reads.
   */
  FINDMY_PAIR_ENABLE(1),
  FINDMY_PAIR_RESET_ENABLE(2),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FindmyFunEnable> = object : EnumAdapter<FindmyFunEnable>(
      FindmyFunEnable::class,
      Syntax.PROTO_3,
      FINDMY_FUN_INIT
    ) {
      // A null from the lookup, such as for 3, makes decoding fail for this enum.
      override fun fromValue(`value`: Int): FindmyFunEnable? = FindmyFunEnable.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): FindmyFunEnable? = when (value) {
      0 -> FINDMY_FUN_INIT
      1 -> FINDMY_PAIR_ENABLE
      2 -> FINDMY_PAIR_RESET_ENABLE
      else -> null
    }
  }
}
