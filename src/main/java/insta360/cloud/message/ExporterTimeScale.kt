/*
 * Defines a proto3 message with eight scalar and enum settings, and reads and writes it in
 * protobuf wire form through Wire's ProtoAdapter. Values move from the constructor or Builder into
 * an immutable instance, and ADAPTER turns that instance into bytes and back. Every field uses
 * OMIT_IDENTITY, so a field left at its default (0, 0.0, false or kDefaultValue) writes no bytes
 * and reads back as that same default. Bytes for tags this class does not know are kept in
 * unknownFields and written out again, so they survive a decode and re-encode.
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

/**
 * Immutable value type. The properties are public JVM fields, so Java callers read them directly.
 * A field never set and a field set to its default cannot be told apart after a round trip,
 * because neither writes any bytes.
 */
class ExporterTimeScale(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val factor: Double = 0.0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val startTimeMs: Double = 0.0,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2
    )
    @JvmField
    val endTimeMs: Double = 0.0,
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3
    )
    @JvmField
    val clipCutsceneDurationMediaMs: Double = 0.0,
    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4
    )
    @JvmField
    val motionBlurNum: Int = 0,
    @field:WireField(
        tag = 6,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 5
    )
    @JvmField
    val repeatToFps: Double = 0.0,
    @field:WireField(
        tag = 7,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 6
    )
    @JvmField
    val videoKeyframeOnly: Boolean = false,
    @field:WireField(
        tag = 8,
        adapter = "insta360.cloud.message.ExporterTimeScaleType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 7
    )
    @JvmField
    val scaleType: ExporterTimeScaleType = ExporterTimeScaleType.kDefaultValue,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ExporterTimeScale, ExporterTimeScale.Builder>(ADAPTER, unknownFields) {

  // Returns a mutable Builder holding every current value plus the retained unknown bytes, so a
  // build() with no changes gives an equal message.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.factor = factor
    builder.startTimeMs = startTimeMs
    builder.endTimeMs = endTimeMs
    builder.clipCutsceneDurationMediaMs = clipCutsceneDurationMediaMs
    builder.motionBlurNum = motionBlurNum
    builder.repeatToFps = repeatToFps
    builder.videoKeyframeOnly = videoKeyframeOnly
    builder.scaleType = scaleType
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Unknown bytes are compared first, so two messages with the same known values are still unequal
  // if they kept different unrecognised fields.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ExporterTimeScale) return false
    if (unknownFields != other.unknownFields) return false
    return factor == other.factor
        && startTimeMs == other.startTimeMs
        && endTimeMs == other.endTimeMs
        && clipCutsceneDurationMediaMs == other.clipCutsceneDurationMediaMs
        && motionBlurNum == other.motionBlurNum
        && repeatToFps == other.repeatToFps
        && videoKeyframeOnly == other.videoKeyframeOnly
        && scaleType == other.scaleType
  }

  // The base class caches the result in hashCode, where 0 means not yet computed. Each step
  // multiplies the running value by 37 and adds the next field's hash: after unknownFields hashes
  // to h, adding factor gives h*37 + factor.hashCode(). A total that happens to be 0 is never
  // cached, so it is computed again on each call.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + factor.hashCode()
      result = result * 37 + startTimeMs.hashCode()
      result = result * 37 + endTimeMs.hashCode()
      result = result * 37 + clipCutsceneDurationMediaMs.hashCode()
      result = result * 37 + motionBlurNum.hashCode()
      result = result * 37 + repeatToFps.hashCode()
      result = result * 37 + videoKeyframeOnly.hashCode()
      result = result * 37 + scaleType.hashCode()
      hashCode = result
    }
    return result
  }

  // Lists all eight fields, including those at their defaults; unknownFields are never printed.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "factor=$factor"
    result += "startTimeMs=$startTimeMs"
    result += "endTimeMs=$endTimeMs"
    result += "clipCutsceneDurationMediaMs=$clipCutsceneDurationMediaMs"
    result += "motionBlurNum=$motionBlurNum"
    result += "repeatToFps=$repeatToFps"
    result += "videoKeyframeOnly=$videoKeyframeOnly"
    result += "scaleType=$scaleType"
    return result.joinToString(prefix = "ExporterTimeScale{", separator = ", ", postfix = "}")
  }

  // Any argument left out keeps this instance's value, including the unknown bytes, which redact
  // sets to empty through this method.
  fun copy(
    factor: Double = this.factor,
    startTimeMs: Double = this.startTimeMs,
    endTimeMs: Double = this.endTimeMs,
    clipCutsceneDurationMediaMs: Double = this.clipCutsceneDurationMediaMs,
    motionBlurNum: Int = this.motionBlurNum,
    repeatToFps: Double = this.repeatToFps,
    videoKeyframeOnly: Boolean = this.videoKeyframeOnly,
    scaleType: ExporterTimeScaleType = this.scaleType,
    unknownFields: ByteString = this.unknownFields
  ): ExporterTimeScale = ExporterTimeScale(factor, startTimeMs, endTimeMs, clipCutsceneDurationMediaMs,
      motionBlurNum, repeatToFps, videoKeyframeOnly, scaleType, unknownFields)

  // Mutable twin of the message. build() reads all eight fields plus any collected unknown fields,
  // and each call returns a new instance.
  class Builder : Message.Builder<ExporterTimeScale, Builder>() {
    @JvmField
    var factor: Double = 0.0

    @JvmField
    var startTimeMs: Double = 0.0

    @JvmField
    var endTimeMs: Double = 0.0

    @JvmField
    var clipCutsceneDurationMediaMs: Double = 0.0

    @JvmField
    var motionBlurNum: Int = 0

    @JvmField
    var repeatToFps: Double = 0.0

    @JvmField
    var videoKeyframeOnly: Boolean = false

    @JvmField
    var scaleType: ExporterTimeScaleType = ExporterTimeScaleType.kDefaultValue

    override fun build(): ExporterTimeScale = ExporterTimeScale(factor, startTimeMs, endTimeMs,
        clipCutsceneDurationMediaMs, motionBlurNum, repeatToFps, videoKeyframeOnly, scaleType,
        buildUnknownFields())
  }

  companion object {
    /**
     * Single codec for this type. It is LENGTH_DELIMITED because an embedded message is written as
     * a length prefix plus bytes, and the type URL names the message when it is packed into an
     * Any.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<ExporterTimeScale> = object : ProtoAdapter<ExporterTimeScale>(
      FieldEncoding.LENGTH_DELIMITED, 
      ExporterTimeScale::class, 
      "type.googleapis.com/insta360.cloud.message.ExporterTimeScale", 
      Syntax.PROTO_3, 
      null, 
      "ins_cloud_export_data.proto"
    ) {
      // Must count exactly the bytes that encode writes. A DOUBLE costs one tag byte plus 8 fixed
      // bytes, an INT32 or BOOL costs one tag byte plus its varint. Example: factor=2.0 and
      // motionBlurNum=3 with all else default gives 9 + 2 = 11 bytes, plus the size of
      // unknownFields.
      override fun encodedSize(value: ExporterTimeScale): Int {
        var size = value.unknownFields.size
        // The zero test calls Double.equals, which compares exact values, so -0.0 counts as set
        // and is written. encode uses the same test, which keeps the size and the bytes in step.
        if (!value.factor.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.factor)
        if (!value.startTimeMs.equals(0.0)) size +=
            ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.startTimeMs)
        if (!value.endTimeMs.equals(0.0)) size +=
            ProtoAdapter.DOUBLE.encodedSizeWithTag(3, value.endTimeMs)
        if (!value.clipCutsceneDurationMediaMs.equals(0.0)) size +=
            ProtoAdapter.DOUBLE.encodedSizeWithTag(4, value.clipCutsceneDurationMediaMs)
        if (value.motionBlurNum != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(5,
            value.motionBlurNum)
        if (!value.repeatToFps.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(6,
            value.repeatToFps)
        if (value.videoKeyframeOnly) size += ProtoAdapter.BOOL.encodedSizeWithTag(7,
            value.videoKeyframeOnly)
        if (value.scaleType != ExporterTimeScaleType.kDefaultValue) size +=
            ExporterTimeScaleType.ADAPTER.encodedSizeWithTag(8, value.scaleType)
        return size
      }

      // Writes the fields in ascending tag order, then appends the retained unknown bytes last.
      override fun encode(writer: ProtoWriter, value: ExporterTimeScale) {
        if (!value.factor.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.factor)
        if (!value.startTimeMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.startTimeMs)
        if (!value.endTimeMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.endTimeMs)
        if (!value.clipCutsceneDurationMediaMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 4,
            value.clipCutsceneDurationMediaMs)
        if (value.motionBlurNum != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5,
            value.motionBlurNum)
        if (!value.repeatToFps.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6,
            value.repeatToFps)
        if (value.videoKeyframeOnly) ProtoAdapter.BOOL.encodeWithTag(writer, 7,
            value.videoKeyframeOnly)
        if (value.scaleType != ExporterTimeScaleType.kDefaultValue)
            ExporterTimeScaleType.ADAPTER.encodeWithTag(writer, 8, value.scaleType)
        writer.writeBytes(value.unknownFields)
      }

      // A ReverseProtoWriter fills its buffer from the end, so the steps are the forward encode in
      // reverse order: unknown bytes first, tag 1 last. The result is then the same byte layout as
      // the forward writer.
      override fun encode(writer: ReverseProtoWriter, value: ExporterTimeScale) {
        writer.writeBytes(value.unknownFields)
        if (value.scaleType != ExporterTimeScaleType.kDefaultValue)
            ExporterTimeScaleType.ADAPTER.encodeWithTag(writer, 8, value.scaleType)
        if (value.videoKeyframeOnly) ProtoAdapter.BOOL.encodeWithTag(writer, 7,
            value.videoKeyframeOnly)
        if (!value.repeatToFps.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 6,
            value.repeatToFps)
        if (value.motionBlurNum != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5,
            value.motionBlurNum)
        if (!value.clipCutsceneDurationMediaMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 4,
            value.clipCutsceneDurationMediaMs)
        if (!value.endTimeMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.endTimeMs)
        if (!value.startTimeMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.startTimeMs)
        if (!value.factor.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.factor)
      }

      // Each local starts at its field's default, so a tag absent from the input leaves that
      // default in the built message. Tags may arrive in any order.
      override fun decode(reader: ProtoReader): ExporterTimeScale {
        var factor: Double = 0.0
        var startTimeMs: Double = 0.0
        var endTimeMs: Double = 0.0
        var clipCutsceneDurationMediaMs: Double = 0.0
        var motionBlurNum: Int = 0
        var repeatToFps: Double = 0.0
        var videoKeyframeOnly: Boolean = false
        var scaleType: ExporterTimeScaleType = ExporterTimeScaleType.kDefaultValue
        // Token of the started message, later traded for its unknown fields
        val token = reader.beginMessage()
        while (true) {
          // -1 marks the end of the message
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // A tag seen more than once overwrites the earlier value, so the last occurrence wins.
            1 -> factor = ProtoAdapter.DOUBLE.decode(reader)
            2 -> startTimeMs = ProtoAdapter.DOUBLE.decode(reader)
            3 -> endTimeMs = ProtoAdapter.DOUBLE.decode(reader)
            4 -> clipCutsceneDurationMediaMs = ProtoAdapter.DOUBLE.decode(reader)
            5 -> motionBlurNum = ProtoAdapter.INT32.decode(reader)
            6 -> repeatToFps = ProtoAdapter.DOUBLE.decode(reader)
            7 -> videoKeyframeOnly = ProtoAdapter.BOOL.decode(reader)
            // An enum number outside ExporterTimeScaleType leaves scaleType at kDefaultValue. The
            // raw number goes to reader.addUnknownField under tag 8 as a VARINT.
            8 -> try {
              scaleType = ExporterTimeScaleType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // Must run after the loop has read up to the end tag. It closes the message opened by
        // beginMessage and returns the bytes collected by readUnknownField and addUnknownField.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return ExporterTimeScale(
          factor = factor,
          startTimeMs = startTimeMs,
          endTimeMs = endTimeMs,
          clipCutsceneDurationMediaMs = clipCutsceneDurationMediaMs,
          motionBlurNum = motionBlurNum,
          repeatToFps = repeatToFps,
          videoKeyframeOnly = videoKeyframeOnly,
          scaleType = scaleType,
          unknownFields = unknownFields
        )
      }

      // Keeps every known field as it is and only drops the unknown bytes.
      override fun redact(value: ExporterTimeScale): ExporterTimeScale = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
