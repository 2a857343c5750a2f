package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import unnamed.ByteString
import unnamed.FieldEncoding
import unnamed.ProtoReader
import unnamed.Syntax

/**
 * Request with no fields. It carries only unknown fields, which decode stores from reader.f and
 * encode writes back out.
 */
class GetWifiMode(
  unknownFields: ByteString = ByteString.i_2
) : Message<GetWifiMode, GetWifiMode.Builder>(ADAPTER, unknownFields) {
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetWifiMode) return false
    if (unknownFields() != other.unknownFields()) return false
    return true
  }

  /**
   * Depends on unknown fields only and is computed fresh on each call.
   */
  override fun hashCode(): Int = unknownFields().hashCode()

  override fun newBuilder(): Builder = Builder().also {
    it.addUnknownFields(unknownFields())
  }

  /**
   * Unknown fields are left out, so unequal instances can print the same.
   */
  override fun toString(): String = "GetWifiMode{}"

  fun copy(unknownFields: ByteString = this.unknownFields()): GetWifiMode = GetWifiMode(unknownFields)

  class Builder : Message.Builder<GetWifiMode, Builder>() {
    override fun build(): GetWifiMode = GetWifiMode(unknownFields = buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetWifiMode> = object : ProtoAdapter<GetWifiMode>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetWifiMode::class, 
      "type.googleapis.com/insta360.messages.GetWifiMode", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_wifi_mode.proto"
    ) {
      override fun encodedSize(value: GetWifiMode): Int = value.unknownFields().G()

      override fun encode(writer: ReverseProtoWriter, value: GetWifiMode) {
        writer.writeBytes(value.unknownFields())
      }

      override fun decode(reader: ProtoReader): GetWifiMode {
        val token = reader.e()
        while (true) {
          // -1 表示消息已读完
          val tag = reader.j()
          if (tag == -1) break
          // No tag is known, so every one goes to reader.p.
          reader.p(tag)
        }
        val unknownFields = reader.f(token)
        return GetWifiMode(
          unknownFields = unknownFields
        )
      }

      override fun encode(writer: ProtoWriter, value: GetWifiMode) {
        writer.writeBytes(value.unknownFields())
      }

      // With unknown fields replaced, every redacted instance is equal to every other.
      override fun redact(value: GetWifiMode): GetWifiMode = value.copy(
          unknownFields = ByteString.i_2
        )
    }

    private const val serialVersionUID: Long = 0L
  }
}
