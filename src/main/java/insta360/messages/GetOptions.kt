/*
 * Defines an immutable protobuf message that holds a list of option types, with a Builder for
 * step-by-step construction and a ProtoAdapter that converts it to and from the wire format.
 * Messages made by the builder, by copy or by decode all go through the primary constructor, so
 * the list is wrapped in one place. Encoding writes field 1 and then any preserved unknown bytes.
 * Decoding collects the known values and keeps every other tag, and any enum number it cannot map,
 * as unknown fields, so re-encoding writes them back out.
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

class GetOptions(
  option_types: List<OptionType> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetOptions, GetOptions.Builder>(ADAPTER, unknownFields) {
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
    builder.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetOptions) return false
    // Unknown fields count toward equality, so two messages with the same option types but
    // different preserved bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    return option_types == other.option_types
  }

  override fun hashCode(): Int {
    // super.hashCode caches the result, and 0 means not yet computed. A message whose hash really
    // is 0 recomputes it on every call. Because the message is immutable, the cached value stays
    // valid.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out, so a default message prints as GetOptions{}.
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    return result.joinToString(prefix = "GetOptions{", separator = ", ", postfix = "}")
  }

  fun copy(
    option_types: List<OptionType> = this.option_types,
    unknownFields: ByteString = this.unknownFields
  ): GetOptions = GetOptions(option_types, unknownFields)

  class Builder : Message.Builder<GetOptions, Builder>() {
    @JvmField
    var option_types: List<OptionType> = emptyList()

    // Passes the builder's current list and the unknown fields it has collected to the
    // constructor.
    override fun build(): GetOptions = GetOptions(
      option_types = option_types,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetOptions> = object : ProtoAdapter<GetOptions>(
      FieldEncoding.LENGTH_DELIMITED,
      GetOptions::class,
      "type.googleapis.com/insta360.messages.GetOptions",
      PROTO_3,
      null,
      "commands/get_options.proto"
    ) {
      override fun encodedSize(`value`: GetOptions): Int {
        var size = value.unknownFields.size
        // Must match what encode writes. With an empty list the repeated adapter adds nothing, so
        // the size is just the number of unknown bytes.
        size += OptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GetOptions) {
        OptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so the steps run in the opposite order.
      // The resulting bytes still place field 1 before the unknown fields, the same as the forward
      // encode.
      override fun encode(writer: ReverseProtoWriter, `value`: GetOptions) {
        writer.writeBytes(value.unknownFields)
        OptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      override fun decode(reader: ProtoReader): GetOptions {
        val option_types = mutableListOf<OptionType>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 entry appends to option_types rather than replacing it. A number that
            // OptionType does not define throws here. It is then kept as a varint unknown field
            // under tag 1, so it is not lost on re-encoding.
            1 -> try {
              OptionType.ADAPTER.tryDecode(reader, option_types)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetOptions(
          option_types = option_types,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are stripped; option_types is carried over unchanged.
      override fun redact(`value`: GetOptions): GetOptions = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
