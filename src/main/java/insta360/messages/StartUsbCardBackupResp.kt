/*
 * Reply message with no fields of its own, encoded and decoded by the ADAPTER in its companion.
 * Whatever arrives on the wire survives only as unknown bytes; decode gathers them and both encode
 * paths write them out as they are. equals and hashCode compare those bytes, and newBuilder copies
 * them into a Builder so that build() can rebuild an equal instance.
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

class StartUsbCardBackupResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartUsbCardBackupResp, StartUsbCardBackupResp.Builder>(ADAPTER, unknownFields) {
  fun copy(unknownFields: ByteString = this.unknownFields): StartUsbCardBackupResp =
      StartUsbCardBackupResp(unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartUsbCardBackupResp) return false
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
   * The unknown bytes are not printed, so all instances show this same text.
   */
  override fun toString(): String = "StartUsbCardBackupResp{}"

  class Builder : Message.Builder<StartUsbCardBackupResp, Builder>() {
    override fun build(): StartUsbCardBackupResp = StartUsbCardBackupResp(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartUsbCardBackupResp> = object : ProtoAdapter<StartUsbCardBackupResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartUsbCardBackupResp::class, 
      "type.googleapis.com/insta360.messages.StartUsbCardBackupResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_usbcard_backup.proto"
    ) {
      // The result is the length of the unknown bytes alone, because no declared field adds
      // anything.
      override fun encodedSize(resp: StartUsbCardBackupResp): Int {
        var size = resp.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, resp: StartUsbCardBackupResp) {
        writer.writeBytes(resp.unknownFields)
      }

      override fun encode(writer: ProtoWriter, resp: StartUsbCardBackupResp) {
        writer.writeBytes(resp.unknownFields)
      }

      // The loop reads each tag as unknown until -1 marks the end. A tag seen twice keeps both
      // copies in the collected bytes.
      override fun decode(reader: ProtoReader): StartUsbCardBackupResp {
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            else -> reader.readUnknownField(tag)
          }
        }
        return StartUsbCardBackupResp(reader.endMessageAndGetUnknownFields(token))
      }

      // Redaction clears the only content this type holds and yields an empty reply.
      override fun redact(`value`: StartUsbCardBackupResp): StartUsbCardBackupResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    @JvmStatic
    private val serialVersionUID: Long = 0
  }
}
