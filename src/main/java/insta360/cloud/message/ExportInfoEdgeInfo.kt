/*
 * Holds four int32 edge values as one proto3 message and converts it to and from wire bytes
 * through the companion ADAPTER. Every field uses OMIT_IDENTITY, so a zero is neither sized nor
 * written, and a missing tag decodes back to 0. The forward encoder writes tags 1 to 4 and then
 * the unknown fields, while the reverse encoder runs the same steps backwards to produce that same
 * order. Builder, newBuilder and copy carry the four values plus the unknown fields between the
 * two forms.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * Nothing checks the values, so negative or out-of-order edges are stored and encoded exactly as
 * given.
 */
class ExportInfoEdgeInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val edgeLeft: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val edgeTop: Int = 0,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  @JvmField
  val edgeRight: Int = 0,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  @JvmField
  val edgeBottom: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ExportInfoEdgeInfo, ExportInfoEdgeInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies all four values and appends the stored unknown fields, so build() on an untouched
   * builder returns an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.edgeLeft = edgeLeft
    builder.edgeTop = edgeTop
    builder.edgeRight = edgeRight
    builder.edgeBottom = edgeBottom
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields take part in equality, so messages with equal edges but different unread tags
   * are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ExportInfoEdgeInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (edgeLeft != other.edgeLeft) return false
    if (edgeTop != other.edgeTop) return false
    if (edgeRight != other.edgeRight) return false
    if (edgeBottom != other.edgeBottom) return false
    return true
  }

  /**
   * The result is cached in the base hashCode field, with 0 meaning not yet computed. An Int's
   * hash is its own value, so each edge is folded in as result * 37 + value.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + edgeLeft.hashCode()
      result = result * 37 + edgeTop.hashCode()
      result = result * 37 + edgeRight.hashCode()
      result = result * 37 + edgeBottom.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * All four fields are printed even when 0, because a plain Int has no absent state; unknown
   * fields are not printed.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """edgeLeft=$edgeLeft"""
    result += """edgeTop=$edgeTop"""
    result += """edgeRight=$edgeRight"""
    result += """edgeBottom=$edgeBottom"""
    return result.joinToString(prefix = "ExportInfoEdgeInfo{", separator = ", ", postfix = "}")
  }

  /**
   * This is a positional call, so the argument order must match the constructor's left, top,
   * right, bottom order, or values land on the wrong edges.
   */
  fun copy(
    edgeLeft: Int = this.edgeLeft,
    edgeTop: Int = this.edgeTop,
    edgeRight: Int = this.edgeRight,
    edgeBottom: Int = this.edgeBottom,
    unknownFields: ByteString = this.unknownFields,
  ): ExportInfoEdgeInfo = ExportInfoEdgeInfo(edgeLeft, edgeTop, edgeRight, edgeBottom,
      unknownFields)

  /**
   * Fields start at 0, like the constructor defaults; build() adds the unknown fields collected by
   * the base builder.
   */
  class Builder : Message.Builder<ExportInfoEdgeInfo, Builder>() {
    @JvmField
    var edgeLeft: Int = 0

    @JvmField
    var edgeTop: Int = 0

    @JvmField
    var edgeRight: Int = 0

    @JvmField
    var edgeBottom: Int = 0

    override fun build(): ExportInfoEdgeInfo = ExportInfoEdgeInfo(
      edgeLeft = edgeLeft,
      edgeTop = edgeTop,
      edgeRight = edgeRight,
      edgeBottom = edgeBottom,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ExportInfoEdgeInfo> = object : ProtoAdapter<ExportInfoEdgeInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      ExportInfoEdgeInfo::class, 
      "type.googleapis.com/insta360.cloud.message.ExportInfoEdgeInfo", 
      PROTO_3, 
      null, 
      "ins_export_information.proto"
    ) {
      // Must agree byte for byte with encode, since it supplies the length prefix when this
      // message is nested. E.g. edgeLeft = 5 adds 2 bytes (a tag and one varint byte), while
      // edgeLeft = -1 adds 11 because a negative int32 is sign-extended to a 10-byte varint.
      override fun encodedSize(value: ExportInfoEdgeInfo): Int {
        var size = value.unknownFields.size
        if (value.edgeLeft != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.edgeLeft)
        if (value.edgeTop != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.edgeTop)
        if (value.edgeRight != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.edgeRight)
        if (value.edgeBottom != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.edgeBottom)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ExportInfoEdgeInfo) {
        if (value.edgeLeft != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.edgeLeft)
        if (value.edgeTop != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.edgeTop)
        if (value.edgeRight != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.edgeRight)
        if (value.edgeBottom != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.edgeBottom)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end, so tag 4 goes in before tag 1 to give the same
      // final order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: ExportInfoEdgeInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.edgeBottom != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.edgeBottom)
        if (value.edgeRight != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.edgeRight)
        if (value.edgeTop != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.edgeTop)
        if (value.edgeLeft != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.edgeLeft)
      }

      // Each of tags 1 to 4 overwrites its variable, so a repeated tag keeps the last value;
      // absent tags stay 0, and all other tags are collected as unknown fields.
      override fun decode(reader: ProtoReader): ExportInfoEdgeInfo {
        var edgeLeft: Int = 0
        var edgeTop: Int = 0
        var edgeRight: Int = 0
        var edgeBottom: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> edgeLeft = ProtoAdapter.INT32.decode(reader)
            2 -> edgeTop = ProtoAdapter.INT32.decode(reader)
            3 -> edgeRight = ProtoAdapter.INT32.decode(reader)
            4 -> edgeBottom = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ExportInfoEdgeInfo(
          edgeLeft = edgeLeft,
          edgeTop = edgeTop,
          edgeRight = edgeRight,
          edgeBottom = edgeBottom,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are cleared; no edge field is marked for redaction, so all four
      // are returned unchanged.
      override fun redact(value: ExportInfoEdgeInfo): ExportInfoEdgeInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed serialization version, matching the one in the denoise message.
     */
    private const val serialVersionUID: Long = 0L
  }
}
