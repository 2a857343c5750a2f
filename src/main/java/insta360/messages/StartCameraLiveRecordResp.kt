/*
 * Provides an empty proto3 message through Wire that declares no fields and keeps only the bytes
 * of fields it cannot interpret. Its adapter turns a payload into an instance by pooling every
 * tag's bytes, turns an instance back into those bytes, and measures it by their length. The
 * builder and copy reuse the same bytes. For example, decoding the two bytes 08 05 yields an
 * instance that re-encodes to 08 05 and has size 2.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

class StartCameraLiveRecordResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartCameraLiveRecordResp, StartCameraLiveRecordResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    // Without this step, rebuilding through the builder would discard any unknown bytes.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    // The type check comes first, so a different message type holding identical bytes is still
    // unequal.
    if (other !is StartCameraLiveRecordResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "StartCameraLiveRecordResp{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StartCameraLiveRecordResp =
    StartCameraLiveRecordResp(unknownFields)

  class Builder : Message.Builder<StartCameraLiveRecordResp, Builder>() {
    override fun build(): StartCameraLiveRecordResp = StartCameraLiveRecordResp(super.buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartCameraLiveRecordResp> = object : ProtoAdapter<StartCameraLiveRecordResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartCameraLiveRecordResp::class, 
      "type.googleapis.com/insta360.messages.StartCameraLiveRecordResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_camera_live_record.proto"
    ) {
      override fun encodedSize(value: StartCameraLiveRecordResp): Int = value.unknownFields.size

      override fun encode(writer: ReverseProtoWriter, value: StartCameraLiveRecordResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: StartCameraLiveRecordResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): StartCameraLiveRecordResp {
        // beginMessage must come before any nextTag call, and its token ties the later
        // endMessageAndGetUnknownFields call to this message.
        val token = reader.beginMessage()
        // No fields are declared, so every tag is handed back to the reader
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        return StartCameraLiveRecordResp(reader.endMessageAndGetUnknownFields(token))
      }

      // The redacted instance encodes to zero bytes and equals StartCameraLiveRecordResp().
      override fun redact(value: StartCameraLiveRecordResp): StartCameraLiveRecordResp = 
        value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
