/*
 * Holds four proto3 scalar settings, a double and three 32-bit integers, as a Wire message, and
 * supplies the adapter that turns it to and from protobuf bytes. Instances are made directly,
 * through copy, or through Builder, whose build() collects any buffered unknown fields; newBuilder
 * goes the other way. Encoding skips every field that holds its zero value, so decoding an absent
 * field gives back the same default. Tags the adapter does not recognise are kept as raw bytes and
 * written out again on encode.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.WireField.Label
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class BlockDenoiseParamMapping(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  var iso: Double = 0.0,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  var refCount: Int = 0,
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  var thresholdLum: Int = 0,
  @WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  var limit: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<BlockDenoiseParamMapping, BlockDenoiseParamMapping.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field plus the unknown-field bytes into a fresh Builder, so edits on the builder
   * leave this instance untouched until build() creates a new one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.iso = iso
    builder.refCount = refCount
    builder.thresholdLum = thresholdLum
    builder.limit = limit
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown-field bytes take part in equality, so two messages with the same four values but
   * different unrecognised tags are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is BlockDenoiseParamMapping) return false
    return unknownFields == other.unknownFields
        && iso == other.iso
        && refCount == other.refCount
        && thresholdLum == other.thresholdLum
        && limit == other.limit
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + iso.hashCode()
      result = result * 37 + refCount.hashCode()
      result = result * 37 + thresholdLum.hashCode()
      result = result * 37 + limit.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * All four fields are printed even at zero, for example BlockDenoiseParamMapping{iso=0.0,
   * refCount=0, thresholdLum=0, limit=0}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """iso=$iso"""
    result += """refCount=$refCount"""
    result += """thresholdLum=$thresholdLum"""
    result += """limit=$limit"""
    return result.joinToString(prefix = "BlockDenoiseParamMapping{", separator = ", ", postfix = "}")
  }

  /**
   * Only the named arguments change; every other value, unknown fields included, is taken from
   * this instance.
   */
  fun copy(
    iso: Double = this.iso,
    refCount: Int = this.refCount,
    thresholdLum: Int = this.thresholdLum,
    limit: Int = this.limit,
    unknownFields: ByteString = this.unknownFields
  ): BlockDenoiseParamMapping = BlockDenoiseParamMapping(iso, refCount, thresholdLum, limit, unknownFields)

  /**
   * Mutable staging area whose fields build() reads at call time, so edits made after a build
   * affect only later builds.
   */
  class Builder : Message.Builder<BlockDenoiseParamMapping, Builder>() {
    @JvmField
    var iso: Double = 0.0

    @JvmField
    var refCount: Int = 0

    @JvmField
    var thresholdLum: Int = 0

    @JvmField
    var limit: Int = 0

    override fun build(): BlockDenoiseParamMapping = BlockDenoiseParamMapping(iso, refCount, thresholdLum, limit, buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    var ADAPTER: ProtoAdapter<BlockDenoiseParamMapping> = object : ProtoAdapter<BlockDenoiseParamMapping>(
      FieldEncoding.LENGTH_DELIMITED, 
      BlockDenoiseParamMapping::class, 
      "type.googleapis.com/insta360.cloud.message.BlockDenoiseParamMapping", 
      Syntax.PROTO_3, 
      null, 
      "ins_export_information.proto"
    ) {
      // Must agree byte for byte with encode, because a length-delimited writer uses this size as
      // the prefix. Example: iso=100.0, refCount=5, the others 0 and no unknown fields gives 1+8
      // for the double and 1+1 for the varint, 11 bytes. A negative int32 such as limit=-1 takes
      // ten varint bytes plus its key.
      override fun encodedSize(value: BlockDenoiseParamMapping): Int {
        var size = value.unknownFields.size
        // Double.equals compares bit patterns, so -0.0 counts as non-zero here and is written,
        // while 0.0 is skipped.
        if (!value.iso.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.iso)
        if (value.refCount != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.refCount)
        if (value.thresholdLum != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.thresholdLum)
        if (value.limit != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.limit)
        return size
      }

      override fun encode(writer: ProtoWriter, value: BlockDenoiseParamMapping) {
        if (!value.iso.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.iso)
        if (value.refCount != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.refCount)
        if (value.thresholdLum != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.thresholdLum)
        if (value.limit != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.limit)
        writer.writeBytes(value.unknownFields)
      }

      // Fills the buffer from the end, so it writes the unknown bytes first and then the fields in
      // descending tag order. Read forward, the output matches the other encode: tags 1 to 4, then
      // the unknown fields.
      override fun encode(writer: com.squareup.wire.ReverseProtoWriter, value: BlockDenoiseParamMapping) {
        writer.writeBytes(value.unknownFields)
        if (value.limit != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.limit)
        if (value.thresholdLum != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.thresholdLum)
        if (value.refCount != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.refCount)
        if (!value.iso.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.iso)
      }

      // Every field starts at its proto3 default, so a missing tag decodes as zero, and when a tag
      // repeats the last value wins. Unrecognised tags pass through readUnknownField, and
      // forEachTag returns them as the unknownFields bytes.
      override fun decode(reader: ProtoReader): BlockDenoiseParamMapping {
        var iso: Double = 0.0
        var refCount: Int = 0
        var thresholdLum: Int = 0
        var limit: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> iso = ProtoAdapter.DOUBLE.decode(reader)
            2 -> refCount = ProtoAdapter.INT32.decode(reader)
            3 -> thresholdLum = ProtoAdapter.INT32.decode(reader)
            4 -> limit = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return BlockDenoiseParamMapping(
          iso = iso,
          refCount = refCount,
          thresholdLum = thresholdLum,
          limit = limit,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are cleared; the four scalar values pass through unchanged.
      override fun redact(value: BlockDenoiseParamMapping): BlockDenoiseParamMapping = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
