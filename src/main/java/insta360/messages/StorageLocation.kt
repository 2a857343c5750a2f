/*
 * Maps the proto3 storage-location enum between wire integers and Kotlin constants. ADAPTER
 * decodes through fromValue, and STORAGE_LOCATION_UNSPECIFIED (0) is the identity value that
 * proto3 leaves unwritten.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class StorageLocation(
  override val `value`: Int,
) : WireEnum {
  STORAGE_LOCATION_UNSPECIFIED(0),
  STORAGE_LOCATION_INTERNAL(1),
  STORAGE_LOCATION_EXTERNAL(2),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StorageLocation> = object : EnumAdapter<StorageLocation>(
      StorageLocation::class,
      Syntax.PROTO_3,
      STORAGE_LOCATION_UNSPECIFIED
    ) {
      override fun fromValue(`value`: Int): StorageLocation? = StorageLocation.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): StorageLocation? = when (value) {
      0 -> STORAGE_LOCATION_UNSPECIFIED
      1 -> STORAGE_LOCATION_INTERNAL
      2 -> STORAGE_LOCATION_EXTERNAL
      else -> null
    }
  }
}
