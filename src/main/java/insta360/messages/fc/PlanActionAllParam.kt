/*
 * Holds a proto3 message whose only field is an ordered list of strings under tag 1, with a
 * companion ADAPTER that encodes, decodes and redacts it. Builder and copy pass the list and
 * unknown bytes back through the constructor. The adapter writes one record per element, so an
 * empty list encodes to nothing but the unknown fields.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

class PlanActionAllParam(
	all_custom_lines: List<String> = emptyList(),
	unknownFields: ByteString = ByteString.EMPTY
) : Message<PlanActionAllParam, PlanActionAllParam.Builder>(ADAPTER, unknownFields) {

	@field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.REPEATED, schemaIndex = 0, tag = 1, jsonName = "allCustomLines")
	@JvmField
	val all_custom_lines: List<String> = immutableCopyOf("all_custom_lines", all_custom_lines)

	fun copy(all_custom_lines: List<String> = this.all_custom_lines, unknownFields: ByteString = this.unknownFields): PlanActionAllParam = PlanActionAllParam(all_custom_lines, unknownFields)

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is PlanActionAllParam) return false
		if (unknownFields != other.unknownFields) return false
		// List equality compares elements in order, so the same strings in a different order make
		// the messages unequal.
		if (all_custom_lines != other.all_custom_lines) return false
		return true
	}

	override fun hashCode(): Int {
		var result = hashCode
		if (result == 0) {
			result = unknownFields.hashCode()
			result = result * 37 + all_custom_lines.hashCode()
			hashCode = result
		}
		return result
	}

	override fun newBuilder(): Builder {
		val builder = Builder()
		// The builder receives the message's read-only list, and build() sends it back through the
		// constructor.
		builder.all_custom_lines = all_custom_lines
		builder.addUnknownFields(unknownFields)
		return builder
	}

	override fun toString(): String {
		val result = mutableListOf<String>()
		// An empty list is left out, so a default message prints as PlanActionAllParam{}.
		if (all_custom_lines.isNotEmpty()) result += "all_custom_lines=${sanitize(all_custom_lines)}"
		return result.joinToString(prefix = "PlanActionAllParam{", separator = ", ", postfix = "}")
	}

	class Builder : Message.Builder<PlanActionAllParam, Builder>() {
		@JvmField var all_custom_lines: List<String> = emptyList()

		override fun build(): PlanActionAllParam = PlanActionAllParam(all_custom_lines, buildUnknownFields())
	}

	companion object {
		@JvmField val ADAPTER: ProtoAdapter<PlanActionAllParam> = object : ProtoAdapter<PlanActionAllParam>(FieldEncoding.LENGTH_DELIMITED, PlanActionAllParam::class, "type.googleapis.com/insta360.messages.fc.PlanActionAllParam", Syntax.PROTO_3, null, "commands/flight_manager.proto") {
			// Strings are not packed, so each element costs its own tag. For example, ["ab"] takes
			// 1 tag byte, 1 length byte and 2 content bytes, 4 bytes in all.
			override fun encodedSize(value: PlanActionAllParam) = value.unknownFields.size +
				ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.all_custom_lines)

			override fun encode(writer: ReverseProtoWriter, value: PlanActionAllParam) {
				// Reverse writer: unknown fields go first.
				writer.writeBytes(value.unknownFields)
				// The list is written after the unknown fields so that the reversed output matches
				// the forward encoder below, with the list first and the unknown fields last.
				ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.all_custom_lines)
			}

			override fun encode(writer: ProtoWriter, value: PlanActionAllParam) {
				ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.all_custom_lines)
				writer.writeBytes(value.unknownFields)
			}

			override fun decode(reader: ProtoReader): PlanActionAllParam {
				val all_custom_lines = mutableListOf<String>()
				val token = reader.beginMessage()
				while (true) {
					val tag = reader.nextTag()
					if (tag == -1) break
					when (tag) {
						// Each tag-1 record appends one string, so repeated records rebuild the
						// list in wire order.
						1 -> all_custom_lines += ProtoAdapter.STRING.decode(reader)
						else -> reader.readUnknownField(tag)
					}
				}
				return PlanActionAllParam(all_custom_lines, reader.endMessageAndGetUnknownFields(token))
			}

			// Only the unknown fields are dropped, and the strings are kept.
			override fun redact(value: PlanActionAllParam): PlanActionAllParam = value.copy(unknownFields = ByteString.EMPTY)
		}

		private const val serialVersionUID: Long = 0L
	}
}
