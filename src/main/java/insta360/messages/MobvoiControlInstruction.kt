/*
 * Defines five control instructions numbered 0 to 4 as a proto3 enum, with an adapter that encodes
 * each constant's value and decodes integers through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class MobvoiControlInstruction(
  override val value: Int
) : WireEnum {
  MOBVOI_CONTROL_MARK_THAT(0),
  MOBVOI_CONTROL_SHUTDOWN_CAMERA(1),
  MOBVOI_CONTROL_START_RECORDING(2),
  MOBVOI_CONTROL_STOP_RECORDING(3),
  MOBVOI_CONTROL_TAKE_A_PHOTO(4);

  companion object {
    /**
     * MOBVOI_CONTROL_MARK_THAT, value 0, is the proto3 default an absent field decodes to.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<MobvoiControlInstruction> = object : EnumAdapter<MobvoiControlInstruction>(
      MobvoiControlInstruction::class,
      Syntax.PROTO_3,
      MOBVOI_CONTROL_MARK_THAT
    ) {
      override fun fromValue(value: Int) = MobvoiControlInstruction.fromValue(value)
    }

    /**
     * Maps 3 to MOBVOI_CONTROL_STOP_RECORDING; 5 or any other unlisted number gives null.
     */
    @JvmStatic
    fun fromValue(value: Int): MobvoiControlInstruction? = when (value) {
      0 -> MOBVOI_CONTROL_MARK_THAT
      1 -> MOBVOI_CONTROL_SHUTDOWN_CAMERA
      2 -> MOBVOI_CONTROL_START_RECORDING
      3 -> MOBVOI_CONTROL_STOP_RECORDING
      4 -> MOBVOI_CONTROL_TAKE_A_PHOTO
      else -> null
    }
  }
}
