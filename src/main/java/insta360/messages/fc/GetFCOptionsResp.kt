/*
 * Holds a response with a list of FCOptionType values, an optional FCOptions value and an unsigned
 * 64-bit options_version, and its companion ADAPTER turns it into and out of protobuf bytes.
 * Decoding fills locals from a ProtoReader and then calls the constructor, while both encode paths
 * skip fields left at their proto3 defaults. Builder and copy make new instances rather than
 * changing one. Bytes for tags the adapter does not know, along with unrecognised enum numbers
 * under tag 1, are kept in unknownFields, so a decode followed by an encode keeps them.
 */
package insta360.messages.fc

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

class GetFCOptionsResp(
  option_types: List<FCOptionType> = emptyList(),
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.fc.FCOptions#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    declaredName = "value",
    schemaIndex = 1
  )
  @JvmField
  val value_: FCOptions? = null,
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "optionsVersion",
    schemaIndex = 2
  )
  @JvmField
  val options_version: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetFCOptionsResp, GetFCOptionsResp.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.fc.FCOptionType#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "optionTypes",
    schemaIndex = 0
  )
  /**
   * The property holds what Wire's immutableCopyOf returns for the constructor parameter of the
   * same name, not that parameter itself.
   */
  @JvmField
  val option_types: List<FCOptionType> = immutableCopyOf("option_types", option_types)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.option_types = option_types
    builder.value_ = value_
    builder.options_version = options_version
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetFCOptionsResp) return false
    return unknownFields == other.unknownFields
        && option_types == other.option_types
        && value_ == other.value_
        && options_version == other.options_version
  }

  override fun hashCode(): Int {
    // super.hashCode caches the result, with 0 meaning not yet computed, so a message whose
    // combined hash really is 0 is recomputed on each call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      result = result * 37 + (value_?.hashCode() ?: 0)
      result = result * 37 + options_version.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    if (value_ != null) result += """value_=$value_"""
    // options_version is printed even when it is 0, while an empty list and a null value_ are left
    // out, so a default message prints as GetFCOptionsResp{options_version=0}.
    result += """options_version=$options_version"""
    return result.joinToString(prefix = "GetFCOptionsResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    option_types: List<FCOptionType> = this.option_types,
    value_: FCOptions? = this.value_,
    options_version: Long = this.options_version,
    unknownFields: ByteString = this.unknownFields
  ): GetFCOptionsResp = GetFCOptionsResp(option_types, value_, options_version, unknownFields)

  class Builder : Message.Builder<GetFCOptionsResp, Builder>() {
    @JvmField
    var option_types: List<FCOptionType> = emptyList()

    @JvmField
    var value_: FCOptions? = null

    @JvmField
    var options_version: Long = 0L

    override fun build(): GetFCOptionsResp = GetFCOptionsResp(
      option_types = option_types,
      value_ = value_,
      options_version = options_version,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetFCOptionsResp> = object : ProtoAdapter<GetFCOptionsResp>(
      FieldEncoding.LENGTH_DELIMITED,
      GetFCOptionsResp::class,
      "type.googleapis.com/insta360.messages.fc.GetFCOptionsResp",
      Syntax.PROTO_3,
      null,
      "commands/flight_manager.proto"
    ) {
      // This has to match encode byte for byte. For example, an options_version of 300 adds one
      // key byte for tag 3 plus two varint bytes, 3 in all, while 0 adds nothing. An empty
      // option_types also adds nothing, since each element is counted with its own tag.
      override fun encodedSize(value: GetFCOptionsResp): Int {
        var size = value.unknownFields.size
        size += FCOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        if (value.value_ != null) size += FCOptions.ADAPTER.encodedSizeWithTag(2, value.value_)
        if (value.options_version != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(3,
            value.options_version)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetFCOptionsResp) {
        FCOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        if (value.value_ != null)
            FCOptions.ADAPTER.encodeWithTag(writer, 2, value.value_)
        if (value.options_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3,
            value.options_version)
        // Unknown fields come after all known ones, so unknown bytes that arrived interleaved with
        // known fields come out grouped at the end.
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetFCOptionsResp) {
        // The reverse writer fills its buffer from the end, so fields go in the opposite order,
        // unknown fields first and tag 1 last, which gives the same byte layout as the forward
        // encode.
        writer.writeBytes(value.unknownFields)
        if (value.options_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3,
            value.options_version)
        if (value.value_ != null)
            FCOptions.ADAPTER.encodeWithTag(writer, 2, value.value_)
        FCOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      override fun decode(reader: ProtoReader): GetFCOptionsResp {
        // Locals start at the proto3 defaults, so a field absent from the input keeps its default,
        // and a later tag 3 replaces an earlier one.
        val option_types = mutableListOf<FCOptionType>()
        var value_: FCOptions? = null
        var options_version: Long = 0L
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              FCOptionType.ADAPTER.tryDecode(reader, option_types)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> value_ = FCOptions.ADAPTER.decode(reader)
            3 -> options_version = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetFCOptionsResp(
          option_types = option_types,
          value_ = value_,
          options_version = options_version,
          unknownFields = unknownFields
        )
      }

      // Drops unknown fields and redacts the nested FCOptions through its own adapter, while
      // keeping the list and options_version as they are.
      override fun redact(value: GetFCOptionsResp): GetFCOptionsResp = value.copy(
        option_types = value.option_types,
        value_ = value.value_?.let(FCOptions.ADAPTER::redact),
        options_version = value.options_version,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
