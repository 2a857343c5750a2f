/*
 * Defines a proto3 socket connection state enum with codes 0 to 2, plus the Wire adapter that
 * reads and writes it.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class SocketConnectStatus(
  override val value: Int
) : WireEnum {
  SOCKET_CONNECT_STATUS_UNKNOWN(0),
  SOCKET_CONNECT_STATUS_DISCONNECTED(1),
  SOCKET_CONNECT_STATUS_CONNECTED(2);

  companion object {
    /**
     * SOCKET_CONNECT_STATUS_UNKNOWN (0) is passed as the identity value, so it stands for an unset
     * field.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<SocketConnectStatus> = object : EnumAdapter<SocketConnectStatus>(
      SocketConnectStatus::class,
      Syntax.PROTO_3,
      SOCKET_CONNECT_STATUS_UNKNOWN
    ) {
      protected override fun fromValue(value: kotlin.Int): SocketConnectStatus? = SocketConnectStatus.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: kotlin.Int): SocketConnectStatus? = when (value) {
      0 -> SOCKET_CONNECT_STATUS_UNKNOWN
      1 -> SOCKET_CONNECT_STATUS_DISCONNECTED
      2 -> SOCKET_CONNECT_STATUS_CONNECTED
      else -> null
    }
  }
}
