/*
 * Represents an empty reply message with no declared fields. Its ADAPTER moves only unknown bytes
 * in and out, so any fields a peer sends are kept as read and written back unchanged. Builder,
 * copy, equals and the hash all work on those bytes alone.
 */
package insta360.messages

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

public class PlayWavResp(
  unknownFields: ByteString = ByteString.EMPTY
) : com.squareup.wire.Message<PlayWavResp, PlayWavResp.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PlayWavResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Unlike the messages with fields, this hash is not cached and is recomputed from the unknown
   * bytes on each call.
   */
  public override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * The unknown bytes are left out, so two unequal instances can print the same text.
   */
  public override fun toString(): String = "PlayWavResp{}"

  public fun copy(unknownFields: ByteString = this.unknownFields):
      PlayWavResp = PlayWavResp(unknownFields)

  public class Builder : com.squareup.wire.Message.Builder<PlayWavResp, Builder>() {
    public override fun build(): PlayWavResp = PlayWavResp(
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PlayWavResp> = object :
        ProtoAdapter<PlayWavResp>(
          FieldEncoding.LENGTH_DELIMITED, 
          PlayWavResp::class, 
          "type.googleapis.com/insta360.messages.PlayWavResp", 
          Syntax.PROTO_3, 
          null, 
          "commands/play_wav.proto"
        ) {
      public override fun redact(`value`: PlayWavResp): PlayWavResp = value.copy(
        unknownFields = ByteString.EMPTY
      )

      // An instance decoded from an empty buffer has size 0 and encodes to no bytes.
      public override fun encodedSize(`value`: PlayWavResp): Int {
        var size = value.unknownFields.size
        return size
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: PlayWavResp): Unit {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ProtoWriter, `value`: PlayWavResp): Unit {
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): PlayWavResp {
        // Every tag, whatever its number, is read as an unknown field.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return PlayWavResp(
          unknownFields = unknownFields
        )
      }
    }

    private const val serialVersionUID: Long = 0L
  }
}
