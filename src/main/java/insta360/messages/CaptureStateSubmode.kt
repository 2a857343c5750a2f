/*
 * Lists fourteen capture-state submodes with codes 0 through 13 for protobuf messages. The
 * companion ADAPTER writes a constant's value and, on reading, hands the integer to fromValue.
 * get_capture_state_submod_null is the proto3 identity, so fields holding it are not written.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The constructor value is the integer Wire writes; here it also equals declaration order, but
 * decoding matches on value alone, so reordering constants keeps the wire format as long as the
 * codes stay the same.
 */
enum class CaptureStateSubmode(
  override val `value`: Int
) : WireEnum {
  get_capture_state_submod_null(0),
  get_capture_state_submod_pause(1),
  get_capture_state_submod_record_save(2),
  get_capture_state_submod_photo_save(3),
  get_capture_state_submod_startlapse_synthesis(4),
  get_capture_state_submod_staring(5),
  get_capture_state_submod_running(6),
  get_capture_state_submod_triming_start(7),
  get_capture_state_submod_photo_cancel(8),
  get_capture_state_submod_record_cancel(9),
  get_capture_state_submod_pre_recording(10),
  get_capture_state_submod_running_started_with_pre_record(11),
  get_capture_state_submod_exposure(12),
  get_capture_state_submod_photo_gimbal_pano_synthesis(13);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CaptureStateSubmode> = object : EnumAdapter<CaptureStateSubmode>(
      CaptureStateSubmode::class, 
      Syntax.PROTO_3, 
      get_capture_state_submod_null) {
      override fun fromValue(`value`: Int): CaptureStateSubmode? = 
          CaptureStateSubmode.fromValue(value)
    }

    /**
     * Unlisted codes such as 14 or -1 return null rather than a fallback constant, so the adapter
     * cannot map them to any submode.
     */
    @JvmStatic
    fun fromValue(`value`: Int): CaptureStateSubmode? = when (value) {
      0 -> get_capture_state_submod_null
      1 -> get_capture_state_submod_pause
      2 -> get_capture_state_submod_record_save
      3 -> get_capture_state_submod_photo_save
      4 -> get_capture_state_submod_startlapse_synthesis
      5 -> get_capture_state_submod_staring
      6 -> get_capture_state_submod_running
      7 -> get_capture_state_submod_triming_start
      8 -> get_capture_state_submod_photo_cancel
      9 -> get_capture_state_submod_record_cancel
      10 -> get_capture_state_submod_pre_recording
      11 -> get_capture_state_submod_running_started_with_pre_record
      12 -> get_capture_state_submod_exposure
      13 -> get_capture_state_submod_photo_gimbal_pano_synthesis
      else -> null
    }
  }
}
