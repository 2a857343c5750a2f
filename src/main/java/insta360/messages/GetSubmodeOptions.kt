/*
 * Defines a protobuf request message holding a repeated SubmodeOptionType list at tag 1 and a
 * single FunctionMode at tag 2 that defaults to FUNCTION_MODE_NORMAL. The constructor freezes the
 * list through immutableCopyOf. The Builder holds a plain list, which is frozen only when build()
 * passes it back through the constructor. ADAPTER writes each list element under its own tag via
 * asRepeated and omits the default mode. On decode it turns unknown enum numbers in either field
 * into varint unknown fields rather than failing.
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

class GetSubmodeOptions(
  option_types: List<SubmodeOptionType> = emptyList(),
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.FunctionMode#ADAPTER",
    jsonName = "functionMode",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY
  )
  @JvmField
  val function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetSubmodeOptions, GetSubmodeOptions.Builder>(ADAPTER, unknownFields) {
  /**
   * Declared in the class body rather than the constructor so the incoming list passes through
   * immutableCopyOf before it is stored, and later edits to a caller's list don't change the
   * message.
   */
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.SubmodeOptionType#ADAPTER",
    jsonName = "optionTypes",
    schemaIndex = 0,
    label = WireField.Label.REPEATED
  )
  @JvmField
  val option_types: List<SubmodeOptionType> = immutableCopyOf("option_types", option_types)

  override fun newBuilder(): Builder {
    val builder = Builder()
    // Assigns the message's list reference directly; build() later passes whatever list
    // optionTypes holds through the constructor again.
    builder.optionTypes = option_types
    builder.functionMode = function_mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetSubmodeOptions) return false
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    if (function_mode != other.function_mode) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      result = result * 37 + function_mode.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out of the text, but function_mode always appears, even at its
    // default.
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    result += """function_mode=$function_mode"""
    return result.joinToString(prefix = "GetSubmodeOptions{", separator = ", ", postfix = "}")
  }

  fun copy(
    option_types: List<SubmodeOptionType> = this.option_types,
    function_mode: FunctionMode = this.function_mode,
    unknownFields: ByteString = this.unknownFields
  ): GetSubmodeOptions = GetSubmodeOptions(option_types, function_mode, unknownFields)

  class Builder : Message.Builder<GetSubmodeOptions, Builder>() {
    @JvmField
    var optionTypes: List<SubmodeOptionType> = emptyList()

    @JvmField
    var functionMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

    override fun build() = GetSubmodeOptions(optionTypes, functionMode, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetSubmodeOptions> = object : ProtoAdapter<GetSubmodeOptions>(
      FieldEncoding.LENGTH_DELIMITED,
      GetSubmodeOptions::class,
      "type.googleapis.com/insta360.messages.GetSubmodeOptions",
      Syntax.PROTO_3,
      null,
      "commands/get_submode_options.proto"
    ) {
      override fun encodedSize(value: GetSubmodeOptions): Int {
        var size = value.unknownFields.size
        // asRepeated sizes each element as its own tag plus varint, so an empty list adds 0, and
        // two options whose numbers are below 128 add 4 bytes.
        size += SubmodeOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) size +=
            FunctionMode.ADAPTER.encodedSizeWithTag(2, value.function_mode)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: GetSubmodeOptions) {
        // The order is the reverse of the forward encoder because the reverse writer builds from
        // the end: unknown bytes, then tag 2, then the list, which yields list, mode, unknown
        // bytes in the output.
        writer.writeBytes(value.unknownFields)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.function_mode)
        SubmodeOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      override fun encode(writer: ProtoWriter, `value`: GetSubmodeOptions) {
        SubmodeOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.function_mode)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GetSubmodeOptions {
        val option_types = mutableListOf<SubmodeOptionType>()
        var functionMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              // tryDecode appends decoded constants to option_types; a number with no
              // SubmodeOptionType constant raises the exception and is kept as a varint unknown
              // field under tag 1 instead.
              SubmodeOptionType.ADAPTER.tryDecode(reader, option_types)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try {
              // An unknown FunctionMode number leaves the previous or default mode in place and is
              // kept as unknown field 2.
              functionMode = FunctionMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // The mutable list filled during decoding goes through the constructor, which stores an
        // immutable copy of it.
        return GetSubmodeOptions(
          option_types = option_types,
          function_mode = functionMode,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps both fields and clears only the unknown bytes, including any unknown enum
      // numbers saved during decode.
      override fun redact(`value`: GetSubmodeOptions): GetSubmodeOptions = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
