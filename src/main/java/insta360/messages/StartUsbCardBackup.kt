/*
 * Empty protobuf message with no declared fields, paired with the ADAPTER below that turns it into
 * bytes and back. Any bytes that decode finds are kept as unknown fields and written back
 * unchanged on encode, so a round trip keeps fields this type does not model. Equality, hashing,
 * copy and the Builder all carry only those unknown bytes.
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

class StartUsbCardBackup(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartUsbCardBackup, StartUsbCardBackup.Builder>(ADAPTER, unknownFields) {
  fun copy(unknownFields: ByteString = this.unknownFields): StartUsbCardBackup =
      StartUsbCardBackup(unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartUsbCardBackup) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * The unknown bytes are never printed, so every instance prints the same text.
   */
  override fun toString(): String = "StartUsbCardBackup{}"

  class Builder : Message.Builder<StartUsbCardBackup, Builder>() {
    override fun build(): StartUsbCardBackup = StartUsbCardBackup(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartUsbCardBackup> = object : ProtoAdapter<StartUsbCardBackup>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartUsbCardBackup::class, 
      "type.googleapis.com/insta360.messages.StartUsbCardBackup", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_usbcard_backup.proto"
    ) {
      // The size is just the kept unknown bytes, so a default instance encodes to zero bytes.
      override fun encodedSize(value: StartUsbCardBackup): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: StartUsbCardBackup) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: StartUsbCardBackup) {
        writer.writeBytes(value.unknownFields)
      }

      // Every tag goes to readUnknownField until nextTag returns -1 at the end of the message. The
      // token from beginMessage must be handed to endMessageAndGetUnknownFields to collect those
      // bytes.
      override fun decode(reader: ProtoReader): StartUsbCardBackup {
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            else -> reader.readUnknownField(tag)
          }
        }
        return StartUsbCardBackup(reader.endMessageAndGetUnknownFields(token))
      }

      // With the unknown bytes dropped, the result equals a default-constructed instance.
      override fun redact(`value`: StartUsbCardBackup): StartUsbCardBackup = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    @JvmStatic
    private val serialVersionUID: Long = 0
  }
}
