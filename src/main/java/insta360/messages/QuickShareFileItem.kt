/*
 * Describes one shared file as a uri string plus a QuickShareFileType, and converts it to and from
 * protobuf bytes with the Wire library. Instances are immutable. ADAPTER.decode builds them from
 * bytes, either encode overload writes them after encodedSize, and copy or newBuilder then
 * Builder.build derive changed ones. Under proto3 rules an empty uri and a COMMON file_type are
 * never written, so they read back as defaults. Unrecognised tags are kept in unknownFields and
 * written back out.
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

public class QuickShareFileItem(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  public val uri: String = "",
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.QuickShareFileType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "fileType",
    schemaIndex = 1,
  )
  public val file_type: QuickShareFileType = QuickShareFileType.COMMON,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<QuickShareFileItem, QuickShareFileItem.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies uri, file_type and the unknown bytes into a new Builder, leaving this instance
   * untouched.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.uri = uri
    builder.file_type = file_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes are compared first, so two items with the same uri and file_type still differ if
   * their unknown fields differ.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is QuickShareFileItem) return false
    if (unknownFields != other.unknownFields) return false
    if (uri != other.uri) return false
    if (file_type != other.file_type) return false
    return true
  }

  /**
   * Cached in the inherited hashCode field, where 0 means not computed, so a true hash of 0 is
   * recomputed on every call. Each step multiplies by 37 and adds the next field's hash.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + uri.hashCode()
      result = result * 37 + file_type.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Both fields always appear, even at their defaults. uri goes through sanitize, and unknown
   * bytes are not shown.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """uri=${sanitize(uri)}"""
    result += """file_type=$file_type"""
    return result.joinToString(prefix = "QuickShareFileItem{", separator = ", ", postfix = "}")
  }

  public fun copy(
    uri: String = this.uri,
    file_type: QuickShareFileType = this.file_type,
    unknownFields: ByteString = this.unknownFields
  ): QuickShareFileItem = QuickShareFileItem(uri, file_type, unknownFields)

  /**
   * Defaults match the constructor, so a fresh Builder builds an item equal to
   * QuickShareFileItem().
   */
  public class Builder : Message.Builder<QuickShareFileItem, Builder>() {
    @JvmField
    public var uri: String = ""

    @JvmField
    public var file_type: QuickShareFileType = QuickShareFileType.COMMON

    public override fun build(): QuickShareFileItem = QuickShareFileItem(
      uri = uri,
      file_type = file_type,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<QuickShareFileItem> = object : ProtoAdapter<QuickShareFileItem>(
      FieldEncoding.LENGTH_DELIMITED, 
      QuickShareFileItem::class, 
      "type.googleapis.com/insta360.messages.QuickShareFileItem", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_file_list.proto"
    ) {
      // Skips the same defaults as encode, so the length prefix a parent writes stays correct.
      // Example: uri "a/b" costs 5 bytes (key, length 3, three bytes), and a COMMON file_type
      // costs none.
      public override fun encodedSize(`value`: QuickShareFileItem): Int {
        var size = value.unknownFields.size
        if (value.uri != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uri)
        if (value.file_type != QuickShareFileType.COMMON) size += QuickShareFileType.ADAPTER.encodedSizeWithTag(2, value.file_type)
        return size
      }

      // The reverse writer takes unknown fields first, then the fields from the highest tag down.
      public override fun encode(writer: ReverseProtoWriter, `value`: QuickShareFileItem) {
        writer.writeBytes(value.unknownFields)
        if (value.file_type != QuickShareFileType.COMMON) QuickShareFileType.ADAPTER.encodeWithTag(writer, 2, value.file_type)
        if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
      }

      // Writes tag 1, then tag 2, then appends the unknown bytes, giving the same byte order as
      // the reverse overload.
      public override fun encode(writer: ProtoWriter, `value`: QuickShareFileItem) {
        if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
        if (value.file_type != QuickShareFileType.COMMON) QuickShareFileType.ADAPTER.encodeWithTag(writer, 2, value.file_type)
        writer.writeBytes(value.unknownFields)
      }

      // Begins from the defaults. A missing tag leaves its default, and a repeated tag keeps the
      // last value read. A tag of -1 marks the end of this message.
      public override fun decode(reader: ProtoReader): QuickShareFileItem {
        var uri: String = ""
        var file_type: QuickShareFileType = QuickShareFileType.COMMON
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> uri = ProtoAdapter.STRING.decode(reader)
            // Unrecognised enum values are kept as unknown fields.
            2 -> try {
              file_type = QuickShareFileType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // file_type stays at its previous value while the raw number is kept under tag 2 for
              // re-encoding.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return QuickShareFileItem(
          uri = uri,
          file_type = file_type,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Neither field is marked for redaction, so only the unknown bytes are dropped.
      public override fun redact(`value`: QuickShareFileItem): QuickShareFileItem = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
