/*
 * Wraps a repeated list of uri strings as a proto3 message and converts it through the companion
 * ADAPTER. Builder, copy and newBuilder pass the list along as is, while the constructor stores
 * what immutableCopyOf returns. Encoding writes each string as its own tag-1 record followed by
 * the unknown bytes, and decoding appends each tag-1 record in input order.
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
import okio.ByteString
import com.squareup.wire.internal.sanitize
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.sanitize

class DeleteFiles(
  uri: List<String> = listOf(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<DeleteFiles, DeleteFiles.Builder>(ADAPTER, unknownFields) {
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.REPEATED,
    schemaIndex = 0
  )
  /**
   * Declared in the body rather than as a constructor val so that the incoming list passes through
   * immutableCopyOf before it is stored.
   */
  @JvmField
  val uri: List<String> = immutableCopyOf("uri", uri)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.uri = uri
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DeleteFiles) return false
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
    // An empty list is left out, so DeleteFiles() prints as DeleteFiles{}.
    if (uri.isNotEmpty()) result += """uri=${sanitize(uri)}"""
    return result.joinToString(prefix = "DeleteFiles{", separator = ", ", postfix = "}")
  }

  fun copy(uri: List<String> = this.uri, unknownFields: ByteString = this.unknownFields):
      DeleteFiles = DeleteFiles(uri, unknownFields)

  class Builder : Message.Builder<DeleteFiles, Builder>() {
    @JvmField
    var uri: List<String> = listOf()

    override fun build(): DeleteFiles = DeleteFiles(
      uri = uri,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DeleteFiles> = object : ProtoAdapter<DeleteFiles>(
      FieldEncoding.LENGTH_DELIMITED, 
      DeleteFiles::class, 
      "type.googleapis.com/insta360.messages.DeleteFiles", 
      Syntax.PROTO_3, 
      null, 
      "commands/delete_files.proto"
    ) {
      override fun encodedSize(value: DeleteFiles): Int {
        var size = value.unknownFields.size
        // A repeated string has no default check: an empty list adds nothing, while ["a", "bc"]
        // adds (1+1+1) + (1+1+2) = 7 bytes, one tag byte, one length byte and the data bytes for
        // each element.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.uri)
        return size
      }

      override fun encode(writer: ProtoWriter, value: DeleteFiles) {
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.uri)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the unknown fields first.
      override fun encode(writer: ReverseProtoWriter, value: DeleteFiles) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.uri)
      }

      override fun decode(reader: ProtoReader): DeleteFiles {
        var uri: MutableList<String> = mutableListOf()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each occurrence of tag 1 appends, so duplicates are kept and the order follows the
            // input.
            1 -> uri.add(ProtoAdapter.STRING.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return DeleteFiles(
          uri = uri,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are removed; the uri list is kept as it is.
      override fun redact(value: DeleteFiles): DeleteFiles = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
