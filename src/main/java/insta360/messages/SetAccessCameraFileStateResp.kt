/*
 * Defines a response message with no declared fields, so all of its content is whatever unknown
 * fields arrive from the wire. The adapter stores every decoded tag as raw bytes in unknownFields,
 * and both encoders write those bytes back unchanged. A response that is received and then re-sent
 * therefore keeps the sender's bytes. Builder, copy and newBuilder only carry those unknown-field
 * bytes from one instance to another.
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

class SetAccessCameraFileStateResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetAccessCameraFileStateResp, SetAccessCameraFileStateResp.Builder>(ADAPTER,
    unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Two instances are equal only when their raw unknown-field bytes match, so any two empty
   * responses are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetAccessCameraFileStateResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "SetAccessCameraFileStateResp{}"

  fun copy(unknownFields: ByteString = this.unknownFields): SetAccessCameraFileStateResp =
      SetAccessCameraFileStateResp(unknownFields)

  class Builder : Message.Builder<SetAccessCameraFileStateResp, Builder>() {
    override fun build(): SetAccessCameraFileStateResp = SetAccessCameraFileStateResp(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetAccessCameraFileStateResp> = object :
        ProtoAdapter<SetAccessCameraFileStateResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetAccessCameraFileStateResp::class, 
      "type.googleapis.com/insta360.messages.SetAccessCameraFileStateResp", 
      PROTO_3, 
      null, 
      "commands/set_access_camera_file_state.proto"
    ) {
      override fun encodedSize(value: SetAccessCameraFileStateResp): Int {
        // The size is exactly the stored unknown bytes. It must match what encode emits, because a
        // length prefix computed from it precedes those bytes.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetAccessCameraFileStateResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: SetAccessCameraFileStateResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SetAccessCameraFileStateResp {
        // Every tag is unknown here, so each one is kept as raw bytes. An empty input yields an
        // instance whose unknownFields is empty.
        val unknownFields = reader.forEachTag { tag ->
          reader.readUnknownField(tag)
        }
        return SetAccessCameraFileStateResp(
          unknownFields = unknownFields
        )
      }

      // Redaction drops the unknown bytes, so a redacted response serializes to zero bytes.
      override fun redact(value: SetAccessCameraFileStateResp): SetAccessCameraFileStateResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
