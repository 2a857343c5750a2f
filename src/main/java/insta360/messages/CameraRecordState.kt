/*
 * Lists ten recording states keyed by codes 0 to 9 for protobuf transport; the companion ADAPTER
 * encodes a constant as its value and decodes by calling fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class CameraRecordState(
  override val `value`: Int
) : WireEnum {
  RECORD_IDLE(0),
  RECORD_READY(1),
  RECORD_PREPARE_REC(2),
  RECORD_START(3),
  RECORD_RECORDING(4),
  RECORD_STOP(5),
  RECORD_SAVED(6),
  RECORD_EXPOSURING(7),
  RECORD_PREPARE_CAP(8),
  RECORD_PAUSE(9);

  companion object {
    /**
     * RECORD_IDLE is the proto3 identity, so a record-state field set to it is left out of the
     * encoded bytes.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<CameraRecordState> = object : EnumAdapter<CameraRecordState>(
      CameraRecordState::class, 
      Syntax.PROTO_3, 
      RECORD_IDLE) {
      override fun fromValue(`value`: Int): CameraRecordState? = CameraRecordState.fromValue(value)
    }

    /**
     * A constant added to the enum also needs a branch here, or its code decodes to null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): CameraRecordState? = when (value) {
      0 -> RECORD_IDLE
      1 -> RECORD_READY
      2 -> RECORD_PREPARE_REC
      3 -> RECORD_START
      4 -> RECORD_RECORDING
      5 -> RECORD_STOP
      6 -> RECORD_SAVED
      7 -> RECORD_EXPOSURING
      8 -> RECORD_PREPARE_CAP
      9 -> RECORD_PAUSE
      else -> null
    }
  }
}
