/*
 * Defines a proto3 response message holding a list of SubmodeOptionType values, which its field
 * comment describes as the option types that were updated, plus its Wire adapter and builder. It
 * is declared from the same proto source as SetSubmodeOptions and uses the same SubmodeOptionType
 * adapter, but shares no state with it. An empty list writes no bytes, so an instance with no
 * success types and no unknown fields encodes to an empty body and decodes back to an equal
 * instance.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * The only field is copied from this constructor argument into the success_types property below.
 */
class SetSubmodeOptionsResp(
  success_types: List<SubmodeOptionType> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetSubmodeOptionsResp, SetSubmodeOptionsResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Type of options that were updated
   */
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.SubmodeOptionType#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "successTypes",
    schemaIndex = 0
  )
  /**
   * Repeated tag 1: list order is kept as decoded and as written.
   */
  @JvmField
  val success_types: List<SubmodeOptionType> = immutableCopyOf("success_types", success_types)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.success_types = success_types
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes count toward equality, as in the request message.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetSubmodeOptionsResp) return false
    if (unknownFields != other.unknownFields) return false
    if (success_types != other.success_types) return false
    return true
  }

  /**
   * Caches the hash after the first computation, with 0 meaning not yet computed.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + success_types.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * An empty list gives just SetSubmodeOptionsResp{}.
   */
  override fun toString() = mutableListOf<String>().apply {
    if (success_types.isNotEmpty()) add("success_types=$success_types")
  }.joinToString(
      separator = ", ",
      prefix = "SetSubmodeOptionsResp{",
      postfix = "}"
    )

  fun copy(
    success_types: List<SubmodeOptionType> = this.success_types,
    unknownFields: ByteString = this.unknownFields
  ): SetSubmodeOptionsResp = SetSubmodeOptionsResp(success_types, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<SetSubmodeOptionsResp> = object : ProtoAdapter<SetSubmodeOptionsResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetSubmodeOptionsResp::class, 
      "type.googleapis.com/insta360.messages.SetSubmodeOptionsResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_submode_options.proto"
    ) {
      // Size is the unknown bytes plus the repeated tag-1 entries; with no entries and no unknown
      // bytes it is 0.
      override fun encodedSize(value: SetSubmodeOptionsResp): Int {
        var size = value.unknownFields.size
        size += SubmodeOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.success_types)
        return size
      }

      // Writes back to front: unknown fields first.
      override fun encode(writer: ReverseProtoWriter, value: SetSubmodeOptionsResp) {
        writer.writeBytes(value.unknownFields)
        SubmodeOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.success_types)
      }

      // Writes fields before unknown bytes, the reverse of the back-to-front encode above.
      override fun encode(writer: ProtoWriter, value: SetSubmodeOptionsResp) {
        SubmodeOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.success_types)
        writer.writeBytes(value.unknownFields)
      }

      // Collects every tag-1 value into successTypes in arrival order; any other tag is kept as
      // unknown bytes.
      override fun decode(reader: ProtoReader): SetSubmodeOptionsResp {
        val successTypes = mutableListOf<SubmodeOptionType>()
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> try {
              SubmodeOptionType.ADAPTER.tryDecode(reader, successTypes)
            } catch (ex: ProtoAdapter.EnumConstantNotFoundException) {
              // An unrecognised enum number is saved as an unknown varint under tag 1 rather than
              // added to the list, so it is missing from success_types but written back on
              // re-encode.
              reader.addUnknownField(tag, FieldEncoding.VARINT, ex.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetSubmodeOptionsResp(
          success_types = successTypes,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Keeps success_types and clears only the unknown bytes.
      override fun redact(value: SetSubmodeOptionsResp): SetSubmodeOptionsResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }

  /**
   * build() passes the list through the constructor, which copies it.
   */
  class Builder : Message.Builder<SetSubmodeOptionsResp, Builder>() {
    @JvmField
    var success_types: List<SubmodeOptionType> = emptyList()

    override fun build() = SetSubmodeOptionsResp(
      success_types = success_types,
      unknownFields = buildUnknownFields()
    )
  }
}
