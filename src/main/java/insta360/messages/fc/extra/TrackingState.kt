/*
 * Maps tracking states to protobuf integers, letting Wire read and write them through ADAPTER and
 * fromValue.
 */
package insta360.messages.fc.extra

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class TrackingState(
  state: Int
) : WireEnum {
  SUCCESS(0),
  FAILED(1),
  FINISH(2),
  RECOVERING(3),
  UNINIT(4);

  override val value: Int

  init {
    this.value = state
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<TrackingState> = object : EnumAdapter<TrackingState>(TrackingState::class, Syntax.PROTO_3, SUCCESS) {
      override fun fromValue(value: Int): TrackingState? = TrackingState.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(value: Int): TrackingState? = when (value) {
      0 -> SUCCESS
      1 -> FAILED
      2 -> FINISH
      3 -> RECOVERING
      4 -> UNINIT
      else -> null
    }
  }
}
