/*
 * Represents a request message with no fields of its own, so anything decoded is kept only as
 * unknownFields, and the companion ADAPTER turns it into and out of protobuf bytes. Equality and
 * hash depend only on those bytes, while toString never shows them.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class GetFcpProtocolVersionReq(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetFcpProtocolVersionReq, GetFcpProtocolVersionReq.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetFcpProtocolVersionReq) return false
    return unknownFields == other.unknownFields
  }

  /**
   * Unlike the messages with fields, the hash is recomputed from unknownFields on each call rather
   * than cached in super.hashCode.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "GetFcpProtocolVersionReq{}"

  fun copy(unknownFields: ByteString = this.unknownFields): GetFcpProtocolVersionReq =
      GetFcpProtocolVersionReq(unknownFields)

  class Builder : Message.Builder<GetFcpProtocolVersionReq, Builder>() {
    override fun build(): GetFcpProtocolVersionReq = GetFcpProtocolVersionReq(
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetFcpProtocolVersionReq> = object :
        ProtoAdapter<GetFcpProtocolVersionReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetFcpProtocolVersionReq::class, 
      "type.googleapis.com/insta360.messages.fc.GetFcpProtocolVersionReq", 
      Syntax.PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      // The encoded size is exactly the length of the retained unknown bytes, so a message built
      // with defaults encodes to 0 bytes.
      override fun encodedSize(value: GetFcpProtocolVersionReq): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetFcpProtocolVersionReq) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetFcpProtocolVersionReq) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetFcpProtocolVersionReq {
        // Every tag read, whatever its number, goes to readUnknownField, because no tag belongs to
        // this message, and encode writes those bytes back out.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return GetFcpProtocolVersionReq(
          unknownFields = unknownFields
        )
      }

      // Redaction clears the only content there is, leaving a message that encodes to 0 bytes and
      // equals a default instance.
      override fun redact(value: GetFcpProtocolVersionReq): GetFcpProtocolVersionReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
