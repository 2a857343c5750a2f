/*
 * Defines the empty GetWifiConnectionInfo request with its Builder and Wire adapter; its ADAPTER
 * names the same commands/get_wifi_connection_info.proto source as GetWifiConnectionInfoResp.
 * Because nothing is declared, equality, hashing, size, encoding and redaction all depend on
 * unknownFields alone.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Request with no fields of its own. It carries only unknown fields, which decode stores from
 * reader.endMessageAndGetUnknownFields and encode writes out.
 */
class GetWifiConnectionInfo(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetWifiConnectionInfo, GetWifiConnectionInfo.Builder>(ADAPTER, unknownFields) {
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetWifiConnectionInfo) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Not cached, unlike the messages with fields; it is computed from unknownFields on every call.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun newBuilder(): Builder = Builder().also {
    it.addUnknownFields(unknownFields)
  }

  /**
   * The text is constant and unknown fields never appear in it, so two unequal instances print the
   * same.
   */
  override fun toString(): String = "GetWifiConnectionInfo{}"

  fun copy(unknownFields: ByteString = this.unknownFields): GetWifiConnectionInfo =
      GetWifiConnectionInfo(unknownFields)

  /**
   * Build carries over only what was added through addUnknownFields, which is what newBuilder
   * supplies.
   */
  class Builder : Message.Builder<GetWifiConnectionInfo, Builder>() {
    override fun build(): GetWifiConnectionInfo = GetWifiConnectionInfo(unknownFields = buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetWifiConnectionInfo> =
        object : ProtoAdapter<GetWifiConnectionInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetWifiConnectionInfo::class, 
      "type.googleapis.com/insta360.messages.GetWifiConnectionInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_wifi_connection_info.proto"
    ) {
      // The size is exactly the unknown bytes, so a default instance encodes to zero bytes.
      override fun encodedSize(value: GetWifiConnectionInfo): Int = value.unknownFields.size

      override fun encode(writer: ReverseProtoWriter, value: GetWifiConnectionInfo) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetWifiConnectionInfo {
        val token = reader.beginMessage()
        while (true) {
          // -1 表示消息已读完
          val tag = reader.nextTag()
          if (tag == -1) break
          // No tag is known here, so every one is passed to reader.readUnknownField.
          reader.readUnknownField(tag)
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return GetWifiConnectionInfo(
          unknownFields = unknownFields
        )
      }

      override fun encode(writer: ProtoWriter, value: GetWifiConnectionInfo) {
        writer.writeBytes(value.unknownFields)
      }

      // Dropping the unknown fields leaves nothing, so every redacted instance equals
      // GetWifiConnectionInfo().
      override fun redact(value: GetWifiConnectionInfo): GetWifiConnectionInfo = value.copy(
          unknownFields = ByteString.EMPTY
        )
    }

    /**
     * Fixed serialization version for the class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
