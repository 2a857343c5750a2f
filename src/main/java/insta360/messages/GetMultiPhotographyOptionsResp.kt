/*
 * Models a proto3 response that pairs a list of option types with an optional nested
 * MultiPhotographyOptions value, converted to and from bytes by the companion ADAPTER. value_ is
 * nullable, and null stands for absent: it is then skipped when encoding, contributes 0 to
 * hashCode and is left out of toString. decode rebuilds the list and the nested message, keeping
 * enum numbers it cannot map as unknown fields. redact descends into value_ through the nested
 * type's own adapter.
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

/**
 * The Kotlin property is value_, while declaredName gives the schema name value; only tag 2
 * appears on the wire.
 */
class GetMultiPhotographyOptionsResp(
  option_types: List<MultiPhotographyOptionsType> = emptyList(),
  @field:WireField(
    adapter = "insta360.messages.MultiPhotographyOptions#ADAPTER",
    declaredName = "value",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  @JvmField
  val value_: MultiPhotographyOptions? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetMultiPhotographyOptionsResp, GetMultiPhotographyOptionsResp.Builder>(ADAPTER,
    unknownFields) {
  /**
   * Initialised in the body so the constructor argument passes through immutableCopyOf before
   * being stored; Builder keeps a plain list until build.
   */
  @field:WireField(
    adapter = "insta360.messages.MultiPhotographyOptionsType#ADAPTER",
    jsonName = "optionTypes",
    label = WireField.Label.REPEATED,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  val option_types: List<MultiPhotographyOptionsType> = immutableCopyOf("option_types", option_types)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.option_types = option_types
    builder.value_ = value_
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetMultiPhotographyOptionsResp) return false
    if (unknownFields != other.unknownFields) return false
    if (option_types != other.option_types) return false
    if (value_ != other.value_) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + option_types.hashCode()
      // A null value_ adds 0 here; the result is cached in hashCode unless it comes out as 0.
      result = result * 37 + (value_?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (option_types.isNotEmpty()) result.add("option_types=$option_types")
    // With an empty list and a null value_ nothing is added, so a fully default instance prints as
    // GetMultiPhotographyOptionsResp{}.
    if (value_ != null) result.add("value_=$value_")
    return result.joinToString(prefix = "GetMultiPhotographyOptionsResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    option_types: List<MultiPhotographyOptionsType> = this.option_types,
    value_: MultiPhotographyOptions? = this.value_,
    unknownFields: ByteString = this.unknownFields
  ): GetMultiPhotographyOptionsResp = GetMultiPhotographyOptionsResp(option_types, value_,
      unknownFields)

  class Builder : Message.Builder<GetMultiPhotographyOptionsResp, Builder>() {
    @JvmField
    var option_types: List<MultiPhotographyOptionsType> = emptyList()

    @JvmField
    var value_: MultiPhotographyOptions? = null

    override fun build(): GetMultiPhotographyOptionsResp = GetMultiPhotographyOptionsResp(option_types,
        value_, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetMultiPhotographyOptionsResp> = object : ProtoAdapter<GetMultiPhotographyOptionsResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetMultiPhotographyOptionsResp::class, 
      "type.googleapis.com/insta360.messages.GetMultiPhotographyOptionsResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/get_multi_photography_options.proto"
    ) {
      override fun encodedSize(value: GetMultiPhotographyOptionsResp): Int {
        var size = value.unknownFields.size
        // An empty option_types adds nothing; value_ is sized only when present, and its size
        // includes the tag and length prefix around the nested bytes.
        size += MultiPhotographyOptionsType.ADAPTER.asRepeated().encodedSizeWithTag(1,
            value.option_types)
        if (value.value_ != null) size += MultiPhotographyOptions.ADAPTER.encodedSizeWithTag(2,
            value.value_)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetMultiPhotographyOptionsResp) {
        MultiPhotographyOptionsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
        if (value.value_ != null) MultiPhotographyOptions.ADAPTER.encodeWithTag(writer, 2,
            value.value_)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetMultiPhotographyOptionsResp) {
        // The reverse writer fills output from the end, so unknown fields come first and tag 1
        // last to reproduce the forward order.
        writer.writeBytes(value.unknownFields)
        if (value.value_ != null) MultiPhotographyOptions.ADAPTER.encodeWithTag(writer, 2,
            value.value_)
        MultiPhotographyOptionsType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
      }

      override fun decode(reader: ProtoReader): GetMultiPhotographyOptionsResp {
        val option_types = mutableListOf<MultiPhotographyOptionsType>()
        var value_: MultiPhotographyOptions? = null
        val token = reader.beginMessage()
        while (true) {
          // -1 marks the end of the message
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> try {
              // Numbers not found in MultiPhotographyOptionsType are kept as VARINT unknown fields
              // under tag 1 instead of being dropped.
              MultiPhotographyOptionsType.ADAPTER.tryDecode(reader, option_types)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A second tag 2 replaces the earlier value_ rather than merging with it.
            2 -> value_ = MultiPhotographyOptions.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return GetMultiPhotographyOptionsResp(
          option_types = option_types,
          value_ = value_,
          unknownFields = unknownFields
        )
      }

      override fun redact(value: GetMultiPhotographyOptionsResp): GetMultiPhotographyOptionsResp = value.copy(
        value_ = value.value_?.let(MultiPhotographyOptions.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
