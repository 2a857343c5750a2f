/*
 * Holds a proto3 response that carries an upload outcome code and an error string, and converts it
 * to and from protobuf bytes through the Wire runtime. Instances come from the constructor, from
 * Builder, or from ADAPTER.decode. Encoding skips fields that still hold their default values.
 * Tags the decoder does not recognise are kept in unknownFields and written back out unchanged.
 * Messages are immutable; the hash is computed once and cached.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import okio.ByteString

/**
 * Defaults (UPLOAD_NONE, empty string, no unknown bytes) are the proto3 identity values, so a
 * message left at all defaults encodes to zero bytes.
 */
class SetCloudStorageUploadStatusResp(
	@field:WireField(
		tag = 1,
		adapter = "insta360.messages.SetCloudStorageUploadStatusResp${'$'}UploadResult#ADAPTER",
		label = WireField.Label.OMIT_IDENTITY,
		jsonName = "uploadResult",
		schemaIndex = 0,
	)
	@JvmField
	val upload_result: UploadResult = UploadResult.UPLOAD_NONE,
	errorcode: String = "",
	unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetCloudStorageUploadStatusResp, SetCloudStorageUploadStatusResp.Builder>(ADAPTER, unknownFields) {
	@field:WireField(
		tag = 2,
		adapter = "com.squareup.wire.ProtoAdapter#STRING",
		label = WireField.Label.OMIT_IDENTITY,
		schemaIndex = 1,
	)
	@JvmField
	val errorcode: String = errorcode

	/**
	 * Copies both fields and the unknown bytes, so building the returned builder unchanged yields
	 * a message equal to this one.
	 */
	override fun newBuilder(): Builder {
		val builder = Builder()
		builder.upload_result = upload_result
		builder.errorcode = errorcode
		builder.addUnknownFields(unknownFields)
		return builder
	}

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is SetCloudStorageUploadStatusResp) return false
		// Unknown fields take part in equality, so two messages that differ only in unrecognised
		// tags are not equal.
		if (unknownFields != other.unknownFields) return false
		if (upload_result != other.upload_result) return false
		if (errorcode != other.errorcode) return false
		return true
	}

	override fun hashCode(): Int {
		// The inherited hashCode field starts at 0 and means "not yet computed"; a message whose
		// real hash is 0 is recomputed on every call.
		var result = hashCode
		if (result == 0) {
			result = unknownFields.hashCode()
			result = result * 37 + upload_result.hashCode()
			result = result * 37 + errorcode.hashCode()
			hashCode = result
		}
		return result
	}

	override fun toString(): String = buildList {
		this += "upload_result=$upload_result"
		// sanitize escapes the free-form error text before it is placed in the output.
		this += """errorcode=${sanitize(errorcode)}"""
	}.joinToString(        prefix = "SetCloudStorageUploadStatusResp{",
		separator = ", ",
		postfix = "}",
	)

	/**
	 * Any argument left out keeps this message's value, including its unknown fields.
	 */
	fun copy(
		upload_result: UploadResult = this.upload_result,
		errorcode: String = this.errorcode,
		unknownFields: ByteString = this.unknownFields,
	): SetCloudStorageUploadStatusResp = SetCloudStorageUploadStatusResp(upload_result, errorcode, unknownFields)

	class Builder : Message.Builder<SetCloudStorageUploadStatusResp, Builder>() {
		@JvmField
		var upload_result: UploadResult = UploadResult.UPLOAD_NONE

		@JvmField
		var errorcode: String = ""

		fun upload_result(upload_result: UploadResult): Builder {
			this.upload_result = upload_result
			return this
		}

		fun errorcode(errorcode: String): Builder {
			this.errorcode = errorcode
			return this
		}

		// buildUnknownFields returns the bytes collected through addUnknownFields, such as those
		// copied in by newBuilder.
		override fun build(): SetCloudStorageUploadStatusResp = SetCloudStorageUploadStatusResp(upload_result, errorcode, buildUnknownFields())
	}

	companion object {
		/**
		 * Lets callers set builder fields in a lambda, e.g. build { errorcode = "x" }.
		 */
		inline fun build(body: Builder.() -> Unit): SetCloudStorageUploadStatusResp = Builder().apply(body).build()

		@JvmField
		val ADAPTER: ProtoAdapter<SetCloudStorageUploadStatusResp> = object :
			ProtoAdapter<SetCloudStorageUploadStatusResp>(
				FieldEncoding.LENGTH_DELIMITED,
				SetCloudStorageUploadStatusResp::class,
				"type.googleapis.com/insta360.messages.SetCloudStorageUploadStatusResp",
				Syntax.PROTO_3,
				null,
				"commands/set_cloud_storage_status.proto"
			) {
			override fun encodedSize(`value`: SetCloudStorageUploadStatusResp): Int {
				var size = value.unknownFields.size
				// Uses the same default checks as encode, so the size reported here matches the
				// bytes that encode writes.
				if (value.upload_result != UploadResult.UPLOAD_NONE) size += UploadResult.ADAPTER.encodedSizeWithTag(1, value.upload_result)
				if (value.errorcode != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.errorcode)
				return size
			}

			override fun encode(writer: ProtoWriter, `value`: SetCloudStorageUploadStatusResp) {
				if (value.upload_result != UploadResult.UPLOAD_NONE) UploadResult.ADAPTER.encodeWithTag(writer, 1, value.upload_result)
				if (value.errorcode != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.errorcode)
				writer.writeBytes(value.unknownFields)
			}

			// The reverse writer fills its buffer from the end, so fields are written
			// last-to-first; the finished bytes then read tag 1, tag 2, unknown fields, the same
			// order as the forward encoder.
			override fun encode(writer: ReverseProtoWriter, `value`: SetCloudStorageUploadStatusResp) {
				writer.writeBytes(value.unknownFields)
				if (value.errorcode != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.errorcode)
				if (value.upload_result != UploadResult.UPLOAD_NONE) UploadResult.ADAPTER.encodeWithTag(writer, 1, value.upload_result)
			}

			override fun decode(reader: ProtoReader): SetCloudStorageUploadStatusResp {
				var upload_result: UploadResult = UploadResult.UPLOAD_NONE
				var errorcode: String = ""
				val unknownFields = reader.forEachTag { tag ->
				when (tag) {
				// An enum number outside 0..8 (say 9) does not fail the decode: it is kept as a
				// varint under tag 1 in unknownFields, and upload_result stays UPLOAD_NONE, so
				// re-encoding still emits the 9.
				1 -> try {
				upload_result = UploadResult.ADAPTER.decode(reader)
				} catch (e: ProtoAdapter.EnumConstantNotFoundException) {
				reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
				}
				// If tag 2 appears more than once, the last value read wins.
				2 -> errorcode = ProtoAdapter.STRING.decode(reader)
				else -> reader.readUnknownField(tag)
				}
				}
				return SetCloudStorageUploadStatusResp(
				upload_result = upload_result,
				errorcode = errorcode,
				unknownFields = unknownFields
				)
				}

			// Neither field is marked redacted, so only the unknown bytes are dropped.
			override fun redact(`value`: SetCloudStorageUploadStatusResp): SetCloudStorageUploadStatusResp = value.copy(
				unknownFields = ByteString.EMPTY
			)
		}
	}

	/**
	 * Each constant's value is its number on the wire, and 0 is the proto3 default.
	 */
	enum class UploadResult(
		override val `value`: Int,
	) : WireEnum {
		UPLOAD_NONE(0),
		UPLOAD_SUCCESS(1),
		UPLOAD_ERR_NO_CHARGE(2),
		UPLOAD_ERR_RECORDING(3),
		UPLOAD_ERR_BUSY(4),
		UPLOAD_ERR_COMM(5),
		UPLOAD_ERR_TIMEOUT(6),
		UPLOAD_ERR_DISCONNECT(7),
		UPLOAD_ERR_POWER_LOW(8),
		;

		companion object {
			@JvmField
			val ADAPTER: ProtoAdapter<UploadResult> = object : EnumAdapter<UploadResult>(
				UploadResult::class,
				Syntax.PROTO_3,
				UPLOAD_NONE
			) {
				// When this returns null, the base EnumAdapter throws
				// EnumConstantNotFoundException, which decode catches for tag 1.
				override fun fromValue(`value`: Int): UploadResult? = UploadResult.fromValue(value)
			}

			@JvmStatic
			fun fromValue(`value`: Int): UploadResult? = when (value) {
				0 -> UPLOAD_NONE
				1 -> UPLOAD_SUCCESS
				2 -> UPLOAD_ERR_NO_CHARGE
				3 -> UPLOAD_ERR_RECORDING
				4 -> UPLOAD_ERR_BUSY
				5 -> UPLOAD_ERR_COMM
				6 -> UPLOAD_ERR_TIMEOUT
				7 -> UPLOAD_ERR_DISCONNECT
				8 -> UPLOAD_ERR_POWER_LOW
				else -> null
			}
		}
	}
}
