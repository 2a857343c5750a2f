/*
 * Defines a proto3 response message with no declared fields, plus its Wire adapter. decode reads
 * every incoming tag into unknownFields, and both encode methods write those bytes back unchanged,
 * so the message only carries through bytes it does not interpret. Equality and hashing rest on
 * those bytes alone.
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

class OpenTrackingWithRectResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<OpenTrackingWithRectResp, OpenTrackingWithRectResp.Builder>(ADAPTER, unknownFields) {
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is OpenTrackingWithRectResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Equal messages have equal unknown-field bytes, so hashing those alone agrees with equals.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun newBuilder() = Builder().also {
    it.addUnknownFields(unknownFields)
  }

  /**
   * The list stays empty, so the result is always OpenTrackingWithRectResp{}, whatever unknown
   * fields are held.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    return result.joinToString(prefix = "OpenTrackingWithRectResp{", separator = ", ", postfix = "}"
    )
  }

  fun copy(unknownFields: ByteString = this.unknownFields): OpenTrackingWithRectResp =
      OpenTrackingWithRectResp(unknownFields)

  class Builder : Message.Builder<OpenTrackingWithRectResp, Builder>() {
    override fun build() = OpenTrackingWithRectResp(
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<OpenTrackingWithRectResp> =
        object : ProtoAdapter<OpenTrackingWithRectResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      OpenTrackingWithRectResp::class, 
      "type.googleapis.com/insta360.messages.OpenTrackingWithRectResp",
      Syntax.PROTO_3,
      null,
      "commands/open_tracking.proto"
    ) {
      // The size is just the unknown-field byte count, because encode writes nothing else.
      override fun encodedSize(value: OpenTrackingWithRectResp): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: OpenTrackingWithRectResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: OpenTrackingWithRectResp) {
        writer.writeBytes(value.unknownFields)
      }

      // With no declared fields, every tag goes through readUnknownField until nextTag returns -1
      // at the end of the message.
      override fun decode(reader: ProtoReader): OpenTrackingWithRectResp {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return OpenTrackingWithRectResp(
          unknownFields = unknownFields
        )
      }

      // Removing the unknown fields leaves a message with nothing in it.
      override fun redact(value: OpenTrackingWithRectResp) =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
