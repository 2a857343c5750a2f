/*
 * Maps the numeric result codes for starting a firmware transfer to named constants, so Wire can
 * encode and decode them as a proto3 enum field. Each constant carries its wire number, and the
 * companion ADAPTER hands the number-to-constant lookup to fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class AppStartTransferFirmwareReturnCode(
  override val value: Int
) : WireEnum {
  APP_START_TRANSFER_FIRMWARE_RETURN_CODE_SUCCESS(0),

  APP_START_TRANSFER_FIRMWARE_RETURN_CODE_PARSE_REQUEST_FAILED(1),

  APP_START_TRANSFER_FIRMWARE_RETURN_CODE_UPGRADE_BLOCK_REASON_NOT_MET(2),

  APP_START_TRANSFER_FIRMWARE_RETURN_CODE_HTTP_SERVER_NOT_STARTED(3),

  APP_START_TRANSFER_FIRMWARE_RETURN_CODE_ENTER_UPLOAD_FW_FAILED(4),

  APP_START_TRANSFER_FIRMWARE_RETURN_CODE_WAIT_FINISH_PROCESS_TIMEOUT(5),

  APP_START_TRANSFER_FIRMWARE_RETURN_CODE_MAX(6),
  ;

  companion object {
    /**
     * SUCCESS is the identity value, so under proto3 a field holding it is left out of the
     * encoding, and an absent field reads back as SUCCESS.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<AppStartTransferFirmwareReturnCode> = object :
        EnumAdapter<AppStartTransferFirmwareReturnCode>(
          AppStartTransferFirmwareReturnCode::class,
          Syntax.PROTO_3,
          APP_START_TRANSFER_FIRMWARE_RETURN_CODE_SUCCESS
        )
    {
      override fun fromValue(value: Int): AppStartTransferFirmwareReturnCode? =
          AppStartTransferFirmwareReturnCode.fromValue(value)
    }

    /**
     * Returns null for any number outside 0..6, such as 7 or -1. A constant added above needs a
     * matching branch here, or it decodes as null.
     */
    @JvmStatic
    fun fromValue(value: Int): AppStartTransferFirmwareReturnCode? = when (value) {
      0 -> APP_START_TRANSFER_FIRMWARE_RETURN_CODE_SUCCESS
      1 -> APP_START_TRANSFER_FIRMWARE_RETURN_CODE_PARSE_REQUEST_FAILED
      2 -> APP_START_TRANSFER_FIRMWARE_RETURN_CODE_UPGRADE_BLOCK_REASON_NOT_MET
      3 -> APP_START_TRANSFER_FIRMWARE_RETURN_CODE_HTTP_SERVER_NOT_STARTED
      4 -> APP_START_TRANSFER_FIRMWARE_RETURN_CODE_ENTER_UPLOAD_FW_FAILED
      5 -> APP_START_TRANSFER_FIRMWARE_RETURN_CODE_WAIT_FINISH_PROCESS_TIMEOUT
      6 -> APP_START_TRANSFER_FIRMWARE_RETURN_CODE_MAX
      else -> null
    }
  }
}
