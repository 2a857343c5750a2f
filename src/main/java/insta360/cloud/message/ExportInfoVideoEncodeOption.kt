/*
 * Describes a video export encoding option set as an immutable proto3 message and carries it to
 * and from protobuf bytes. The class holds fifteen fields. Its companion ADAPTER does sizing,
 * writing in both directions, reading and redaction. The Builder and copy give two ways to derive
 * changed instances. Scalar fields follow proto3 rules: a value equal to its default (0, false,
 * 0.0, "" or NORMALMP4) is never written, and a missing field decodes back to that same default.
 * Tags that are not recognized are kept in unknownFields, so a decode followed by an encode keeps
 * them.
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
 * The tag numbers in the WireField annotations are the wire contract, so changing one breaks
 * compatibility with stored or exchanged bytes. encFormat and enableSdrToHdr10 use wrapper
 * adapters and are nullable, so "absent" stays distinct from 0 or false. The other scalars use
 * OMIT_IDENTITY and cannot tell an explicit default apart from a missing field.
 */
class ExportInfoVideoEncodeOption(
  @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INT32_VALUE",
      schemaIndex = 0
  )
  @JvmField
  val encFormat: kotlin.Int? = null,
  @field:WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1
  )
  @JvmField
  val width: kotlin.Int = 0,
  @field:WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 2
  )
  @JvmField
  val height: kotlin.Int = 0,
  @field:WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 3
  )
  @JvmField
  val bitrate: kotlin.Int = 0,
  @field:WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 4
  )
  @JvmField
  val is3DLeftRight: kotlin.Boolean = false,
  @field:WireField(
      tag = 6,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 5
  )
  @JvmField
  val isSpherical: kotlin.Boolean = false,
  @field:WireField(
      tag = 7,
      adapter = "insta360.cloud.message.VideoType#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 6
  )
  @JvmField
  val videoType: insta360.cloud.message.VideoType = VideoType.NORMALMP4,
  @field:WireField(
      tag = 8,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 7
  )
  @JvmField
  val videoGopSize: kotlin.Int = 0,
  @field:WireField(
      tag = 9,
      adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 8
  )
  @JvmField
  val fps: kotlin.Double = 0.0,
  @field:WireField(
      tag = 10,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 9
  )
  @JvmField
  val metadataMake: kotlin.String = "",
  @field:WireField(
      tag = 11,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 10
  )
  @JvmField
  val metadataModel: kotlin.String = "",
  @field:WireField(
      tag = 12,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 11
  )
  @JvmField
  val metadataComment: kotlin.String = "",
  @field:WireField(
      tag = 13,
      adapter = "insta360.cloud.message.ExportInfox264EncodeOption#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 12
  )
  @JvmField
  val exportInfox264EncodeOption: insta360.cloud.message.ExportInfox264EncodeOption? = null,
  @field:WireField(
      tag = 14,
      adapter = "insta360.cloud.message.EnumCodecIdValue#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 13
  )
  @JvmField
  val codecid: insta360.cloud.message.EnumCodecIdValue? = null,
  @field:WireField(
      tag = 15,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL_VALUE",
      schemaIndex = 14
  )
  @JvmField
  val enableSdrToHdr10: kotlin.Boolean? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ExportInfoVideoEncodeOption, ExportInfoVideoEncodeOption.Builder>(ADAPTER, unknownFields) {
  // Copies every field and the retained unknown bytes into a fresh Builder, so build() on an
  // untouched builder yields a message equal to this one.
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.encFormat = encFormat
    builder.width = width
    builder.height = height
    builder.bitrate = bitrate
    builder.is3DLeftRight = is3DLeftRight
    builder.isSpherical = isSpherical
    builder.videoType = videoType
    builder.videoGopSize = videoGopSize
    builder.fps = fps
    builder.metadataMake = metadataMake
    builder.metadataModel = metadataModel
    builder.metadataComment = metadataComment
    builder.exportInfox264EncodeOption = exportInfox264EncodeOption
    builder.codecid = codecid
    builder.enableSdrToHdr10 = enableSdrToHdr10
    builder.addUnknownFields(unknownFields)
    return builder
  }

  // Two messages are equal only if their unknown bytes also match. A message that carried an
  // unrecognised tag is therefore not equal to one built with the same known fields.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ExportInfoVideoEncodeOption) return false
    if (unknownFields != other.unknownFields) return false
    if (encFormat != other.encFormat) return false
    if (width != other.width) return false
    if (height != other.height) return false
    if (bitrate != other.bitrate) return false
    if (is3DLeftRight != other.is3DLeftRight) return false
    if (isSpherical != other.isSpherical) return false
    if (videoType != other.videoType) return false
    if (videoGopSize != other.videoGopSize) return false
    if (fps != other.fps) return false
    if (metadataMake != other.metadataMake) return false
    if (metadataModel != other.metadataModel) return false
    if (metadataComment != other.metadataComment) return false
    if (exportInfox264EncodeOption != other.exportInfox264EncodeOption) return false
    if (codecid != other.codecid) return false
    if (enableSdrToHdr10 != other.enableSdrToHdr10) return false
    return true
  }

  // The result is cached in the inherited hashCode field. A computed value of exactly 0 is
  // indistinguishable from "not yet computed" and is recomputed on every call.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // A null nullable field adds 0 here, the same as a wrapper holding 0. So encFormat null and
      // encFormat 0 hash alike, though equals still tells them apart.
      result = result * 37 + (encFormat?.hashCode() ?: 0)
      result = result * 37 + width.hashCode()
      result = result * 37 + height.hashCode()
      result = result * 37 + bitrate.hashCode()
      result = result * 37 + is3DLeftRight.hashCode()
      result = result * 37 + isSpherical.hashCode()
      result = result * 37 + videoType.hashCode()
      result = result * 37 + videoGopSize.hashCode()
      result = result * 37 + fps.hashCode()
      result = result * 37 + metadataMake.hashCode()
      result = result * 37 + metadataModel.hashCode()
      result = result * 37 + metadataComment.hashCode()
      result = result * 37 + (exportInfox264EncodeOption?.hashCode() ?: 0)
      result = result * 37 + (codecid?.hashCode() ?: 0)
      result = result * 37 + (enableSdrToHdr10?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  // Non-null fields are always listed, even at their defaults. Nullable fields appear only when
  // set, and unknownFields are never shown.
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (encFormat != null) result += """encFormat=$encFormat"""
    result += """width=$width"""
    result += """height=$height"""
    result += """bitrate=$bitrate"""
    result += """is3DLeftRight=$is3DLeftRight"""
    result += """isSpherical=$isSpherical"""
    result += """videoType=$videoType"""
    result += """videoGopSize=$videoGopSize"""
    result += """fps=$fps"""
    // The string fields go through Wire's sanitize before being joined, so their raw text is not
    // inserted directly into the output.
    result += """metadataMake=${sanitize(metadataMake)}"""
    result += """metadataModel=${sanitize(metadataModel)}"""
    result += """metadataComment=${sanitize(metadataComment)}"""
    if (exportInfox264EncodeOption != null) result +=
        """exportInfox264EncodeOption=$exportInfox264EncodeOption"""
    if (codecid != null) result += """codecid=$codecid"""
    if (enableSdrToHdr10 != null) result += """enableSdrToHdr10=$enableSdrToHdr10"""
    return result.joinToString(prefix = "ExportInfoVideoEncodeOption{", separator = ", ", postfix =
        "}")
  }

  // Every parameter defaults to the current value, including unknownFields. A call like copy(width
  // = 1920) keeps all other fields and any unrecognised bytes unchanged.
  fun copy(
    encFormat: kotlin.Int? = this.encFormat,
    width: kotlin.Int = this.width,
    height: kotlin.Int = this.height,
    bitrate: kotlin.Int = this.bitrate,
    is3DLeftRight: kotlin.Boolean = this.is3DLeftRight,
    isSpherical: kotlin.Boolean = this.isSpherical,
    videoType: insta360.cloud.message.VideoType = this.videoType,
    videoGopSize: kotlin.Int = this.videoGopSize,
    fps: kotlin.Double = this.fps,
    metadataMake: kotlin.String = this.metadataMake,
    metadataModel: kotlin.String = this.metadataModel,
    metadataComment: kotlin.String = this.metadataComment,
    exportInfox264EncodeOption: insta360.cloud.message.ExportInfox264EncodeOption? =
        this.exportInfox264EncodeOption,
    codecid: insta360.cloud.message.EnumCodecIdValue? = this.codecid,
    enableSdrToHdr10: kotlin.Boolean? = this.enableSdrToHdr10,
    unknownFields: ByteString = this.unknownFields
  ): ExportInfoVideoEncodeOption = ExportInfoVideoEncodeOption(encFormat, width, height, bitrate,
      is3DLeftRight, isSpherical, videoType, videoGopSize, fps, metadataMake, metadataModel,
      metadataComment, exportInfox264EncodeOption, codecid, enableSdrToHdr10, unknownFields)

  // Mutable counterpart of the message, with the same proto3 defaults. Fields can be set in any
  // order before build(), and the builder can be reused after it.
  class Builder : Message.Builder<ExportInfoVideoEncodeOption, Builder>() {
    @JvmField
    var encFormat: kotlin.Int? = null

    @JvmField
    var width: kotlin.Int = 0

    @JvmField
    var height: kotlin.Int = 0

    @JvmField
    var bitrate: kotlin.Int = 0

    @JvmField
    var is3DLeftRight: kotlin.Boolean = false

    @JvmField
    var isSpherical: kotlin.Boolean = false

    @JvmField
    var videoType: insta360.cloud.message.VideoType = VideoType.NORMALMP4

    @JvmField
    var videoGopSize: kotlin.Int = 0

    @JvmField
    var fps: kotlin.Double = 0.0

    @JvmField
    var metadataMake: kotlin.String = ""

    @JvmField
    var metadataModel: kotlin.String = ""

    @JvmField
    var metadataComment: kotlin.String = ""

    @JvmField
    var exportInfox264EncodeOption: insta360.cloud.message.ExportInfox264EncodeOption? = null

    @JvmField
    var codecid: insta360.cloud.message.EnumCodecIdValue? = null

    @JvmField
    var enableSdrToHdr10: kotlin.Boolean? = null

    // buildUnknownFields() gathers whatever was added through addUnknownFields, for example the
    // bytes that newBuilder copied in.
    override fun build(): ExportInfoVideoEncodeOption = ExportInfoVideoEncodeOption(
      encFormat = encFormat,
      width = width,
      height = height,
      bitrate = bitrate,
      is3DLeftRight = is3DLeftRight,
      isSpherical = isSpherical,
      videoType = videoType,
      videoGopSize = videoGopSize,
      fps = fps,
      metadataMake = metadataMake,
      metadataModel = metadataModel,
      metadataComment = metadataComment,
      exportInfox264EncodeOption = exportInfox264EncodeOption,
      codecid = codecid,
      enableSdrToHdr10 = enableSdrToHdr10,
      unknownFields = buildUnknownFields()
    )
  }

  // Holds the adapter that all encoding and decoding of this type goes through, plus the
  // serialization constant.
  companion object {
    /**
     * LENGTH_DELIMITED is the encoding used when this message sits inside another. The type name
     * string identifies it when packed into an Any. The last argument names the proto file that
     * defines it.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<ExportInfoVideoEncodeOption> = object :
        ProtoAdapter<ExportInfoVideoEncodeOption>(
      FieldEncoding.LENGTH_DELIMITED, 
      ExportInfoVideoEncodeOption::class, 
      "type.googleapis.com/insta360.cloud.message.ExportInfoVideoEncodeOption", 
      Syntax.PROTO_3, 
      null, 
      "ins_export_information.proto"
    ) {
      // Must add up exactly what both encode overrides write, field by field, under the same skip
      // conditions. Otherwise a length prefix written from this size will not match the bytes that
      // follow. For example, width 1920 adds 3 bytes: a one-byte key (tag 2, varint) plus a
      // two-byte varint, since 1920 is below 16384.
      override fun encodedSize(`value`: ExportInfoVideoEncodeOption): Int {
        var size = value.unknownFields.size
        // The wrapper is counted as a nested message whenever it is non-null, even when it holds
        // 0. This is how an explicit zero survives on the wire.
        if (value.encFormat != null) size +=
            ProtoAdapter.INT32_VALUE.encodedSizeWithTag(1, value.encFormat)
        if (value.width != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.width)
        if (value.height != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.height)
        if (value.bitrate != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.bitrate)
        if (value.is3DLeftRight != false) size +=
            ProtoAdapter.BOOL.encodedSizeWithTag(5, value.is3DLeftRight)
        if (value.isSpherical != false) size +=
            ProtoAdapter.BOOL.encodedSizeWithTag(6, value.isSpherical)
        // NORMALMP4 is the identity value for videoType, so a message with that type spends no
        // bytes on tag 7.
        if (value.videoType != VideoType.NORMALMP4) size +=
            VideoType.ADAPTER.encodedSizeWithTag(7, value.videoType)
        if (value.videoGopSize != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(8,
            value.videoGopSize)
        // Double.equals compares bit patterns rather than numeric values. So -0.0 and NaN count as
        // non-default and are written, each costing 9 bytes: a one-byte key for tag 9 as fixed64,
        // plus 8 data bytes.
        if (!value.fps.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(9, value.fps)
        if (value.metadataMake != "") size += ProtoAdapter.STRING.encodedSizeWithTag(10,
            value.metadataMake)
        if (value.metadataModel != "") size += ProtoAdapter.STRING.encodedSizeWithTag(11,
            value.metadataModel)
        if (value.metadataComment != "") size += ProtoAdapter.STRING.encodedSizeWithTag(12,
            value.metadataComment)
        if (value.exportInfox264EncodeOption != null) size +=
            ExportInfox264EncodeOption.ADAPTER.encodedSizeWithTag(13,
            value.exportInfox264EncodeOption)
        if (value.codecid != null) size +=
            EnumCodecIdValue.ADAPTER.encodedSizeWithTag(14, value.codecid)
        if (value.enableSdrToHdr10 != null) size +=
            ProtoAdapter.BOOL_VALUE.encodedSizeWithTag(15, value.enableSdrToHdr10)
        return size
      }

      // The reverse writer takes the fields from last to first.
      override fun encode(writer: ReverseProtoWriter, `value`: ExportInfoVideoEncodeOption) {
        // The unknown bytes are written first here so that they end up after every known field.
        // This gives the same byte order as the forward encode below.
        writer.writeBytes(value.unknownFields)
        if (value.enableSdrToHdr10 != null) ProtoAdapter.BOOL_VALUE.encodeWithTag(writer, 15,
            value.enableSdrToHdr10)
        if (value.codecid != null) EnumCodecIdValue.ADAPTER.encodeWithTag(writer, 14,
            value.codecid)
        if (value.exportInfox264EncodeOption != null)
            ExportInfox264EncodeOption.ADAPTER.encodeWithTag(writer, 13,
            value.exportInfox264EncodeOption)
        if (value.metadataComment != "") ProtoAdapter.STRING.encodeWithTag(writer, 12,
            value.metadataComment)
        if (value.metadataModel != "") ProtoAdapter.STRING.encodeWithTag(writer, 11,
            value.metadataModel)
        if (value.metadataMake != "") ProtoAdapter.STRING.encodeWithTag(writer, 10,
            value.metadataMake)
        if (!value.fps.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 9, value.fps)
        if (value.videoGopSize != 0) ProtoAdapter.INT32.encodeWithTag(writer, 8,
            value.videoGopSize)
        if (value.videoType != VideoType.NORMALMP4) VideoType.ADAPTER.encodeWithTag(writer, 7,
            value.videoType)
        if (value.isSpherical != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6,
            value.isSpherical)
        if (value.is3DLeftRight != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5,
            value.is3DLeftRight)
        if (value.bitrate != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.bitrate)
        if (value.height != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.height)
        if (value.width != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.width)
        if (value.encFormat != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 1,
            value.encFormat)
      }

      // Writes the fields in ascending tag order under the same skip conditions as encodedSize.
      // The reverse overload above produces the same layout.
      override fun encode(writer: ProtoWriter, `value`: ExportInfoVideoEncodeOption) {
        if (value.encFormat != null) ProtoAdapter.INT32_VALUE.encodeWithTag(writer, 1,
            value.encFormat)
        if (value.width != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.width)
        if (value.height != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.height)
        if (value.bitrate != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.bitrate)
        if (value.is3DLeftRight != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5,
            value.is3DLeftRight)
        if (value.isSpherical != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6,
            value.isSpherical)
        if (value.videoType != VideoType.NORMALMP4) VideoType.ADAPTER.encodeWithTag(writer, 7,
            value.videoType)
        if (value.videoGopSize != 0) ProtoAdapter.INT32.encodeWithTag(writer, 8,
            value.videoGopSize)
        if (!value.fps.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 9, value.fps)
        if (value.metadataMake != "") ProtoAdapter.STRING.encodeWithTag(writer, 10,
            value.metadataMake)
        if (value.metadataModel != "") ProtoAdapter.STRING.encodeWithTag(writer, 11,
            value.metadataModel)
        if (value.metadataComment != "") ProtoAdapter.STRING.encodeWithTag(writer, 12,
            value.metadataComment)
        if (value.exportInfox264EncodeOption != null)
            ExportInfox264EncodeOption.ADAPTER.encodeWithTag(writer, 13,
            value.exportInfox264EncodeOption)
        if (value.codecid != null) EnumCodecIdValue.ADAPTER.encodeWithTag(writer, 14,
            value.codecid)
        if (value.enableSdrToHdr10 != null) ProtoAdapter.BOOL_VALUE.encodeWithTag(writer, 15,
            value.enableSdrToHdr10)
        // Unknown bytes go last, after all known tags, and are copied as they were read.
        writer.writeBytes(value.unknownFields)
      }

      // Each field starts at its proto3 default, so a field missing from the input keeps that
      // default. An empty input yields a message equal to ExportInfoVideoEncodeOption().
      override fun decode(reader: ProtoReader): ExportInfoVideoEncodeOption {
        var encFormat: kotlin.Int? = null
        var width: kotlin.Int = 0
        var height: kotlin.Int = 0
        var bitrate: kotlin.Int = 0
        var is3DLeftRight: kotlin.Boolean = false
        var isSpherical: kotlin.Boolean = false
        var videoType: insta360.cloud.message.VideoType = VideoType.NORMALMP4
        var videoGopSize: kotlin.Int = 0
        var fps: kotlin.Double = 0.0
        var metadataMake: kotlin.String = ""
        var metadataModel: kotlin.String = ""
        var metadataComment: kotlin.String = ""
        var exportInfox264EncodeOption: insta360.cloud.message.ExportInfox264EncodeOption? = null
        var codecid: insta360.cloud.message.EnumCodecIdValue? = null
        var enableSdrToHdr10: kotlin.Boolean? = null
        // The token from beginMessage must be handed back to endMessageAndGetUnknownFields at the
        // end. That call closes this message's scope and returns the unrecognised bytes collected
        // inside it.
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 at the end of this message's bytes. This is the loop's only exit.
          if (tag == -1) break
          // A tag seen more than once is simply assigned again, so the last occurrence wins. This
          // holds for the nested message at tag 13 too, which is replaced here rather than merged.
          when (tag) {
            1 -> encFormat = ProtoAdapter.INT32_VALUE.decode(reader)
            2 -> width = ProtoAdapter.INT32.decode(reader)
            3 -> height = ProtoAdapter.INT32.decode(reader)
            4 -> bitrate = ProtoAdapter.INT32.decode(reader)
            5 -> is3DLeftRight = ProtoAdapter.BOOL.decode(reader)
            6 -> isSpherical = ProtoAdapter.BOOL.decode(reader)
            // An enum number that VideoType does not define does not fail the decode. The number
            // is saved as a varint unknown field under tag 7, and videoType keeps its earlier
            // value, NORMALMP4 if no valid tag 7 came first.
            7 -> try {
              videoType = VideoType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            8 -> videoGopSize = ProtoAdapter.INT32.decode(reader)
            9 -> fps = ProtoAdapter.DOUBLE.decode(reader)
            10 -> metadataMake = ProtoAdapter.STRING.decode(reader)
            11 -> metadataModel = ProtoAdapter.STRING.decode(reader)
            12 -> metadataComment = ProtoAdapter.STRING.decode(reader)
            13 -> exportInfox264EncodeOption = ExportInfox264EncodeOption.ADAPTER.decode(reader)
            14 -> codecid = EnumCodecIdValue.ADAPTER.decode(reader)
            15 -> enableSdrToHdr10 = ProtoAdapter.BOOL_VALUE.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Unknown tags passed to readUnknownField, and unknown enum numbers from tag 7, reach the
        // message through the reader's collected bytes.
        return ExportInfoVideoEncodeOption(
          encFormat = encFormat,
          width = width,
          height = height,
          bitrate = bitrate,
          is3DLeftRight = is3DLeftRight,
          isSpherical = isSpherical,
          videoType = videoType,
          videoGopSize = videoGopSize,
          fps = fps,
          metadataMake = metadataMake,
          metadataModel = metadataModel,
          metadataComment = metadataComment,
          exportInfox264EncodeOption = exportInfox264EncodeOption,
          codecid = codecid,
          enableSdrToHdr10 = enableSdrToHdr10,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only the nullable wrapper, message and enum fields are passed to their own adapters'
      // redact. The plain scalars and strings are copied unchanged. All unknown bytes are dropped,
      // since nothing is known about their content.
      override fun redact(`value`: ExportInfoVideoEncodeOption): ExportInfoVideoEncodeOption =
          value.copy(
        encFormat = value.encFormat?.let(ProtoAdapter.INT32_VALUE::redact),
        exportInfox264EncodeOption = value.exportInfox264EncodeOption?.let(ExportInfox264EncodeOption.ADAPTER::redact),
        codecid = value.codecid?.let(EnumCodecIdValue.ADAPTER::redact),
        enableSdrToHdr10 = value.enableSdrToHdr10?.let(ProtoAdapter.BOOL_VALUE::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed value for Java serialization of this class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
