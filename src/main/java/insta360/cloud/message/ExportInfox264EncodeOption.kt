/*
 * Holds four encoder settings for an export as a proto3 message: three strings and one Int, each
 * with its own wire tag, plus the Builder and ProtoAdapter that go with it. Values come in through
 * the constructor, copy, the Builder or ADAPTER.decode, and go out through the two encode methods,
 * whose byte count must equal encodedSize. A string left at "" or an Int left at 0 is never
 * written and comes back as that default when decoded, so an unset field cannot be told apart from
 * one set to its default. Tags the decoder does not know are kept in unknownFields and written
 * back out on encode.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Every field is a public var, so equality and hashing reflect whatever values the fields hold at
 * the moment of the call.
 */
class ExportInfox264EncodeOption(
    x264Preset: String = "",
    videoEncoderProfile: String = "",
    videoEncodeTune: String = "",
    videoLevel: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ExportInfox264EncodeOption, ExportInfox264EncodeOption.Builder>(ADAPTER, unknownFields) {
  /**
   * With OMIT_IDENTITY, an empty string is left off the wire, which matches the != "" checks in
   * the adapter.
   */
  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      tag = 1
  )
  @kotlin.jvm.JvmField
  var x264Preset: String = x264Preset

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1,
      tag = 2
  )
  @kotlin.jvm.JvmField
  var videoEncoderProfile: String = videoEncoderProfile

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 2,
      tag = 3
  )
  @kotlin.jvm.JvmField
  var videoEncodeTune: String = videoEncodeTune

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 3,
      tag = 4
  )
  @kotlin.jvm.JvmField
  var videoLevel: Int = videoLevel

  /**
   * Passing unknownFields to the builder lets build() carry those preserved bytes into the new
   * message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.videoLevel = this.videoLevel
    builder.x264Preset = this.x264Preset
    builder.videoEncoderProfile = this.videoEncoderProfile
    builder.videoEncodeTune = this.videoEncodeTune
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes count toward equality, so two messages with equal fields but different preserved
   * unknown tags are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ExportInfox264EncodeOption) return false
    if (unknownFields != other.unknownFields) return false
    if (this.x264Preset != other.x264Preset) return false
    if (this.videoEncoderProfile != other.videoEncoderProfile) return false
    if (this.videoEncodeTune != other.videoEncodeTune) return false
    if (this.videoLevel != other.videoLevel) return false
    return true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call rather than read back from
    // the inherited hashCode field.
    var result = 0
    // result is set to 0 just before this check, so the branch runs on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + this.x264Preset.hashCode()
      result = result * 37 + this.videoEncoderProfile.hashCode()
      result = result * 37 + this.videoEncodeTune.hashCode()
      // Int.hashCode is the value itself, and videoLevel is added last without a multiplier, so
      // raising it from 3 to 4 raises the hash by exactly 1, ignoring overflow.
      result = result * 37 + this.videoLevel.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * The string values go through Wire's sanitize before printing, while videoLevel is printed as a
   * plain number.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """x264Preset=${sanitize(x264Preset)}"""
    result += """videoEncoderProfile=${sanitize(videoEncoderProfile)}"""
    result += """videoEncodeTune=${sanitize(videoEncodeTune)}"""
    result += """videoLevel=$videoLevel"""
    return result.joinToString(prefix = "ExportInfox264EncodeOption{", separator = ", ", postfix = "}")
  }

  /**
   * Returns a new instance and leaves this one unchanged; any argument that is not passed keeps
   * the current value.
   */
  fun copy(
    x264Preset: String = this.x264Preset,
    videoEncoderProfile: String = this.videoEncoderProfile,
    videoEncodeTune: String = this.videoEncodeTune,
    videoLevel: Int = this.videoLevel,
    unknownFields: ByteString = this.unknownFields
  ): ExportInfox264EncodeOption = ExportInfox264EncodeOption(x264Preset, videoEncoderProfile, videoEncodeTune, videoLevel, unknownFields)

  /**
   * The Builder's defaults are the same proto3 identity values, so a fresh Builder builds the same
   * message as the no-argument constructor.
   */
  class Builder : Message.Builder<ExportInfox264EncodeOption, Builder>() {
    @kotlin.jvm.JvmField
    var x264Preset: String = ""

    @kotlin.jvm.JvmField
    var videoEncoderProfile: String = ""

    @kotlin.jvm.JvmField
    var videoEncodeTune: String = ""

    @kotlin.jvm.JvmField
    var videoLevel: Int = 0

    override fun build(): ExportInfox264EncodeOption = ExportInfox264EncodeOption(x264Preset, videoEncoderProfile, videoEncodeTune, videoLevel, buildUnknownFields())
  }

  companion object {
    @kotlin.jvm.JvmField
    val ADAPTER: ProtoAdapter<ExportInfox264EncodeOption> = object : ProtoAdapter<ExportInfox264EncodeOption>(
      FieldEncoding.LENGTH_DELIMITED, 
      ExportInfox264EncodeOption::class, 
      "type.googleapis.com/insta360.cloud.message.ExportInfox264EncodeOption", 
      Syntax.PROTO_3, 
      null, 
      "ins_export_information.proto"
    ) {
      // Must add up to exactly what encode writes. Example: x264Preset "fast" adds one tag byte,
      // one length byte and four data bytes, which is 6.
      override fun encodedSize(value: ExportInfox264EncodeOption): Int {
        var size = value.unknownFields.size
        if (value.x264Preset != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.x264Preset)
        if (value.videoEncoderProfile != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.videoEncoderProfile)
        if (value.videoEncodeTune != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.videoEncodeTune)
        if (value.videoLevel != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.videoLevel)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ExportInfox264EncodeOption) {
        if (value.x264Preset != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.x264Preset)
        if (value.videoEncoderProfile != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.videoEncoderProfile)
        if (value.videoEncodeTune != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.videoEncodeTune)
        if (value.videoLevel != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.videoLevel)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end backwards, so the fields go in reverse
      // order to give the same layout as the forward encode: tags 1 to 4, then the unknown bytes.
      override fun encode(writer: ReverseProtoWriter, value: ExportInfox264EncodeOption) {
        writer.writeBytes(value.unknownFields)
        if (value.videoLevel != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.videoLevel)
        if (value.videoEncodeTune != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.videoEncodeTune)
        if (value.videoEncoderProfile != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.videoEncoderProfile)
        if (value.x264Preset != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.x264Preset)
      }

      // Each local starts at its identity value, so a field missing from the input decodes as ""
      // or 0. If a tag appears more than once, the last value read is kept.
      override fun decode(reader: ProtoReader): ExportInfox264EncodeOption {
        var x264Preset: String = ""
        var videoEncoderProfile: String = ""
        var videoEncodeTune: String = ""
        var videoLevel: Int = 0
        val token = reader.beginMessage()
        while (true) {
        // nextTag returns -1 at the end of this message's bytes, which ends the loop.
        val tag = reader.nextTag()
            when (tag) {
        -1 -> break
              1 -> x264Preset = ProtoAdapter.STRING.decode(reader)
              2 -> videoEncoderProfile = ProtoAdapter.STRING.decode(reader)
              3 -> videoEncodeTune = ProtoAdapter.STRING.decode(reader)
              4 -> videoLevel = ProtoAdapter.INT32.decode(reader)
          else -> reader.readUnknownField(tag)
        }
        }
        // Must come after the loop, and it uses the token from beginMessage to close this
        // message's scope.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return ExportInfox264EncodeOption(x264Preset, videoEncoderProfile, videoEncodeTune, videoLevel, unknownFields)
      }

      // None of the fields are marked as redacted, so redact keeps all four values and only drops
      // the unknown bytes.
      override fun redact(value: ExportInfox264EncodeOption): ExportInfox264EncodeOption = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
