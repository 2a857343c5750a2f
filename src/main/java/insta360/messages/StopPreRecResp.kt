/*
 * A Wire proto3 message that declares no fields and keeps whatever tags it reads as raw bytes in
 * unknownFields. The ADAPTER passes those bytes through on encode and collects them on decode.
 * redact clears them.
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

class StopPreRecResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StopPreRecResp, StopPreRecResp.Builder>(ADAPTER, unknownFields) {

  override fun newBuilder(): Builder = Builder().also {
    // Without this call, newBuilder().build() would lose any undeclared fields.
    it.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean = when {
    other === this -> true
    other !is StopPreRecResp -> false
    // Two instances are equal only when their raw bytes are equal, since they hold no other state.
    unknownFields != other.unknownFields -> false
    else -> true
  }

  /**
   * The hash is taken straight from the raw bytes, without Message's cached field.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "StopPreRecResp{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StopPreRecResp = StopPreRecResp(unknownFields)

  class Builder : Message.Builder<StopPreRecResp, Builder>() {
    override fun build(): StopPreRecResp = StopPreRecResp(
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StopPreRecResp> = object : ProtoAdapter<StopPreRecResp>(
        FieldEncoding.LENGTH_DELIMITED,
        StopPreRecResp::class,
        "type.googleapis.com/insta360.messages.StopPreRecResp",
        Syntax.PROTO_3,
        null,
        "commands/stop_pre_rec.proto"
    ) {
      override fun encodedSize(value: StopPreRecResp): Int {
        var size = 0
        // The size is exactly the length of the raw bytes, because encode writes nothing else.
        size += value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: StopPreRecResp) {
        writer.writeBytes(value.unknownFields)
      }

      // Writing the bytes in one call keeps the reverse writer's output identical to the forward
      // writer's.
      override fun encode(writer: ReverseProtoWriter, value: StopPreRecResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): StopPreRecResp {
        var messageFlatTag: Int
        val token = reader.beginMessage()
        // Each tag read here is undeclared and goes to readUnknownField until nextTag returns -1.
        while (true) {
          messageFlatTag = reader.nextTag()
          when (messageFlatTag) {
            -1 -> break
            else -> reader.readUnknownField(messageFlatTag)
          }
        }
        // A zero-byte input yields an instance with empty unknownFields.
        return StopPreRecResp(
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // After redaction there is nothing left to encode, so the result encodes to zero bytes.
      override fun redact(value: StopPreRecResp): StopPreRecResp = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
