package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class TimeRecInfoType(override val value: Int) : WireEnum {
  TIMEREC_OPTION_UNKNOWN(0),

  /**
   * option_type, sub_mode
   * 二级菜单，不同模式下的不同参数，如：普通视频(慢动作), 普通照片(PHOTO_BURST_COUNT)， 自动(VOICE)，超级慢动作(SLOW_4K/2K/1080P)，延时摄影(TIMELAPSE_INTERVAL)/Timelapse
   * option_value
   * 对应的二级菜单枚举 不同模式下分别为CameraSubMenu，CameraSubMenuValue
   */
  SUB_MODE(1),

  /**
   * option_type, is_timer_on_off
   * 自拍开关
   * option_value 0 1
   */
  TIMER_ON_OFF(2),

  /**
   * option_type, timer_mode 自拍时长
   * option_value(秒) 3 10 20 30
   */
  TIMER_MODE(3),

  /**
   * option_type, rec_time
   * 自动模式录制时长
   * option_value(秒) 10 15 30 60 180 600
   */
  REC_TIME(4),

  /** option_type, interval_photo_counts
   * 照片间隔拍照张数，只对Option 录制模式 option_type = 9起作用
   * option_value 10 20 30 50 60 100
   */
  INTERVAL_PHOTO_COUTS(5),

  /**
   * option_type, hour
   * 延时摄影整点开始拍照时间：小时
   * option_value 1-23
   */
  HOUR(6),

  /**
   * option_type, minute
   * 延时摄影整点开始拍照时间：分钟
   * option_value 0-59
   */
  MINUTE(7),
  ;

  companion object {
    /**
     * TIMEREC_OPTION_UNKNOWN is the proto3 default, so an unset option type decodes to it.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<TimeRecInfoType> = object : EnumAdapter<TimeRecInfoType>(
      TimeRecInfoType::class,
      Syntax.PROTO_3,
      TIMEREC_OPTION_UNKNOWN
    ) {
      override fun fromValue(value: Int) = TimeRecInfoType.fromValue(value)
    }

    /**
     * Encoding writes each constant's value and decoding reads it back through this mapping, so
     * the two must stay in step. A new constant needs a branch here, or decoding its value throws.
     * Anything above 7 gives null.
     */
    @JvmStatic
    fun fromValue(value: Int): TimeRecInfoType? = when (value) {
      0 -> TIMEREC_OPTION_UNKNOWN
      1 -> SUB_MODE
      2 -> TIMER_ON_OFF
      3 -> TIMER_MODE
      4 -> REC_TIME
      5 -> INTERVAL_PHOTO_COUTS
      6 -> HOUR
      7 -> MINUTE
      else -> null
    }
  }
}
