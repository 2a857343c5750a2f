/*
 * Models a proto3 message with no declared fields, registered under start_hdr.proto, whose only
 * state is the unknown-field bytes kept by the base class. Encoding writes those bytes back
 * verbatim and decoding gathers every tag into them. copy() and the Builder both pass the bytes
 * through unchanged, so an empty instance serializes to zero bytes.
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

class StartHdr(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<StartHdr, StartHdr.Builder>(ADAPTER, unknownFields) {
  /**
   * Hands the preserved bytes to the builder so that a rebuild compares equal to this instance.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Equality depends only on the preserved bytes, which matches hashCode below.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartHdr) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Unlike StartCapture, this hash is not cached and is derived from the bytes on each call.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "StartHdr{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StartHdr = StartHdr(unknownFields)

  class Builder : Message.Builder<StartHdr, Builder>() {
    override fun build(): StartHdr = StartHdr(
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartHdr> = object : ProtoAdapter<StartHdr>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartHdr::class, 
      "type.googleapis.com/insta360.messages.StartHdr", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_hdr.proto"
    ) {
      // Must equal the number of bytes the encode methods emit, which here is just the preserved
      // bytes.
      override fun encodedSize(value: StartHdr): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: StartHdr) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: StartHdr) {
        writer.writeBytes(value.unknownFields)
      }

      // Each tag is read into the unknown-field buffer until nextTag() reports -1 at the message
      // end.
      override fun decode(reader: ProtoReader): StartHdr {
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return StartHdr(
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // With no declared fields, redaction returns a message equal to StartHdr().
      override fun redact(value: StartHdr): StartHdr = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
