/*
 * Represents a proto3 message with no declared fields, read and written by Wire, so each instance
 * only holds unknown field bytes. decode gathers them tag by tag into a new instance, both encode
 * overloads emit them unchanged, and encodedSize is their length. A decoded payload is therefore
 * written back with its unknown fields intact.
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

class StartCameraLiveResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartCameraLiveResp, StartCameraLiveResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * An instance equals itself without any byte comparison; otherwise two instances are equal only
   * when the type matches and the bytes are identical.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartCameraLiveResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "StartCameraLiveResp{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StartCameraLiveResp = StartCameraLiveResp(unknownFields)

  class Builder : Message.Builder<StartCameraLiveResp, Builder>() {
    // The built instance holds the bytes added to this builder, so a fresh builder yields an empty
    // message.
    override fun build(): StartCameraLiveResp = StartCameraLiveResp(super.buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartCameraLiveResp> = object : ProtoAdapter<StartCameraLiveResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartCameraLiveResp::class, 
      "type.googleapis.com/insta360.messages.StartCameraLiveResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_camera_live.proto"
    ) {
      // Wire uses this size for the length prefix when the message is nested, so it must match
      // what encode writes.
      override fun encodedSize(value: StartCameraLiveResp): Int = value.unknownFields.size

      override fun encode(writer: ReverseProtoWriter, value: StartCameraLiveResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: StartCameraLiveResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): StartCameraLiveResp {
        val token = reader.beginMessage()
        // No fields are declared, so every tag is handed back to the reader
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        return StartCameraLiveResp(reader.endMessageAndGetUnknownFields(token))
      }

      override fun redact(value: StartCameraLiveResp): StartCameraLiveResp = 
        value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
