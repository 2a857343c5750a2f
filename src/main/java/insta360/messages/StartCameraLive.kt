/*
 * Holds a proto3 message type with no declared fields, encoded and decoded by a Wire ProtoAdapter,
 * whose sole state is the raw bytes of unknown fields. The adapter reads those bytes in, writes
 * them out unchanged and reports their length as the size. equals, hashCode, newBuilder and copy
 * work on the same bytes.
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

class StartCameraLive(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartCameraLive, StartCameraLive.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartCameraLive) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Hashing the same bytes that equals compares gives equal instances the same hash code.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "StartCameraLive{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StartCameraLive = StartCameraLive(unknownFields)

  class Builder : Message.Builder<StartCameraLive, Builder>() {
    // buildUnknownFields returns the bytes added to this builder, or ByteString.EMPTY when none
    // were added.
    override fun build(): StartCameraLive = StartCameraLive(super.buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartCameraLive> = object : ProtoAdapter<StartCameraLive>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartCameraLive::class, 
      "type.googleapis.com/insta360.messages.StartCameraLive", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_camera_live.proto"
    ) {
      override fun encodedSize(value: StartCameraLive): Int = value.unknownFields.size

      // The reverse writer fills its buffer from the end, but with a single block of bytes its
      // output matches the forward encode below.
      override fun encode(writer: ReverseProtoWriter, value: StartCameraLive) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: StartCameraLive) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): StartCameraLive {
        val token = reader.beginMessage()
        // No fields are declared, so every tag is handed back to the reader
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        // The gathered bytes become the only state of the new instance.
        return StartCameraLive(reader.endMessageAndGetUnknownFields(token))
      }

      override fun redact(value: StartCameraLive): StartCameraLive = value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
