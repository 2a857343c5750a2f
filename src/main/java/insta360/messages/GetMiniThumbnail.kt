/*
 * Holds a single uri string as a proto3 message and converts it to and from wire bytes through the
 * ADAPTER in its companion object. Instances are built directly, through Builder, or by decode,
 * and newBuilder and copy carry uri and any unknown fields across. The adapter's encodedSize and
 * both encode methods skip uri when it is empty. So an instance with an empty uri and no unknown
 * fields encodes to zero bytes, and decoding that reads back uri = "" again.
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

class GetMiniThumbnail(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  val uri: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetMiniThumbnail, GetMiniThumbnail.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.uri = uri
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetMiniThumbnail) return false
    if (unknownFields != other.unknownFields) return false
    if (uri != other.uri) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is the base class's cache field, where 0 means not yet computed, so a result that
    // happens to be 0 is recomputed on each call.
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
    result.add("uri=${sanitize(uri)}")
    return result.joinToString(prefix = "GetMiniThumbnail{", separator = ", ", postfix = "}")
  }

  fun copy(uri: String = this.uri, unknownFields: ByteString = this.unknownFields): GetMiniThumbnail =
      GetMiniThumbnail(uri, unknownFields)

  class Builder : Message.Builder<GetMiniThumbnail, Builder>() {
    @JvmField
    var uri: String = ""

    override fun build(): GetMiniThumbnail = GetMiniThumbnail(uri, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetMiniThumbnail> = object : ProtoAdapter<GetMiniThumbnail>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetMiniThumbnail::class, 
      "type.googleapis.com/insta360.messages.GetMiniThumbnail", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_mini_thumbnail.proto"
    ) {
      override fun encodedSize(value: GetMiniThumbnail): Int {
        var size = value.unknownFields.size
        // Must skip the same empty value that encode skips; for uri = "abc" this adds 1 tag byte,
        // 1 length byte and 3 bytes of text, 5 in all.
        if (value.uri != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uri)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetMiniThumbnail) {
        if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetMiniThumbnail) {
        // The reverse writer builds output from the end backward, so unknown fields are written
        // first here to land after uri, matching the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
      }

      override fun decode(reader: ProtoReader): GetMiniThumbnail {
        var uri: String = ""
        val token = reader.beginMessage()
        while (true) {
          // -1 marks the end of the message
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // If tag 1 occurs more than once, the last value read wins.
            1 -> uri = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return GetMiniThumbnail(
          uri = uri,
          unknownFields = unknownFields
        )
      }

      // Only unknown fields are dropped; uri is kept as it is.
      override fun redact(value: GetMiniThumbnail): GetMiniThumbnail = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
