/*
 * Maps the three success sub-codes carried on the wire as integers to Kotlin constants and back.
 * ADAPTER decodes through the shared fromValue lookup, so encoding and decoding agree on one
 * numbering.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class OtaStatusSuccessSubCode(
  override val `value`: Int,
) : WireEnum {
  OTA_STATUS_SUCCESS_SUB_CODE_REBOOT(0),
  OTA_STATUS_SUCCESS_SUB_CODE_NOTIFY(1),
  OTA_STATUS_SUCCESS_SUB_CODE_TRANSFER_COMPLETE_AND_AUTO_CLOSE(2),
  ;

  public companion object {
    /**
     * REBOOT, with value 0, is passed as the proto3 identity: the value an enum field takes when
     * nothing was sent for it.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<OtaStatusSuccessSubCode> = object :
        EnumAdapter<OtaStatusSuccessSubCode>(
      OtaStatusSuccessSubCode::class,
      Syntax.PROTO_3,
      OTA_STATUS_SUCCESS_SUB_CODE_REBOOT
    ) {
      override fun fromValue(`value`: Int): OtaStatusSuccessSubCode? =
          OtaStatusSuccessSubCode.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): OtaStatusSuccessSubCode? = when (value) {
      0 -> OTA_STATUS_SUCCESS_SUB_CODE_REBOOT
      1 -> OTA_STATUS_SUCCESS_SUB_CODE_NOTIFY
      2 -> OTA_STATUS_SUCCESS_SUB_CODE_TRANSFER_COMPLETE_AND_AUTO_CLOSE
      else -> null
    }
  }
}
