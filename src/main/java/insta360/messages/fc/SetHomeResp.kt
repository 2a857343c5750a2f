/*
 * Holds an immutable proto3 reply made of a timestamp and a signed status, and converts it to and
 * from protobuf bytes through ADAPTER. Zero values are never written. encodedSize, both encode
 * methods and decode must agree on field numbers 1 and 2 and on those zero checks. Tags decode
 * does not know are kept as unknownFields and re-emitted on encode. They also take part in equals
 * and hashCode.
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
 * Because of OMIT_IDENTITY, a status of 0 is not written at all, so on decode it is
 * indistinguishable from a reply that carried no status.
 */
class SetHomeResp(
	@WireField(
		tag = 1,
		adapter = "com.squareup.wire.ProtoAdapter#UINT64",
		label = WireField.Label.OMIT_IDENTITY,
		jsonName = "timestampUs",
		schemaIndex = 0
	)
	@JvmField
	val timestamp_us: Long = 0L,

	@WireField(
		tag = 2,
		adapter = "com.squareup.wire.ProtoAdapter#INT32",
		label = WireField.Label.OMIT_IDENTITY,
		schemaIndex = 1
	)
	@JvmField
	val status: Int = 0,
	unknownFields: ByteString = ByteString.EMPTY
) : Message<SetHomeResp, SetHomeResp.Builder>(ADAPTER, unknownFields) {
	/**
	 * Carries both fields and the unknown bytes into the builder, so build reproduces an equal
	 * message until something is changed.
	 */
	override fun newBuilder(): Builder {
		val builder = Builder()
		builder.timestampUs = timestamp_us
		builder.status = status
		builder.addUnknownFields(unknownFields)
		return builder
	}

	/**
	 * Unknown bytes are compared as well, so messages that differ only in retained unknown fields
	 * are not equal.
	 */
	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is SetHomeResp) return false
		if (unknownFields != other.unknownFields) return false
		if (timestamp_us != other.timestamp_us) return false
		if (status != other.status) return false
		return true
	}

	/**
	 * The hash is cached in the base class, with 0 meaning not yet computed. The unknown-field
	 * hash is multiplied by 37 and the timestamp's hash added, then the result is multiplied by 37
	 * again and the status hash added.
	 */
	override fun hashCode(): Int {
		var result = super.hashCode
		if (result == 0) {
			result = unknownFields.hashCode()
			result = result * 37 + timestamp_us.hashCode()
			result = result * 37 + status.hashCode()
			super.hashCode = result
		}
		return result
	}

	override fun toString(): String {
		val result = mutableListOf<String>()
		result += "timestamp_us=$timestamp_us"
		result += "status=$status"
		return result.joinToString(prefix = "SetHomeResp{", separator = ", ", postfix = "}")
	}

	fun copy(
		timestamp_us: Long = this.timestamp_us,
		status: Int = this.status,
		unknownFields: ByteString = this.unknownFields
	): SetHomeResp = SetHomeResp(timestamp_us, status, unknownFields)

	class Builder : Message.Builder<SetHomeResp, Builder>() {
		@JvmField
		var timestampUs: Long = 0L

		@JvmField
		var status: Int = 0

		override fun build(): SetHomeResp = SetHomeResp(timestampUs, status, buildUnknownFields())
	}

	companion object {
		private const val serialVersionUID: Long = 0L

		@JvmField
		val ADAPTER: ProtoAdapter<SetHomeResp> = object : ProtoAdapter<SetHomeResp>(
			FieldEncoding.LENGTH_DELIMITED,
			SetHomeResp::class,
			"type.googleapis.com/insta360.messages.fc.SetHomeResp",
			Syntax.PROTO_3,
			null,
			"commands/flight_manager.proto"
		) {
			// Example: timestamp_us = 1 with status = -2 gives 2 bytes for tag 1 and 11 bytes for
			// tag 2, because a negative INT32 becomes a 10-byte varint. The total is 13 plus any
			// unknown bytes.
			override fun encodedSize(resp: SetHomeResp): Int {
				var size = resp.unknownFields.size
				if (resp.timestamp_us != 0L) size += UINT64.encodedSizeWithTag(1, resp.timestamp_us)
				if (resp.status != 0) size += INT32.encodedSizeWithTag(2, resp.status)
				return size
			}

			override fun encode(writer: ProtoWriter, resp: SetHomeResp) {
				if (resp.timestamp_us != 0L) UINT64.encodeWithTag(writer, 1, resp.timestamp_us)
				if (resp.status != 0) INT32.encodeWithTag(writer, 2, resp.status)
				writer.writeBytes(resp.unknownFields)
			}

			// The reverse writer fills its buffer from the end, so fields go in descending tag order.
			override fun encode(writer: ReverseProtoWriter, resp: SetHomeResp) {
				// Written first here so that the unknown bytes end up last in the output, the same
				// position the forward encoder gives them.
				writer.writeBytes(resp.unknownFields)
				if (resp.status != 0) INT32.encodeWithTag(writer, 2, resp.status)
				if (resp.timestamp_us != 0L) UINT64.encodeWithTag(writer, 1, resp.timestamp_us)
			}

			// Missing fields stay 0, a repeated tag keeps its last value, and unrecognised tags
			// are buffered and attached to the result.
			override fun decode(reader: ProtoReader): SetHomeResp {
				var timestamp_us = 0L
				var status = 0
				val token = reader.beginMessage()
				while (true) {
					when (val tag = reader.nextTag()) {
						-1 -> break
						1 -> timestamp_us = UINT64.decode(reader)
						2 -> status = INT32.decode(reader)
						else -> reader.readUnknownField(tag)
					}
				}
				return SetHomeResp(timestamp_us, status, reader.endMessageAndGetUnknownFields(token))
			}

			// Neither field is marked for redaction, so only the unknown bytes are cleared.
			override fun redact(resp: SetHomeResp) = resp.copy(unknownFields = ByteString.EMPTY)
		}
	}
}
