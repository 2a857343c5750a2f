/*
 * Enumerates interval-recording status codes 0 to 3 as a proto3 enum, with an adapter that reads
 * and writes each constant's value as a varint. Number 0 is the default the adapter is given, and
 * fromValue returns null for any number outside 0..3, which makes decoding through the adapter
 * throw.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class IntervalRecStatusType(
  override val value: Int,
) : WireEnum {
  INTERVAL_REC_STATUS_NULL(0),

  INTERVAL_REC_STATUS_IDLE(1),

  INTERVAL_REC_STATUS_INTERVAL(2),

  INTERVAL_REC_STATUS_RECORDING(3);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<IntervalRecStatusType> = object :
        EnumAdapter<IntervalRecStatusType>(
        IntervalRecStatusType::class,
        Syntax.PROTO_3,
        INTERVAL_REC_STATUS_NULL
      ) {
      override fun fromValue(value: Int): IntervalRecStatusType? = IntervalRecStatusType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): IntervalRecStatusType? = when (value) {
      0 -> INTERVAL_REC_STATUS_NULL
      1 -> INTERVAL_REC_STATUS_IDLE
      2 -> INTERVAL_REC_STATUS_INTERVAL
      3 -> INTERVAL_REC_STATUS_RECORDING
      else -> null
    }
  }
}
