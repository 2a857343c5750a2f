/*
 * Maps the reason attached to a capture result to and from its protobuf wire integer. ADAPTER
 * passes decoding to fromValue and uses CAPTURE_NORMAL, the 0 constant, as its proto3 default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

@Suppress("DataClassPrivateConstructor", "EnumEntryName", "RedundantSuppression")
enum class FCCameraCaptureResultReason constructor(
  override val `value`: Int,
) : WireEnum {
  CAPTURE_NORMAL(0),
  CAPTURE_SD_CARD_FULL(1),
  CAPTURE_NO_TASK(4),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FCCameraCaptureResultReason> = object : EnumAdapter<FCCameraCaptureResultReason>(
        FCCameraCaptureResultReason::class,
        Syntax.PROTO_3, CAPTURE_NORMAL) {
      override fun fromValue(`value`: Int): FCCameraCaptureResultReason? = FCCameraCaptureResultReason.fromValue(value)
    }

    /**
     * The numbers skip 2 and 3, so fromValue(4) gives CAPTURE_NO_TASK while fromValue(2) gives
     * null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): FCCameraCaptureResultReason? = when (value) {
      0 -> CAPTURE_NORMAL
      1 -> CAPTURE_SD_CARD_FULL
      4 -> CAPTURE_NO_TASK
      else -> null
    }
  }
}
