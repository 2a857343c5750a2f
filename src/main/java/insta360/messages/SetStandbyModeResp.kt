/*
 * Represents a response with no declared fields for the Wire protobuf runtime; its only state is
 * the byte string of unrecognised fields. ADAPTER moves that string between wire form and an
 * instance without interpreting it, and newBuilder, copy and build pass the same bytes along, so a
 * round trip keeps them intact.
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

public class SetStandbyModeResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetStandbyModeResp, SetStandbyModeResp.Builder>(ADAPTER,
    unknownFields) {
  /**
   * The unknown bytes go into the builder so that build() on an untouched builder returns an
   * instance equal to this one.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Two instances are equal exactly when their unknown bytes match; an instance decoded from empty
   * input equals a default-constructed one.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetStandbyModeResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  public override fun hashCode(): Int = unknownFields.hashCode()

  public override fun toString(): String = "SetStandbyModeResp{}"

  public fun copy(unknownFields: ByteString = this.unknownFields): SetStandbyModeResp =
      SetStandbyModeResp(unknownFields)

  public class Builder : Message.Builder<SetStandbyModeResp, Builder>() {
    public override fun build(): SetStandbyModeResp = SetStandbyModeResp(
        unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetStandbyModeResp> = object : ProtoAdapter<SetStandbyModeResp>(
        FieldEncoding.LENGTH_DELIMITED, 
        SetStandbyModeResp::class, 
        "type.googleapis.com/insta360.messages.SetStandbyModeResp", 
        Syntax.PROTO_3, 
        null, 
        "commands/set_standby_mode.proto"
    ) {
      public override fun encodedSize(value: SetStandbyModeResp): Int = 
          value.unknownFields.size

      // There is a single chunk of bytes, so writing backwards or forwards yields the same output.
      public override fun encode(writer: ReverseProtoWriter, value: SetStandbyModeResp) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ProtoWriter, value: SetStandbyModeResp) {
        writer.writeBytes(value.unknownFields)
      }

      // Every tag read before nextTag returns -1 is collected as an unknown field, and
      // endMessageAndGetUnknownFields hands back what was gathered between beginMessage and the
      // end.
      public override fun decode(reader: ProtoReader): SetStandbyModeResp {
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return SetStandbyModeResp(
            unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Redaction keeps no data, because the unknown bytes are all this type holds.
      public override fun redact(value: SetStandbyModeResp): SetStandbyModeResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
