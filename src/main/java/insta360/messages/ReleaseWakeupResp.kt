/*
 * Models an empty protobuf reply declared in commands/wakeup.proto. It has no fields, so its only
 * state is the unknown-field bytes kept from decoding. ADAPTER stores every incoming tag as
 * unknown, writes those bytes back as they are and sizes the message by their length. The Builder,
 * copy, equality and hashing all depend on that single value.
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

public class ReleaseWakeupResp(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ReleaseWakeupResp, ReleaseWakeupResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder = Builder().also { builder ->
    builder.addUnknownFields(unknownFields)
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ReleaseWakeupResp) return false
    // Replies differ only in their unknown bytes, so two replies decoded from different payloads
    // are unequal.
    if (unknownFields != other.unknownFields) return false
    return true
  }

  public override fun hashCode(): Int = unknownFields.hashCode()

  public override fun toString(): String = "ReleaseWakeupResp{}"

  public fun copy(unknownFields: ByteString = this.unknownFields): ReleaseWakeupResp =
      ReleaseWakeupResp(unknownFields)

  public class Builder : Message.Builder<ReleaseWakeupResp, Builder>() {
    public override fun build(): ReleaseWakeupResp = ReleaseWakeupResp(
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ReleaseWakeupResp> = object : ProtoAdapter<ReleaseWakeupResp>(
      FieldEncoding.LENGTH_DELIMITED, ReleaseWakeupResp::class, "type.googleapis.com/insta360.messages.ReleaseWakeupResp",
      Syntax.PROTO_3, null, "commands/wakeup.proto"
    ) {
      // Excludes the outer tag and length prefix, which the enclosing writer adds; an empty reply
      // measures 0.
      public override fun encodedSize(`value`: ReleaseWakeupResp): Int {
        var size = value.unknownFields.size
        return size
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: ReleaseWakeupResp) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ProtoWriter, `value`: ReleaseWakeupResp) {
        writer.writeBytes(value.unknownFields)
      }

      // Reads tags until nextTag returns -1; the token from beginMessage must be passed to
      // endMessageAndGetUnknownFields to close this message and collect what was read.
      public override fun decode(reader: ProtoReader): ReleaseWakeupResp {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return ReleaseWakeupResp(
          unknownFields = unknownFields
        )
      }

      // With the unknown fields cleared, every redacted reply equals ReleaseWakeupResp().
      public override fun redact(`value`: ReleaseWakeupResp): ReleaseWakeupResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
