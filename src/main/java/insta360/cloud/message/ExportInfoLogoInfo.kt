/*
 * Defines a nine-field proto3 message and its Wire adapter, holding position, size, corner,
 * feather, rotation and resource values plus an enable flag. Instances are immutable. Changes go
 * through copy or through newBuilder, the mutable Builder and build. The companion ADAPTER turns
 * instances into bytes and back. Its encodedSize and its two encode methods apply the same rule
 * for skipping default values, so the computed length matches the bytes actually written. Tags the
 * adapter does not recognise are kept as unknownFields, so they survive a decode and a later
 * re-encode.
 */
package insta360.cloud.message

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
 * Each field uses OMIT_IDENTITY, so a field holding its default (0f, false or "") is left off the
 * wire, and decoding gives that same default back. On the wire, a missing field and a default
 * field cannot be told apart.
 */
class ExportInfoLogoInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val x: Float = 0f,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val y: Float = 0f,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  @JvmField
  val z: Float = 0f,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  @JvmField
  val size: Float = 0f,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4
  )
  @JvmField
  val enableLogoFeature: Boolean = false,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5
  )
  @JvmField
  val resouceid: String = "",
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6
  )
  @JvmField
  val cornerRadius: Float = 0f,
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 7
  )
  @JvmField
  val feather: Float = 0f,
  @field:WireField(
    tag = 9,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 8
  )
  @JvmField
  val rotate: Float = 0f,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ExportInfoLogoInfo, ExportInfoLogoInfo.Builder>(ADAPTER, unknownFields) {
  // Copies every field and the unknown bytes into a fresh Builder, so newBuilder().build()
  // re-encodes to the same bytes.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.x = x
    builder.y = y
    builder.z = z
    builder.size = size
    builder.enableLogoFeature = enableLogoFeature
    builder.resouceid = resouceid
    builder.cornerRadius = cornerRadius
    builder.feather = feather
    builder.rotate = rotate
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Unknown bytes are compared before the declared fields, so two messages with equal fields but
  // different unrecognised tags are not equal.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ExportInfoLogoInfo) return false
    if (unknownFields != other.unknownFields) return false
    return x == other.x
        && y == other.y
        && z == other.z
        && size == other.size
        && enableLogoFeature == other.enableLogoFeature
        && resouceid == other.resouceid
        && cornerRadius == other.cornerRadius
        && feather == other.feather
        && rotate == other.rotate
  }

  // The result is cached in the inherited hashCode field, with 0 meaning "not yet computed". If
  // the sum itself comes out as 0, it is recomputed on each call. The multiplier 37 folds each
  // field into the running total in declaration order.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + x.hashCode()
      result = result * 37 + y.hashCode()
      result = result * 37 + z.hashCode()
      result = result * 37 + size.hashCode()
      result = result * 37 + enableLogoFeature.hashCode()
      result = result * 37 + resouceid.hashCode()
      result = result * 37 + cornerRadius.hashCode()
      result = result * 37 + feather.hashCode()
      result = result * 37 + rotate.hashCode()
      hashCode = result
    }
    return result
  }

  // Only resouceid goes through sanitize. Numbers and the boolean are printed as they are.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """x=$x"""
    result += """y=$y"""
    result += """z=$z"""
    result += """size=$size"""
    result += """enableLogoFeature=$enableLogoFeature"""
    result += """resouceid=${sanitize(resouceid)}"""
    result += """cornerRadius=$cornerRadius"""
    result += """feather=$feather"""
    result += """rotate=$rotate"""
    return result.joinToString(prefix = "ExportInfoLogoInfo{", separator = ", ", postfix = "}")
  }

  // Each parameter defaults to the current value, so copy(rotate = 90f) changes only rotate and
  // keeps the unknown fields.
  fun copy(
    x: Float = this.x,
    y: Float = this.y,
    z: Float = this.z,
    size: Float = this.size,
    enableLogoFeature: Boolean = this.enableLogoFeature,
    resouceid: String = this.resouceid,
    cornerRadius: Float = this.cornerRadius,
    feather: Float = this.feather,
    rotate: Float = this.rotate,
    unknownFields: ByteString = this.unknownFields
  ): ExportInfoLogoInfo = ExportInfoLogoInfo(x, y, z, size, enableLogoFeature, resouceid,
      cornerRadius, feather, rotate, unknownFields)

  // The adapter is LENGTH_DELIMITED because an instance nested in another message is written as a
  // length-prefixed block. The type URL and the .proto file name identify the schema.
  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ExportInfoLogoInfo> = object :
        ProtoAdapter<ExportInfoLogoInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      ExportInfoLogoInfo::class, 
      "type.googleapis.com/insta360.cloud.message.ExportInfoLogoInfo", 
      Syntax.PROTO_3, 
      null, 
      "ins_export_information.proto"
    ) {
      // This total must equal what encode writes, so every field is skipped under exactly the same
      // condition as in encode. Example: x = 1.5f and resouceid = "ab", with all else default,
      // gives 5 bytes for x (a one-byte key plus a fixed 4-byte float) and 4 bytes for resouceid
      // (key, length, two bytes), which is 9 bytes.
      override fun encodedSize(value: ExportInfoLogoInfo): Int {
        var size = value.unknownFields.size
        // Float.equals compares like a boxed Float, so -0f is not treated as the default and is
        // still written.
        if (!value.x.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.x)
        if (!value.y.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.y)
        if (!value.z.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.z)
        if (!value.size.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.size)
        if (value.enableLogoFeature != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(5,
            value.enableLogoFeature)
        if (value.resouceid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6,
            value.resouceid)
        if (!value.cornerRadius.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(7,
            value.cornerRadius)
        if (!value.feather.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(8, value.feather)
        if (!value.rotate.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(9, value.rotate)
        return size
      }

      // Writes the fields in ascending tag order, then the unknown bytes last.
      override fun encode(writer: ProtoWriter, value: ExportInfoLogoInfo) {
        if (!value.x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.x)
        if (!value.y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.y)
        if (!value.z.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.z)
        if (!value.size.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.size)
        if (value.enableLogoFeature != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5,
            value.enableLogoFeature)
        if (value.resouceid != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.resouceid)
        if (!value.cornerRadius.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 7,
            value.cornerRadius)
        if (!value.feather.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 8, value.feather)
        if (!value.rotate.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 9, value.rotate)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer receives the fields from last to first.
      override fun encode(writer: ReverseProtoWriter, value: ExportInfoLogoInfo) {
        // Unknown bytes are written first here, so they end up at the end of the output, matching
        // the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (!value.rotate.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 9, value.rotate)
        if (!value.feather.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 8, value.feather)
        if (!value.cornerRadius.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 7,
            value.cornerRadius)
        if (value.resouceid != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.resouceid)
        if (value.enableLogoFeature != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5,
            value.enableLogoFeature)
        if (!value.size.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.size)
        if (!value.z.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.z)
        if (!value.y.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.y)
        if (!value.x.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.x)
      }

      // Each local starts at its field's default, so a tag absent from the input leaves the
      // default. If a tag appears more than once, the last value read wins.
      override fun decode(reader: ProtoReader): ExportInfoLogoInfo {
        var x = 0f
        var y = 0f
        var z = 0f
        var size = 0f
        var enableLogoFeature = false
        var resouceid = ""
        var cornerRadius = 0f
        var feather = 0f
        var rotate = 0f
        // forEachTag returns the raw bytes of every tag passed to readUnknownField, which become
        // the new message's unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> x = ProtoAdapter.FLOAT.decode(reader)
            2 -> y = ProtoAdapter.FLOAT.decode(reader)
            3 -> z = ProtoAdapter.FLOAT.decode(reader)
            4 -> size = ProtoAdapter.FLOAT.decode(reader)
            5 -> enableLogoFeature = ProtoAdapter.BOOL.decode(reader)
            6 -> resouceid = ProtoAdapter.STRING.decode(reader)
            7 -> cornerRadius = ProtoAdapter.FLOAT.decode(reader)
            8 -> feather = ProtoAdapter.FLOAT.decode(reader)
            9 -> rotate = ProtoAdapter.FLOAT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ExportInfoLogoInfo(
          x = x,
          y = y,
          z = z,
          size = size,
          enableLogoFeature = enableLogoFeature,
          resouceid = resouceid,
          cornerRadius = cornerRadius,
          feather = feather,
          rotate = rotate,
          unknownFields = unknownFields
        )
      }

      // No field is marked as redacted, so redaction only drops the unknown bytes.
      override fun redact(value: ExportInfoLogoInfo): ExportInfoLogoInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    // A fixed serial version keeps Java-serialized instances readable as long as the class shape
    // does not change.
    private const val serialVersionUID: Long = 0L
  }

  // A mutable counterpart to the message. Its fields start at the same defaults the encoder skips,
  // and it does not validate any value.
  class Builder : Message.Builder<ExportInfoLogoInfo, Builder>() {
    @JvmField
    var x: Float = 0f

    @JvmField
    var y: Float = 0f

    @JvmField
    var z: Float = 0f

    @JvmField
    var size: Float = 0f

    @JvmField
    var enableLogoFeature: Boolean = false

    @JvmField
    var resouceid: String = ""

    @JvmField
    var cornerRadius: Float = 0f

    @JvmField
    var feather: Float = 0f

    @JvmField
    var rotate: Float = 0f

    /**
     * buildUnknownFields gathers the bytes added through addUnknownFields, for example those
     * copied in by newBuilder.
     */
    override fun build(): ExportInfoLogoInfo = ExportInfoLogoInfo(
      x = x,
      y = y,
      z = z,
      size = size,
      enableLogoFeature = enableLogoFeature,
      resouceid = resouceid,
      cornerRadius = cornerRadius,
      feather = feather,
      rotate = rotate,
      unknownFields = buildUnknownFields()
    )
  }
}
