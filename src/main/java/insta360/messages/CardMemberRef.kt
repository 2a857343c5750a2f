/*
 * Carries a single file path and converts it to and from protobuf bytes through ADAPTER, with
 * Builder, newBuilder and copy for making changed copies. An empty path counts as unset: the
 * encoders leave it out, and decode returns it when tag 1 is absent. Tags other than 1 are kept in
 * unknownFields and written back after the path.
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

class CardMemberRef(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "filePath",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1,
  )
  @JvmField
  val file_path: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<CardMemberRef, CardMemberRef.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.file_path = file_path
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * copy(file_path = "b") changes only the path and keeps this message's unknown fields.
   */
  fun copy(file_path: String = this.file_path, unknownFields: ByteString = this.unknownFields):
      CardMemberRef = CardMemberRef(file_path, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CardMemberRef) return false
    // Equality needs both the unknown fields and the path to match.
    if (unknownFields != other.unknownFields) return false
    return file_path == other.file_path
  }

  /**
   * Cached in the hashCode field of the Message base. A computed value of 0 looks uncached and is
   * recomputed on the next call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + file_path.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The path goes through Wire's sanitize rather than printing raw, because it is free text
    // inside the braced, comma-separated form.
    result += """file_path=${sanitize(file_path)}"""
    return result.joinToString(prefix = "CardMemberRef{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<CardMemberRef, Builder>() {
    @JvmField
    var file_path: String = ""

    override fun build(): CardMemberRef = CardMemberRef(
      file_path = file_path,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<CardMemberRef> = object : ProtoAdapter<CardMemberRef>(
      FieldEncoding.LENGTH_DELIMITED, 
      CardMemberRef::class, 
      "type.googleapis.com/insta360.messages.CardMemberRef", 
      Syntax.PROTO_3, 
      null, 
      "commands/editinfo_list.proto"
    ) {
      // Example: the path "a.mp4" takes one tag byte, one length byte and five UTF-8 bytes, 7 in
      // all plus any unknown bytes, while an empty path adds 0.
      override fun encodedSize(`value`: CardMemberRef): Int {
        var size = value.unknownFields.size
        if (value.file_path != "") size += STRING.encodedSizeWithTag(1, value.file_path)
        return size
      }

      // Unknown bytes are written first so that, after the reversal, they land after the path.
      override fun encode(writer: ReverseProtoWriter, `value`: CardMemberRef) {
        writer.writeBytes(value.unknownFields)
        if (value.file_path != "") STRING.encodeWithTag(writer, 1, value.file_path)
      }

      override fun encode(writer: ProtoWriter, `value`: CardMemberRef) {
        if (value.file_path != "") STRING.encodeWithTag(writer, 1, value.file_path)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): CardMemberRef {
        var file_path: String = ""
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // A repeated tag 1 overwrites the earlier value, so the last path read wins.
            1 -> file_path = STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CardMemberRef(
          file_path = file_path,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Clears only the unknown fields and keeps the path.
      override fun redact(`value`: CardMemberRef): CardMemberRef = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
