/*
 * Maps recording-result states to and from their protobuf wire integers. ADAPTER uses
 * RECORD_COMPLETED, the 0 constant, as its proto3 default and decodes through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

@Suppress("DataClassPrivateConstructor", "EnumEntryName", "RedundantSuppression")
enum class FCCameraRecordResult constructor(
  override val `value`: Int,
) : WireEnum {
  RECORD_COMPLETED(0),
  RECORD_RECORDING(1),
  RECORD_SAVING(2),
  RECORD_FAILED(3),
  RECORD_UNKNOWN(100000),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FCCameraRecordResult> = object : EnumAdapter<FCCameraRecordResult>(
        FCCameraRecordResult::class,
        Syntax.PROTO_3, RECORD_COMPLETED) {
      override fun fromValue(`value`: Int): FCCameraRecordResult? = FCCameraRecordResult.fromValue(value)
    }

    /**
     * The numbers jump from 3 to 100000: fromValue(100000) gives RECORD_UNKNOWN, while 4 through
     * 99999 and any other unlisted number give null rather than a constant.
     */
    @JvmStatic
    fun fromValue(`value`: Int): FCCameraRecordResult? = when (value) {
      0 -> RECORD_COMPLETED
      1 -> RECORD_RECORDING
      2 -> RECORD_SAVING
      3 -> RECORD_FAILED
      100000 -> RECORD_UNKNOWN
      else -> null
    }
  }
}
