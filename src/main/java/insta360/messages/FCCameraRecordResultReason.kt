/*
 * Maps the reason attached to a recording result to and from its protobuf wire integer. ADAPTER
 * encodes each constant's value under proto3 rules, uses RECORD_NORMAL (0) as its default, and
 * decodes through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

@Suppress("DataClassPrivateConstructor", "EnumEntryName", "RedundantSuppression")
enum class FCCameraRecordResultReason constructor(
  override val `value`: Int,
) : WireEnum {
  RECORD_NORMAL(0),
  RECORD_SD_CARD_FULL(1),
  RECORD_OVER_TEMP_CANNOT_RECORD(2),
  RECORD_OVER_TEMP_STOP_RECORD(3),
  RECORD_NO_TASK(4),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FCCameraRecordResultReason> = object : EnumAdapter<FCCameraRecordResultReason>(
        FCCameraRecordResultReason::class,
        Syntax.PROTO_3, RECORD_NORMAL) {
      override fun fromValue(`value`: Int): FCCameraRecordResultReason? = FCCameraRecordResultReason.fromValue(value)
    }

    /**
     * Values 0 to 4 are all taken, so fromValue(3) gives RECORD_OVER_TEMP_STOP_RECORD, while 5 or
     * any negative number gives null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): FCCameraRecordResultReason? = when (value) {
      0 -> RECORD_NORMAL
      1 -> RECORD_SD_CARD_FULL
      2 -> RECORD_OVER_TEMP_CANNOT_RECORD
      3 -> RECORD_OVER_TEMP_STOP_RECORD
      4 -> RECORD_NO_TASK
      else -> null
    }
  }
}
