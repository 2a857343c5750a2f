/*
 * Maps the track status codes 0 to 4 to constants for Wire proto3 messages. The adapter and
 * fromValue share one lookup.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class TrackStatus(
  override val `value`: Int
) : WireEnum {
  Track_IDLE(0),
  /**
   * 相机支持同步通知app开始同步
   */
  Track_Sync(1),
  /**
   * 通知自动跟随
   */
  Track_Start(2),
  /**
   * 通知自动跟随结束
   */
  Track_End(3),
  Track_Timeout(4),
  ;

  companion object {
    /**
     * Track_IDLE, whose value is 0, is given to the adapter as the proto3 default constant.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<TrackStatus> = object : EnumAdapter<TrackStatus>(
      TrackStatus::class, 
      Syntax.PROTO_3, 
      Track_IDLE
    ) {
      override fun fromValue(`value`: Int): TrackStatus? = TrackStatus.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): TrackStatus? = when (value) {
      0 -> Track_IDLE
      1 -> Track_Sync
      2 -> Track_Start
      3 -> Track_End
      // Any value above 4, or any negative value, reaches else and returns null; for example,
      // fromValue(5) gives null.
      4 -> Track_Timeout
      else -> null
    }
  }
}
