/*
 * Holds an immutable proto3 request made of a timestamp, three signed 32-bit home values, an
 * unsigned type and two floats, and converts it to and from protobuf bytes. Values come in through
 * the constructor, copy or the Builder, and leave through ADAPTER. In ADAPTER, encodedSize and
 * both encode methods must skip the same zero-valued fields, so that the computed length matches
 * the bytes actually written. decode rebuilds an instance field by field and keeps unrecognised
 * tags as unknownFields. equals, hashCode and newBuilder all carry those bytes along, so unread
 * data survives a decode and re-encode.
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
 * OMIT_IDENTITY means a field equal to its default (0 or 0.0f) is left out of the encoding, so a
 * reader cannot tell a field set to zero from one never set. tag fixes the field number on the
 * wire, and schemaIndex fixes the declaration order.
 */
class SetHomeReq(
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
		jsonName = "homeLat",
		schemaIndex = 1
	)
	@JvmField
	val home_lat: Int = 0,

	@WireField(
		tag = 3,
		adapter = "com.squareup.wire.ProtoAdapter#INT32",
		label = WireField.Label.OMIT_IDENTITY,
		jsonName = "homeLon",
		schemaIndex = 2
	)
	@JvmField
	val home_lon: Int = 0,

	@WireField(
		tag = 4,
		adapter = "com.squareup.wire.ProtoAdapter#INT32",
		label = WireField.Label.OMIT_IDENTITY,
		jsonName = "homeAlt",
		schemaIndex = 3
	)
	@JvmField
	val home_alt: Int = 0,

	@WireField(
		tag = 5,
		adapter = "com.squareup.wire.ProtoAdapter#UINT32",
		label = WireField.Label.OMIT_IDENTITY,
		schemaIndex = 4
	)
	@JvmField
	val type: Int = 0,

	@WireField(
		tag = 6,
		adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
		label = WireField.Label.OMIT_IDENTITY,
		schemaIndex = 5
	)
	@JvmField
	val eph: Float = 0.0f,

	@WireField(
		tag = 7,
		adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
		label = WireField.Label.OMIT_IDENTITY,
		schemaIndex = 6
	)
	@JvmField
	val epv: Float = 0.0f,
	unknownFields: ByteString = ByteString.EMPTY
) : Message<SetHomeReq, SetHomeReq.Builder>(ADAPTER, unknownFields) {
	/**
	 * Copies every field and the retained unknown bytes into a fresh builder, so editing the
	 * builder and calling build yields a changed copy while this instance stays unchanged.
	 */
	override fun newBuilder(): Builder {
		val builder = Builder()
		builder.timestampUs = timestamp_us
		builder.homeLat = home_lat
		builder.homeLon = home_lon
		builder.homeAlt = home_alt
		builder.type = type
		builder.eph = eph
		builder.epv = epv
		builder.addUnknownFields(unknownFields)
		return builder
	}

	/**
	 * unknownFields is compared too, so two messages with identical known fields but different
	 * retained unknown bytes are not equal.
	 */
	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is SetHomeReq) return false
		if (unknownFields != other.unknownFields) return false
		if (timestamp_us != other.timestamp_us) return false
		if (home_lat != other.home_lat) return false
		if (home_lon != other.home_lon) return false
		if (home_alt != other.home_alt) return false
		if (type != other.type) return false
		if (eph != other.eph) return false
		if (epv != other.epv) return false
		return true
	}

	/**
	 * The hash is cached in the base class field, where 0 means not yet computed. A message whose
	 * hash really comes out as 0 is therefore recomputed on every call. Each step multiplies the
	 * running value by 37 and adds the next field's hash, in declaration order.
	 */
	override fun hashCode(): Int {
		var result = super.hashCode
		if (result == 0) {
			result = unknownFields.hashCode()
			result = result * 37 + timestamp_us.hashCode()
			result = result * 37 + home_lat.hashCode()
			result = result * 37 + home_lon.hashCode()
			result = result * 37 + home_alt.hashCode()
			result = result * 37 + type.hashCode()
			result = result * 37 + eph.hashCode()
			result = result * 37 + epv.hashCode()
			super.hashCode = result
		}
		return result
	}

	/**
	 * Prints every known field even when it is zero, and leaves the unknown bytes out.
	 */
	override fun toString(): String {
		val result = mutableListOf<String>()
		result += "timestamp_us=$timestamp_us"
		result += "home_lat=$home_lat"
		result += "home_lon=$home_lon"
		result += "home_alt=$home_alt"
		result += "type=$type"
		result += "eph=$eph"
		result += "epv=$epv"
		return result.joinToString(prefix = "SetHomeReq{", separator = ", ", postfix = "}")
	}

	/**
	 * Each argument defaults to the current value, so copy(home_alt = 5) changes only that field
	 * and keeps the unknown bytes.
	 */
	fun copy(
		timestamp_us: Long = this.timestamp_us,
		home_lat: Int = this.home_lat,
		home_lon: Int = this.home_lon,
		home_alt: Int = this.home_alt,
		type: Int = this.type,
		eph: Float = this.eph,
		epv: Float = this.epv,
		unknownFields: ByteString = this.unknownFields
	): SetHomeReq = SetHomeReq(timestamp_us, home_lat, home_lon, home_alt, type, eph, epv, unknownFields)

	/**
	 * Mutable counterpart whose camelCase fields map one to one onto the message's fields and
	 * start at the same zero defaults.
	 */
	class Builder : Message.Builder<SetHomeReq, Builder>() {
		@JvmField
		var timestampUs: Long = 0L

		@JvmField
		var homeLat: Int = 0

		@JvmField
		var homeLon: Int = 0

		@JvmField
		var homeAlt: Int = 0

		@JvmField
		var type: Int = 0

		@JvmField
		var eph: Float = 0.0f

		@JvmField
		var epv: Float = 0.0f

		// Reads the builder's current values at call time, so the same builder can be changed and
		// built again.
		override fun build(): SetHomeReq = SetHomeReq(
			timestampUs,
			homeLat,
			homeLon,
			homeAlt,
			type,
			eph,
			epv,
			buildUnknownFields()
		)
	}

	companion object {
		private const val serialVersionUID: Long = 0L

		/**
		 * The single codec used by Message for serialization. The type URL identifies this message
		 * when it is packed inside an Any.
		 */
		@JvmField
		val ADAPTER: ProtoAdapter<SetHomeReq> = object : ProtoAdapter<SetHomeReq>(
			FieldEncoding.LENGTH_DELIMITED,
			SetHomeReq::class,
			"type.googleapis.com/insta360.messages.fc.SetHomeReq",
			Syntax.PROTO_3,
			null,
			"commands/flight_manager.proto"
		) {
			// Size per field is tag plus value. For example, timestamp_us = 300 costs 1 tag byte
			// plus 2 varint bytes, which is 3. home_lat = -1 costs 11 bytes, because INT32
			// sign-extends negatives to a 10-byte varint. eph = 1.5f costs 1 plus 4, which is 5.
			// The boxed equals check treats -0.0f and NaN as nonzero, so both are counted.
			override fun encodedSize(req: SetHomeReq): Int {
				var size = req.unknownFields.size
				if (req.timestamp_us != 0L) size += UINT64.encodedSizeWithTag(1, req.timestamp_us)
				if (req.home_lat != 0) size += INT32.encodedSizeWithTag(2, req.home_lat)
				if (req.home_lon != 0) size += INT32.encodedSizeWithTag(3, req.home_lon)
				if (req.home_alt != 0) size += INT32.encodedSizeWithTag(4, req.home_alt)
				if (req.type != 0) size += UINT32.encodedSizeWithTag(5, req.type)
				if (!req.eph.equals(0.0f)) size += FLOAT.encodedSizeWithTag(6, req.eph)
				if (!req.epv.equals(0.0f)) size += FLOAT.encodedSizeWithTag(7, req.epv)
				return size
			}

			// Writes fields in ascending tag order and appends the unknown bytes last. Each
			// condition must mirror encodedSize.
			override fun encode(writer: ProtoWriter, req: SetHomeReq) {
				if (req.timestamp_us != 0L) UINT64.encodeWithTag(writer, 1, req.timestamp_us)
				if (req.home_lat != 0) INT32.encodeWithTag(writer, 2, req.home_lat)
				if (req.home_lon != 0) INT32.encodeWithTag(writer, 3, req.home_lon)
				if (req.home_alt != 0) INT32.encodeWithTag(writer, 4, req.home_alt)
				if (req.type != 0) UINT32.encodeWithTag(writer, 5, req.type)
				if (!req.eph.equals(0.0f)) FLOAT.encodeWithTag(writer, 6, req.eph)
				if (!req.epv.equals(0.0f)) FLOAT.encodeWithTag(writer, 7, req.epv)
				writer.writeBytes(req.unknownFields)
			}

			// The reverse writer fills its buffer from the end, so fields go in descending tag order.
			override fun encode(writer: ReverseProtoWriter, req: SetHomeReq) {
				writer.writeBytes(req.unknownFields)
				if (!req.epv.equals(0.0f)) FLOAT.encodeWithTag(writer, 7, req.epv)
				if (!req.eph.equals(0.0f)) FLOAT.encodeWithTag(writer, 6, req.eph)
				if (req.type != 0) UINT32.encodeWithTag(writer, 5, req.type)
				if (req.home_alt != 0) INT32.encodeWithTag(writer, 4, req.home_alt)
				if (req.home_lon != 0) INT32.encodeWithTag(writer, 3, req.home_lon)
				if (req.home_lat != 0) INT32.encodeWithTag(writer, 2, req.home_lat)
				if (req.timestamp_us != 0L) UINT64.encodeWithTag(writer, 1, req.timestamp_us)
			}

			// Starts from the zero defaults, so an absent field decodes as 0. If a tag appears
			// twice, the later value overwrites the earlier. nextTag returns -1 at the end of the
			// message, and any other tag is kept as raw unknown bytes.
			override fun decode(reader: ProtoReader): SetHomeReq {
				var timestamp_us = 0L
				var home_lat = 0
				var home_lon = 0
				var home_alt = 0
				var type = 0
				var eph = 0.0f
				var epv = 0.0f
				val token = reader.beginMessage()
				while (true) {
					when (val tag = reader.nextTag()) {
						-1 -> break
						1 -> timestamp_us = UINT64.decode(reader)
						2 -> home_lat = INT32.decode(reader)
						3 -> home_lon = INT32.decode(reader)
						4 -> home_alt = INT32.decode(reader)
						5 -> type = UINT32.decode(reader)
						6 -> eph = FLOAT.decode(reader)
						7 -> epv = FLOAT.decode(reader)
						else -> reader.readUnknownField(tag)
					}
				}
				return SetHomeReq(
					timestamp_us,
					home_lat,
					home_lon,
					home_alt,
					type,
					eph,
					epv,
					reader.endMessageAndGetUnknownFields(token)
				)
			}

			// No field is marked for redaction, so every known value is kept and only the unknown
			// bytes are dropped.
			override fun redact(req: SetHomeReq) = req.copy(unknownFields = ByteString.EMPTY)
		}
	}
}
