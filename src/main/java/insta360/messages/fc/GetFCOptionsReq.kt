/*
 * Holds a request message made of a single repeated field, tag 1, that lists FCOptionType enum
 * values, and encodes and decodes it through the companion ADAPTER. The constructor stores an
 * immutable copy of the given list, so later changes to the caller's list do not reach the
 * message. When decoding, recognised enum numbers are added to the list in the order they arrive.
 * Unrecognised numbers go into unknownFields instead, so they are absent from option_types but are
 * still written on re-encode.
 */
package insta360.messages.fc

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
 * The constructor parameter has the same name as the property. The property below is set from an
 * immutableCopyOf that parameter.
 */
class GetFCOptionsReq(
	option_types: List<FCOptionType> = emptyList(),
	unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetFCOptionsReq, GetFCOptionsReq.Builder>(ADAPTER, unknownFields) {
	@field:WireField(adapter = "insta360.messages.fc.FCOptionType#ADAPTER", jsonName = "optionTypes", label = WireField.Label.REPEATED, schemaIndex = 0, tag = 1)
	@JvmField
	val option_types: List<FCOptionType> = immutableCopyOf("option_types", option_types)

	fun copy(
		optionTypes: List<FCOptionType> = option_types,
		unknownFields: ByteString = this.unknownFields,
	): GetFCOptionsReq = GetFCOptionsReq(
		optionTypes,
		unknownFields,
	)

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is GetFCOptionsReq) return false
		if (unknownFields != other.unknownFields) return false
		// List equality compares elements in order, so the same options in a different order make
		// the messages unequal.
		if (option_types != other.option_types) return false
		return true
	}

	override fun hashCode(): Int {
		var result = hashCode
		if (result == 0) {
			result = unknownFields.hashCode()
			// The cached hash follows the same 0-means-not-computed rule as other messages, and
			// the list's hash depends on element order.
			result = result * 37 + option_types.hashCode()
			hashCode = result
		}
		return result
	}

	override fun newBuilder(): Builder {
		val builder = Builder()
		builder.optionTypes = option_types
		builder.addUnknownFields(unknownFields)
		return builder
	}

	override fun toString(): String {
		val result = mutableListOf<String>()
		// An empty list is left out, so an empty request prints as GetFCOptionsReq{}.
		if (option_types.isNotEmpty()) result.add("option_types=$option_types")
		return result.joinToString(", ", "GetFCOptionsReq{", "}")
	}

	class Builder : Message.Builder<GetFCOptionsReq, Builder>() {
		/**
		 * Starts empty. build() sends the list through the constructor, which copies it, so
		 * changing the builder afterwards does not affect messages already built.
		 */
		@JvmField var optionTypes: List<FCOptionType> = emptyList()

		override fun build(): GetFCOptionsReq = GetFCOptionsReq(
			optionTypes,
			buildUnknownFields(),
		)
	}

	companion object {
		private const val serialVersionUID: Long = 0L

		@JvmField val ADAPTER: ProtoAdapter<GetFCOptionsReq> = object : ProtoAdapter<GetFCOptionsReq>(
			FieldEncoding.LENGTH_DELIMITED,
			GetFCOptionsReq::class,
			"type.googleapis.com/insta360.messages.fc.GetFCOptionsReq",
			Syntax.PROTO_3,
			null,
			"commands/flight_manager.proto",
		) {
			override fun encodedSize(value: GetFCOptionsReq): Int {
				var size = value.unknownFields.size
				// asRepeated gives each element its own tag, and an empty list adds 0. For
				// example, two options whose numbers are below 128 add 2 bytes each, 4 in all.
				size += FCOptionType.ADAPTER.asRepeated().encodedSizeWithTag(1, value.option_types)
				return size
			}

			override fun encode(writer: ProtoWriter, value: GetFCOptionsReq) {
				FCOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
				writer.writeBytes(value.unknownFields)
			}

			override fun encode(writer: ReverseProtoWriter, value: GetFCOptionsReq) {
				writer.writeBytes(value.unknownFields)
				FCOptionType.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.option_types)
			}

			override fun decode(reader: ProtoReader): GetFCOptionsReq {
				// A mutable list that gathers decoded values. It is copied when passed to the
				// constructor.
				val optionTypes = mutableListOf<FCOptionType>()
				val token = reader.beginMessage()
				while (true) {
					val tag = reader.nextTag()
					if (tag == -1) break
					when (tag) {
						1 -> try {
							// Adds each decoded enum value to optionTypes.
							FCOptionType.ADAPTER.tryDecode(reader, optionTypes)
						} catch (e: ProtoAdapter.EnumConstantNotFoundException) {
							// Unknown enum values are kept as unknown varint fields.
							reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
						}
						else -> reader.readUnknownField(tag)
					}
				}
				val unknownFields = reader.endMessageAndGetUnknownFields(token)
				return GetFCOptionsReq(
					option_types = optionTypes,
					unknownFields = unknownFields,
				)
			}

			// Only unknown fields are dropped. This also removes any unrecognised enum numbers
			// that decoding moved into them, while option_types is kept.
			override fun redact(value: GetFCOptionsReq): GetFCOptionsReq = value.copy(
				unknownFields = ByteString.EMPTY,
			)
		}
	}
}
