/*
 * Defines an immutable proto3 message that holds a single uri string, with a Wire adapter that
 * reads and writes it as field 1. An empty uri is never written, and an absent field decodes to an
 * empty string, so the two cannot be told apart. Any other tag passes through decode into
 * unknownFields, and both encoders write it back.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

class RecordWav(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val uri: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<RecordWav, RecordWav.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.uri = uri
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RecordWav) return false
    // The unknown bytes take part in equality, just as they do in hashCode below.
    if (unknownFields != other.unknownFields) return false
    if (uri != other.uri) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + uri.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The uri goes through the library's sanitize helper rather than being inserted raw.
    result += """uri=${sanitize(uri)}"""
    return result.joinToString(prefix = "RecordWav{", separator = ", ", postfix = "}")
  }

  fun copy(uri: String = this.uri, unknownFields: ByteString = this.unknownFields): RecordWav =
      RecordWav(uri, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RecordWav> = object : ProtoAdapter<RecordWav>(
      FieldEncoding.LENGTH_DELIMITED,
      RecordWav::class,
      "type.googleapis.com/insta360.messages.RecordWav",
      Syntax.PROTO_3,
      null,
      "commands/record_wav.proto"
    ) {
      // Counts the unknown bytes plus the key, the length prefix and the UTF-8 bytes of a
      // non-empty uri; uri "ab" adds 4 bytes.
      override fun encodedSize(`value`: RecordWav): Int {
        var size = value.unknownFields.size
        if (value.uri != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uri)
        return size
      }

      // Unknown bytes go in first because the reverse writer fills from the end, so they come out
      // after field 1, as in the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: RecordWav) {
        writer.writeBytes(value.unknownFields)
        if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
      }

      override fun encode(writer: ProtoWriter, `value`: RecordWav) {
        if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
        writer.writeBytes(value.unknownFields)
      }

      // With only a string field, decode needs no enum fallback; if tag 1 repeats, the last string
      // read is kept.
      override fun decode(reader: ProtoReader): RecordWav {
        var uri: String = ""
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> uri = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return RecordWav(
          uri = uri,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Keeps the uri and drops only the unknown bytes, because the uri is not marked as redacted.
      override fun redact(`value`: RecordWav): RecordWav = value.copy(
        unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }

  class Builder : Message.Builder<RecordWav,
      Builder>() {
    @JvmField
    var uri: String = ""

    /**
     * Builds from the current uri plus any unknown bytes added through addUnknownFields.
     */
    override fun build(): RecordWav = RecordWav(
      uri = uri,
      unknownFields = buildUnknownFields()
    )
  }
}
