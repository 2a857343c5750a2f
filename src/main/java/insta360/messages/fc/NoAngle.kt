/*
 * Represents a protobuf message with no declared fields as a Wire message, so its only content is
 * the unknown-field bytes it was built or decoded with. The companion ADAPTER encodes those bytes
 * unchanged and decodes by collecting every tag as unknown. It redacts by dropping those bytes.
 * The Builder and newBuilder pass the same bytes through.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class NoAngle(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<NoAngle, NoAngle.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  fun copy(unknownFields: ByteString = this.unknownFields): NoAngle = NoAngle(unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NoAngle) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Not cached, unlike the messages with fields. It is just the hash of the unknown bytes, which
   * keeps it consistent with equals.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Prints the same text even when unknown bytes are present.
   */
  override fun toString(): String = "NoAngle{}"

  class Builder : Message.Builder<NoAngle, Builder>() {
    override fun build(): NoAngle = NoAngle(
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<NoAngle> = object : ProtoAdapter<NoAngle>(
        FieldEncoding.LENGTH_DELIMITED, 
        NoAngle::class, 
        "type.googleapis.com/insta360.messages.fc.NoAngle", 
        Syntax.PROTO_3, 
        null, 
        "commands/flight_manager.proto"
    ) {
      // The size is just the unknown bytes, so a message decoded from empty input encodes to zero
      // bytes.
      override fun encodedSize(value: NoAngle): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: NoAngle) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: NoAngle) {
        writer.writeBytes(value.unknownFields)
      }

      // nextTag returns -1 at the end of the message. Every other tag is stored by
      // readUnknownField and handed back by endMessageAndGetUnknownFields.
      override fun decode(reader: ProtoReader): NoAngle {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            else -> reader.readUnknownField(tag)
          }
        }
        return NoAngle(
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      override fun redact(value: NoAngle): NoAngle = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
