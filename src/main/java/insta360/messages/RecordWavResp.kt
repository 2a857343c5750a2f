/*
 * Represents an empty protobuf reply that declares no fields of its own, so its whole content is
 * the unknown-field bytes kept from decoding. The companion ADAPTER reads every tag into those
 * bytes, writes them back unchanged and sizes the message by their length alone. Equality,
 * hashing, copy and the Builder all work on that one value, so encoding a decoded reply writes its
 * unknown-field bytes back out unchanged.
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

public class RecordWavResp(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<RecordWavResp, RecordWavResp.Builder>(ADAPTER, unknownFields) {
  /**
   * The unknown bytes are passed into the builder so that build() gives back a reply equal to this
   * one.
   */
  override fun newBuilder(): Builder = Builder().also { builder ->
    builder.addUnknownFields(unknownFields)
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RecordWavResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Not cached, unlike the messages with fields; an empty reply hashes the same as an empty
   * ByteString.
   */
  public override fun hashCode(): Int = unknownFields.hashCode()

  public override fun toString(): String = "RecordWavResp{}"

  public fun copy(unknownFields: ByteString = this.unknownFields): RecordWavResp =
      RecordWavResp(unknownFields)

  public class Builder : Message.Builder<RecordWavResp, Builder>() {
    public override fun build(): RecordWavResp = RecordWavResp(
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<RecordWavResp> = object : ProtoAdapter<RecordWavResp>(
      FieldEncoding.LENGTH_DELIMITED, RecordWavResp::class, "type.googleapis.com/insta360.messages.RecordWavResp",
      Syntax.PROTO_3, null, "commands/record_wav.proto"
    ) {
      public override fun encodedSize(`value`: RecordWavResp): Int {
        var size = value.unknownFields.size
        return size
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: RecordWavResp) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ProtoWriter, `value`: RecordWavResp) {
        writer.writeBytes(value.unknownFields)
      }

      // With no known fields, every tag, whatever its number, is stored as unknown; the loop ends
      // when nextTag returns -1 at the end of this message's bytes.
      public override fun decode(reader: ProtoReader): RecordWavResp {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return RecordWavResp(
          unknownFields = unknownFields
        )
      }

      // Redaction drops the only content, so the result always equals a freshly built empty reply.
      public override fun redact(`value`: RecordWavResp): RecordWavResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
