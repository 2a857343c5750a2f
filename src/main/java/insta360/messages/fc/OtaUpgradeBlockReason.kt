/*
 * Translates the numeric reasons an OTA upgrade can be refused, 0 through 8, into constants. The
 * adapter and the static lookup share one mapping, and 0 stands for no block.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class OtaUpgradeBlockReason(
  override val `value`: Int,
) : WireEnum {
  OTA_UPGRADE_BLOCK_REASON_NONE(0),
  OTA_UPGRADE_BLOCK_REASON_LOW_BATTERY(1),
  OTA_UPGRADE_BLOCK_REASON_NOT_IDLE(2),
  OTA_UPGRADE_BLOCK_REASON_STORAGE_INSUFFICIENT(3),
  OTA_UPGRADE_BLOCK_REASON_MODE_ERROR(4),
  OTA_UPGRADE_BLOCK_REASON_FLIGHT(5),
  OTA_UPGRADE_BLOCK_REASON_RECORDING(6),
  OTA_UPGRADE_BLOCK_REASON_OVER_TEMPERATURE(7),
  OTA_UPGRADE_BLOCK_REASON_OTA_DISABLED(8),
  ;

  public companion object {
    /**
     * Passing NONE as the identity makes an absent proto3 field read as "no block", not as one of
     * the refusal reasons.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<OtaUpgradeBlockReason> = object :
        EnumAdapter<OtaUpgradeBlockReason>(
      OtaUpgradeBlockReason::class,
      Syntax.PROTO_3,
      OTA_UPGRADE_BLOCK_REASON_NONE
    ) {
      override fun fromValue(`value`: Int): OtaUpgradeBlockReason? =
          OtaUpgradeBlockReason.fromValue(value)
    }

    /**
     * Returns null for any number outside 0..8, such as 9 or -1. Wire's EnumAdapter reports a null
     * from here as an unknown enum constant rather than picking a reason.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): OtaUpgradeBlockReason? = when (value) {
      0 -> OTA_UPGRADE_BLOCK_REASON_NONE
      1 -> OTA_UPGRADE_BLOCK_REASON_LOW_BATTERY
      2 -> OTA_UPGRADE_BLOCK_REASON_NOT_IDLE
      3 -> OTA_UPGRADE_BLOCK_REASON_STORAGE_INSUFFICIENT
      4 -> OTA_UPGRADE_BLOCK_REASON_MODE_ERROR
      5 -> OTA_UPGRADE_BLOCK_REASON_FLIGHT
      6 -> OTA_UPGRADE_BLOCK_REASON_RECORDING
      7 -> OTA_UPGRADE_BLOCK_REASON_OVER_TEMPERATURE
      8 -> OTA_UPGRADE_BLOCK_REASON_OTA_DISABLED
      else -> null
    }
  }
}
