package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * Constants as the message files and their callers name them; the first is the proto3 default (0).
 */
enum class OtaComponentType(
  override val value: Int
) : WireEnum {
  OTA_COMPONENT_TYPE_CAMERA(0),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<OtaComponentType> = object : EnumAdapter<OtaComponentType>(
      OtaComponentType::class,
      Syntax.PROTO_3,
      OtaComponentType.OTA_COMPONENT_TYPE_CAMERA
    ) {
      override fun fromValue(value: Int): OtaComponentType? = OtaComponentType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): OtaComponentType? = entries.firstOrNull { it.value == value }
  }
}
