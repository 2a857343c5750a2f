/*
 * Models a proto3 message that declares no fields, so all of its content is the unknown-field
 * bytes held by the base class. The companion adapter writes those bytes out unchanged and, when
 * decoding, collects every incoming tag into them. A message from a sender that knows more fields
 * therefore survives a decode and re-encode intact.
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

class StartCaptureResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<StartCaptureResp, StartCaptureResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies the preserved bytes into the builder so that build() returns an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Only the preserved bytes are compared. Two messages with empty bytes are always equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartCaptureResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * The text is fixed and never shows the preserved bytes.
   */
  override fun toString(): String = "StartCaptureResp{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StartCaptureResp =
      StartCaptureResp(unknownFields)

  class Builder : Message.Builder<StartCaptureResp, Builder>() {
    override fun build(): StartCaptureResp = StartCaptureResp(
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartCaptureResp> = object : ProtoAdapter<StartCaptureResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartCaptureResp::class, 
      "type.googleapis.com/insta360.messages.StartCaptureResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_capture.proto"
    ) {
      // The size is just the preserved byte count, which agrees with both encode methods. An empty
      // message encodes to zero bytes.
      override fun encodedSize(value: StartCaptureResp): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: StartCaptureResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: StartCaptureResp) {
        writer.writeBytes(value.unknownFields)
      }

      // No tags are known here, so every tag up to the -1 end marker goes into the unknown-field
      // buffer.
      override fun decode(reader: ProtoReader): StartCaptureResp {
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return StartCaptureResp(
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Clearing the only state leaves a message equal to StartCaptureResp().
      override fun redact(value: StartCaptureResp): StartCaptureResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
