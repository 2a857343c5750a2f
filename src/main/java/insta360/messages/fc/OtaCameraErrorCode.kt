package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class OtaCameraErrorCode(
  override val value: Int
) : WireEnum {
  OTA_CAMERA_CODE_SUCCESS(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<OtaCameraErrorCode> = object : EnumAdapter<OtaCameraErrorCode>(
      OtaCameraErrorCode::class,
      Syntax.PROTO_3,
      OtaCameraErrorCode.OTA_CAMERA_CODE_SUCCESS
    ) {
      override fun fromValue(value: Int): OtaCameraErrorCode? = OtaCameraErrorCode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): OtaCameraErrorCode? = entries.firstOrNull { it.value == value }
  }
}
