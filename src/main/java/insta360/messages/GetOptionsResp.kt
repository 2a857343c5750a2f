/*
 * Defines an immutable protobuf response message that pairs a list of option types with an
 * optional Options value, along with a Builder and a ProtoAdapter for the wire format. Decoding
 * fills the list from tag 1 and the value from tag 2. Every other tag, and any option-type number
 * the enum does not define, goes into unknown fields. Encoding writes tag 1, then tag 2 when it is
 * present, then the preserved unknown bytes, and encodedSize follows exactly the same steps so the
 * computed length matches the written bytes.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.FieldEncoding
import com.squareup.wire.FieldEncoding.VARINT
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

class GetOptionsResp(
  option_types: List<OptionType> = emptyList(),
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.Options#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    declaredName = "value",
    schemaIndex = 1
  )
  @JvmField
  val value_: Options? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetOptionsResp, GetOptionsResp.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.OptionType#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "optionTypes",
    schemaIndex = 0
  )
  @JvmField
  val option_types: List<OptionType> = immutableCopyOf("option_types", option_types)

  override fun newBuilder(): Builder = Builder().also { builder ->
    builder.option_types = option_types
    builder.value_ = value_
    builder.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetOptionsResp) return false
    // Unknown bytes take part in equality alongside both declared fields.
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
      // A null value_ adds 0 to the hash. This matches equals, where two null values compare
      // equal.
      result = result * 37 + (value_?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    if (value_ != null) result += """value_=$value_"""
    return result.joinToString(prefix = "GetOptionsResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    option_types: List<OptionType> = this.option_types,
    value_: Options? = this.value_,
    unknownFields: ByteString = this.unknownFields
  ): GetOptionsResp = GetOptionsResp(option_types, value_, unknownFields)

  class Builder : Message.Builder<GetOptionsResp, Builder>() {
    @JvmField
    var option_types: List<OptionType> = emptyList()

    @JvmField
    var value_: Options? = null

    override fun build(): GetOptionsResp = GetOptionsResp(
      option_types = option_types,
      value_ = value_,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetOptionsResp> = object : ProtoAdapter<GetOptionsResp>(
      FieldEncoding.LENGTH_DELIMITED,
      GetOptionsResp::class,
      "type.googleapis.com/insta360.messages.GetOptionsResp",
      PROTO_3,
      null,
      "commands/get_options.proto"
    ) {
      override fun encodedSize(`value`: GetOptionsResp): Int {
        var size = value.unknownFields.size
        size += OptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        // This null check mirrors the one in both encode methods. If they disagreed, the declared
        // size would not match the bytes written, and any length prefix built from it would be
        // wrong.
        if (value.value_ != null) size += Options.ADAPTER.encodedSizeWithTag(2, value.value_)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GetOptionsResp) {
        OptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        if (value.value_ != null) Options.ADAPTER.encodeWithTag(writer, 2, value.value_)
        writer.writeBytes(value.unknownFields)
      }

      // Steps run in reverse because this writer fills its buffer from the end, so the final bytes
      // still read tag 1, then tag 2, then the unknown fields.
      override fun encode(writer: ReverseProtoWriter, `value`: GetOptionsResp) {
        writer.writeBytes(value.unknownFields)
        if (value.value_ != null) Options.ADAPTER.encodeWithTag(writer, 2, value.value_)
        OptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      override fun decode(reader: ProtoReader): GetOptionsResp {
        val option_types = mutableListOf<OptionType>()
        var value_: Options? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 entry appends to the list. An undefined enum number is kept as a varint
            // unknown field under tag 1 instead of failing the whole decode.
            1 -> try {
              OptionType.ADAPTER.tryDecode(reader, option_types)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, VARINT, e.value.toLong())
            }
            // A repeated tag 2 replaces the earlier value rather than merging with it, so the last
            // occurrence wins.
            2 -> value_ = Options.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetOptionsResp(
          option_types = option_types,
          value_ = value_,
          unknownFields = unknownFields
        )
      }

      // Unlike GetOptions, redaction also passes the nested value through Options.ADAPTER.redact.
      // A null value_ stays null, and option_types is kept as it is.
      override fun redact(`value`: GetOptionsResp): GetOptionsResp = value.copy(
        value_ = value.value_?.let(Options.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
