package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class TmTrackerEarHookWearStateEnum(
  override val value: Int
) : WireEnum {
  kTmTrackerEarHookWearUnknown(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TmTrackerEarHookWearStateEnum> = object : EnumAdapter<TmTrackerEarHookWearStateEnum>(
      TmTrackerEarHookWearStateEnum::class,
      Syntax.PROTO_3,
      TmTrackerEarHookWearStateEnum.kTmTrackerEarHookWearUnknown
    ) {
      override fun fromValue(value: Int): TmTrackerEarHookWearStateEnum? = TmTrackerEarHookWearStateEnum.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): TmTrackerEarHookWearStateEnum? = entries.firstOrNull { it.value == value }
  }
}
