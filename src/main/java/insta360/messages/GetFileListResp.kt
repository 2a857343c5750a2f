/*
 * Carries a listing response: a repeated string field uri, an unsigned count total_count, and a
 * repeated QuickShareFileItem field items, converted to and from proto3 bytes by ADAPTER. decode
 * appends one element per occurrence of tag 1 or 3, in the order they arrive, and collects other
 * tags into unknownFields. The two lists are vals set through immutableCopyOf, while total_count
 * stays a mutable var. Encoding writes each list element under its own tag, skips total_count when
 * it is zero, and appends the unknown bytes.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

class GetFileListResp(
  uri: List<String> = emptyList(),
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "totalCount",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  var total_count: Int = 0,
  items: List<QuickShareFileItem> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetFileListResp, GetFileListResp.Builder>(ADAPTER, unknownFields) {
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.REPEATED,
    schemaIndex = 0
  )
  /**
   * Set once from the constructor argument through immutableCopyOf and never reassigned; to get a
   * different list, go through copy or newBuilder.
   */
  @JvmField
  val uri: List<String> = immutableCopyOf("uri", uri)

  @WireField(
    tag = 3,
    adapter = "insta360.messages.QuickShareFileItem#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 2
  )
  @JvmField
  val items: List<QuickShareFileItem> = immutableCopyOf("items", items)

  override fun newBuilder(): GetFileListResp.Builder {
    val builder = GetFileListResp.Builder()
    // The builder receives this message's lists, and build() passes them through the constructor
    // again when it makes the new message.
    builder.uri = uri
    builder.total_count = total_count
    builder.items = items
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetFileListResp) return false
    if (unknownFields != other.unknownFields) return false
    if (uri != other.uri) return false
    if (total_count != other.total_count) return false
    if (items != other.items) return false
    return true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + uri.hashCode()
      result = result * 37 + total_count.hashCode()
      result = result * 37 + items.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Empty lists are left out of the text, while total_count always appears, even when it is 0;
    // uri is passed through sanitize before printing.
    if (uri.isNotEmpty()) result += """uri=${sanitize(uri)}"""
    result += """total_count=$total_count"""
    if (items.isNotEmpty()) result += """items=$items"""
    return result.joinToString(prefix = "GetFileListResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    uri: List<String> = this.uri,
    total_count: Int = this.total_count,
    items: List<QuickShareFileItem> = this.items,
    unknownFields: ByteString = this.unknownFields
  ): GetFileListResp = GetFileListResp(uri, total_count, items, unknownFields)

  class Builder : Message.Builder<GetFileListResp, GetFileListResp.Builder>() {
    @JvmField
    var uri: List<String> = emptyList()

    @JvmField
    var total_count: Int = 0

    @JvmField
    var items: List<QuickShareFileItem> = emptyList()

    override fun build(): GetFileListResp = GetFileListResp(
      uri = uri,
      total_count = total_count,
      items = items,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<GetFileListResp> = object : ProtoAdapter<GetFileListResp>(
      FieldEncoding.LENGTH_DELIMITED,
      GetFileListResp::class,
      "type.googleapis.com/insta360.messages.GetFileListResp",
      Syntax.PROTO_3,
      null,
      "commands/get_file_list.proto"
    ) {
      override fun encode(writer: ReverseProtoWriter, value: GetFileListResp) {
        writer.writeBytes(value.unknownFields)
        // An empty list writes nothing; otherwise each item gets its own tag-3 key and, as a
        // nested message, its own length prefix. As with the other reverse encoders, tags go from
        // 3 down to 1.
        QuickShareFileItem.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.items)
        if (value.total_count != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.total_count)
        // Strings are written one key per element, not packed, so each entry costs a key byte, a
        // length and its UTF-8 bytes.
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.uri)
      }

      override fun decode(reader: ProtoReader): GetFileListResp {
        val uri = mutableListOf<String>()
        var total_count: Int = 0
        val items = mutableListOf<QuickShareFileItem>()
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // Each tag-1 occurrence adds one string, so uri keeps the order seen on the wire; a
            // response with no tag 1 decodes to an empty list.
            1 -> uri.add(ProtoAdapter.STRING.decode(reader))
            2 -> total_count = ProtoAdapter.UINT32.decode(reader)
            // Each item is read as a whole nested message through QuickShareFileItem.ADAPTER,
            // which handles that item's own unknown fields.
            3 -> items.add(QuickShareFileItem.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        // The lists filled above become the message's uri and items through the constructor's
        // immutableCopyOf.
        return GetFileListResp(
          uri = uri,
          total_count = total_count,
          items = items,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )

      }

      override fun encode(writer: ProtoWriter, value: GetFileListResp) {
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.uri)
        if (value.total_count != 0)
            ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.total_count)
        QuickShareFileItem.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.items)
        writer.writeBytes(value.unknownFields)
      }

      // The lists are sized unconditionally because an empty one adds 0. total_count is sized only
      // when it is nonzero, matching both encode paths.
      override fun encodedSize(value: GetFileListResp): Int {
        var size = value.unknownFields.size
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.uri)
        if (value.total_count != 0)
            size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.total_count)
        size += QuickShareFileItem.ADAPTER.asRepeated().encodedSizeWithTag(3, value.items)
        return size
      }

      // Each item is redacted by QuickShareFileItem.ADAPTER and the unknown bytes are dropped,
      // while uri and total_count are kept as they are.
      override fun redact(value: GetFileListResp): GetFileListResp = value.copy(
        items = value.items.redactElements(QuickShareFileItem.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

  }
}
