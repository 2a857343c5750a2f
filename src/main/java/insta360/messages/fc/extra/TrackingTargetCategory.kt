/*
 * Maps tracking target categories to protobuf integers 0 and 1, with ADAPTER using fromValue to
 * decode.
 */
package insta360.messages.fc.extra

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class TrackingTargetCategory(
  state: Int
) : WireEnum {
  UNKNOWN(0),
  PERSON(1);

  override val value: Int

  init {
    this.value = state
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<TrackingTargetCategory> = object : EnumAdapter<TrackingTargetCategory>(TrackingTargetCategory::class, Syntax.PROTO_3, UNKNOWN) {
      override fun fromValue(value: Int): TrackingTargetCategory? = TrackingTargetCategory.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(value: Int): TrackingTargetCategory? = when (value) {
      0 -> UNKNOWN
      1 -> PERSON
      else -> null
    }
  }
}
