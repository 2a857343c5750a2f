/*
 * Defines a proto3 message holding a panorama flag and two float blur settings (strength and
 * threshold), together with the Wire codec that turns it into and out of protobuf bytes. Values
 * are immutable. newBuilder, Builder.build and copy are the ways to derive changed instances, and
 * each carries the preserved unknown-field bytes along. The shared ADAPTER skips any field still
 * at its default (false or 0f) when encoding, and decode fills those same defaults back in when
 * tags are missing.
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
 * All three fields use OMIT_IDENTITY. A message built with no arguments therefore encodes to zero
 * bytes, unless it carries unknown fields.
 */
class RealSmartMotionBlurFilterInfo(
  @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0
  )
  @JvmField
  val isPanorama: Boolean = false,
  @field:WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1
  )
  @JvmField
  val blurStrength: Float = 0f,
  @field:WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 2
  )
  @JvmField
  val blurThreshold: Float = 0f,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<RealSmartMotionBlurFilterInfo, RealSmartMotionBlurFilterInfo.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.isPanorama = isPanorama
    builder.blurStrength = blurStrength
    builder.blurThreshold = blurThreshold
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Preserved unknownFields are compared before the typed values. Messages differing only in those
   * bytes are unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RealSmartMotionBlurFilterInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (isPanorama != other.isPanorama) return false
    if (blurStrength != other.blurStrength) return false
    if (blurThreshold != other.blurThreshold) return false
    return true
  }

  /**
   * Caches the combined value in the inherited hashCode field, using 0 to mean "not computed".
   * Each step is result * 37 + next field hash, so reordering the lines changes the outcome.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + isPanorama.hashCode()
      result = result * 37 + blurStrength.hashCode()
      result = result * 37 + blurThreshold.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """isPanorama=$isPanorama"""
    result += """blurStrength=$blurStrength"""
    result += """blurThreshold=$blurThreshold"""
    return result.joinToString(prefix = "RealSmartMotionBlurFilterInfo{", separator = ", ", postfix = "}")
  }

  fun copy(
    isPanorama: Boolean = this.isPanorama,
    blurStrength: Float = this.blurStrength,
    blurThreshold: Float = this.blurThreshold,
    unknownFields: ByteString = this.unknownFields
  ): RealSmartMotionBlurFilterInfo = RealSmartMotionBlurFilterInfo(isPanorama, blurStrength,
      blurThreshold, unknownFields)

  class Builder : Message.Builder<RealSmartMotionBlurFilterInfo, Builder>() {
    @JvmField
    var isPanorama: Boolean = false

    @JvmField
    var blurStrength: Float = 0f

    @JvmField
    var blurThreshold: Float = 0f

    override fun build(): RealSmartMotionBlurFilterInfo = RealSmartMotionBlurFilterInfo(isPanorama,
        blurStrength, blurThreshold, buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<RealSmartMotionBlurFilterInfo> =
        object : ProtoAdapter<RealSmartMotionBlurFilterInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      RealSmartMotionBlurFilterInfo::class, 
      "type.googleapis.com/insta360.cloud.message.RealSmartMotionBlurFilterInfo", 
      Syntax.PROTO_3, 
      null,
      "ins_cloud_export_filter.proto"
    ) {
      // The skip rules must match both encode overloads so the size agrees with the bytes written.
      // For example, isPanorama=true and blurStrength=0.5f give (1 tag + 1 bool byte) + (1 tag + 4
      // float bytes) = 7 bytes, plus any unknown bytes.
      override fun encodedSize(value: RealSmartMotionBlurFilterInfo): Int {
        var size = value.unknownFields.size
        if (value.isPanorama != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.isPanorama)
        // equals(0f) treats -0f as different from 0f, so a negative zero is still written.
        if (!value.blurStrength.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.blurStrength)
        if (!value.blurThreshold.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.blurThreshold)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RealSmartMotionBlurFilterInfo) {
        if (value.isPanorama != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.isPanorama)
        if (!value.blurStrength.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.blurStrength)
        if (!value.blurThreshold.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.blurThreshold)
        writer.writeBytes(value.unknownFields)
      }

      // Fields are emitted from highest tag to lowest, with unknown bytes first. The back-to-front
      // writer then produces the same layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: RealSmartMotionBlurFilterInfo) {
        writer.writeBytes(value.unknownFields)
        if (!value.blurThreshold.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.blurThreshold)
        if (!value.blurStrength.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.blurStrength)
        if (value.isPanorama != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.isPanorama)
      }

      // Tags that are absent keep the defaults below. If a repeated tag occurs, the last value
      // read is kept. Any other tag number is stored in unknownFields rather than rejected.
      override fun decode(reader: ProtoReader): RealSmartMotionBlurFilterInfo {
        var isPanorama: Boolean = false
        var blurStrength: Float = 0f
        var blurThreshold: Float = 0f
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> isPanorama = ProtoAdapter.BOOL.decode(reader)
            2 -> blurStrength = ProtoAdapter.FLOAT.decode(reader)
            3 -> blurThreshold = ProtoAdapter.FLOAT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return RealSmartMotionBlurFilterInfo(
          isPanorama = isPanorama,
          blurStrength = blurStrength,
          blurThreshold = blurThreshold,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped. isPanorama, blurStrength and blurThreshold are kept as
      // they are, since none is marked redacted.
      override fun redact(value: RealSmartMotionBlurFilterInfo): RealSmartMotionBlurFilterInfo =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
