/*
 * Holds six numeric settings (two integer source dimensions, two floats and two doubles) as an
 * immutable proto3 message tied to ins_cloud_export_data.proto. The companion ADAPTER converts it
 * to and from the protobuf wire format. The Builder gives a mutable route to a new instance, while
 * newBuilder and copy start from an existing one. Any field left at zero is skipped when writing
 * and restored as zero when reading, so a zero value and an absent one look the same on the wire.
 * Tags the schema does not know are kept in unknownFields and written back unchanged.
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
import okio.ByteString

class HorizontalCorrectorInfo(
  @JvmField @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  val srcWidth: Int = 0,
  @JvmField @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  val srcHeight: Int = 0,
  @JvmField @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  val maxCorrectAngle: Float = 0F,
  @JvmField @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3
  )
  val dstAspectRatio: Float = 0F,
  @JvmField @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4
  )
  val rollAngle: Double = 0.0,
  @JvmField @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5
  )
  val scaleRate: Double = 0.0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<HorizontalCorrectorInfo, HorizontalCorrectorInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Carries every field and the unknown-field bytes into the builder, so calling build() on an
   * untouched builder gives a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.srcWidth = srcWidth
    builder.srcHeight = srcHeight
    builder.maxCorrectAngle = maxCorrectAngle
    builder.dstAspectRatio = dstAspectRatio
    builder.rollAngle = rollAngle
    builder.scaleRate = scaleRate
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is HorizontalCorrectorInfo) return false
    // Unknown-field bytes take part in equality, so two messages with the same known fields but
    // different unrecognized tags compare unequal.
    return unknownFields == other.unknownFields
        && srcWidth == other.srcWidth
        && srcHeight == other.srcHeight
        && maxCorrectAngle == other.maxCorrectAngle
        && dstAspectRatio == other.dstAspectRatio
        && rollAngle == other.rollAngle
        && scaleRate == other.scaleRate
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, where zero means not yet computed, so a
    // combination that really hashes to zero is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + srcWidth.hashCode()
      result = result * 37 + srcHeight.hashCode()
      result = result * 37 + maxCorrectAngle.hashCode()
      result = result * 37 + dstAspectRatio.hashCode()
      result = result * 37 + rollAngle.hashCode()
      result = result * 37 + scaleRate.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    // Lists every field, zero ones included, but leaves the unknown-field bytes out.
    val result = mutableListOf<String>()
    result += """srcWidth=$srcWidth"""
    result += """srcHeight=$srcHeight"""
    result += """maxCorrectAngle=$maxCorrectAngle"""
    result += """dstAspectRatio=$dstAspectRatio"""
    result += """rollAngle=$rollAngle"""
    result += """scaleRate=$scaleRate"""
    return result.joinToString(prefix = "HorizontalCorrectorInfo{", separator = ", ", postfix = "}")
  }

  /**
   * By default the copy keeps the source's unknown-field bytes, so unrecognized tags survive
   * unless the caller replaces them.
   */
  fun copy(
    srcWidth: Int = this.srcWidth,
    srcHeight: Int = this.srcHeight,
    maxCorrectAngle: Float = this.maxCorrectAngle,
    dstAspectRatio: Float = this.dstAspectRatio,
    rollAngle: Double = this.rollAngle,
    scaleRate: Double = this.scaleRate,
    unknownFields: ByteString = this.unknownFields
  ): HorizontalCorrectorInfo = HorizontalCorrectorInfo(srcWidth, srcHeight, maxCorrectAngle,
      dstAspectRatio, rollAngle, scaleRate, unknownFields)

  /**
   * Mutable counterpart used by newBuilder; its fields start at the same zero defaults as the
   * message, so any it leaves unset build to values that are not written on the wire.
   */
  class Builder : Message.Builder<HorizontalCorrectorInfo, Builder>() {
    @JvmField
    var srcWidth: Int = 0

    @JvmField
    var srcHeight: Int = 0

    @JvmField
    var maxCorrectAngle: Float = 0F

    @JvmField
    var dstAspectRatio: Float = 0F

    @JvmField
    var rollAngle: Double = 0.0

    @JvmField
    var scaleRate: Double = 0.0

    override fun build(): HorizontalCorrectorInfo = HorizontalCorrectorInfo(
      srcWidth = srcWidth,
      srcHeight = srcHeight,
      maxCorrectAngle = maxCorrectAngle,
      dstAspectRatio = dstAspectRatio,
      rollAngle = rollAngle,
      scaleRate = scaleRate,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<HorizontalCorrectorInfo> = object :
        ProtoAdapter<HorizontalCorrectorInfo>(
      FieldEncoding.LENGTH_DELIMITED,
      HorizontalCorrectorInfo::class,
      "type.googleapis.com/insta360.cloud.message.HorizontalCorrectorInfo",
      Syntax.PROTO_3,
      null,
      "ins_cloud_export_data.proto"
    ) {
      // equals() keeps -0.0 apart from 0.0, so a negative zero is still written
      override fun encodedSize(value: HorizontalCorrectorInfo): Int {
        // This must apply the same skip tests as both encode methods, since length prefixes are
        // sized from it. For example, srcWidth 1920 costs one tag byte plus a two-byte varint, 3
        // bytes in all; a non-zero float field costs 5 and a double 9.
        var size = value.unknownFields.size
        // A negative srcWidth or srcHeight is sign-extended to a ten-byte varint, so -1 takes 11
        // bytes with its tag.
        if (value.srcWidth != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.srcWidth)
        if (value.srcHeight != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.srcHeight)
        if (!value.maxCorrectAngle.equals(0F)) size +=
            ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.maxCorrectAngle)
        if (!value.dstAspectRatio.equals(0F)) size +=
            ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.dstAspectRatio)
        if (!value.rollAngle.equals(0.0)) size +=
            ProtoAdapter.DOUBLE.encodedSizeWithTag(5, value.rollAngle)
        if (!value.scaleRate.equals(0.0)) size +=
            ProtoAdapter.DOUBLE.encodedSizeWithTag(6, value.scaleRate)
        return size
      }

      override fun encode(writer: ProtoWriter, value: HorizontalCorrectorInfo) {
        // Writes fields in ascending tag order and then appends the unknown-field bytes after
        // them.
        if (value.srcWidth != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.srcWidth)
        if (value.srcHeight != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.srcHeight)
        if (!value.maxCorrectAngle.equals(0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3,
            value.maxCorrectAngle)
        if (!value.dstAspectRatio.equals(0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4,
            value.dstAspectRatio)
        if (!value.rollAngle.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.rollAngle)
        if (!value.scaleRate.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6, value.scaleRate)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: HorizontalCorrectorInfo) {
        // The reverse writer fills its buffer back to front, so emitting unknown fields first and
        // then tags 6 down to 1 produces the same byte order as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (!value.scaleRate.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6, value.scaleRate)
        if (!value.rollAngle.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 5, value.rollAngle)
        if (!value.dstAspectRatio.equals(0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4,
            value.dstAspectRatio)
        if (!value.maxCorrectAngle.equals(0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3,
            value.maxCorrectAngle)
        if (value.srcHeight != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.srcHeight)
        if (value.srcWidth != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.srcWidth)
      }

      override fun decode(reader: ProtoReader): HorizontalCorrectorInfo {
        var srcWidth: Int = 0
        var srcHeight: Int = 0
        var maxCorrectAngle: Float = 0F
        var dstAspectRatio: Float = 0F
        var rollAngle: Double = 0.0
        var scaleRate: Double = 0.0
        // Tags may arrive in any order; a repeated tag overwrites the earlier value, and an absent
        // one stays at zero. Unmatched tags are captured by readUnknownField and returned by
        // forEachTag as the message's unknown-field bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> srcWidth = ProtoAdapter.INT32.decode(reader)
            2 -> srcHeight = ProtoAdapter.INT32.decode(reader)
            3 -> maxCorrectAngle = ProtoAdapter.FLOAT.decode(reader)
            4 -> dstAspectRatio = ProtoAdapter.FLOAT.decode(reader)
            5 -> rollAngle = ProtoAdapter.DOUBLE.decode(reader)
            6 -> scaleRate = ProtoAdapter.DOUBLE.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return HorizontalCorrectorInfo(
          srcWidth = srcWidth,
          srcHeight = srcHeight,
          maxCorrectAngle = maxCorrectAngle,
          dstAspectRatio = dstAspectRatio,
          rollAngle = rollAngle,
          scaleRate = scaleRate,
          unknownFields = unknownFields
        )
      }

      // No field is marked redacted, so redaction only strips the unknown-field bytes and leaves
      // all six values intact.
      override fun redact(value: HorizontalCorrectorInfo): HorizontalCorrectorInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
