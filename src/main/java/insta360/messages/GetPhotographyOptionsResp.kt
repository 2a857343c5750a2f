/*
 * Models a proto3 message with a repeated PhotographyOptionType list (tag 1), an optional nested
 * PhotographyOptions (tag 2) and a FunctionMode (tag 3) as an immutable Wire Message. The
 * companion ADAPTER turns instances into bytes and back. copy(), the Builder and newBuilder() move
 * the field values between instance and builder. Unrecognised tags and unknown enum numbers end up
 * in unknownFields and are written back out on encode.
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

class GetPhotographyOptionsResp(
  option_types: List<PhotographyOptionType> = emptyList(),
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.PhotographyOptions#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    declaredName = "value",
    schemaIndex = 1
  )
  public val value_: PhotographyOptions? = null,
  @field:WireField(
    tag = 3,
    adapter = "insta360.messages.FunctionMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "functionMode",
    schemaIndex = 2
  )
  public val function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetPhotographyOptionsResp, GetPhotographyOptionsResp.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.PhotographyOptionType#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "optionTypes",
    schemaIndex = 0
  )
  public val option_types: List<PhotographyOptionType> = immutableCopyOf("option_types",
      option_types)

  /**
   * Copies all three fields and the unknown bytes, so build() on the result equals this message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.optionTypes = option_types
    builder.value = value_
    builder.functionMode = function_mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * A null value_ equals only another null, and differing unknownFields also make two messages
   * unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetPhotographyOptionsResp) return false
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    if (value_ != other.value_) return false
    if (function_mode != other.function_mode) return false
    return true
  }

  /**
   * The hash is cached after the first call. A null value_ adds 0, so it differs from a present
   * but empty PhotographyOptions only through that message's own hash.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      result = result * 37 + (value_?.hashCode() ?: 0)
      result = result * 37 + function_mode.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Only fields that hold content are shown, except function_mode, which is always listed.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    if (value_ != null) result += """value_=$value_"""
    result += """function_mode=$function_mode"""
    return result.joinToString(prefix = "GetPhotographyOptionsResp{", separator = ", ", postfix =
        "}")
  }

  public fun copy(
    option_types: List<PhotographyOptionType> = this.option_types,
    value_: PhotographyOptions? = this.value_,
    function_mode: FunctionMode = this.function_mode,
    unknownFields: ByteString = this.unknownFields
  ): GetPhotographyOptionsResp = GetPhotographyOptionsResp(option_types, value_, function_mode,
      unknownFields)

  public class Builder : Message.Builder<GetPhotographyOptionsResp, Builder>() {
    public var value: PhotographyOptions? = null

    public var optionTypes: List<PhotographyOptionType> = emptyList()

    public var functionMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

    override fun build(): GetPhotographyOptionsResp = GetPhotographyOptionsResp(
      optionTypes,
      value,
      functionMode,
      buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GetPhotographyOptionsResp> = object :
        ProtoAdapter<GetPhotographyOptionsResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetPhotographyOptionsResp::class, 
      "type.googleapis.com/insta360.messages.GetPhotographyOptionsResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_photography_options.proto"
    ) {
      // A null value_ adds nothing. A present but empty PhotographyOptions still costs 2 bytes, 1
      // for the tag-2 key and 1 for the zero length, so presence survives the round trip.
      override fun encodedSize(value: GetPhotographyOptionsResp): Int {
        var size = value.unknownFields.size
        size += PhotographyOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        if (value.value_ != null) size += PhotographyOptions.ADAPTER.encodedSizeWithTag(2,
            value.value_)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) size +=
            FunctionMode.ADAPTER.encodedSizeWithTag(3, value.function_mode)
        return size
      }

      // Fields are written from last to first because ReverseProtoWriter prepends. The bytes come
      // out in tag order 1, 2, 3, followed by the unknown bytes, the same as the ProtoWriter
      // overload.
      override fun encode(writer: ReverseProtoWriter, value: GetPhotographyOptionsResp): Unit {
        writer.writeBytes(value.unknownFields)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 3, value.function_mode)
        if (value.value_ != null) PhotographyOptions.ADAPTER.encodeWithTag(writer, 2, value.value_)
        PhotographyOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      override fun encode(writer: ProtoWriter, value: GetPhotographyOptionsResp): Unit {
        PhotographyOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        if (value.value_ != null) PhotographyOptions.ADAPTER.encodeWithTag(writer, 2, value.value_)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 3, value.function_mode)
        writer.writeBytes(value.unknownFields)
      }

      // Each field starts at its proto3 default. Fields absent from the input keep that default:
      // an empty list, null or FUNCTION_MODE_NORMAL.
      override fun decode(reader: ProtoReader): GetPhotographyOptionsResp {
        val optionTypes = mutableListOf<PhotographyOptionType>()
        var value_: PhotographyOptions? = null
        var functionMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            // An unrecognised enum number in the list is kept as an unknown varint under tag 1
            // instead of failing the whole decode.
            1 -> try {
              PhotographyOptionType.ADAPTER.tryDecode(reader, optionTypes)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // This is an assignment, not a merge, so if tag 2 appears twice only the last nested
            // message is kept.
            2 -> value_ = PhotographyOptions.ADAPTER.decode(reader)
            // An unknown FunctionMode number leaves functionMode at its default and is stored as
            // an unknown tag-3 varint.
            3 -> try {
              functionMode = FunctionMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetPhotographyOptionsResp(
          option_types = optionTypes,
          value_ = value_,
          function_mode = functionMode,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Redaction recurses into the nested message through its own adapter, and a null value_
      // stays null.
      override fun redact(value: GetPhotographyOptionsResp): GetPhotographyOptionsResp = value.copy(
        value_ = value.value_?.let(PhotographyOptions.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
