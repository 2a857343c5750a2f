/*
 * Holds a response message of five fields and turns it into protobuf bytes and back through the
 * companion ADAPTER. The fields are a 64-bit timestamp, an int status, two byte payloads and a
 * 32-bit value. When encoding, any field equal to 0 or ByteString.EMPTY is skipped, and decoding
 * restores skipped fields as those same defaults, so a default value and a missing field cannot be
 * told apart. Tags the decoder does not recognise are kept as unknownFields and written again
 * after the known fields, so a decode then encode keeps them. copy and Builder make changed
 * instances, and equality and hashing take unknownFields into account.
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
 * The tag numbers in each WireField must match the ones ADAPTER uses when encoding and decoding.
 * The unsigned UINT64 and UINT32 wire values are held in signed Long and Int, so values above the
 * signed maximum show up as negative numbers in Kotlin.
 */
class GetAgnssPackageResp(
	@field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64", jsonName = "timestampUs", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1) @JvmField val timestamp_us: Long = 0L,
	@field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2) @JvmField val status: Int = 0,
	@field:WireField(adapter = "com.squareup.wire.ProtoAdapter#BYTES", jsonName = "gnssUuidPackage", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3) @JvmField val gnss_uuid_package: ByteString = ByteString.EMPTY,
	@field:WireField(adapter = "com.squareup.wire.ProtoAdapter#BYTES", jsonName = "gnssVerPackage", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3, tag = 4) @JvmField val gnss_ver_package: ByteString = ByteString.EMPTY,
	@field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "gpsAlreadyValid", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4, tag = 5) @JvmField val gps_already_valid: Int = 0,
	unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetAgnssPackageResp, GetAgnssPackageResp.Builder>(ADAPTER, unknownFields) {
	/**
	 * Any argument left out keeps the current value, unknownFields included. The parameter names
	 * are camelCase while the properties are not, so named calls must use the camelCase forms.
	 */
	fun copy(
		timestampUs: Long = timestamp_us,
		status: Int = this.status,
		gnssUuidPackage: ByteString = gnss_uuid_package,
		gnssVerPackage: ByteString = gnss_ver_package,
		gpsAlreadyValid: Int = gps_already_valid,
		unknownFields: ByteString = this.unknownFields,
	): GetAgnssPackageResp = GetAgnssPackageResp(
		timestampUs,
		status,
		gnssUuidPackage,
		gnssVerPackage,
		gpsAlreadyValid,
		unknownFields,
	)

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is GetAgnssPackageResp) return false
		// Two messages with the same known fields but different kept unknown bytes are not equal.
		if (unknownFields != other.unknownFields) return false
		if (timestamp_us != other.timestamp_us) return false
		if (status != other.status) return false
		if (gnss_uuid_package != other.gnss_uuid_package) return false
		if (gnss_ver_package != other.gnss_ver_package) return false
		if (gps_already_valid != other.gps_already_valid) return false
		return true
	}

	override fun hashCode(): Int {
		// The result is cached in the inherited hashCode field, and 0 means not yet computed, so a
		// hash that really is 0 is worked out again on every call but stays correct. Each step
		// works as result*37 + next field hash.
		var result = hashCode
		if (result == 0) {
			result = unknownFields.hashCode()
			result = result * 37 + timestamp_us.hashCode()
			result = result * 37 + status.hashCode()
			result = result * 37 + gnss_uuid_package.hashCode()
			result = result * 37 + gnss_ver_package.hashCode()
			result = result * 37 + gps_already_valid.hashCode()
			hashCode = result
		}
		return result
	}

	/**
	 * Copies every field and the unknown bytes, so calling build() with no changes gives back an
	 * equal message.
	 */
	override fun newBuilder(): Builder {
		val builder = Builder()
		builder.timestampUs = timestamp_us
		builder.status = status
		builder.gnss_uuid_package = gnss_uuid_package
		builder.gnss_ver_package = gnss_ver_package
		builder.gps_already_valid = gps_already_valid
		builder.addUnknownFields(unknownFields)
		return builder
	}

	/**
	 * Prints every field, defaults included, and ByteString fields appear in okio's own text form.
	 */
	override fun toString(): String {
		val result = mutableListOf<String>()
		result.add("timestamp_us=$timestamp_us")
		result.add("status=$status")
		result.add("gnss_uuid_package=$gnss_uuid_package")
		result.add("gnss_ver_package=$gnss_ver_package")
		result.add("gps_already_valid=$gps_already_valid")
		return result.joinToString(", ", "GetAgnssPackageResp{", "}")
	}

	/**
	 * A mutable counterpart of the message. build() takes a snapshot of the current fields
	 * together with any unknown fields added so far.
	 */
	class Builder : Message.Builder<GetAgnssPackageResp, Builder>() {
		@JvmField var timestampUs: Long = 0L
		@JvmField var status: Int = 0
		@JvmField var gnss_uuid_package: ByteString = ByteString.EMPTY
		@JvmField var gnss_ver_package: ByteString = ByteString.EMPTY
		@JvmField var gps_already_valid: Int = 0

		override fun build(): GetAgnssPackageResp = GetAgnssPackageResp(
			timestampUs,
			status,
			gnss_uuid_package,
			gnss_ver_package,
			gps_already_valid,
			buildUnknownFields(),
		)
	}

	companion object {
		private const val serialVersionUID: Long = 0L

		/**
		 * Uses LENGTH_DELIMITED because the message is embedded as length-prefixed bytes. The type
		 * URL is the name used when the message is packed into an Any.
		 */
		@JvmField val ADAPTER: ProtoAdapter<GetAgnssPackageResp> = object : ProtoAdapter<GetAgnssPackageResp>(
			FieldEncoding.LENGTH_DELIMITED,
			GetAgnssPackageResp::class,
			"type.googleapis.com/insta360.messages.fc.GetAgnssPackageResp",
			Syntax.PROTO_3,
			null,
			"commands/flight_manager.proto",
		) {
			// The skip conditions must match encode exactly, or a length prefix worked out from
			// this size will disagree with the bytes written. For example, status=1 alone adds one
			// tag byte and one varint byte, so the size is 2.
			override fun encodedSize(value: GetAgnssPackageResp): Int {
				var size = value.unknownFields.size
				if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
				if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
				if (value.gnss_uuid_package != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(3, value.gnss_uuid_package)
				if (value.gnss_ver_package != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(4, value.gnss_ver_package)
				if (value.gps_already_valid != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(5, value.gps_already_valid)
				return size
			}

			override fun encode(writer: ProtoWriter, value: GetAgnssPackageResp) {
				// Writes tags in ascending order, and the unknown bytes go last.
				if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
				if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
				if (value.gnss_uuid_package != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.gnss_uuid_package)
				if (value.gnss_ver_package != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.gnss_ver_package)
				if (value.gps_already_valid != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.gps_already_valid)
				writer.writeBytes(value.unknownFields)
			}

			// The reverse writer takes unknown fields first, then fields from the last tag to the first.
			override fun encode(writer: ReverseProtoWriter, value: GetAgnssPackageResp) {
				// Writing unknown fields first puts them at the end of the final output, so the
				// bytes match the forward encoder.
				writer.writeBytes(value.unknownFields)
				if (value.gps_already_valid != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 5, value.gps_already_valid)
				if (value.gnss_ver_package != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.gnss_ver_package)
				if (value.gnss_uuid_package != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.gnss_uuid_package)
				if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
				if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
			}

			// Locals start at the proto3 defaults. If a tag appears more than once, the last value
			// read wins.
			override fun decode(reader: ProtoReader): GetAgnssPackageResp {
				var timestampUs = 0L
				var status = 0
				var gnssUuidPackage = ByteString.EMPTY
				var gnssVerPackage = ByteString.EMPTY
				var gpsAlreadyValid = 0
				val token = reader.beginMessage()
				while (true) {
					val tag = reader.nextTag()
					// A tag of -1 marks the end of this message's bytes.
					if (tag == -1) break
					when (tag) {
						1 -> timestampUs = ProtoAdapter.UINT64.decode(reader)
						2 -> status = ProtoAdapter.INT32.decode(reader)
						3 -> gnssUuidPackage = ProtoAdapter.BYTES.decode(reader)
						4 -> gnssVerPackage = ProtoAdapter.BYTES.decode(reader)
						5 -> gpsAlreadyValid = ProtoAdapter.UINT32.decode(reader)
						else -> reader.readUnknownField(tag)
					}
				}
				// Gathers the bytes of every tag that went to readUnknownField above.
				val unknownFields = reader.endMessageAndGetUnknownFields(token)
				return GetAgnssPackageResp(
					timestamp_us = timestampUs,
					status = status,
					gnss_uuid_package = gnssUuidPackage,
					gnss_ver_package = gnssVerPackage,
					gps_already_valid = gpsAlreadyValid,
					unknownFields = unknownFields,
				)
			}

			// Only unknown fields are dropped, so the timestamp, status and both byte payloads
			// stay in the redacted copy.
			override fun redact(value: GetAgnssPackageResp): GetAgnssPackageResp = value.copy(
				unknownFields = ByteString.EMPTY,
			)
		}
	}
}
