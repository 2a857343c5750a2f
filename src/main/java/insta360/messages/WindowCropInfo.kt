/*
 * Holds six integers as a proto3 message: a source size, a destination size and a crop offset. The
 * companion ADAPTER converts the message to and from wire bytes through the Wire library. Widths
 * and heights are uint32 on the wire and the two offsets are signed int32. Any field equal to 0 is
 * left off the wire and decodes back as 0. encodedSize, the forward and reverse encoders and
 * decode share one tag numbering from 1 to 6, so a change to any field must be made in all four.
 * Tags not in this schema survive a decode and re-encode as raw bytes.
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

class WindowCropInfo(
  src_width: Int = 0,
  src_height: Int = 0,
  dst_width: Int = 0,
  dst_height: Int = 0,
  crop_offset_x: Int = 0,
  crop_offset_y: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<WindowCropInfo, WindowCropInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * The wire type is uint32 but the value is held in a Kotlin Int, so a wire value above
   * Int.MAX_VALUE reads back as a negative Int.
   */
  @WireField(tag = 1, label = WireField.Label.OMIT_IDENTITY, jsonName = "srcWidth", schemaIndex =
      0, adapter = "com.squareup.wire.ProtoAdapter#UINT32")
  @JvmField
  var src_width: Int = src_width

  @WireField(tag = 2, label = WireField.Label.OMIT_IDENTITY, jsonName = "srcHeight", schemaIndex =
      1, adapter = "com.squareup.wire.ProtoAdapter#UINT32")
  @JvmField
  var src_height: Int = src_height

  @WireField(tag = 3, label = WireField.Label.OMIT_IDENTITY, jsonName = "dstWidth", schemaIndex =
      2, adapter = "com.squareup.wire.ProtoAdapter#UINT32")
  @JvmField
  var dst_width: Int = dst_width

  @WireField(tag = 4, label = WireField.Label.OMIT_IDENTITY, jsonName = "dstHeight", schemaIndex =
      3, adapter = "com.squareup.wire.ProtoAdapter#UINT32")
  @JvmField
  var dst_height: Int = dst_height

  /**
   * This field is signed int32. A negative offset is sign-extended on the wire, so -1 costs 10
   * payload bytes plus 1 tag byte.
   */
  @WireField(tag = 5, label = WireField.Label.OMIT_IDENTITY, jsonName = "cropOffsetX", schemaIndex =
      4, adapter = "com.squareup.wire.ProtoAdapter#INT32")
  @JvmField
  var crop_offset_x: Int = crop_offset_x

  @WireField(tag = 6, label = WireField.Label.OMIT_IDENTITY, jsonName = "cropOffsetY", schemaIndex =
      5, adapter = "com.squareup.wire.ProtoAdapter#INT32")
  @JvmField
  var crop_offset_y: Int = crop_offset_y

  /**
   * Copies all six fields plus the unknown bytes, so newBuilder().build() gives an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.srcWidth = src_width
    builder.srcHeight = src_height
    builder.dstWidth = dst_width
    builder.dstHeight = dst_height
    builder.cropOffsetX = crop_offset_x
    builder.cropOffsetY = crop_offset_y
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WindowCropInfo) return false
    // Unknown bytes are compared first, so messages with identical fields but different
    // unrecognized data are unequal.
    if (unknownFields != other.unknownFields) return false
    if (src_width != other.src_width) return false
    if (src_height != other.src_height) return false
    if (dst_width != other.dst_width) return false
    if (dst_height != other.dst_height) return false
    if (crop_offset_x != other.crop_offset_x) return false
    if (crop_offset_y != other.crop_offset_y) return false
    return true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      // Fields are folded in declaration order as result * 37 + value, so order matters. With h as
      // the unknown-bytes hash, sizes (2, 1) give (h*37+2)*37+1 and sizes (1, 2) give
      // (h*37+1)*37+2, which differ by 36.
      result = result * 37 + src_width.hashCode()
      result = result * 37 + src_height.hashCode()
      result = result * 37 + dst_width.hashCode()
      result = result * 37 + dst_height.hashCode()
      result = result * 37 + crop_offset_x.hashCode()
      result = result * 37 + crop_offset_y.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Every field prints even when it is 0, so a default instance shows all six as 0.
    result += """src_width=$src_width"""
    result += """src_height=$src_height"""
    result += """dst_width=$dst_width"""
    result += """dst_height=$dst_height"""
    result += """crop_offset_x=$crop_offset_x"""
    result += """crop_offset_y=$crop_offset_y"""
    return result.joinToString(", ", "WindowCropInfo{", "}")
  }

  /**
   * Any argument left out keeps its current value. redact relies on this to change only
   * unknownFields.
   */
  fun copy(
      src_width: Int = this.src_width,
      src_height: Int = this.src_height,
      dst_width: Int = this.dst_width,
      dst_height: Int = this.dst_height,
      crop_offset_x: Int = this.crop_offset_x,
      crop_offset_y: Int = this.crop_offset_y,
      unknownFields: ByteString = this.unknownFields
  ): WindowCropInfo = WindowCropInfo(src_width, src_height, dst_width, dst_height, crop_offset_x,
      crop_offset_y, unknownFields)

  /**
   * Builder fields start at 0, the proto3 defaults, so build() on a fresh Builder equals the
   * message decoded from empty bytes.
   */
  class Builder : Message.Builder<WindowCropInfo, Builder>() {
    @JvmField
    var srcWidth = 0

    @JvmField
    var srcHeight = 0

    @JvmField
    var dstWidth = 0

    @JvmField
    var dstHeight = 0

    @JvmField
    var cropOffsetX = 0

    @JvmField
    var cropOffsetY = 0

    override fun build(): WindowCropInfo = WindowCropInfo(srcWidth, srcHeight, dstWidth, dstHeight,
        cropOffsetX, cropOffsetY, buildUnknownFields())
  }

  companion object {
    /**
     * The message is LENGTH_DELIMITED so that a nested occurrence is written as a length-prefixed
     * block. The type URL names the message inside google.protobuf.Any.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<WindowCropInfo> = object :
        ProtoAdapter<WindowCropInfo>(FieldEncoding.LENGTH_DELIMITED, WindowCropInfo::class,
        "type.googleapis.com/insta360.messages.WindowCropInfo", Syntax.PROTO_3, null,
        "window_crop_info.proto") {
      // This must equal what encode writes. src_width = 1920 adds 3 bytes (tag byte 8 plus a
      // two-byte varint for 1920), while a 0 adds nothing.
      override fun encodedSize(value: WindowCropInfo): Int {
        var size = value.unknownFields.size
        if (value.src_width != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.src_width)
        if (value.src_height != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.src_height)
        if (value.dst_width != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.dst_width)
        if (value.dst_height != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.dst_height)
        if (value.crop_offset_x != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(5, value.crop_offset_x)
        if (value.crop_offset_y != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(6, value.crop_offset_y)
        return size
      }

      // Fields go out in ascending tag order, with unknown bytes appended last.
      override fun encode(writer: ProtoWriter, value: WindowCropInfo) {
        if (value.src_width != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.src_width)
        if (value.src_height != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.src_height)
        if (value.dst_width != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.dst_width)
        if (value.dst_height != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.dst_height)
        if (value.crop_offset_x != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.crop_offset_x)
        if (value.crop_offset_y != 0) ProtoAdapter.INT32.encodeWithTag(writer, 6, value.crop_offset_y)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter prepends, so unknown bytes are written first and tags run from 6 down
      // to 1. This yields the same bytes as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: WindowCropInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.crop_offset_y != 0) ProtoAdapter.INT32.encodeWithTag(writer, 6, value.crop_offset_y)
        if (value.crop_offset_x != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.crop_offset_x)
        if (value.dst_height != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.dst_height)
        if (value.dst_width != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.dst_width)
        if (value.src_height != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.src_height)
        if (value.src_width != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.src_width)
      }

      // Locals start at the proto3 defaults, so an absent tag decodes to 0. A tag seen twice keeps
      // its last value, and unknown tags are collected between beginMessage and
      // endMessageAndGetUnknownFields.
      override fun decode(reader: ProtoReader): WindowCropInfo {
        var src_width = 0
        var src_height = 0
        var dst_width = 0
        var dst_height = 0
        var crop_offset_x = 0
        var crop_offset_y = 0
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> src_width = ProtoAdapter.UINT32.decode(reader)
            2 -> src_height = ProtoAdapter.UINT32.decode(reader)
            3 -> dst_width = ProtoAdapter.UINT32.decode(reader)
            4 -> dst_height = ProtoAdapter.UINT32.decode(reader)
            5 -> crop_offset_x = ProtoAdapter.INT32.decode(reader)
            6 -> crop_offset_y = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return WindowCropInfo(
          src_width = src_width,
          src_height = src_height,
          dst_width = dst_width,
          dst_height = dst_height,
          crop_offset_x = crop_offset_x,
          crop_offset_y = crop_offset_y,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only the unknown bytes are removed; all six numeric fields pass through copy unchanged.
      override fun redact(value: WindowCropInfo): WindowCropInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
