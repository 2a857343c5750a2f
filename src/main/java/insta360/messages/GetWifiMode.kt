/*
 * Defines the empty GetWifiMode request with its Builder and Wire adapter, with
 * commands/get_wifi_mode.proto as its source. Because no fields are declared, equality, hashing,
 * size, encoding and redaction act only on unknownFields, and a default instance encodes to zero
 * bytes.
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
 * Request with no fields. It carries only unknown fields, which decode stores from reader.endMessageAndGetUnknownFields and
 * encode writes back out.
 */
class GetWifiMode(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetWifiMode, GetWifiMode.Builder>(ADAPTER, unknownFields) {
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetWifiMode) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Computed from unknownFields on every call, with no caching.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun newBuilder(): Builder = Builder().also {
    it.addUnknownFields(unknownFields)
  }

  /**
   * The text is the same whatever unknown fields are held, so unequal instances print the same.
   */
  override fun toString(): String = "GetWifiMode{}"

  fun copy(unknownFields: ByteString = this.unknownFields): GetWifiMode = GetWifiMode(unknownFields)

  class Builder : Message.Builder<GetWifiMode, Builder>() {
    // Only unknown fields added to the Builder are kept, such as those newBuilder passes in.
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
      // Counts only the unknown bytes, which is all either encode overload writes.
      override fun encodedSize(value: GetWifiMode): Int = value.unknownFields.size

      override fun encode(writer: ReverseProtoWriter, value: GetWifiMode) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetWifiMode {
        val token = reader.beginMessage()
        while (true) {
          // -1 表示消息已读完
          val tag = reader.nextTag()
          if (tag == -1) break
          // No tag is known, so every one goes to reader.readUnknownField.
          reader.readUnknownField(tag)
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return GetWifiMode(
          unknownFields = unknownFields
        )
      }

      override fun encode(writer: ProtoWriter, value: GetWifiMode) {
        writer.writeBytes(value.unknownFields)
      }

      // Redaction drops all unknown fields, so every result equals GetWifiMode().
      override fun redact(value: GetWifiMode): GetWifiMode = value.copy(
          unknownFields = ByteString.EMPTY
        )
    }

    /**
     * Fixed serialization version for the class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
