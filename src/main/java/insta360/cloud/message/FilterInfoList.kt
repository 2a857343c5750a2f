/*
 * Defines a proto3 message that pairs an unsigned clip number with a repeated list of FilterInfo
 * messages, and its Wire ProtoAdapter for protobuf encoding and decoding. The list is stored as an
 * immutable copy, so neither the caller's list nor a Builder can change a built message. Each list
 * element is encoded, decoded and redacted by FilterInfo.ADAPTER, so this codec nests that one.
 * Unrecognised tags are kept in unknownFields and written back on encode.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

/**
 * clipIndex is a protobuf uint32 held in a signed Int, so wire values above Int.MAX_VALUE read as
 * negative numbers; for example, 4294967295 decodes as -1.
 */
class FilterInfoList(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val clipIndex: Int = 0,
    filterInfos: List<FilterInfo> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FilterInfoList, FilterInfoList.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
      tag = 2,
      adapter = "insta360.cloud.message.FilterInfo#ADAPTER",
      label = WireField.Label.REPEATED,
      schemaIndex = 1
  )
  /**
   * Wire's immutableCopyOf stores a read-only copy of the argument, so later changes to the list
   * passed in do not show here.
   */
  @JvmField
  val filterInfos: List<FilterInfo> = immutableCopyOf("filterInfos", filterInfos)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.clipIndex = clipIndex
    // The Builder gets the message's read-only list itself; to change it, assign a new list,
    // because build() copies whatever list is there.
    builder.filterInfos = filterInfos
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FilterInfoList) return false
    if (unknownFields != other.unknownFields) return false
    return clipIndex == other.clipIndex
        && filterInfos == other.filterInfos
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + clipIndex.hashCode()
      result = result * 37 + filterInfos.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "clipIndex=$clipIndex"
    // An empty list is left out of the text, while clipIndex is always shown, even when it is 0.
    if (filterInfos.isNotEmpty()) result += "filterInfos=$filterInfos"
    return result.joinToString(prefix = "FilterInfoList{", separator = ", ", postfix = "}")
  }

  fun copy(
    clipIndex: Int = this.clipIndex,
    filterInfos: List<FilterInfo> = this.filterInfos,
    unknownFields: ByteString = this.unknownFields
  ): FilterInfoList = FilterInfoList(clipIndex, filterInfos, unknownFields)

  class Builder : Message.Builder<FilterInfoList, Builder>() {
    @JvmField
    var clipIndex: Int = 0

    @JvmField
    var filterInfos: List<FilterInfo> = emptyList()

    override fun build(): FilterInfoList = FilterInfoList(clipIndex, filterInfos,
        buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FilterInfoList> = object : ProtoAdapter<FilterInfoList>(
      FieldEncoding.LENGTH_DELIMITED, 
      FilterInfoList::class, 
      "type.googleapis.com/insta360.cloud.message.FilterInfoList", 
      Syntax.PROTO_3, 
      null, 
      "ins_cloud_export_filter.proto"
    ) {
      override fun encodedSize(value: FilterInfoList): Int {
        var size = value.unknownFields.size
        if (value.clipIndex != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.clipIndex)
        // Each element is written as its own tag-2 length-delimited record, so an empty list adds
        // 0 bytes and the size grows with each element's size.
        size += FilterInfo.ADAPTER.asRepeated().encodedSizeWithTag(2, value.filterInfos)
        return size
      }

      override fun encode(writer: ProtoWriter, value: FilterInfoList) {
        if (value.clipIndex != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.clipIndex)
        FilterInfo.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.filterInfos)
        writer.writeBytes(value.unknownFields)
      }

      // Reverse order of the forward encode: unknown bytes, then the list, then clipIndex, giving
      // the same layout once the buffer is read front to back.
      override fun encode(writer: ReverseProtoWriter, value: FilterInfoList) {
        writer.writeBytes(value.unknownFields)
        FilterInfo.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.filterInfos)
        if (value.clipIndex != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.clipIndex)
      }

      override fun decode(reader: ProtoReader): FilterInfoList {
        var clipIndex: Int = 0
        val filterInfos = mutableListOf<FilterInfo>()
        // Token of the started message, later traded for its unknown fields
        val token = reader.beginMessage()
        while (true) {
          // -1 marks the end of the message
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> clipIndex = ProtoAdapter.UINT32.decode(reader)
            // Each tag-2 record adds one element, so the list keeps the order in which records
            // appear in the input.
            2 -> filterInfos.add(FilterInfo.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return FilterInfoList(
          clipIndex = clipIndex,
          filterInfos = filterInfos,
          unknownFields = unknownFields
        )
      }

      // Each element is passed through FilterInfo.ADAPTER.redact, and this message's own unknown
      // bytes are dropped; clipIndex is kept.
      override fun redact(value: FilterInfoList): FilterInfoList = value.copy(
        filterInfos = value.filterInfos.redactElements(FilterInfo.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
