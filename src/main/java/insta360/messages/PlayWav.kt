/*
 * Holds a message with one string field, uri, and converts it to and from the protobuf wire format
 * through the ADAPTER in its companion object. Decoding reads tags into local variables and then
 * builds one immutable instance. Encoding writes field 1 only when uri is not empty, so an empty
 * uri and a missing one look the same on the wire. Bytes under tags the code does not know ride
 * along in unknownFields, and Builder and copy both pass them on.
 */
package insta360.messages

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class PlayWav(
  uri: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : com.squareup.wire.Message<PlayWav, PlayWav.Builder>(ADAPTER, unknownFields) {
  /**
   * Field 1; with OMIT_IDENTITY the empty string counts as unset and is never written.
   */
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  public val uri: String = uri

  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.uri = uri
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PlayWav) return false
    // Two messages with the same uri but different preserved unknown bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (uri != other.uri) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is computed once and cached in the base message.
    var result = super.hashCode
    // Zero means not yet computed, so a hash that works out to 0 is computed again on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + uri.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """uri=${sanitize(uri)}"""
    return result.joinToString(prefix = "PlayWav{", separator = ", ", postfix = "}")
  }

  public fun copy(uri: String = this.uri, unknownFields: ByteString = this.unknownFields):
      PlayWav = PlayWav(uri, unknownFields)

  public class Builder : com.squareup.wire.Message.Builder<PlayWav, Builder>() {
    @JvmField
    public var uri: String = ""

    public override fun build(): PlayWav = PlayWav(
      uri = this.uri,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PlayWav> = object :
        ProtoAdapter<PlayWav>(
          FieldEncoding.LENGTH_DELIMITED, 
          PlayWav::class, 
          "type.googleapis.com/insta360.messages.PlayWav", 
          Syntax.PROTO_3, 
          null, 
          "commands/play_wav.proto"
        ) {
      // No fields are marked as redacted, so redaction only drops the preserved unknown bytes.
      public override fun redact(`value`: PlayWav): PlayWav = value.copy(
        unknownFields = ByteString.EMPTY
      )

      public override fun encodedSize(`value`: PlayWav): Int {
        var size = value.unknownFields.size
        // Example: uri = "a.wav" costs one key byte, one length byte and five data bytes, 7 in
        // all.
        if (value.uri != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uri)
        return size
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: PlayWav): Unit {
        // The reverse writer takes the unknown fields first and the fields back to front.
        writer.writeBytes(value.unknownFields)
        if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
      }

      // Writes the same bytes as the reverse writer: field 1, then the unknown fields.
      public override fun encode(writer: ProtoWriter, `value`: PlayWav): Unit {
        if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): PlayWav {
        var uri: String = ""
        // Starting from the empty default means a stream without tag 1 decodes to uri = "".
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 repeats, the last value read replaces the earlier ones.
            1 -> uri = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PlayWav(
          uri = uri,
          unknownFields = unknownFields
        )
      }
    }

    private const val serialVersionUID: Long = 0L
  }
}
