package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class OtaComponentStatusCode(
  override val value: Int
) : WireEnum {
  OTA_COMPONENT_STATUS_START(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<OtaComponentStatusCode> = object : EnumAdapter<OtaComponentStatusCode>(
      OtaComponentStatusCode::class,
      Syntax.PROTO_3,
      OtaComponentStatusCode.OTA_COMPONENT_STATUS_START
    ) {
      override fun fromValue(value: Int): OtaComponentStatusCode? = OtaComponentStatusCode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): OtaComponentStatusCode? = entries.firstOrNull { it.value == value }
  }
}
