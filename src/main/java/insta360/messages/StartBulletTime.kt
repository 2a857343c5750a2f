/*
 * Defines a proto3 message with no declared fields, serialized through the Wire library, whose
 * only content is the bytes of any fields it does not know. The companion ADAPTER decodes those
 * bytes into the constructor argument and encodes them back as they are. The Builder and copy
 * carry the same bytes across, so reading, rebuilding and resending a message keeps the unknown
 * data.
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

class StartBulletTime(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartBulletTime, StartBulletTime.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartBulletTime) return false
    // Equality rests solely on the retained bytes, so two instances decoded from different
    // payloads differ even though neither has any fields.
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "StartBulletTime{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StartBulletTime = StartBulletTime(unknownFields)

  class Builder : Message.Builder<StartBulletTime, Builder>() {
    override fun build(): StartBulletTime = StartBulletTime(super.buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartBulletTime> = object : ProtoAdapter<StartBulletTime>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartBulletTime::class, 
      "type.googleapis.com/insta360.messages.StartBulletTime", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_bullettime.proto"
    ) {
      // With nothing but unknown bytes to write, the size is their length: an empty instance
      // encodes to zero bytes, while one holding field 1 with varint 5 (bytes 08 05) reports 2.
      override fun encodedSize(value: StartBulletTime): Int = value.unknownFields.size

      override fun encode(writer: ReverseProtoWriter, value: StartBulletTime) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: StartBulletTime) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): StartBulletTime {
        val token = reader.beginMessage()
        // No fields are declared, so every tag is handed back to the reader
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        return StartBulletTime(reader.endMessageAndGetUnknownFields(token))
      }

      // Redaction drops the retained bytes, leaving an instance equal to one built with no
      // arguments.
      override fun redact(value: StartBulletTime): StartBulletTime = value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
