/*
 * Converts a thumbnail status field between wire numbers 0 to 2 and constants, with the adapter
 * decoding through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class ThumbStatus(override val value: Int) : WireEnum {
  Get_ThumbStatus_Null(0),
  Get_ThumbStatus_Error(1),
  Get_ThumbStatus_Success(2);

  companion object {
    /**
     * Get_ThumbStatus_Null at 0 is the identity, which is the proto3 default for an unset field.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<ThumbStatus> = object : EnumAdapter<ThumbStatus>(
        ThumbStatus::class,
        Syntax.PROTO_3,
        Get_ThumbStatus_Null
    ) {
      override fun fromValue(`value`: Int): ThumbStatus? = ThumbStatus.fromValue(value)
    }

    /**
     * Numbers other than 0, 1 and 2 give null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): ThumbStatus? = when (value) {
      0 -> Get_ThumbStatus_Null
      1 -> Get_ThumbStatus_Error
      2 -> Get_ThumbStatus_Success
      else -> null
    }
  }
}
