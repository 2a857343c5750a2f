/*
 * Defines a two-value proto3 enum with a Wire adapter whose identity value is Still.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class StabType(override val value: Int) : WireEnum {
  Still(0),

  DirectionLock(1);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StabType> = object : EnumAdapter<StabType>(
      StabType::class,
      Syntax.PROTO_3,
      Still
    ) {
      override fun fromValue(value: Int): StabType? = StabType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): StabType? = when (value) {
      0 -> Still
      1 -> DirectionLock
      else -> null
    }
  }
}
