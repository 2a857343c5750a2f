/*
 * Lists five connection states with wire numbers 0 to 4, and an adapter that converts between
 * numbers and constants. RS_STATE_INIT (0) is the proto3 default, so messages leave it unwritten.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * detachabel_screen连接状态
 */
enum class DetachableScreenConnectionType(
  override val value: Int
) : WireEnum {
  RS_STATE_INIT(0),
  /**
   * 已连接
   */
  RS_STATE_ATTACHED(1),
  RS_STATE_DETACHING(2),
  RS_STATE_DETACHED(3),
  /**
   * 未连接
   */
  RS_STATE_DISCONNECTED(4),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DetachableScreenConnectionType> = object : EnumAdapter<DetachableScreenConnectionType>(
        DetachableScreenConnectionType::class,
        Syntax.PROTO_3,
        RS_STATE_INIT
    ) {
      override fun fromValue(`value`: Int): DetachableScreenConnectionType? =
          DetachableScreenConnectionType.fromValue(value)
    }

    /**
     * Any number outside 0 to 4 gives null, and the message decoder then keeps that number as an
     * unknown field.
     */
    @JvmStatic
    fun fromValue(`value`: Int): DetachableScreenConnectionType? = when (value) {
      0 -> RS_STATE_INIT
      1 -> RS_STATE_ATTACHED
      2 -> RS_STATE_DETACHING
      3 -> RS_STATE_DETACHED
      4 -> RS_STATE_DISCONNECTED
      else -> null
    }
  }
}
