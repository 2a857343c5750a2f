/*
 * Maps the three wire numbers of a proto3 transfer-direction field to enum constants, with a Wire
 * adapter that defaults to UNKNOWN and delegates lookup to fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class DataTransPortDir(
  override val value: Int
) : WireEnum {
  DATATRANSPORTDIR_UNKNOWN(0),

  DATATRANSPORTDIR_SEND(1),

  DATATRANSPORTDIR_RECEIVE(2);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DataTransPortDir> = object : EnumAdapter<DataTransPortDir>(
      DataTransPortDir::class,
      Syntax.PROTO_3,
      DATATRANSPORTDIR_UNKNOWN
    ) {
      override fun fromValue(value: Int): DataTransPortDir? = DataTransPortDir.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): DataTransPortDir? = when (value) {
      0 -> DATATRANSPORTDIR_UNKNOWN
      1 -> DATATRANSPORTDIR_SEND
      2 -> DATATRANSPORTDIR_RECEIVE
      else -> null
    }
  }
}
