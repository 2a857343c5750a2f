/*
 * Holds a proto3 message of a timestamp and four text fields and converts it to and from protobuf
 * wire form through the Wire runtime. The companion ADAPTER does all sizing, encoding and
 * decoding, while the message itself stays immutable and provides equality, a cached hash, a
 * sanitized text form and copy. Builder is the mutable path: newBuilder copies every field and the
 * unknown bytes into it, and build turns it back into a message. Fields at zero or empty are left
 * off the wire and come back as those defaults, so a default and an absent field read the same.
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
 * Tags 1 to 5 fix the wire layout, so changing one stops this class reading data written earlier.
 * The timestamp is UINT64 held in a Long, so wire values above Long.MAX_VALUE come back negative.
 */
class Ins3ADescription(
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
        jsonName = "aecDescription",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2,
    )
  @JvmField
  val aec_description: String = "",
  @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "awbDescription",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3,
    )
  @JvmField
  val awb_description: String = "",
  @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "afDescription",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3,
        tag = 4,
    )
  @JvmField
  val af_description: String = "",
  @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "ispDescription",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4,
        tag = 5,
    )
  @JvmField
  val isp_description: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Ins3ADescription, Ins3ADescription.Builder>(ADAPTER, unknownFields) {
  /**
   * Builder uses camelCase names for the same fields, so each is copied by hand; a new field must
   * be added here and in build, equals, hashCode, toString, copy and the adapter.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestamp = timestamp
    builder.aecDescription = aec_description
    builder.awbDescription = awb_description
    builder.afDescription = af_description
    builder.ispDescription = isp_description
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes count toward equality, so two messages with the same five fields but different
   * unrecognized tags are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Ins3ADescription) return false
    if (unknownFields != other.unknownFields) return false
    if (timestamp != other.timestamp) return false
    if (aec_description != other.aec_description) return false
    if (awb_description != other.awb_description) return false
    if (af_description != other.af_description) return false
    if (isp_description != other.isp_description) return false
    return true
  }

  /**
   * The hash is cached in the base class field, with 0 meaning not yet computed, so a message
   * whose hash works out to exactly 0 is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + timestamp.hashCode()
      result = result * 37 + aec_description.hashCode()
      result = result * 37 + awb_description.hashCode()
      result = result * 37 + af_description.hashCode()
      result = result * 37 + isp_description.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Strings pass through sanitize, and unknownFields are left out of the text.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "timestamp=$timestamp"
    result += "aec_description=${sanitize(aec_description)}"
    result += "awb_description=${sanitize(awb_description)}"
    result += "af_description=${sanitize(af_description)}"
    result += "isp_description=${sanitize(isp_description)}"
    return result.joinToString(separator = ", ", prefix = "Ins3ADescription{", postfix = "}")
  }

  /**
   * Replaces only the named fields; copy(timestamp = 5) keeps the four strings and the unknown
   * bytes.
   */
  fun copy(
    timestamp: Long = this.timestamp,
    aec_description: String = this.aec_description,
    awb_description: String = this.awb_description,
    af_description: String = this.af_description,
    isp_description: String = this.isp_description,
    unknownFields: ByteString = this.unknownFields,
  ): Ins3ADescription = Ins3ADescription(timestamp, aec_description, awb_description, af_description,
      isp_description, unknownFields)

  class Builder : Message.Builder<Ins3ADescription, Builder>() {
    @JvmField
    var timestamp: Long = 0L

     @JvmField var aecDescription: String = ""

      @JvmField var awbDescription: String = ""

      @JvmField var afDescription: String = ""

      @JvmField var ispDescription: String = ""

    // buildUnknownFields returns the bytes added through addUnknownFields, so a trip through
    // newBuilder and build keeps them.
    override fun build(): Ins3ADescription = Ins3ADescription(
      timestamp = timestamp,
      aec_description = aecDescription,
      awb_description = awbDescription,
      af_description = afDescription,
      isp_description = ispDescription,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * LENGTH_DELIMITED lets the message nest inside others as a length-prefixed field.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<Ins3ADescription> = object : ProtoAdapter<Ins3ADescription>(
      FieldEncoding.LENGTH_DELIMITED, 
      Ins3ADescription::class, 
      "type.googleapis.com/insta360.messages.Ins3ADescription", 
      Syntax.PROTO_3, 
      null,
      "ins_3a_info.proto"
    ) {
      // Must agree byte for byte with encode, since the result sizes length prefixes. For example,
      // timestamp 1 plus aec_description "ab" with no unknown bytes gives 2 (tag, one-byte varint)
      // + 4 (tag, length, two UTF-8 bytes) = 6.
      override fun encodedSize(`value`: Ins3ADescription): Int {
        var size = value.unknownFields.size
        if (value.timestamp != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp)
        if (value.aec_description != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.aec_description)
        if (value.awb_description != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.awb_description)
        if (value.af_description != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4,
            value.af_description)
        if (value.isp_description != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5,
            value.isp_description)
        return size
      }

      // Writes set fields in tag order and appends unknown bytes last; a zero timestamp or empty
      // string writes nothing.
      override fun encode(writer: ProtoWriter, `value`: Ins3ADescription) {
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
        if (value.aec_description != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.aec_description)
        if (value.awb_description != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.awb_description)
        if (value.af_description != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.af_description)
        if (value.isp_description != "") ProtoAdapter.STRING.encodeWithTag(writer, 5,
            value.isp_description)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes fields from last to first.
      override fun encode(writer: ReverseProtoWriter, `value`: Ins3ADescription) {
        // The reverse writer builds output back to front, so writing unknown bytes first still
        // leaves them last, giving the same bytes as the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.isp_description != "") ProtoAdapter.STRING.encodeWithTag(writer, 5,
            value.isp_description)
        if (value.af_description != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.af_description)
        if (value.awb_description != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.awb_description)
        if (value.aec_description != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.aec_description)
        if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp)
      }

      // Every field starts at its default, so absent tags decode to 0 or empty. A tag seen twice
      // keeps its last value, and any other tag is kept in the returned unknownFields.
      override fun decode(reader: ProtoReader): Ins3ADescription {
        var timestamp: Long = 0L
        var aec_description: String = ""
        var awb_description: String = ""
        var af_description: String = ""
        var isp_description: String = ""
        val unknownFields = reader.forEachTag { tag ->
            when (tag) {
              1 -> timestamp = ProtoAdapter.UINT64.decode(reader)
              2 -> aec_description = ProtoAdapter.STRING.decode(reader)
              3 -> awb_description = ProtoAdapter.STRING.decode(reader)
              4 -> af_description = ProtoAdapter.STRING.decode(reader)
              5 -> isp_description = ProtoAdapter.STRING.decode(reader)
              else -> reader.readUnknownField(tag)
            }
          }
        return Ins3ADescription(
          timestamp = timestamp,
          aec_description = aec_description,
          awb_description = awb_description,
          af_description = af_description,
          isp_description = isp_description,
          unknownFields = unknownFields
        )
      }

      // None of the five fields is marked sensitive, so redaction only drops the unknown bytes.
      override fun redact(`value`: Ins3ADescription): Ins3ADescription =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    /**
     * Fixed version id for Java serialization of the message.
     */
    private const val serialVersionUID: Long = 0L
  }
}
