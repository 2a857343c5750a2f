/*
 * An empty protobuf message declared in the same proto file as StopUsbCardBackup, whose only state
 * is the unknown bytes retained from decoding. The companion ADAPTER stores every incoming tag in
 * those bytes and writes them out again unchanged. The remaining members copy or compare only that
 * value.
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

@Suppress(
  "Deprecation",
  "EXPERIMENTAL_API_USAGE",
  "INAPPLICABLE_JVM_NAME",
  "PropertyName",
  "EXPERIMENTAL_IS_NOT_ENABLED"
)
public class StopUsbCardBackupResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StopUsbCardBackupResp, StopUsbCardBackupResp.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StopUsbCardBackupResp) return false
    // Equality depends on the unknown bytes alone; two default instances are equal.
    if (unknownFields != other.unknownFields) return false
    return true
  }

  public override fun hashCode(): Int {
    return unknownFields.hashCode()
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Unknown bytes are never printed, so every instance renders as StopUsbCardBackupResp{}.
    return result.joinToString(prefix = "StopUsbCardBackupResp{", separator = ", ", postfix = "}")
  }

  public fun copy(unknownFields: ByteString = this.unknownFields): StopUsbCardBackupResp =
      StopUsbCardBackupResp(unknownFields)

  public class Builder : Message.Builder<StopUsbCardBackupResp, Builder>() {
    public override fun build(): StopUsbCardBackupResp = StopUsbCardBackupResp(
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public var ADAPTER: ProtoAdapter<StopUsbCardBackupResp> =
        object : ProtoAdapter<StopUsbCardBackupResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StopUsbCardBackupResp::class, 
      "type.googleapis.com/insta360.messages.StopUsbCardBackupResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/stop_usbcard_backup.proto"
    ) {
      public override fun encodedSize(`value`: StopUsbCardBackupResp): Int {
        // A default instance has no unknown bytes and therefore an encoded size of 0.
        var size = value.unknownFields.size
        return size
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: StopUsbCardBackupResp) {
        // With nothing but raw bytes to write, the reverse and forward encoders produce identical
        // output.
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ProtoWriter, `value`: StopUsbCardBackupResp) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): StopUsbCardBackupResp {
        var hasNext0 = true
        val token = reader.beginMessage()
        while (hasNext0) {
          val tag = reader.nextTag()
          // The only tag with meaning is the end marker -1; all others are read as unknown fields
          // and returned by endMessageAndGetUnknownFields.
          when (tag) {
            -1 -> hasNext0 = false
            else -> reader.readUnknownField(tag)
          }
        }
        return StopUsbCardBackupResp(
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Clearing the unknown bytes leaves nothing, so redaction always yields an empty message.
      public override fun redact(`value`: StopUsbCardBackupResp): StopUsbCardBackupResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: kotlin.Long = 0L
  }
}
