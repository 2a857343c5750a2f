/*
 * Models a proto3 message with two fields, a repeated list of PhotographyOptionType under tag 1
 * and a FunctionMode under tag 2, as an immutable Wire Message. Instances come from the
 * constructor, copy() or Builder.build(), and newBuilder() turns an instance back into a Builder.
 * The companion ADAPTER sizes, encodes, decodes and redacts instances. Fields it does not
 * recognise are kept in unknownFields, so a decode followed by an encode keeps those bytes.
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

class GetPhotographyOptions(
  option_types: List<PhotographyOptionType> = emptyList(),
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.FunctionMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "functionMode",
    schemaIndex = 1
  )
  public val function_mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetPhotographyOptions, GetPhotographyOptions.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.PhotographyOptionType#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "optionTypes",
    schemaIndex = 0
  )
  /**
   * The list goes through Wire's immutableCopyOf, so it cannot be changed through this message.
   */
  public val option_types: List<PhotographyOptionType> = immutableCopyOf("option_types",
      option_types)

  /**
   * Passes every field, including unknownFields, to the Builder, so build() gives back a message
   * equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.optionTypes = option_types
    builder.functionMode = function_mode
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * unknownFields is part of equality, so two messages with the same known fields but different
   * preserved bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetPhotographyOptions) return false
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    if (function_mode != other.function_mode) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, and 0 means "not computed yet". A
   * message whose real hash is 0 is therefore recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      result = result * 37 + function_mode.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty option_types list is left out of the text, but function_mode is always shown, even
    // at its default.
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    result += """function_mode=$function_mode"""
    return result.joinToString(prefix = "GetPhotographyOptions{", separator = ", ", postfix = "}")
  }

  public fun copy(
    option_types: List<PhotographyOptionType> = this.option_types,
    function_mode: FunctionMode = this.function_mode,
    unknownFields: ByteString = this.unknownFields
  ): GetPhotographyOptions = GetPhotographyOptions(option_types, function_mode, unknownFields)

  public class Builder : Message.Builder<GetPhotographyOptions, Builder>() {
    public var optionTypes: List<PhotographyOptionType> = emptyList()

    public var functionMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

    override fun build(): GetPhotographyOptions = GetPhotographyOptions(
      optionTypes,
      functionMode,
      buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GetPhotographyOptions> = object :
        ProtoAdapter<GetPhotographyOptions>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetPhotographyOptions::class, 
      "type.googleapis.com/insta360.messages.GetPhotographyOptions", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_photography_options.proto"
    ) {
      // Must match what encode writes. A FUNCTION_MODE_NORMAL mode adds nothing, because proto3
      // omits the identity value. asRepeated gives each list entry its own tag, so two entries
      // with enum numbers below 128 take 1 key byte plus 1 value byte each, 4 bytes in all.
      override fun encodedSize(value: GetPhotographyOptions): Int {
        var size = value.unknownFields.size
        size += PhotographyOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL) size +=
            FunctionMode.ADAPTER.encodedSizeWithTag(2, value.function_mode)
        return size
      }

      // ReverseProtoWriter fills its buffer back to front, so the fields are written in the
      // reverse of the ProtoWriter overload below. Both produce tag 1, then tag 2, then the
      // unknown bytes.
      override fun encode(writer: ReverseProtoWriter, value: GetPhotographyOptions): Unit {
        writer.writeBytes(value.unknownFields)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.function_mode)
        PhotographyOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      override fun encode(writer: ProtoWriter, value: GetPhotographyOptions): Unit {
        PhotographyOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        if (value.function_mode != FunctionMode.FUNCTION_MODE_NORMAL)
            FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.function_mode)
        writer.writeBytes(value.unknownFields)
      }

      // Repeated tags for the list keep adding to optionTypes. A repeated tag 2 overwrites the
      // earlier value, so the last one wins. nextTag returns -1 once the message ends.
      override fun decode(reader: ProtoReader): GetPhotographyOptions {
        val optionTypes = mutableListOf<PhotographyOptionType>()
        var functionMode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            // An enum number this build does not know, for example 99, is not dropped. It is
            // stored as an unknown varint under tag 1 and written out again on encode.
            1 -> try {
              PhotographyOptionType.ADAPTER.tryDecode(reader, optionTypes)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try {
              functionMode = FunctionMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetPhotographyOptions(
          option_types = optionTypes,
          function_mode = functionMode,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only unknownFields are cleared, because neither enum field holds data that redaction would
      // hide.
      override fun redact(value: GetPhotographyOptions): GetPhotographyOptions = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
