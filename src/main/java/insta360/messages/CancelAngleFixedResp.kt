/*
 * Defines a proto3 message with no declared fields, registered under the same source file as
 * CancelAngleFixed, so its only content is whatever unrecognised bytes were received. The ADAPTER
 * reads every incoming tag into those bytes and writes them back unchanged, which lets the message
 * pass data through without interpreting it.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

class CancelAngleFixedResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CancelAngleFixedResp, CancelAngleFixedResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CancelAngleFixedResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Not cached, unlike the messages that have fields; the hash comes straight from the unknown
   * bytes.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String {
    val result = mutableListOf<String>()
    // With no fields the list stays empty, so the output is always CancelAngleFixedResp{} even
    // when unknown bytes are present.
    return result.joinToString(prefix = "CancelAngleFixedResp{", separator = ", ", postfix = "}")
  }

  fun copy(unknownFields: ByteString = this.unknownFields): CancelAngleFixedResp = CancelAngleFixedResp(unknownFields)

  class Builder : Message.Builder<CancelAngleFixedResp, Builder>() {
    override fun build(): CancelAngleFixedResp = CancelAngleFixedResp(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CancelAngleFixedResp> = object : ProtoAdapter<CancelAngleFixedResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      CancelAngleFixedResp::class, 
      "type.googleapis.com/insta360.messages.CancelAngleFixedResp", 
      PROTO_3, 
      null, 
      "commands/cancel_angle_fixed.proto"
    ) {
      override fun encodedSize(value: CancelAngleFixedResp): Int {
        // The size equals the stored unknown bytes, so a message with none encodes to zero bytes.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: CancelAngleFixedResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: CancelAngleFixedResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): CancelAngleFixedResp {
        // Every tag is treated as unknown, so all received fields are kept verbatim in
        // unknownFields.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return CancelAngleFixedResp(
          unknownFields = unknownFields
        )
      }

      // Redaction leaves an empty message, since the unknown bytes are its only content.
      override fun redact(value: CancelAngleFixedResp): CancelAngleFixedResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
