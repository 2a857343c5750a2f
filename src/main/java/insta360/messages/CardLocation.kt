/*
 * Gives the four CardLocation constants fixed protobuf integers 0 to 3, and exposes a proto3
 * ADAPTER that converts in both directions through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class CardLocation(
  override val value: Int,
) : WireEnum {
  STOR_CL_CAMERA(0),
  STOR_CL_READER(1),
  STOR_CL_CAMERA_INNER(2),
  STOR_CL_CAMERA_SD(3),
  ;

  companion object {
    /**
     * STOR_CL_CAMERA is the identity value, which proto3 fields leave off the wire; an integer
     * above 3 makes fromValue return null.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<CardLocation> = object : EnumAdapter<CardLocation>(
        CardLocation::class,
        Syntax.PROTO_3,
        STOR_CL_CAMERA,
      ) {
      override fun fromValue(`value`: Int): CardLocation? = CardLocation.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): CardLocation? = when (value) {
      0 -> STOR_CL_CAMERA
      1 -> STOR_CL_READER
      2 -> STOR_CL_CAMERA_INNER
      3 -> STOR_CL_CAMERA_SD
      else -> null
    }
  }
}
