/*
 * Maps the integer codes of a proto3 notification-type enum to Kotlin constants and back, so Wire
 * can read and write the field.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class SingleHostNotifyType(
  override val value: Int
) : WireEnum {
  SINGLE_HOST_NOTIFY_TYPE_UNKNOWN(0),
  SINGLE_HOST_NOTIFY_TYPE_RC_SCAN_RESULT(1),
  SINGLE_HOST_NOTIFY_TYPE_RC_CONN_STATE(2),
  SINGLE_HOST_NOTIFY_TYPE_RC_CONN_RESULT(3),
  /**
   * Codes jump from 3 to 11, so fromValue returns null for 4 through 10, as it does for any other
   * unlisted number.
   */
  SINGLE_HOST_NOTIFY_TYPE_BEEP(11),
  SINGLE_HOST_NOTIFY_TYPE_AUTO_SHUTDOWN_TIME(12);

  companion object {
    /**
     * EnumAdapter uses SINGLE_HOST_NOTIFY_TYPE_UNKNOWN (0) as the proto3 identity value; when
     * fromValue yields null, decoding throws EnumConstantNotFoundException instead of choosing a
     * constant.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<SingleHostNotifyType> = object : EnumAdapter<SingleHostNotifyType>(
      SingleHostNotifyType::class,
      Syntax.PROTO_3,
      SINGLE_HOST_NOTIFY_TYPE_UNKNOWN
    ) {
      protected override fun fromValue(value: kotlin.Int): SingleHostNotifyType? = SingleHostNotifyType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: kotlin.Int): SingleHostNotifyType? = when (value) {
      0 -> SINGLE_HOST_NOTIFY_TYPE_UNKNOWN
      1 -> SINGLE_HOST_NOTIFY_TYPE_RC_SCAN_RESULT
      2 -> SINGLE_HOST_NOTIFY_TYPE_RC_CONN_STATE
      3 -> SINGLE_HOST_NOTIFY_TYPE_RC_CONN_RESULT
      11 -> SINGLE_HOST_NOTIFY_TYPE_BEEP
      12 -> SINGLE_HOST_NOTIFY_TYPE_AUTO_SHUTDOWN_TIME
      else -> null
    }
  }
}
