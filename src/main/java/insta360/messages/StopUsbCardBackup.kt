/*
 * An empty protobuf message: with no declared fields, its only state is the unknownFields bytes
 * kept from the wire. The companion ADAPTER decodes by passing every tag to readUnknownField and
 * encodes by writing those bytes back unchanged. Equals, hashCode, copy and the Builder all act on
 * that single value.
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
public class StopUsbCardBackup(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StopUsbCardBackup, StopUsbCardBackup.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StopUsbCardBackup) return false
    // Two instances are equal exactly when their unknown bytes match, so any two decoded from zero
    // bytes are equal.
    if (unknownFields != other.unknownFields) return false
    return true
  }

  public override fun hashCode(): Int {
    return unknownFields.hashCode()
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // The list stays empty, so the result is always StopUsbCardBackup{}, even when unknown bytes
    // are present.
    return result.joinToString(prefix = "StopUsbCardBackup{", separator = ", ", postfix = "}")
  }

  public fun copy(unknownFields: ByteString = this.unknownFields): StopUsbCardBackup =
      StopUsbCardBackup(unknownFields)

  public class Builder : Message.Builder<StopUsbCardBackup, Builder>() {
    public override fun build(): StopUsbCardBackup = StopUsbCardBackup(
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public var ADAPTER: ProtoAdapter<StopUsbCardBackup> = object : ProtoAdapter<StopUsbCardBackup>(
      FieldEncoding.LENGTH_DELIMITED, 
      StopUsbCardBackup::class, 
      "type.googleapis.com/insta360.messages.StopUsbCardBackup", 
      Syntax.PROTO_3, 
      null, 
      "commands/stop_usbcard_backup.proto"
    ) {
      public override fun encodedSize(`value`: StopUsbCardBackup): Int {
        // With no fields, the size is just the retained unknown bytes, so a default instance
        // encodes to zero bytes.
        var size = value.unknownFields.size
        return size
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: StopUsbCardBackup) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ProtoWriter, `value`: StopUsbCardBackup) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): StopUsbCardBackup {
        var hasNext0 = true
        val token = reader.beginMessage()
        while (hasNext0) {
          val tag = reader.nextTag()
          // Every tag other than the end marker -1 is unknown here and is kept so that encode can
          // write it back.
          when (tag) {
            -1 -> hasNext0 = false
            else -> reader.readUnknownField(tag)
          }
        }
        return StopUsbCardBackup(
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Redaction drops all unknown bytes, so the result equals a default instance.
      public override fun redact(`value`: StopUsbCardBackup): StopUsbCardBackup = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: kotlin.Long = 0L
  }
}
