/*
 * Maps four enum constants to their protobuf integer values 0 to 3 for Wire serialization. The
 * companion's ADAPTER encodes with each constant's value and decodes by calling fromValue, so the
 * constructor arguments and the when branches must stay in step.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class PTZInterDetectType(
  override val value: Int
) : WireEnum {
  PTZ_MODE_NULL(0),

  PTZ_MODE_NEAR_CHECK(1),

  PTZ_MODE_FAR_CHECK(2),

  PTZ_MODE_FACE_CALIB(3);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<PTZInterDetectType> = object : EnumAdapter<PTZInterDetectType>(
      PTZInterDetectType::class,
      Syntax.PROTO_3,
      PTZ_MODE_NULL
    ) {
      override fun fromValue(value: Int): PTZInterDetectType? = PTZInterDetectType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): PTZInterDetectType? = when (value) {
      0 -> PTZ_MODE_NULL
      1 -> PTZ_MODE_NEAR_CHECK
      2 -> PTZ_MODE_FAR_CHECK
      3 -> PTZ_MODE_FACE_CALIB
      else -> null
    }
  }
}
