/*
 * Defines an immutable protobuf message, handled through the Wire library, that holds a list of
 * PhotographyOptionType enum values in field 1, plus any bytes it did not recognise. The
 * constructor, Builder.build, newBuilder and copy all end in the primary constructor, so every
 * instance holds its own read-only copy of the list. The companion ADAPTER does all wire
 * conversion. encodedSize, the forward encoder and the reverse encoder write field 1 and the
 * retained bytes. decode collects field-1 values and keeps other tags, and enum numbers it cannot
 * map, as unknown fields so that re-encoding preserves them.
 */
package insta360.messages

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class SetPhotographyOptionsResp(
  success_types: List<PhotographyOptionType> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) :
    com.squareup.wire.Message<SetPhotographyOptionsResp, SetPhotographyOptionsResp.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
      adapter = "insta360.messages.PhotographyOptionType#ADAPTER",
      jsonName = "successTypes",
      label = WireField.Label.REPEATED,
      schemaIndex = 0,
      tag = 1
  )
  @JvmField
  val success_types: List<PhotographyOptionType> = immutableCopyOf("success_types", success_types)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.success_types = success_types
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetPhotographyOptionsResp) return false
    // Retained unknown bytes take part in equality, so two messages with the same success_types
    // but different unrecognised data are not equal.
    if (unknownFields != other.unknownFields) return false
    if (success_types != other.success_types) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a cached field inherited from Message, and 0 means it has not been computed yet.
    // A hash that really comes out as 0 is therefore recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
          result = result * 37 + success_types.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out, so a default message prints as "SetPhotographyOptionsResp{}".
    if (success_types.isNotEmpty()) result += """success_types=$success_types"""
    return result.joinToString(prefix = "SetPhotographyOptionsResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    success_types: List<PhotographyOptionType> = this.success_types,
    unknownFields: ByteString = this.unknownFields
  ): SetPhotographyOptionsResp = SetPhotographyOptionsResp(success_types, unknownFields)

  class Builder : com.squareup.wire.Message.Builder<SetPhotographyOptionsResp, Builder>() {
    @JvmField
    var success_types: List<PhotographyOptionType> = emptyList()

    override fun build(): SetPhotographyOptionsResp = SetPhotographyOptionsResp(
        success_types = success_types,
        unknownFields = buildUnknownFields()
    )

  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetPhotographyOptionsResp> = object : ProtoAdapter<SetPhotographyOptionsResp>(
        FieldEncoding.LENGTH_DELIMITED,
        SetPhotographyOptionsResp::class,
        "type.googleapis.com/insta360.messages.SetPhotographyOptionsResp",
        Syntax.PROTO_3,
        null,
        "commands/set_photography_options.proto"
    ) {
      override fun encodedSize(value: SetPhotographyOptionsResp): Int {
        var size = value.unknownFields.size
        // asRepeated sizes each element as its own tag plus varint, and an empty list adds
        // nothing. For example, two options whose numbers are below 128 add 4 bytes.
        size += PhotographyOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.success_types)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetPhotographyOptionsResp) {
        PhotographyOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.success_types)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so writing the unknown bytes first
      // places them after field 1. The result is the same byte layout as the forward encoder.
      override fun encode(writer: ReverseProtoWriter, value: SetPhotographyOptionsResp) {
        writer.writeBytes(value.unknownFields)
        PhotographyOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.success_types)
      }

      override fun decode(reader: ProtoReader): SetPhotographyOptionsResp {
        // This list is mutable only while decoding; the constructor copies it into an immutable
        // list.
        var success_types = mutableListOf<PhotographyOptionType>()
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> try {
              // tryDecode appends one decoded value to success_types. A number with no matching
              // constant throws EnumConstantNotFoundException instead of being appended.
              PhotographyOptionType.ADAPTER.tryDecode(reader, success_types)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // The unmapped number is kept as an unknown varint under tag 1. For example, a value
              // of 99 is missing from success_types but is written out again as field 1 when the
              // message is re-encoded.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetPhotographyOptionsResp(
            success_types = success_types,
            unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only the unknown bytes are dropped; success_types is kept as is.
      override fun redact(value: SetPhotographyOptionsResp): SetPhotographyOptionsResp = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
