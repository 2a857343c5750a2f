/*
 * Models a proto3 message that declares no fields. Its whole content is the unknown-field bytes it
 * was decoded or built with. The companion ADAPTER sizes, encodes, decodes and redacts it, and
 * Builder and copy rebuild it. Decoding puts every tag into unknown fields and encoding writes
 * those bytes back unchanged, so fields from a newer peer survive a round trip.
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

/**
 * Response message for the set_cloud_prompt_interval command.
 */
public class SetPromptIntervalResp(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetPromptIntervalResp, SetPromptIntervalResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Carries the unknown bytes into the builder so that build() returns them through
   * buildUnknownFields().
   */
  public override fun newBuilder(): Builder = Builder().also { builder ->
    builder.addUnknownFields(unknownFields)
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetPromptIntervalResp) return false
    // No fields are declared, so the unknown-field bytes alone decide equality.
    if (unknownFields != other.unknownFields) return false
    return true
  }

  public override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Unknown fields are not printed, so every instance shows the same text.
   */
  public override fun toString(): String = "SetPromptIntervalResp{}"

  public fun copy(unknownFields: ByteString = this.unknownFields): SetPromptIntervalResp =
      SetPromptIntervalResp(unknownFields)

  public class Builder : Message.Builder<SetPromptIntervalResp, Builder>() {
    public override fun build(): SetPromptIntervalResp {
      val instance = SetPromptIntervalResp(buildUnknownFields())
      return instance
    }
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetPromptIntervalResp> =
        object : ProtoAdapter<SetPromptIntervalResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetPromptIntervalResp::class, 
      "type.googleapis.com/insta360.messages.SetPromptIntervalResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_cloud_prompt_interval.proto"
    ) {
      // Size is just the unknown-field byte count: 0 for a default instance. It must match what
      // both encode overloads write.
      public override fun encodedSize(value: SetPromptIntervalResp): Int {
        val size = value.unknownFields.size
        return size
      }

      public override fun encode(writer: ProtoWriter, value: SetPromptIntervalResp): Unit {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, value: SetPromptIntervalResp): Unit {
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): SetPromptIntervalResp {
        // The token pairs beginMessage with endMessageAndGetUnknownFields below. nextTag returns
        // -1 at the end of the message, and since no tag is known, each one is kept through
        // readUnknownField.
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }

        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return SetPromptIntervalResp(unknownFields)
      }

      // Redaction drops the unknown fields, which leaves an instance equal to a default one.
      public override fun redact(value: SetPromptIntervalResp):
          SetPromptIntervalResp = value.copy(
        unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
