/*
 * Maps the three trigger-source integers 0..2 to constants, with SOURCE_NULL (0) as the proto3
 * default. The companion ADAPTER relies on fromValue, which returns null for any other number so
 * decoding can flag it as unrecognised.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class CameraCaptureTriggerSource(
  override val value: Int
) : WireEnum {
  SOURCE_NULL(0),

  SOURCE_TIMER_REC(1),

  SOURCE_INTERVAL_REC(2);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CameraCaptureTriggerSource> = object :
        EnumAdapter<CameraCaptureTriggerSource>(CameraCaptureTriggerSource::class, Syntax.PROTO_3,
        SOURCE_NULL) {
      override fun fromValue(value: Int): CameraCaptureTriggerSource? =
          CameraCaptureTriggerSource.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): CameraCaptureTriggerSource? = when (value) {
      0 -> SOURCE_NULL
      1 -> SOURCE_TIMER_REC
      2 -> SOURCE_INTERVAL_REC
      else -> null
    }
  }
}
