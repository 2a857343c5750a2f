/*
 * Defines a proto3 message with no declared fields, plus its Wire ProtoAdapter. Every tag found on
 * decode is stored in unknownFields, and encoding writes those bytes back unchanged, so equality,
 * hashing, size and copying depend on that byte string alone.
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

public class SetTimelapseOptionsResp(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetTimelapseOptionsResp, SetTimelapseOptionsResp.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetTimelapseOptionsResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * No caching is needed here because hashing the unknown bytes is the whole computation.
   */
  public override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Prints no content even when unknownFields is non-empty, so two unequal instances can produce
   * the same text.
   */
  public override fun toString(): String = "SetTimelapseOptionsResp{}"

  public fun copy(unknownFields: ByteString = this.unknownFields): SetTimelapseOptionsResp =
      SetTimelapseOptionsResp(unknownFields)

  public class Builder : Message.Builder<SetTimelapseOptionsResp, Builder>() {
    public override fun build(): SetTimelapseOptionsResp = SetTimelapseOptionsResp(
      unknownFields = buildUnknownFields()
    )

  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetTimelapseOptionsResp> = object :
        ProtoAdapter<SetTimelapseOptionsResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetTimelapseOptionsResp::class, 
      "type.googleapis.com/insta360.messages.SetTimelapseOptionsResp", 
      Syntax.PROTO_3, 
      null,
      "commands/set_timelapse_options.proto"
    ) {
      public override fun encode(writer: ReverseProtoWriter, `value`: SetTimelapseOptionsResp) {
        writer.writeBytes(value.unknownFields)
      }

      // With no known tags, the loop hands every field to readUnknownField; an empty body ends at
      // once and yields a message equal to SetTimelapseOptionsResp().
      public override fun decode(reader: ProtoReader): SetTimelapseOptionsResp {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        return SetTimelapseOptionsResp(
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      public override fun encode(writer: ProtoWriter, `value`: SetTimelapseOptionsResp) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encodedSize(`value`: SetTimelapseOptionsResp): Int =
          value.unknownFields.size

      // Redacting discards all content, since the unknown fields are the only data this type
      // holds.
      public override fun redact(`value`: SetTimelapseOptionsResp): SetTimelapseOptionsResp =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
