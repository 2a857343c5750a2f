/*
 * Maps capture-result states to and from their protobuf wire integers. Each constant holds its
 * number in value, and ADAPTER decodes by calling fromValue, so a constant added to the list must
 * also be added to the when.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

@Suppress("DataClassPrivateConstructor", "EnumEntryName", "RedundantSuppression")
enum class FCCameraCaptureResult constructor(
  override val `value`: Int,
) : WireEnum {
  CAPTURE_COMPLETED(0),
  CAPTURE_CAPTURING(1),
  CAPTURE_CAPTURING_PRE_COMPLETED(2),
  CAPTURE_FAILED(3),
  CAPTURE_UNKNOWN(100000),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FCCameraCaptureResult> = object :
        EnumAdapter<FCCameraCaptureResult>(FCCameraCaptureResult::class, Syntax.PROTO_3, CAPTURE_COMPLETED) {
      override fun fromValue(`value`: Int): FCCameraCaptureResult? = FCCameraCaptureResult.fromValue(value)
    }

    /**
     * The numbers are not contiguous: 100000 gives CAPTURE_UNKNOWN, while 4 or any other unlisted
     * number gives null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): FCCameraCaptureResult? = when (value) {
      0 -> CAPTURE_COMPLETED
      1 -> CAPTURE_CAPTURING
      2 -> CAPTURE_CAPTURING_PRE_COMPLETED
      3 -> CAPTURE_FAILED
      100000 -> CAPTURE_UNKNOWN
      else -> null
    }
  }
}
