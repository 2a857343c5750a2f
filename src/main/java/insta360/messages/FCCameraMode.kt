/*
 * Maps camera operating modes to and from their protobuf wire integers. ADAPTER handles proto3
 * reading and writing and resolves decoded numbers through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

@Suppress("DataClassPrivateConstructor", "EnumEntryName", "RedundantSuppression")
enum class FCCameraMode constructor(
  override val `value`: Int,
) : WireEnum {
  CAMERA_MODE_UNKNOWN(0),
  CAMERA_MODE_RECORD(1),
  CAMERA_MODE_PHOTO(2),
  CAMERA_MODE_LOW_POWER(3),
  ;

  companion object {
    /**
     * CAMERA_MODE_UNKNOWN, the 0 constant, is the adapter's default value.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<FCCameraMode> = object : EnumAdapter<FCCameraMode>(
        FCCameraMode::class,
        Syntax.PROTO_3, CAMERA_MODE_UNKNOWN) {
      override fun fromValue(`value`: Int): FCCameraMode? = FCCameraMode.fromValue(value)
    }

    /**
     * Only 0 to 3 resolve; any other number, such as -1 or 4, gives null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): FCCameraMode? = when (value) {
      0 -> CAMERA_MODE_UNKNOWN
      1 -> CAMERA_MODE_RECORD
      2 -> CAMERA_MODE_PHOTO
      3 -> CAMERA_MODE_LOW_POWER
      else -> null
    }
  }
}
