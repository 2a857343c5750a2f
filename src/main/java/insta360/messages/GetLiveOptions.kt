/*
 * Carries a list of LiveBroadCastOptionType values in repeated field 1 and serializes it with the
 * companion ADAPTER, keeping unrecognized tags in unknownFields. Decoding appends each recognized
 * enum to a list. It turns numbers with no matching constant into unknown varint fields, so
 * re-encoding writes them back instead of dropping them. The constructor stores the list through
 * immutableCopyOf rather than as passed, and copy or the hidden newBuilder/Builder pair derive
 * changed instances.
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

class GetLiveOptions(
  option_types: List<LiveBroadCastOptionType> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetLiveOptions, GetLiveOptions.Builder>(ADAPTER, unknownFields) {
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
    // The builder receives this instance's list reference; build passes it back through the
    // constructor, which applies immutableCopyOf again.
    builder.option_types = option_types
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetLiveOptions) return false
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    return true
  }

  override fun hashCode(): Int {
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
    // An empty list is left out, so an empty message prints as GetLiveOptions{}.
    if (option_types.isNotEmpty()) result += """option_types=$option_types"""
    return result.joinToString(prefix = "GetLiveOptions{", separator = ", ", postfix = "}")
  }

  fun copy(
    option_types: List<LiveBroadCastOptionType> = this.option_types,
    unknownFields: ByteString = this.unknownFields
  ): GetLiveOptions = GetLiveOptions(option_types, unknownFields)

  class Builder : Message.Builder<GetLiveOptions, Builder>() {
    @JvmField
    var option_types: List<LiveBroadCastOptionType> = emptyList()

    override fun build(): GetLiveOptions = GetLiveOptions(
      option_types = option_types,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetLiveOptions> = object : ProtoAdapter<GetLiveOptions>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetLiveOptions::class, 
      "type.googleapis.com/insta360.messages.GetLiveOptions", 
      Syntax.PROTO_3, 
      null, 
      "live_broadcast_option.proto"
    ) {
      override fun encodedSize(value: GetLiveOptions): Int {
        var size = value.unknownFields.size
        // asRepeated sizes one tagged entry per element and nothing for an empty list; two options
        // whose numbers are below 128 cost 1 key byte plus 1 value byte each, 4 bytes.
        size += LiveBroadCastOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetLiveOptions) {
        LiveBroadCastOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetLiveOptions) {
        writer.writeBytes(value.unknownFields)
        LiveBroadCastOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      override fun decode(reader: ProtoReader): GetLiveOptions {
        // Decoded values are appended in wire order, so repeated occurrences of tag 1 accumulate
        // rather than overwrite.
        val option_types = mutableListOf<LiveBroadCastOptionType>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              LiveBroadCastOptionType.ADAPTER.tryDecode(reader, option_types)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number with no constant is recorded as a varint unknown field under tag 1.
              // It is therefore absent from option_types but written again on encode, after the
              // known values.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetLiveOptions(
          option_types = option_types,
          unknownFields = unknownFields
        )
      }

      // option_types is kept; only unknownFields is emptied.
      override fun redact(value: GetLiveOptions): GetLiveOptions = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed version id used when these messages go through Java serialization.
     */
    private const val serialVersionUID: Long = 0L
  }
}
