/*
 * Models an empty protobuf message for the Wire runtime. It declares no fields, so an instance
 * carries only the unknown-field bytes it was decoded with or given. The companion ADAPTER writes
 * those bytes back verbatim, decodes by sending every tag into the unknown-field buffer, and
 * redacts by dropping them. newBuilder and Builder.build pass the same bytes back and forth.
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

class TakePanoramicPictureReq(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<TakePanoramicPictureReq, TakePanoramicPictureReq.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Equality and the hash below rest only on unknownFields, so two instances decoded from
   * different bytes are unequal even though the type declares no fields.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TakePanoramicPictureReq) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "TakePanoramicPictureReq{}"

  fun copy(unknownFields: ByteString = this.unknownFields): TakePanoramicPictureReq =
      TakePanoramicPictureReq(unknownFields)

  class Builder : Message.Builder<TakePanoramicPictureReq, Builder>() {
    override fun build(): TakePanoramicPictureReq = TakePanoramicPictureReq(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TakePanoramicPictureReq> = object :
        ProtoAdapter<TakePanoramicPictureReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      TakePanoramicPictureReq::class, 
      "type.googleapis.com/insta360.messages.fc.TakePanoramicPictureReq", 
      Syntax.PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      override fun encodedSize(`value`: TakePanoramicPictureReq): Int {
        // The size is just the raw unknown-field byte count, so a message with no unknown fields
        // encodes to zero bytes.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: TakePanoramicPictureReq) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: TakePanoramicPictureReq) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): TakePanoramicPictureReq {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 once the message ends. Every other tag falls to readUnknownField,
          // so unrecognized content is kept rather than dropped.
          if (tag == -1) break
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return TakePanoramicPictureReq(reader.endMessageAndGetUnknownFields(token))
      }

      // Redaction leaves an empty message, since unknown fields are its only content.
      override fun redact(`value`: TakePanoramicPictureReq): TakePanoramicPictureReq =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
