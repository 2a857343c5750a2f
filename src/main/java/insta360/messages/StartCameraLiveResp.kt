package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.d
import com.squareup.wire.e
import unnamed.ByteString
import unnamed.FieldEncoding
import unnamed.ProtoReader
import unnamed.Syntax

/**
 * This reply declares no fields and shares its proto file with StartCameraLive.
 */
class StartCameraLiveResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartCameraLiveResp, StartCameraLiveResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    // Keeps the unknown bytes in the builder, so build() on an untouched builder returns an equal
    // message.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    // Unknown bytes are the whole state, so any two empty instances are equal.
    if (other !is StartCameraLiveResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "StartCameraLiveResp{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StartCameraLiveResp = StartCameraLiveResp(unknownFields)

  class Builder : Message.Builder<StartCameraLiveResp, Builder>() {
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
      // The size counts only unknownFields. Keep it in step with both encode overloads if a field
      // is added.
      override fun encodedSize(value: StartCameraLiveResp): Int = value.unknownFields.G()

      override fun encode(writer: e, value: StartCameraLiveResp) {
        writer.g(value.unknownFields)
      }

      override fun encode(writer: d, value: StartCameraLiveResp) {
        writer.a(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): StartCameraLiveResp {
        val token = reader.e()
        // No fields are declared, so every tag is handed back to the reader
        while (true) {
          val tag = reader.j()
          // A tag of -1 is the only exit from the loop. The token taken before the loop goes to
          // the final constructor call.
          if (tag == -1) break
          reader.p(tag)
        }
        return StartCameraLiveResp(reader.f(token))
      }

      // Strips every unknown byte, so the result equals StartCameraLiveResp().
      override fun redact(value: StartCameraLiveResp): StartCameraLiveResp = 
        value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
