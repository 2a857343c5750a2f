package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class OtaStatusCode(
  override val value: Int
) : WireEnum {
  OTA_STATUS_UNKNOWN(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<OtaStatusCode> = object : EnumAdapter<OtaStatusCode>(
      OtaStatusCode::class,
      Syntax.PROTO_3,
      OtaStatusCode.OTA_STATUS_UNKNOWN
    ) {
      override fun fromValue(value: Int): OtaStatusCode? = OtaStatusCode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): OtaStatusCode? = entries.firstOrNull { it.value == value }
  }
}
