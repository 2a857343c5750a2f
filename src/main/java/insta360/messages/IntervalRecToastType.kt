/*
 * Enumerates interval-recording toast codes 0 to 8 as a proto3 enum whose adapter converts each
 * constant to and from its value. INTERVAL_REC_TOAST_NULL is the identity value given to
 * EnumAdapter.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class IntervalRecToastType(
  override val value: Int,
) : WireEnum {
  INTERVAL_REC_TOAST_NULL(0),

  INTERVAL_REC_TOAST_START(1),

  INTERVAL_REC_TOAST_AUTO_END(2),

  INTERVAL_REC_TOAST_MANUAL_END(3),

  INTERVAL_REC_TOAST_CANCEL(4),

  INTERVAL_REC_TOAST_OTHER_END(5),

  INTERVAL_REC_TOAST_INTERVAL_REC(6),

  INTERVAL_REC_TOAST_CONFLICT(7),

  INTERVAL_REC_TOAST_AUTO_END_WITH_APP(8);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<IntervalRecToastType> = object :
        EnumAdapter<IntervalRecToastType>(
        IntervalRecToastType::class,
        Syntax.PROTO_3,
        INTERVAL_REC_TOAST_NULL
      ) {
      override fun fromValue(value: Int): IntervalRecToastType? = IntervalRecToastType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): IntervalRecToastType? = when (value) {
      0 -> INTERVAL_REC_TOAST_NULL
      1 -> INTERVAL_REC_TOAST_START
      2 -> INTERVAL_REC_TOAST_AUTO_END
      3 -> INTERVAL_REC_TOAST_MANUAL_END
      4 -> INTERVAL_REC_TOAST_CANCEL
      5 -> INTERVAL_REC_TOAST_OTHER_END
      6 -> INTERVAL_REC_TOAST_INTERVAL_REC
      7 -> INTERVAL_REC_TOAST_CONFLICT
      8 -> INTERVAL_REC_TOAST_AUTO_END_WITH_APP
      else -> null
    }
  }
}
