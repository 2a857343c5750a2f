/*
 * Holds a list of preset entries plus the position of the selected one, and converts it to and
 * from protobuf bytes through the companion ADAPTER using the Wire runtime. Decoding builds a new
 * instance from the read fields and keeps any tags it does not know as unknownFields, which
 * encoding writes back out. The Builder, copy and newBuilder all pass the same three values
 * (entries, index, unknown bytes), so a message can be rebuilt with one field changed. Instances
 * are never changed after construction.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

class PresetInfos(
  info: List<PresetInfo> = emptyList(),
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "selectedIndex",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  @JvmField
  val selected_index: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<PresetInfos, PresetInfos.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    adapter = "insta360.messages.PresetInfo#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  val info: List<PresetInfo> = immutableCopyOf("info", info)

  fun copy(
    info: List<PresetInfo> = this.info,
    selected_index: Int = this.selected_index,
    unknownFields: ByteString = this.unknownFields
  ): PresetInfos = PresetInfos(info, selected_index, unknownFields)

  /**
   * Unknown bytes count too: two messages with the same entries and index but different preserved
   * unknown fields are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PresetInfos) return false
    if (unknownFields != other.unknownFields) return false
    if (info != other.info) return false
    if (selected_index != other.selected_index) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, where 0 means not yet computed. A
    // message whose real hash is 0 therefore recomputes it on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + info.hashCode()
      result = result * 37 + selected_index.hashCode()
      hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.info = info
    builder.selectedIndex = selected_index
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Empty lists are left out, but the index is always printed, even when it is 0.
    if (info.isNotEmpty()) result += """info=$info"""
    result += """selected_index=$selected_index"""
    return result.joinToString(prefix = "PresetInfos{", separator = ", ", postfix = "}")
  }

  /**
   * Fields start at the proto3 defaults, so build() on an untouched builder gives an empty list
   * and index 0.
   */
  class Builder : Message.Builder<PresetInfos, Builder>() {
    @JvmField
    var selectedIndex: Int = 0

    @JvmField
    var info: List<PresetInfo> = emptyList()

    override fun build(): PresetInfos = PresetInfos(info, selectedIndex, buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<PresetInfos> = object : ProtoAdapter<PresetInfos>(
      FieldEncoding.LENGTH_DELIMITED, 
      PresetInfos::class, 
      "type.googleapis.com/insta360.messages.PresetInfos",
      Syntax.PROTO_3,
      null,
      "preset_param.proto"
    ) {
      // Must match encode byte for byte. The index is skipped at 0 because proto3 does not write
      // default values. For example, selected_index 5 adds a one-byte key for tag 2 and a one-byte
      // varint, which is 2 bytes.
      override fun encodedSize(value: PresetInfos): Int {
        var size = value.unknownFields.size
        size += PresetInfo.ADAPTER.asRepeated().encodedSizeWithTag(1, value.info)
        if (value.selected_index != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.selected_index)
        return size
      }

      override fun encode(writer: ProtoWriter, value: PresetInfos) {
        // The repeated adapter writes one tag-1 record per entry, and nothing for an empty list.
        PresetInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.info)
        if (value.selected_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.selected_index)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds output from the end, so fields are written last-to-first. The
      // final bytes then come out as tag 1, tag 2, then unknown fields, the same as the forward
      // encoder.
      override fun encode(writer: ReverseProtoWriter, value: PresetInfos) {
        writer.writeBytes(value.unknownFields)
        if (value.selected_index != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.selected_index)
        PresetInfo.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.info)
      }

      override fun decode(reader: ProtoReader): PresetInfos {
        // Each tag-1 record read appends one entry in stream order. A repeated tag 2 overwrites
        // the earlier value, so the last one wins.
        val info = mutableListOf<PresetInfo>()
        var selected_index = 0
        val token = reader.beginMessage()
        
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 once the bytes of this message are used up.
          if (tag == -1) break
          
          when (tag) {
            1 -> info.add(PresetInfo.ADAPTER.decode(reader))
            2 -> selected_index = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return PresetInfos(info, selected_index, unknownFields)
      }

      // Each entry is redacted through its own adapter, and the preserved unknown bytes are
      // dropped.
      override fun redact(value: PresetInfos): PresetInfos = value.copy(
        info = value.info.redactElements(PresetInfo.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
