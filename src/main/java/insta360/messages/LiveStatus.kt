/*
 * Maps the five live stream states, numbered 0 to 4, between protobuf varints and enum constants
 * through Wire. LIVE_STATUS_IDLE is the proto3 default, and fromValue returns null for any other
 * number, which the adapter reports as an unknown constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class LiveStatus(
  override val value: Int
) : WireEnum {
  LIVE_STATUS_IDLE(0),
  LIVE_STATUS_PREPARE(1),
  LIVE_STATUS_STARTING(2),
  LIVE_STATUS_RUNNING(3),
  LIVE_STATUS_STOPPING(4);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<LiveStatus> = object : EnumAdapter<LiveStatus>(
      LiveStatus::class,
      Syntax.PROTO_3,
      LIVE_STATUS_IDLE
    ) {
      override fun fromValue(value: Int): LiveStatus? = LiveStatus.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): LiveStatus? = when (value) {
      0 -> LIVE_STATUS_IDLE
      1 -> LIVE_STATUS_PREPARE
      2 -> LIVE_STATUS_STARTING
      3 -> LIVE_STATUS_RUNNING
      4 -> LIVE_STATUS_STOPPING
      else -> null
    }
  }
}
