/*
 * Holds one OTA upgrade status report as an immutable proto3 message and converts it to and from
 * protobuf bytes through the companion ADAPTER. Each of the seven fields defaults to its first
 * enum constant or zero, and the adapter omits any field equal to that default, so a message with
 * all defaults encodes to only its unknown fields. Decoding starts from the same defaults, so an
 * omitted field and a default field cannot be told apart. Builder, copy and newBuilder carry every
 * field plus the unknown-field bytes, so values survive a round trip through any of them.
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
import okio.ByteString

/**
 * Field tags 1 to 7 fix the wire format, and changing a tag or a default alters what existing
 * bytes decode to. The UINT64 fields are held in a signed Long, so an encoded value above
 * Long.MAX_VALUE reads back as negative.
 */
class OtaUpgradeStat(

	@field:WireField(adapter = "insta360.messages.fc.OtaStatusCode#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1, jsonName = "otaStatusCode")
	@JvmField
	val ota_status_code: OtaStatusCode = OtaStatusCode.OTA_STATUS_UNKNOWN,

	@field:WireField(adapter = "insta360.messages.fc.OtaComponentStatusCode#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2, jsonName = "componentStatusCode")
	@JvmField
	val component_status_code: OtaComponentStatusCode = OtaComponentStatusCode.OTA_COMPONENT_STATUS_START,

	@field:WireField(adapter = "insta360.messages.fc.OtaComponentType#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3, jsonName = "componentType")
	@JvmField
	val component_type: OtaComponentType = OtaComponentType.OTA_COMPONENT_TYPE_CAMERA,

	@field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4, jsonName = "curTransferSize")
	@JvmField
	val cur_transfer_size: Long = 0L,

	@field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4, tag = 5, jsonName = "totalTransferSize")
	@JvmField
	val total_transfer_size: Long = 0L,

	@field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 5, tag = 6)
	@JvmField
	val progress: Long = 0L,

	@field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 6, tag = 7, jsonName = "otaStatusSubCode")
	@JvmField
	val ota_status_sub_code: Int = 0,
	unknownFields: ByteString = ByteString.EMPTY
) : Message<OtaUpgradeStat, OtaUpgradeStat.Builder>(ADAPTER, unknownFields) {

	// Each parameter defaults to the current value, so copy(progress = 50L) changes only progress
	// and keeps the unknown fields.
	fun copy(ota_status_code: OtaStatusCode = this.ota_status_code, component_status_code: OtaComponentStatusCode = this.component_status_code, component_type: OtaComponentType = this.component_type, cur_transfer_size: Long = this.cur_transfer_size, total_transfer_size: Long = this.total_transfer_size, progress: Long = this.progress, ota_status_sub_code: Int = this.ota_status_sub_code, unknownFields: ByteString = this.unknownFields): OtaUpgradeStat = OtaUpgradeStat(ota_status_code, component_status_code, component_type, cur_transfer_size, total_transfer_size, progress, ota_status_sub_code, unknownFields)

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is OtaUpgradeStat) return false
		// Unknown fields are compared first. Two messages with equal known fields but different
		// unrecognized bytes, such as an unmatched enum number kept during decode, are not equal.
		if (unknownFields != other.unknownFields) return false
		if (ota_status_code != other.ota_status_code) return false
		if (component_status_code != other.component_status_code) return false
		if (component_type != other.component_type) return false
		if (cur_transfer_size != other.cur_transfer_size) return false
		if (total_transfer_size != other.total_transfer_size) return false
		if (progress != other.progress) return false
		if (ota_status_sub_code != other.ota_status_sub_code) return false
		return true
	}

	override fun hashCode(): Int {
		// The result is cached in the inherited hashCode field, where 0 means not yet computed, so
		// a combined value that happens to be 0 is recomputed on every call. Each step multiplies
		// by 37 and adds the next field's hash, starting from the unknown fields.
		var result = hashCode
		if (result == 0) {
			result = unknownFields.hashCode()
			result = result * 37 + ota_status_code.hashCode()
			result = result * 37 + component_status_code.hashCode()
			result = result * 37 + component_type.hashCode()
			result = result * 37 + cur_transfer_size.hashCode()
			result = result * 37 + total_transfer_size.hashCode()
			result = result * 37 + progress.hashCode()
			result = result * 37 + ota_status_sub_code.hashCode()
			hashCode = result
		}
		return result
	}

	// A builder that is left unchanged builds a message equal to this one.
	override fun newBuilder(): Builder {
		val builder = Builder()
		builder.ota_status_code = ota_status_code
		builder.component_status_code = component_status_code
		builder.component_type = component_type
		builder.cur_transfer_size = cur_transfer_size
		builder.total_transfer_size = total_transfer_size
		builder.progress = progress
		builder.ota_status_sub_code = ota_status_sub_code
		builder.addUnknownFields(unknownFields)
		return builder
	}

	// Unlike the encoder, this prints every field even when it holds its default, so the output
	// always has seven entries.
	override fun toString(): String {
		val result = mutableListOf<String>()
		result += "ota_status_code=$ota_status_code"
		result += "component_status_code=$component_status_code"
		result += "component_type=$component_type"
		result += "cur_transfer_size=$cur_transfer_size"
		result += "total_transfer_size=$total_transfer_size"
		result += "progress=$progress"
		result += "ota_status_sub_code=$ota_status_sub_code"
		return result.joinToString(prefix = "OtaUpgradeStat{", separator = ", ", postfix = "}")
	}

	class Builder : Message.Builder<OtaUpgradeStat, Builder>() {
		/**
		 * These defaults match the constructor's, so Builder().build() equals OtaUpgradeStat().
		 */
		@JvmField var ota_status_code: OtaStatusCode = OtaStatusCode.OTA_STATUS_UNKNOWN
		@JvmField var component_status_code: OtaComponentStatusCode = OtaComponentStatusCode.OTA_COMPONENT_STATUS_START
		@JvmField var component_type: OtaComponentType = OtaComponentType.OTA_COMPONENT_TYPE_CAMERA
		@JvmField var cur_transfer_size: Long = 0L
		@JvmField var total_transfer_size: Long = 0L
		@JvmField var progress: Long = 0L
		@JvmField var ota_status_sub_code: Int = 0

		/**
		 * buildUnknownFields() returns whatever was passed to addUnknownFields, which is how
		 * newBuilder carries them over.
		 */
		override fun build(): OtaUpgradeStat = OtaUpgradeStat(ota_status_code, component_status_code, component_type, cur_transfer_size, total_transfer_size, progress, ota_status_sub_code, buildUnknownFields())
	}

	companion object {
		/**
		 * Both encode methods and encodedSize must skip exactly the same default-valued fields, or
		 * the precomputed size will not match the bytes written.
		 */
		@JvmField val ADAPTER: ProtoAdapter<OtaUpgradeStat> = object : ProtoAdapter<OtaUpgradeStat>(FieldEncoding.LENGTH_DELIMITED, OtaUpgradeStat::class, "type.googleapis.com/insta360.messages.fc.OtaUpgradeStat", Syntax.PROTO_3, null, "ota.proto") {
			// Each non-default field adds its tag size and value size. For example, progress = 50
			// with everything else at default gives 1 tag byte plus 1 varint byte, 2 bytes, plus
			// the unknown fields.
			override fun encodedSize(value: OtaUpgradeStat) = value.unknownFields.size +
				(if (value.ota_status_code != OtaStatusCode.OTA_STATUS_UNKNOWN) OtaStatusCode.ADAPTER.encodedSizeWithTag(1, value.ota_status_code) else 0) +
				(if (value.component_status_code != OtaComponentStatusCode.OTA_COMPONENT_STATUS_START) OtaComponentStatusCode.ADAPTER.encodedSizeWithTag(2, value.component_status_code) else 0) +
				(if (value.component_type != OtaComponentType.OTA_COMPONENT_TYPE_CAMERA) OtaComponentType.ADAPTER.encodedSizeWithTag(3, value.component_type) else 0) +
				(if (value.cur_transfer_size != 0L) ProtoAdapter.UINT64.encodedSizeWithTag(4, value.cur_transfer_size) else 0) +
				(if (value.total_transfer_size != 0L) ProtoAdapter.UINT64.encodedSizeWithTag(5, value.total_transfer_size) else 0) +
				(if (value.progress != 0L) ProtoAdapter.UINT64.encodedSizeWithTag(6, value.progress) else 0) +
				(if (value.ota_status_sub_code != 0) ProtoAdapter.INT32.encodedSizeWithTag(7, value.ota_status_sub_code) else 0)

			override fun encode(writer: ReverseProtoWriter, value: OtaUpgradeStat) {
				// Reverse writer: unknown fields first, then fields from the last tag to the first.
				writer.writeBytes(value.unknownFields)
				// Writing back to front leaves the finished bytes in order from tag 1 up to tag 7,
				// followed by the unknown fields, which is the same order the forward encoder
				// below produces.
				if (value.ota_status_sub_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.ota_status_sub_code)
				if (value.progress != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 6, value.progress)
				if (value.total_transfer_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.total_transfer_size)
				if (value.cur_transfer_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4, value.cur_transfer_size)
				if (value.component_type != OtaComponentType.OTA_COMPONENT_TYPE_CAMERA) OtaComponentType.ADAPTER.encodeWithTag(writer, 3, value.component_type)
				if (value.component_status_code != OtaComponentStatusCode.OTA_COMPONENT_STATUS_START) OtaComponentStatusCode.ADAPTER.encodeWithTag(writer, 2, value.component_status_code)
				if (value.ota_status_code != OtaStatusCode.OTA_STATUS_UNKNOWN) OtaStatusCode.ADAPTER.encodeWithTag(writer, 1, value.ota_status_code)
			}

			// Writes tags in ascending order and appends the unknown fields last. A default-valued
			// field writes nothing.
			override fun encode(writer: ProtoWriter, value: OtaUpgradeStat) {
				if (value.ota_status_code != OtaStatusCode.OTA_STATUS_UNKNOWN) OtaStatusCode.ADAPTER.encodeWithTag(writer, 1, value.ota_status_code)
				if (value.component_status_code != OtaComponentStatusCode.OTA_COMPONENT_STATUS_START) OtaComponentStatusCode.ADAPTER.encodeWithTag(writer, 2, value.component_status_code)
				if (value.component_type != OtaComponentType.OTA_COMPONENT_TYPE_CAMERA) OtaComponentType.ADAPTER.encodeWithTag(writer, 3, value.component_type)
				if (value.cur_transfer_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 4, value.cur_transfer_size)
				if (value.total_transfer_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5, value.total_transfer_size)
				if (value.progress != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 6, value.progress)
				if (value.ota_status_sub_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.ota_status_sub_code)
				writer.writeBytes(value.unknownFields)
			}

			override fun decode(reader: ProtoReader): OtaUpgradeStat {
				// These locals start at the same defaults the encoder omits, so a missing tag
				// decodes to its default.
				var ota_status_code: OtaStatusCode = OtaStatusCode.OTA_STATUS_UNKNOWN
				var component_status_code: OtaComponentStatusCode = OtaComponentStatusCode.OTA_COMPONENT_STATUS_START
				var component_type: OtaComponentType = OtaComponentType.OTA_COMPONENT_TYPE_CAMERA
				var cur_transfer_size: Long = 0L
				var total_transfer_size: Long = 0L
				var progress: Long = 0L
				var ota_status_sub_code: Int = 0
				// The token from beginMessage must be passed to endMessageAndGetUnknownFields to
				// collect the unknown fields gathered in between.
				val token = reader.beginMessage()
				while (true) {
					val tag = reader.nextTag()
					if (tag == -1) break
					try {
						// If a tag appears more than once, the last value read wins. Tags outside
						// 1 to 7 are kept as unknown fields rather than dropped.
						when (tag) {
							// An enum number with no matching constant throws
							// EnumConstantNotFoundException. The catch below stores the raw number
							// as a varint unknown field and leaves the enum at its prior value, so
							// re-encoding still emits that number.
							1 -> ota_status_code = OtaStatusCode.ADAPTER.decode(reader)
							2 -> component_status_code = OtaComponentStatusCode.ADAPTER.decode(reader)
							3 -> component_type = OtaComponentType.ADAPTER.decode(reader)
							4 -> cur_transfer_size = ProtoAdapter.UINT64.decode(reader)
							5 -> total_transfer_size = ProtoAdapter.UINT64.decode(reader)
							6 -> progress = ProtoAdapter.UINT64.decode(reader)
							7 -> ota_status_sub_code = ProtoAdapter.INT32.decode(reader)
							else -> reader.readUnknownField(tag)
						}
					} catch (e: ProtoAdapter.EnumConstantNotFoundException) {
						// Unrecognized enum values are kept as unknown fields.
						reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
					}
				}
				return OtaUpgradeStat(ota_status_code, component_status_code, component_type, cur_transfer_size, total_transfer_size, progress, ota_status_sub_code, reader.endMessageAndGetUnknownFields(token))
			}

			// No field is marked redacted, so redaction drops only the unknown fields and keeps
			// all seven values.
			override fun redact(value: OtaUpgradeStat): OtaUpgradeStat = value.copy(unknownFields = ByteString.EMPTY)
		}

		private const val serialVersionUID: Long = 0L
	}
}
