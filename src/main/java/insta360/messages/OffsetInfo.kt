/*
 * Pairs an integer version with an offset string as a proto3 message and converts it through the
 * companion ADAPTER. Both fields follow proto3 identity rules: 0 and the empty string are never
 * written and are the values decode starts from, so an absent field and a default one read back
 * the same. Size, both encoders and decode must agree on tags 1 and 2 and on those defaults, and
 * unrecognised tags ride along in unknownFields.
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
import com.squareup.wire.`internal`.sanitize

class OffsetInfo(
    offset_version: Int = 0,
    offset: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<OffsetInfo, OffsetInfo.Builder>(ADAPTER, unknownFields) {
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "offsetVersion",
      schemaIndex = 0,
  )
  @JvmField
  val offset_version: Int = offset_version

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1,
  )
  @JvmField
  val offset: String = offset

  fun copy(
    offset_version: Int = this.offset_version,
    offset: String = this.offset,
    unknownFields: ByteString = this.unknownFields,
  ): OffsetInfo = OffsetInfo(offset_version, offset, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is OffsetInfo) return false
    // Unknown bytes count toward equality, so equal fields with different unrecognised tags still
    // compare unequal.
    if (unknownFields != other.unknownFields) return false
    if (offset_version != other.offset_version) return false
    if (offset != other.offset) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // An Int's hashCode is the value itself, so a version of 3 adds 3 after the multiply by 37.
      result = result * 37 + offset_version.hashCode()
      result = result * 37 + offset.hashCode()
      hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.offsetVersion = offset_version
    builder.offset = offset
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """offset_version=$offset_version"""
    // The offset passes through Wire's sanitize before being joined into the output; the int is
    // printed as is.
    result += """offset=${sanitize(offset)}"""
    return result.joinToString(prefix = "OffsetInfo{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<OffsetInfo, Builder>() {
    @JvmField
    var offsetVersion: Int = 0

    @JvmField
    var offset: String = ""

    /**
     * Builder fields start at 0 and "", so building without setting anything gives the same
     * message as OffsetInfo().
     */
    override fun build(): OffsetInfo = OffsetInfo(
        offsetVersion,
        offset,
        buildUnknownFields())
  }

  companion object {
    private val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<OffsetInfo> = object : ProtoAdapter<OffsetInfo>(
        FieldEncoding.LENGTH_DELIMITED,
        OffsetInfo::class,
        "type.googleapis.com/insta360.messages.OffsetInfo",
        Syntax.PROTO_3,
        null,
        "offset_info.proto"
    ) {
      override fun encodedSize(`value`: OffsetInfo): Int {
        var size = value.unknownFields.size
        // INT32 counts tag and varint: version 5 costs 1 + 1 = 2 bytes, while a negative version
        // such as -1 is sign-extended to a 10-byte varint, 11 bytes in all.
        if (value.offset_version != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.offset_version)
        // STRING counts tag, length prefix and UTF-8 bytes: "abc" costs 1 + 1 + 3 = 5 bytes.
        if (value.offset != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.offset)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: OffsetInfo) {
        writer.writeBytes(value.unknownFields)
        // With the reverse writer, tag 2 is written before tag 1, so the finished bytes read tag
        // 1, tag 2, then the unknown bytes.
        if (value.offset != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.offset)
        if (value.offset_version != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.offset_version)
      }

      override fun encode(writer: ProtoWriter, `value`: OffsetInfo) {
        // Forward order mirrors the reverse encoder: tag 1, tag 2, then the unknown bytes.
        if (value.offset_version != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.offset_version)
        if (value.offset != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.offset)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): OffsetInfo {
        var offset_version: Int = 0
        var offset: String = ""
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // A tag repeated on the wire leaves the last decoded value.
            1 -> offset_version = ProtoAdapter.INT32.decode(reader)
            2 -> offset = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return OffsetInfo(
          offset_version = offset_version,
          offset = offset,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Redaction keeps both fields and only clears the unknown bytes.
      override fun redact(`value`: OffsetInfo): OffsetInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
