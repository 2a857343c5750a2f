/*
 * Holds a protocol-buffer message that declares no fields, plus its Wire ProtoAdapter registered
 * under a type URL from ota.proto. All content lives in the unknown-field bytes inherited from
 * Message. Decode routes each tag to readUnknownField, the forward and reverse encoders copy those
 * bytes back out, and redact replaces them with an empty ByteString. Builder and newBuilder pass
 * the same bytes through, so decoding and then encoding reproduces the input.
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

class GetOtaReportRequest(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetOtaReportRequest, GetOtaReportRequest.Builder>(ADAPTER, unknownFields) {
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetOtaReportRequest) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * The hash is not cached, since hashing one ByteString is all the work; equal unknown bytes give
   * equal hashes, matching equals.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun toString(): String = "GetOtaReportRequest{}"

  fun copy(unknownFields: ByteString = this.unknownFields): GetOtaReportRequest =
      GetOtaReportRequest(unknownFields)

  companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GetOtaReportRequest> = object :
        ProtoAdapter<GetOtaReportRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetOtaReportRequest::class,
      "type.googleapis.com/insta360.messages.fc.GetOtaReportRequest", 
      Syntax.PROTO_3, 
      null, 
      "ota.proto"
    ) {
      // With no declared fields, the encoded length equals the unknown-byte count, so an instance
      // built with defaults has size 0.
      override fun encodedSize(value: GetOtaReportRequest): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: GetOtaReportRequest): Unit {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: GetOtaReportRequest): Unit {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetOtaReportRequest {
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // Every tag, whatever its number, is kept as an unknown field rather than dropped.
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return GetOtaReportRequest(
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Dropping the unknown bytes leaves the default empty message, since nothing else is stored.
      override fun redact(value: GetOtaReportRequest): GetOtaReportRequest {
        return value.copy(
          unknownFields = ByteString.EMPTY
        )
      }
    }

    private const val serialVersionUID: Long = 0L
  }

  class Builder : Message.Builder<GetOtaReportRequest, Builder>() {
    override fun build(): GetOtaReportRequest = GetOtaReportRequest(
      unknownFields = buildUnknownFields()
    )
  }
}
