/*
 * Gives the two file-type constants their protobuf numbers 0 and 1, and ADAPTER translates between
 * numbers and constants. COMMON at 0 is the proto3 identity value, so a field holding it is left
 * unwritten.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class QuickShareFileType(
  override val value: Int
) : WireEnum {
  COMMON(0),

  APEI_EXPORT(1);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<QuickShareFileType> = object : EnumAdapter<QuickShareFileType>(
      QuickShareFileType::class, Syntax.PROTO_3, COMMON) {
      override fun fromValue(`value`: Int): QuickShareFileType? = QuickShareFileType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): QuickShareFileType? = when (value) {
      0 -> COMMON
      1 -> APEI_EXPORT
      else -> null
    }
  }
}
