/*
 * Models a response message with no declared fields for the Wire protobuf runtime, so an instance
 * carries only the raw bytes of fields it did not recognise. ADAPTER decodes by sending every tag
 * into that byte buffer and encodes by writing the buffer back unchanged, so unrecognised content
 * survives a decode-then-encode round trip. The builder, copy, equality and hash all work on that
 * one byte string.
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

class SetScriptsResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetScriptsResp, SetScriptsResp.Builder>(ADAPTER,
    unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetScriptsResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * The hash comes straight from the unknown bytes on every call, with no caching in the inherited
   * hashCode slot.
   */
  public override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * The output is always an empty body, even when unknown bytes are present, so two unequal
   * instances can print the same text.
   */
  public override fun toString(): String = "SetScriptsResp{}"

  public fun copy(unknownFields: ByteString = this.unknownFields): SetScriptsResp =
      SetScriptsResp(unknownFields)

  public class Builder : Message.Builder<SetScriptsResp, Builder>() {
    public override fun build(): SetScriptsResp = SetScriptsResp(
        unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetScriptsResp> = object : ProtoAdapter<SetScriptsResp>(
        FieldEncoding.LENGTH_DELIMITED, 
        SetScriptsResp::class, 
        "type.googleapis.com/insta360.messages.SetScriptsResp", 
        Syntax.PROTO_3, 
        null, 
        "commands/set_scripts.proto"
    ) {
      public override fun encodedSize(value: SetScriptsResp): Int = 
          value.unknownFields.size

      public override fun encode(writer: ReverseProtoWriter, value: SetScriptsResp) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ProtoWriter, value: SetScriptsResp) {
        writer.writeBytes(value.unknownFields)
      }

      // No tag is declared, so each one goes to readUnknownField until nextTag returns -1 at the
      // end of the message; empty input yields an instance whose unknownFields is empty.
      public override fun decode(reader: ProtoReader): SetScriptsResp {
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return SetScriptsResp(
            unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // The unknown bytes are the only content, so a redacted instance equals one built with no
      // arguments.
      public override fun redact(value: SetScriptsResp): SetScriptsResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
