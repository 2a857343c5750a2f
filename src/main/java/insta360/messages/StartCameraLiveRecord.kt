/*
 * Declares an empty proto3 message for Wire whose instances differ only by the unknown field bytes
 * they hold. Bytes come in through decode, which gathers every tag into the constructor argument.
 * They go out through both encode overloads, which write them unchanged, and builders and copy
 * carry them in between. An instance made with no arguments has empty bytes and encodes to
 * nothing.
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

class StartCameraLiveRecord(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartCameraLiveRecord, StartCameraLiveRecord.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartCameraLiveRecord) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "StartCameraLiveRecord{}"

  /**
   * Passing different bytes is the only way to change a copy, since the message has no other
   * fields.
   */
  fun copy(unknownFields: ByteString = this.unknownFields): StartCameraLiveRecord = StartCameraLiveRecord(unknownFields)

  class Builder : Message.Builder<StartCameraLiveRecord, Builder>() {
    override fun build(): StartCameraLiveRecord = StartCameraLiveRecord(super.buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartCameraLiveRecord> = object : ProtoAdapter<StartCameraLiveRecord>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartCameraLiveRecord::class, 
      "type.googleapis.com/insta360.messages.StartCameraLiveRecord", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_camera_live_record.proto"
    ) {
      override fun encodedSize(value: StartCameraLiveRecord): Int = value.unknownFields.size

      override fun encode(writer: ReverseProtoWriter, value: StartCameraLiveRecord) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: StartCameraLiveRecord) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): StartCameraLiveRecord {
        val token = reader.beginMessage()
        // No fields are declared, so every tag is handed back to the reader
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // readUnknownField adds the field's tag, wire type and value to the unknown bytes that
          // the reader buffers for this message.
          reader.readUnknownField(tag)
        }
        return StartCameraLiveRecord(reader.endMessageAndGetUnknownFields(token))
      }

      override fun redact(value: StartCameraLiveRecord): StartCameraLiveRecord = 
        value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
