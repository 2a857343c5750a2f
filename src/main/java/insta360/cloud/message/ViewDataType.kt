/*
 * Defines a three-value proto3 enum with a Wire adapter; KeyFramePoint, value 0, is the identity
 * value given to the adapter.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class ViewDataType(override val value: Int) : WireEnum {
  KeyFramePoint(0),

  DeepTrack(1),

  ViewFinder(2);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ViewDataType> = object : EnumAdapter<ViewDataType>(
      ViewDataType::class,
      Syntax.PROTO_3,
      KeyFramePoint
    ) {
      override fun fromValue(value: Int): ViewDataType? = ViewDataType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): ViewDataType? = when (value) {
      0 -> KeyFramePoint
      1 -> DeepTrack
      2 -> ViewFinder
      else -> null
    }
  }
}
