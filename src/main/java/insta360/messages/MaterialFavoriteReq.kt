/*
 * Holds a proto3 request of three unsigned 32-bit values and one boolean, and converts it to and
 * from protobuf wire bytes through Wire. The companion ADAPTER sizes, encodes and decodes it,
 * while the Builder and copy carry the same four values plus the unknown bytes. Zero values and a
 * false flag are never written, so decode turns an absent tag back into 0 or false. An all-default
 * request encodes to nothing but its unknown fields. The index pair is not checked here: any
 * values, including index_end below index_start, pass through unchanged.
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

/**
 * The UINT32 fields are held in a signed Int. A wire value above 2147483647 reads back as a
 * negative number, and a negative Int is written as the matching unsigned value.
 */
class MaterialFavoriteReq(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "cmdType"
  )
  @JvmField
  val cmd_type: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "indexStart"
  )
  @JvmField
  val index_start: Int = 0,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    schemaIndex = 2,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "indexEnd"
  )
  @JvmField
  val index_end: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    schemaIndex = 3,
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "isEndFlag"
  )
  @JvmField
  val is_end_flag: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MaterialFavoriteReq,
    MaterialFavoriteReq.Builder>(ADAPTER, unknownFields) {
  /**
   * Transfers all four values and the unknown bytes, so a build() with no changes in between gives
   * an equal request.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cmdType = cmd_type
    builder.indexStart = index_start
    builder.indexEnd = index_end
    builder.isEndFlag = is_end_flag
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MaterialFavoriteReq) return false
    // Differing unknown bytes alone make two requests unequal.
    if (unknownFields != other.unknownFields) return false
    if (cmd_type != other.cmd_type) return false
    if (index_start != other.index_start) return false
    if (index_end != other.index_end) return false
    if (is_end_flag != other.is_end_flag) return false
    return true
  }

  override fun hashCode(): Int {
    // Computed once and stored in super.hashCode. A computed hash of 0 is treated as not cached
    // and recomputed on each call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + cmd_type.hashCode()
      result = result * 37 + index_start.hashCode()
      result = result * 37 + index_end.hashCode()
      result = result * 37 + is_end_flag.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "cmd_type=$cmd_type"
    result += "index_start=$index_start"
    result += "index_end=$index_end"
    result += "is_end_flag=$is_end_flag"
    return result.joinToString(prefix = "MaterialFavoriteReq{", separator = ", ", postfix = "}")
  }

  fun copy(
    cmd_type: Int = this.cmd_type,
    index_start: Int = this.index_start,
    index_end: Int = this.index_end,
    is_end_flag: Boolean = this.is_end_flag,
    unknownFields: ByteString = this.unknownFields
  ): MaterialFavoriteReq = MaterialFavoriteReq(cmd_type, index_start, index_end, is_end_flag, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<MaterialFavoriteReq> = object :
        ProtoAdapter<MaterialFavoriteReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      MaterialFavoriteReq::class, 
      "type.googleapis.com/insta360.messages.MaterialFavoriteReq", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_favorite.proto"
    ) {
      // Must match the bytes the encode methods produce. For example, index_start = 300 needs a
      // two-byte varint plus a tag byte, 3 bytes. is_end_flag true adds 2 bytes. A negative Int in
      // a UINT32 field becomes a 5-byte varint.
      override fun encodedSize(value: MaterialFavoriteReq): Int {
        var size = value.unknownFields.size
        if (value.cmd_type != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.cmd_type)
        }
        if (value.index_start != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.index_start)
        }
        if (value.index_end != 0) {
          size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.index_end)
        }
        // Only true is counted, since false is the default and both encode methods leave it out.
        if (value.is_end_flag) {
          size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.is_end_flag)
        }
        return size
      }

      override fun encode(writer: ProtoWriter,
          value: MaterialFavoriteReq) {
        if (value.cmd_type != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.cmd_type)
        }
        if (value.index_start != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.index_start)
        }
        if (value.index_end != 0) {
          ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.index_end)
        }
        if (value.is_end_flag) {
          ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.is_end_flag)
        }
        // Unknown bytes follow the known fields, preserving any tags this class does not know.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes fields from last to first.
      override fun encode(writer: ReverseProtoWriter, value: MaterialFavoriteReq) {
        // run lets the body name the fields directly. The bytes produced match the forward encode.
        value.run {
          // Written first so that, once the writer fills from the end, they sit after all known
          // fields.
          writer.writeBytes(unknownFields)
          if (is_end_flag) {
            ProtoAdapter.BOOL.encodeWithTag(writer, 4, is_end_flag)
          }
          if (index_end != 0) {
            ProtoAdapter.UINT32.encodeWithTag(writer, 3, index_end)
          }
          if (index_start != 0) {
            ProtoAdapter.UINT32.encodeWithTag(writer, 2, index_start)
          }
          if (cmd_type != 0) {
            ProtoAdapter.UINT32.encodeWithTag(writer, 1, cmd_type)
          }
        }
      }

      override fun decode(reader: ProtoReader): MaterialFavoriteReq {
        // The token ties endMessageAndGetUnknownFields to this message's bounds, so only its own
        // skipped bytes are returned.
        val token = reader.beginMessage()
        var cmd_type = 0
        var index_start = 0
        var index_end = 0
        var is_end_flag = false
        while (true) {
          val field = reader.nextTag()
          if (field == -1) {
            break
          }
          // A tag seen twice keeps its last value. Any tag outside 1 to 4 is stored as an unknown
          // field and not dropped.
          when (field) {
            1 -> cmd_type = ProtoAdapter.UINT32.decode(reader)
            2 -> index_start = ProtoAdapter.UINT32.decode(reader)
            3 -> index_end = ProtoAdapter.UINT32.decode(reader)
            4 -> is_end_flag = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(field)
          }
        }
        return MaterialFavoriteReq(
            cmd_type = cmd_type,
            index_start = index_start,
            index_end = index_end,
            is_end_flag = is_end_flag,
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Drops only the unknown bytes. The indices, cmd_type and flag are kept as they are.
      override fun redact(value: MaterialFavoriteReq): MaterialFavoriteReq =
          value.copy(unknownFields = ByteString.EMPTY)
    }
  }
  /**
   * Mutable mirror with camelCase names, for callers that set values one at a time.
   */
  class Builder : Message.Builder<MaterialFavoriteReq, Builder>() {
    @JvmField
    var cmdType: Int = 0
    @JvmField
    var indexStart: Int = 0
    @JvmField
    var indexEnd: Int = 0
    @JvmField
    var isEndFlag: Boolean = false

    /**
     * No field is required, so an untouched Builder yields the all-default request.
     */
    override fun build(): MaterialFavoriteReq = MaterialFavoriteReq(
      cmdType, 
      indexStart, 
      indexEnd, 
      isEndFlag, 
      buildUnknownFields()
    )
  }
}
