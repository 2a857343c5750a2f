/*
 * Holds five string fields as a proto3 message and converts it to and from protobuf bytes through
 * the ADAPTER in its companion object. Decoding fills locals tag by tag and then builds one new
 * instance, while sizing and both encoders skip any field equal to the empty string. Bytes under
 * tags the adapter does not recognise are kept in unknownFields, carried through newBuilder, copy,
 * equals and hashCode, and written back after the known fields. Builder gives a mutable path to a
 * new instance, and copy gives a one-call path with named overrides.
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

/**
 * Each field is a proto3 string at tags 1 to 5 in declaration order; with OMIT_IDENTITY the empty
 * string is the default and is never written, so an instance with every field empty encodes to
 * nothing but its unknown bytes.
 */
class backupInfo(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "serialNumber",
    schemaIndex = 0
  )
  @JvmField
  var serial_number: String = "",
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "offsetV1",
    schemaIndex = 1
  )
  @JvmField
  var offset_v1: String = "",
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "offsetV2",
    schemaIndex = 2
  )
  @JvmField
  var offset_v2: String = "",
  @WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "offsetV3",
    schemaIndex = 3
  )
  @JvmField
  var offset_v3: String = "",
  @WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "mobvoiLicense",
    schemaIndex = 4
  )
  @JvmField
  var mobvoi_license: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<backupInfo, backupInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies each field and the kept unknown bytes into a fresh Builder, so calling build() right
   * away yields an instance equal to this one, and editing the builder leaves this instance
   * untouched.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.serial_number = serial_number
    builder.offset_v1 = offset_v1
    builder.offset_v2 = offset_v2
    builder.offset_v3 = offset_v3
    builder.mobvoi_license = mobvoi_license
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Two instances are equal only when all five strings and the unknown bytes match, so messages
   * that differ only in unrecognised tags are unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is backupInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (serial_number != other.serial_number) return false
    if (offset_v1 != other.offset_v1) return false
    if (offset_v2 != other.offset_v2) return false
    if (offset_v3 != other.offset_v3) return false
    if (mobvoi_license != other.mobvoi_license) return false
    return true
  }

  /**
   * The fields are mutable, so the hash is recomputed on every call. Each step multiplies by 37
   * before adding the next field, so swapping two fields changes the result.
   */
  override fun hashCode(): Int {
    var result = 0
    if (result == 0) {
      // Starting from the unknown bytes keeps hashCode consistent with equals, which also compares
      // them.
      result = unknownFields.hashCode()
      result = result * 37 + serial_number.hashCode()
      result = result * 37 + offset_v1.hashCode()
      result = result * 37 + offset_v2.hashCode()
      result = result * 37 + offset_v3.hashCode()
      result = result * 37 + mobvoi_license.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Lists the five fields in tag order, each passed through sanitize; unknownFields is not
   * printed, so two unequal instances can print the same text.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """serial_number=${sanitize(serial_number)}"""
    result += """offset_v1=${sanitize(offset_v1)}"""
    result += """offset_v2=${sanitize(offset_v2)}"""
    result += """offset_v3=${sanitize(offset_v3)}"""
    result += """mobvoi_license=${sanitize(mobvoi_license)}"""
    return result.joinToString(prefix = "backupInfo{", separator = ", ", postfix = "}")
  }

  /**
   * Returns a new instance; any argument left out keeps this instance's value, including the
   * unknown bytes.
   */
  fun copy(
    serial_number: String = this.serial_number,
    offset_v1: String = this.offset_v1,
    offset_v2: String = this.offset_v2,
    offset_v3: String = this.offset_v3,
    mobvoi_license: String = this.mobvoi_license,
    unknownFields: ByteString = this.unknownFields
  ): backupInfo = backupInfo(serial_number, offset_v1, offset_v2, offset_v3, mobvoi_license, unknownFields)

  /**
   * Mutable staging form whose fields all start at the empty-string default, so an untouched
   * Builder builds an instance that encodes to only the unknown bytes added to it.
   */
  class Builder : Message.Builder<backupInfo, Builder>() {
    @JvmField
    var serial_number: String = ""

    @JvmField
    var offset_v1: String = ""

    @JvmField
    var offset_v2: String = ""

    @JvmField
    var offset_v3: String = ""

    @JvmField
    var mobvoi_license: String = ""

    // Creates a new instance from the current field values, with the unknown bytes gathered
    // through addUnknownFields.
    override fun build(): backupInfo = backupInfo(
        serial_number = serial_number,
        offset_v1 = offset_v1,
        offset_v2 = offset_v2,
        offset_v3 = offset_v3,
        mobvoi_license = mobvoi_license,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * One codec shared by every instance and handed to the Message constructor; encodedSize and
     * the encoders must test the same empty-string conditions, or the declared length would not
     * match the bytes written.
     */
    @JvmField
    var ADAPTER: ProtoAdapter<backupInfo> = object : ProtoAdapter<backupInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      backupInfo::class, 
      "type.googleapis.com/insta360.messages.backupInfo", 
      Syntax.PROTO_3, 
      null, 
      "commands/backupInfo.proto"
    ) {
      // Sums the unknown bytes plus tag, length prefix and UTF-8 bytes of each non-empty field.
      // Example: serial_number = "ABC" alone gives 1 tag byte, 1 length byte and 3 data bytes, 5
      // in all.
      override fun encodedSize(value: backupInfo): Int {
        var size = value.unknownFields.size
        if (value.serial_number != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.serial_number)
        if (value.offset_v1 != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.offset_v1)
        if (value.offset_v2 != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.offset_v2)
        if (value.offset_v3 != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.offset_v3)
        if (value.mobvoi_license != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.mobvoi_license)
        return size
      }

      // Writes non-empty fields in ascending tag order and then appends the unknown bytes
      // unchanged, so decoding and re-encoding keeps tags this adapter does not know.
      override fun encode(writer: ProtoWriter, value: backupInfo) {
        if (value.serial_number != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.serial_number)
        if (value.offset_v1 != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.offset_v1)
        if (value.offset_v2 != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.offset_v2)
        if (value.offset_v3 != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.offset_v3)
        if (value.mobvoi_license != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.mobvoi_license)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the fields from last to first.
      override fun encode(writer: ReverseProtoWriter, value: backupInfo) {
        // The unknown bytes go in first here so that they end up last in the output, giving the
        // same layout as the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.mobvoi_license != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.mobvoi_license)
        if (value.offset_v3 != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.offset_v3)
        if (value.offset_v2 != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.offset_v2)
        if (value.offset_v1 != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.offset_v1)
        if (value.serial_number != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.serial_number)
      }

      // Every field starts at the empty default, so a missing tag decodes as an empty string; if a
      // tag repeats, the later value overwrites the earlier one.
      override fun decode(reader: ProtoReader): backupInfo {
        var serial_number: String = ""
        var offset_v1: String = ""
        var offset_v2: String = ""
        var offset_v3: String = ""
        var mobvoi_license: String = ""
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // A tag of -1 marks the end of the message.
          if (tag == -1) break
          when (tag) {
            1 -> serial_number = ProtoAdapter.STRING.decode(reader)
            2 -> offset_v1 = ProtoAdapter.STRING.decode(reader)
            3 -> offset_v2 = ProtoAdapter.STRING.decode(reader)
            4 -> offset_v3 = ProtoAdapter.STRING.decode(reader)
            5 -> mobvoi_license = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Pairs with the beginMessage token above, closing the message and returning the bytes
        // gathered by readUnknownField.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return backupInfo(
          serial_number = serial_number,
          offset_v1 = offset_v1,
          offset_v2 = offset_v2,
          offset_v3 = offset_v3,
          mobvoi_license = mobvoi_license,
          unknownFields = unknownFields
        )
      }

      // Keeps all five strings and drops only the unknown bytes, since no field here is marked as
      // redacted.
      override fun redact(value: backupInfo): backupInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
