package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class OtaMcuErrorCode(
  override val value: Int
) : WireEnum {
  OTA_ERROR_CODE_SUCCESS(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<OtaMcuErrorCode> = object : EnumAdapter<OtaMcuErrorCode>(
      OtaMcuErrorCode::class,
      Syntax.PROTO_3,
      OtaMcuErrorCode.OTA_ERROR_CODE_SUCCESS
    ) {
      override fun fromValue(value: Int): OtaMcuErrorCode? = OtaMcuErrorCode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): OtaMcuErrorCode? = entries.firstOrNull { it.value == value }
  }
}
