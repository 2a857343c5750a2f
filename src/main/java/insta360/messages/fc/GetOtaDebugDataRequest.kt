/*
 * Models a protocol-buffer message with no declared fields, together with the Wire adapter that
 * turns it into bytes and back. Its only state is the unknown-field bytes. Decode gathers every
 * tag it meets into them, both encode paths write them out unchanged, and redact empties them.
 * newBuilder seeds a Builder with those bytes and build takes them back, so a message read from
 * the wire can be rebuilt and re-sent byte for byte.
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

class GetOtaDebugDataRequest(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetOtaDebugDataRequest, GetOtaDebugDataRequest.Builder>(ADAPTER, unknownFields) {
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetOtaDebugDataRequest) return false
    // Unknown bytes are the only content, so two instances carrying different unrecognised tags
    // compare unequal.
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * The unknown fields are not printed, so instances that differ only in those bytes print the
   * same.
   */
  override fun toString(): String = "GetOtaDebugDataRequest{}"

  fun copy(unknownFields: ByteString = this.unknownFields): GetOtaDebugDataRequest =
      GetOtaDebugDataRequest(unknownFields)

  companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GetOtaDebugDataRequest> = object :
        ProtoAdapter<GetOtaDebugDataRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetOtaDebugDataRequest::class,
      "type.googleapis.com/insta360.messages.fc.GetOtaDebugDataRequest", 
      Syntax.PROTO_3, 
      null, 
      "ota.proto"
    ) {
      // The size is just the stored unknown bytes, so a message read from an empty payload encodes
      // to zero bytes.
      override fun encodedSize(value: GetOtaDebugDataRequest): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: GetOtaDebugDataRequest): Unit {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: GetOtaDebugDataRequest): Unit {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetOtaDebugDataRequest {
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 at the end of the enclosing message, which ends the loop.
          if (tag == -1) break
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return GetOtaDebugDataRequest(
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Since nothing but unknown bytes is stored, redacting always yields the default empty
      // message.
      override fun redact(value: GetOtaDebugDataRequest): GetOtaDebugDataRequest {
        return value.copy(
          unknownFields = ByteString.EMPTY
        )
      }
    }

    private const val serialVersionUID: Long = 0L
  }

  class Builder : Message.Builder<GetOtaDebugDataRequest, Builder>() {
    override fun build(): GetOtaDebugDataRequest = GetOtaDebugDataRequest(
      unknownFields = buildUnknownFields()
    )
  }
}
