/*
 * Pairs a repeated list of LiveBroadCastOptionType values (field 1) with an optional
 * LiveOptionCtrlInfo value (field 2) and moves both to and from protobuf bytes through the
 * companion ADAPTER. Field 2 is null when absent and is encoded only when set. The list is encoded
 * element by element and contributes nothing when empty. Unrecognized tags and enum numbers
 * without a constant are kept in unknownFields so they reappear on re-encode, and redaction passes
 * the nested value through its own adapter.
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
import okio.ByteString

class GetLiveOptionsResp(
  option_types: List<LiveBroadCastOptionType> = emptyList(),
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.LiveOptionCtrlInfo#ADAPTER",
    declaredName = "value",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val value_: LiveOptionCtrlInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetLiveOptionsResp, GetLiveOptionsResp.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.LiveBroadCastOptionType#ADAPTER",
    jsonName = "optionTypes",
    label = WireField.Label.REPEATED,
    schemaIndex = 0
  )
  @JvmField
  val option_types: List<LiveBroadCastOptionType> = immutableCopyOf("option_types", option_types)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.option_types = option_types
    // The builder field is named value while the property is value_; the annotation's declaredName
    // ties both to the schema name "value".
    builder.value = value_
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetLiveOptionsResp) return false
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    if (value_ != other.value_) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      // A null value_ contributes 0, so the hash always folds in unknownFields, option_types and
      // value_ in that fixed order.
      result = result * 37 + (value_?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    // Each part is printed only when present, so a response with an empty list and no value prints
    // as GetLiveOptionsResp{}.
    if (value_ != null) result += """value_=$value_"""
    return result.joinToString(prefix = "GetLiveOptionsResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    option_types: List<LiveBroadCastOptionType> = this.option_types,
    value_: LiveOptionCtrlInfo? = this.value_,
    unknownFields: ByteString = this.unknownFields
  ): GetLiveOptionsResp = GetLiveOptionsResp(option_types, value_, unknownFields)

  class Builder : Message.Builder<GetLiveOptionsResp, Builder>() {
    @JvmField
    var option_types: List<LiveBroadCastOptionType> = emptyList()

    @JvmField
    var value: LiveOptionCtrlInfo? = null

    override fun build(): GetLiveOptionsResp = GetLiveOptionsResp(
      option_types = option_types,
      value_ = value,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetLiveOptionsResp> = object : ProtoAdapter<GetLiveOptionsResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetLiveOptionsResp::class,
      "type.googleapis.com/insta360.messages.GetLiveOptionsResp",
      Syntax.PROTO_3, 
      null, 
      "live_broadcast_option.proto"
    ) {
      override fun encodedSize(value: GetLiveOptionsResp): Int {
        var size = value.unknownFields.size
        size += LiveBroadCastOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        // A null value_ adds no bytes; a set one adds whatever LiveOptionCtrlInfo.ADAPTER reports
        // for it under tag 2.
        if (value.value_ != null) size += LiveOptionCtrlInfo.ADAPTER.encodedSizeWithTag(2, value.value_)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetLiveOptionsResp) {
        LiveBroadCastOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        if (value.value_ != null) LiveOptionCtrlInfo.ADAPTER.encodeWithTag(writer, 2, value.value_)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetLiveOptionsResp) {
        writer.writeBytes(value.unknownFields)
        // Writing unknown fields, then field 2, then field 1 from the back of the buffer yields
        // the forward layout: field 1, field 2, unknown fields.
        if (value.value_ != null) LiveOptionCtrlInfo.ADAPTER.encodeWithTag(writer, 2, value.value_)
        LiveBroadCastOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      override fun decode(reader: ProtoReader): GetLiveOptionsResp {
        val option_types = mutableListOf<LiveBroadCastOptionType>()
        var value_: LiveOptionCtrlInfo? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              // Enum numbers without a constant go to unknownFields as varints under tag 1, which
              // encode writes after fields 1 and 2.
              LiveBroadCastOptionType.ADAPTER.tryDecode(reader, option_types)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A second tag 2 replaces the earlier decoded value rather than merging with it.
            2 -> value_ = LiveOptionCtrlInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetLiveOptionsResp(
          option_types = option_types,
          value_ = value_,
          unknownFields = unknownFields
        )
      }

      // Unlike the list, value_ is passed through LiveOptionCtrlInfo's redact, so its own
      // redaction rules apply; a null value_ stays null.
      override fun redact(value: GetLiveOptionsResp): GetLiveOptionsResp = value.copy(
        value_ = value.value_?.let(LiveOptionCtrlInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed version id used when these messages go through Java serialization.
     */
    private const val serialVersionUID: Long = 0L
  }
}
