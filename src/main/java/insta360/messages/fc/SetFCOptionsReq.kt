/*
 * Models a request holding a repeated FCOptionType enum list under tag 1, an optional nested
 * FCOptions message under tag 2, and unknown fields. The constructor stores its own unmodifiable
 * copy of the list, and the Builder and copy() produce new instances. The ADAPTER sizes, encodes,
 * decodes and redacts by delegating to the FCOptionType and FCOptions adapters. Enum numbers that
 * FCOptionType does not know are kept as unknown varint fields instead of failing the decode, so
 * they survive re-encoding.
 */
package insta360.messages.fc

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

class SetFCOptionsReq(
  option_types: List<FCOptionType> = emptyList(),
  @field:WireField(
      tag = 2,
      adapter = "insta360.messages.fc.FCOptions#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      declaredName = "value",
      schemaIndex = 1,
  )
  @JvmField
  val value_: FCOptions? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetFCOptionsReq, SetFCOptionsReq.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
      tag = 1,
      adapter = "insta360.messages.fc.FCOptionType#ADAPTER",
      label = WireField.Label.REPEATED,
      jsonName = "optionTypes",
      schemaIndex = 0,
  )
  @JvmField
  val option_types: List<FCOptionType> = immutableCopyOf("option_types", option_types)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.option_types = option_types
    builder.value_ = value_
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetFCOptionsReq) return false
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
      result = result * 37 + (value_?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list and a null value_ are omitted, so a default request prints as
    // SetFCOptionsReq{}.
    if (option_types.isNotEmpty()) result += "option_types=$option_types"
    if (value_ != null) result += "value_=$value_"
    return result.joinToString(prefix = "SetFCOptionsReq{", separator = ", ", postfix = "}")
  }

  fun copy(
    option_types: List<FCOptionType> = this.option_types,
    value_: FCOptions? = this.value_,
    unknownFields: ByteString = this.unknownFields
  ): SetFCOptionsReq = SetFCOptionsReq(	      option_types, 
	      value_, 
	      unknownFields)

  class Builder : Message.Builder<SetFCOptionsReq, Builder>() {
    @JvmField
    var option_types: List<FCOptionType> = emptyList()

    @JvmField
    var value_: FCOptions? = null

    override fun build(): SetFCOptionsReq = SetFCOptionsReq(option_types, value_, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetFCOptionsReq> = object : ProtoAdapter<SetFCOptionsReq>(
        FieldEncoding.LENGTH_DELIMITED, SetFCOptionsReq::class, "type.googleapis.com/insta360.messages.fc.SetFCOptionsReq", Syntax.PROTO_3,
        null, "commands/flight_manager.proto") {
	override fun encodedSize(`value`: SetFCOptionsReq): Int {
        var size = value.unknownFields.size
		// The repeated adapter sums each element's tag-plus-value size under tag 1, so an empty
		// list adds 0; value_ is counted only when it is non-null.
		size += FCOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
		if (value.value_ != null) size += FCOptions.ADAPTER.encodedSizeWithTag(2, value.value_)
		
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: SetFCOptionsReq) {
        writer.writeBytes(value.unknownFields)
		// The fields are written in reverse tag order because the reverse writer prepends; the
		// resulting bytes match the forward encode.
		if (value.value_ != null) FCOptions.ADAPTER.encodeWithTag(writer, 2, value.value_)
				FCOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
		
      }

      override fun encode(writer: ProtoWriter, `value`: SetFCOptionsReq) {
		FCOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
				if (value.value_ != null) FCOptions.ADAPTER.encodeWithTag(writer, 2, value.value_)
		
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SetFCOptionsReq {
        var option_types: MutableList<FCOptionType> = mutableListOf()
		var value_: FCOptions? = null
		val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // tryDecode appends a recognised enum value to option_types. For an unrecognised
            // number, the exception carries that number, and it is stored as an unknown varint
            // under tag 1 so that re-encoding keeps it, though it never appears in the list.
            1 -> try { FCOptionType.ADAPTER.tryDecode(reader, option_types) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
						// A second tag 2 replaces the earlier FCOptions rather than merging with
						// it.
						2 -> value_ = FCOptions.ADAPTER.decode(reader)
						else -> reader.readUnknownField(tag)
          }
        }
        return SetFCOptionsReq(	    option_types, 
	    value_, 
	    unknownFields)
      }

      // The nested options are redacted by FCOptions.ADAPTER as well. option_types is kept
      // unchanged, and the unknown bytes are removed, including any stored unknown enum numbers.
      override fun redact(`value`: SetFCOptionsReq): SetFCOptionsReq = value.copy(
        value_ = value.value_?.let(FCOptions.ADAPTER::redact),
		unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
