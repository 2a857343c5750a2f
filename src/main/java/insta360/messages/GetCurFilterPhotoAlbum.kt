/*
 * Defines an immutable proto3 message with two MATERIAL_TYPE selectors and three unsigned 32-bit
 * indices, serialized through the Wire library. Callers either construct it directly with named
 * defaults or fill a Builder and call build(). The companion ADAPTER turns instances into bytes
 * and back. It is the one place that encodes, sizes, decodes and redacts. Any field left at its
 * default (MATERIAL_TYPE_ALL or 0) is skipped on the wire, and decoding restores that same
 * default. Unrecognized tags and enum numbers are kept in unknownFields, so they survive a decode
 * and re-encode round trip.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Each field's WireField annotation ties it to its wire tag and adapter. OMIT_IDENTITY marks
 * fields that are not written when they equal their identity value.
 */
class GetCurFilterPhotoAlbum(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.MATERIAL_TYPE#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "dstMaterialType",
    schemaIndex = 0,
  )
  @JvmField
  val dst_material_type: MATERIAL_TYPE = MATERIAL_TYPE.MATERIAL_TYPE_ALL,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "dstMaterialTypeFileIndex",
    schemaIndex = 1,
  )
  @JvmField
  val dst_material_type_file_index: Int = 0,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.MATERIAL_TYPE#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "srcMaterialType",
    schemaIndex = 2,
  )
  @JvmField
  val src_material_type: MATERIAL_TYPE = MATERIAL_TYPE.MATERIAL_TYPE_ALL,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "srcMaterialTypeFileIndex",
    schemaIndex = 3,
  )
  @JvmField
  val src_material_type_file_index: Int = 0,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "srcMaterialIndex",
    schemaIndex = 4,
  )
  @JvmField
  val src_material_index: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetCurFilterPhotoAlbum, GetCurFilterPhotoAlbum.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field and the preserved unknown bytes into a fresh Builder, so build() on an
   * untouched builder yields an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.dst_material_type = dst_material_type
    builder.dst_material_type_file_index = dst_material_type_file_index
    builder.src_material_type = src_material_type
    builder.src_material_type_file_index = src_material_type_file_index
    builder.src_material_index = src_material_index
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields take part in equality, so two messages with the same known values but different
   * preserved bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetCurFilterPhotoAlbum) return false
    if (unknownFields != other.unknownFields) return false
    if (dst_material_type != other.dst_material_type) return false
    if (dst_material_type_file_index != other.dst_material_type_file_index) return false
    if (src_material_type != other.src_material_type) return false
    if (src_material_type_file_index != other.src_material_type_file_index) return false
    if (src_material_index != other.src_material_index) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class's hashCode slot, and 0 means not yet computed. A
    // message whose hash happens to be 0 is therefore recomputed on every call, with the same
    // result.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies by 37 before adding the next field's hash, so swapping two
      // equal-typed values changes the result.
      result = result * 37 + dst_material_type.hashCode()
      result = result * 37 + dst_material_type_file_index.hashCode()
      result = result * 37 + src_material_type.hashCode()
      result = result * 37 + src_material_type_file_index.hashCode()
      result = result * 37 + src_material_index.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Lists every known field even when it holds its default. Unknown fields are not shown.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """dst_material_type=$dst_material_type"""
    result += """dst_material_type_file_index=$dst_material_type_file_index"""
    result += """src_material_type=$src_material_type"""
    result += """src_material_type_file_index=$src_material_type_file_index"""
    result += """src_material_index=$src_material_index"""
    return result.joinToString(prefix = "GetCurFilterPhotoAlbum{", separator = ", ", postfix = "}")
  }

  /**
   * Each parameter defaults to this instance's value, so copy(src_material_index = 2) changes only
   * that field and keeps the unknown bytes.
   */
  fun copy(
    dst_material_type: MATERIAL_TYPE = this.dst_material_type,
    dst_material_type_file_index: Int = this.dst_material_type_file_index,
    src_material_type: MATERIAL_TYPE = this.src_material_type,
    src_material_type_file_index: Int = this.src_material_type_file_index,
    src_material_index: Int = this.src_material_index,
    unknownFields: ByteString = this.unknownFields,
  ): GetCurFilterPhotoAlbum = GetCurFilterPhotoAlbum(dst_material_type, dst_material_type_file_index,
      src_material_type, src_material_type_file_index, src_material_index, unknownFields)

  /**
   * Mutable counterpart used by newBuilder(). Its field defaults match the constructor's, so an
   * empty builder builds the all-default message.
   */
  class Builder : Message.Builder<GetCurFilterPhotoAlbum, Builder>() {
    @JvmField
    var dst_material_type: MATERIAL_TYPE = MATERIAL_TYPE.MATERIAL_TYPE_ALL

    @JvmField
    var dst_material_type_file_index: Int = 0

    @JvmField
    var src_material_type: MATERIAL_TYPE = MATERIAL_TYPE.MATERIAL_TYPE_ALL

    @JvmField
    var src_material_type_file_index: Int = 0

    @JvmField
    var src_material_index: Int = 0

    // buildUnknownFields() supplies whatever unknown bytes were added to the builder, such as
    // those passed in by newBuilder().
    override fun build(): GetCurFilterPhotoAlbum = GetCurFilterPhotoAlbum(
      dst_material_type = dst_material_type,
      dst_material_type_file_index = dst_material_type_file_index,
      src_material_type = src_material_type,
      src_material_type_file_index = src_material_type_file_index,
      src_material_index = src_material_index,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    /**
     * Declared as LENGTH_DELIMITED so that, when nested in another message, this message is
     * written as a length-prefixed byte block.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<GetCurFilterPhotoAlbum> = object :
        ProtoAdapter<GetCurFilterPhotoAlbum>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetCurFilterPhotoAlbum::class, 
      "type.googleapis.com/insta360.messages.GetCurFilterPhotoAlbum", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_cur_filter_photo_album.proto"
    ) {
      // Must agree byte for byte with both encode methods, because writers use it for length
      // prefixes. For example, with only dst_material_type_file_index = 5 set, the size is 1 key
      // byte + 1 varint byte = 2, plus the unknown bytes. With 300 it becomes 1 + 2 = 3.
      override fun encodedSize(value: GetCurFilterPhotoAlbum): Int {
        var size = value.unknownFields.size
        if (value.dst_material_type != MATERIAL_TYPE.MATERIAL_TYPE_ALL) size += MATERIAL_TYPE.ADAPTER.encodedSizeWithTag(1, value.dst_material_type)
        if (value.dst_material_type_file_index != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.dst_material_type_file_index)
        if (value.src_material_type != MATERIAL_TYPE.MATERIAL_TYPE_ALL) size += MATERIAL_TYPE.ADAPTER.encodedSizeWithTag(3, value.src_material_type)
        if (value.src_material_type_file_index != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.src_material_type_file_index)
        if (value.src_material_index != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(5, value.src_material_index)
        return size
      }

      // Writes the set fields in ascending tag order, then appends the preserved unknown bytes.
      override fun encode(writer: ProtoWriter, value: GetCurFilterPhotoAlbum) {
        if (value.dst_material_type != MATERIAL_TYPE.MATERIAL_TYPE_ALL) MATERIAL_TYPE.ADAPTER.encodeWithTag(writer, 1, value.dst_material_type)
        if (value.dst_material_type_file_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.dst_material_type_file_index)
        if (value.src_material_type != MATERIAL_TYPE.MATERIAL_TYPE_ALL) MATERIAL_TYPE.ADAPTER.encodeWithTag(writer, 3, value.src_material_type)
        if (value.src_material_type_file_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.src_material_type_file_index)
        if (value.src_material_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.src_material_index)
        writer.writeBytes(value.unknownFields)
      }

      // A ReverseProtoWriter fills its buffer from the end, so the steps run in the opposite
      // order. The final output has the same layout as the forward encode: tags 1 to 5, then the
      // unknown bytes.
      override fun encode(writer: ReverseProtoWriter, value: GetCurFilterPhotoAlbum) {
        writer.writeBytes(value.unknownFields)
        if (value.src_material_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.src_material_index)
        if (value.src_material_type_file_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.src_material_type_file_index)
        if (value.src_material_type != MATERIAL_TYPE.MATERIAL_TYPE_ALL) MATERIAL_TYPE.ADAPTER.encodeWithTag(writer, 3, value.src_material_type)
        if (value.dst_material_type_file_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.dst_material_type_file_index)
        if (value.dst_material_type != MATERIAL_TYPE.MATERIAL_TYPE_ALL) MATERIAL_TYPE.ADAPTER.encodeWithTag(writer, 1, value.dst_material_type)
      }

      // Every local starts at its default, so a tag that is absent from the input leaves that
      // default in place. If a tag appears more than once, the last value read wins.
      override fun decode(reader: ProtoReader): GetCurFilterPhotoAlbum {
        var dst_material_type: MATERIAL_TYPE = MATERIAL_TYPE.MATERIAL_TYPE_ALL
        var dst_material_type_file_index: Int = 0
        var src_material_type: MATERIAL_TYPE = MATERIAL_TYPE.MATERIAL_TYPE_ALL
        var src_material_type_file_index: Int = 0
        var src_material_index: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A number with no matching MATERIAL_TYPE constant does not fail the decode. It is
            // stored as an unknown varint under the same tag and re-emitted on encode, while the
            // field keeps MATERIAL_TYPE_ALL.
            1 -> try {
              dst_material_type = MATERIAL_TYPE.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // UINT32 values arrive as a Kotlin Int, so a wire value above 2147483647, such as
            // 3000000000, is held as a negative number.
            2 -> dst_material_type_file_index = ProtoAdapter.UINT32.decode(reader)
            3 -> try {
              src_material_type = MATERIAL_TYPE.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> src_material_type_file_index = ProtoAdapter.UINT32.decode(reader)
            5 -> src_material_index = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetCurFilterPhotoAlbum(
          dst_material_type = dst_material_type,
          dst_material_type_file_index = dst_material_type_file_index,
          src_material_type = src_material_type,
          src_material_type_file_index = src_material_type_file_index,
          src_material_index = src_material_index,
          unknownFields = unknownFields
        )
      }

      // No known field is treated as sensitive, so redaction only drops the unknown bytes and
      // keeps every declared value.
      override fun redact(value: GetCurFilterPhotoAlbum): GetCurFilterPhotoAlbum = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed serialization version for Java serialization of the message.
     */
    private const val serialVersionUID: Long = 0L
  }
}
