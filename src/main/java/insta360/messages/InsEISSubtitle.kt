/*
 * Holds a proto3 message of a timestamp and one descriptions string, and reads and writes it in
 * protobuf wire form through the Wire runtime. The companion ADAPTER does sizing, forward and
 * reverse encoding, and decoding. The message stays immutable, while Builder gives a mutable copy
 * through newBuilder and build. Zero and empty values are left off the wire and come back as the
 * same defaults, and tags other than 1 and 2 are carried through unchanged in unknownFields.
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

/**
 * The timestamp is UINT64 held in a Long, so wire values above Long.MAX_VALUE decode as negative
 * numbers.
 */
class InsEISSubtitle(
  @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1,
    )
  @JvmField
  val timestamp: Long = 0L,
  @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2,
    )
  @JvmField
  val descriptions: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<InsEISSubtitle, InsEISSubtitle.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestamp = timestamp
    builder.descriptions = descriptions
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes take part in equality, so otherwise identical messages with different
   * unrecognized tags differ.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is InsEISSubtitle) return false
    if (unknownFields != other.unknownFields) return false
    if (timestamp != other.timestamp) return false
    if (descriptions != other.descriptions) return false
    return true
  }

  /**
   * Cached in the base class with 0 as the unset marker, so a computed hash of exactly 0 is
   * rebuilt on each call.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + timestamp.hashCode()
      result = result * 37 + descriptions.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "timestamp=$timestamp"
    result += "descriptions=${sanitize(descriptions)}"
    return result.joinToString(separator = ", ", prefix = "InsEISSubtitle{", postfix = "}")
  }

  /**
   * Replaces only the named fields and keeps the rest, including the unknown bytes.
   */
  fun copy(
    timestamp: Long = this.timestamp,
    descriptions: String = this.descriptions,
    unknownFields: ByteString = this.unknownFields,
  ): InsEISSubtitle = InsEISSubtitle(timestamp, descriptions, unknownFields)

  class Builder : Message.Builder<InsEISSubtitle, Builder>() {
    @JvmField
    var timestamp: Long = 0L

     @JvmField var descriptions: String = ""

    override fun build(): InsEISSubtitle = InsEISSubtitle(
      timestamp = timestamp,
      descriptions = descriptions,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<InsEISSubtitle> = object : ProtoAdapter<InsEISSubtitle>(
      FieldEncoding.LENGTH_DELIMITED, 
      InsEISSubtitle::class, 
      "type.googleapis.com/insta360.messages.InsEISSubtitle", 
      Syntax.PROTO_3, 
      null,
      "ins_eis_subtitle.proto"
    ) {
      // Must match encode exactly. For example, timestamp 300 needs one tag byte plus a two-byte
      // varint, giving 3. Descriptions "abc" adds a tag byte, a length byte and 3 bytes, giving 5,
      // for a total of 8.
      override fun encodedSize(`value`: InsEISSubtitle): Int {
        var size = value.unknownFields.size
        if (value.timestamp != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp)
        if (value.descriptions != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.descriptions)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: InsEISSubtitle) {
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.timestamp)
        if (value.descriptions != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.descriptions)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes fields from last to first.
      override fun encode(writer: ReverseProtoWriter, `value`: InsEISSubtitle) {
        // The reverse writer fills from the end, so writing unknown bytes first and tag 1 last
        // gives the same order as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.descriptions != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.descriptions)
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.timestamp)
      }

      // Absent tags leave the defaults, and a repeated tag keeps its last value.
      override fun decode(reader: ProtoReader): InsEISSubtitle {
        var timestamp: Long = 0L
        var descriptions: String = ""
        val unknownFields = reader.forEachTag { tag ->
            when (tag) {
              1 -> timestamp = ProtoAdapter.UINT64.decode(reader)
              2 -> descriptions = ProtoAdapter.STRING.decode(reader)
              else -> reader.readUnknownField(tag)
            }
          }
        return InsEISSubtitle(
          timestamp = timestamp,
          descriptions = descriptions,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped; timestamp and descriptions pass through unchanged.
      override fun redact(`value`: InsEISSubtitle): InsEISSubtitle = value.copy(unknownFields =
          ByteString.EMPTY)
    }

    /**
     * Fixed version id for Java serialization of the message.
     */
    private const val serialVersionUID: Long = 0L
  }
}
