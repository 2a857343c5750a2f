/*
 * Maps the integer codes 0 to 3 of a proto3 enum to Kotlin constants and back, with ADAPTER
 * reading and writing them as varints through fromValue. The adapter rejects any code that
 * fromValue does not map.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class DataSourceType(
  override val value: Int,
) : WireEnum {
  /**
   * Code 0 is the proto3 default and serves as the adapter's identity value.
   */
  DATA_SOURCE_TYPE_UNKNOWN(0),
  DATA_SOURCE_TYPE_PREVIEW_FRAME(1),
  DATA_SOURCE_TYPE_AI_TEMPLATE(2),
  DATA_SOURCE_TYPE_ATHUMBNAIL(3),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DataSourceType> = object : EnumAdapter<DataSourceType>(
        DataSourceType::class,
        Syntax.PROTO_3,
        DATA_SOURCE_TYPE_UNKNOWN
    ) {
      override fun fromValue(value: Int): DataSourceType? = DataSourceType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): DataSourceType? = when (value) {
      0 -> DATA_SOURCE_TYPE_UNKNOWN
      1 -> DATA_SOURCE_TYPE_PREVIEW_FRAME
      2 -> DATA_SOURCE_TYPE_AI_TEMPLATE
      3 -> DATA_SOURCE_TYPE_ATHUMBNAIL
      else -> null
    }
  }
}
