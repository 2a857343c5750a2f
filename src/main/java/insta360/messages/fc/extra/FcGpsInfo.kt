/*
 * Holds two unsigned 64-bit timestamps, a boolean valid flag and six float values as a proto3
 * message, and converts them to and from protobuf wire bytes. Each value maps to a fixed tag from
 * 1 to 8. The companion ADAPTER computes sizes, writes the values forward or in reverse, and
 * decodes by tag, keeping unrecognised tags as unknown fields. newBuilder and Builder.build copy
 * every value plus the unknown bytes between the message and its mutable builder, and copy changes
 * chosen values in one step. A value equal to its default is never written, so on decode it simply
 * keeps that default.
 */
package insta360.messages.fc.extra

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
 * UINT64 values are held in a signed Long, so a timestamp above Long.MAX_VALUE reads back as a
 * negative number while its wire bits stay the same.
 */
class FcGpsInfo(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "timestampUtc",
        schemaIndex = 0
    )
    @JvmField
    var timestamp_utc: Long = 0L,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    var timestamp: Long = 0L,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2
    )
    @JvmField
    var valid: Boolean = false,
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 3
    )
    @JvmField
    var latitude: Float = 0f,
    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 4
    )
    @JvmField
    var longitude: Float = 0f,
    @field:WireField(
        tag = 6,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 5
    )
    @JvmField
    var altitude: Float = 0f,
    @field:WireField(
        tag = 7,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "groundSpeed",
        schemaIndex = 6
    )
    @JvmField
    var ground_speed: Float = 0f,
    @field:WireField(
        tag = 8,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "groundCourse",
        schemaIndex = 7
    )
    @JvmField
    var ground_course: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FcGpsInfo, FcGpsInfo.Builder>(ADAPTER, unknownFields) {
    // Maps each snake_case field to the builder's camelCase one. A field added to the class must
    // also be added here, in Builder, in copy and in every adapter method, or it is lost on that
    // path.
    public override fun newBuilder(): FcGpsInfo.Builder {
        val builder = FcGpsInfo.Builder()
        builder.timestampUtc = timestamp_utc
        builder.timestamp = timestamp
        builder.valid = valid
        builder.latitude = latitude
        builder.longitude = longitude
        builder.altitude = altitude
        builder.groundSpeed = ground_speed
        builder.groundCourse = ground_course
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Unknown fields count, so two instances with the same eight values but different unrecognised
    // bytes are not equal.
    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FcGpsInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (timestamp_utc != other.timestamp_utc) return false
        if (timestamp != other.timestamp) return false
        if (valid != other.valid) return false
        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        if (altitude != other.altitude) return false
        if (ground_speed != other.ground_speed) return false
        if (ground_course != other.ground_course) return false
        return true
    }

    // Folds each value in with a factor of 37, in declaration order. Float.hashCode works on the
    // raw bits, so latitude 1.5f contributes 0x3FC00000, and valid contributes 1231 when true and
    // 1237 when false.
    public override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + timestamp_utc.hashCode()
            result = result * 37 + timestamp.hashCode()
            result = result * 37 + valid.hashCode()
            result = result * 37 + latitude.hashCode()
            result = result * 37 + longitude.hashCode()
            result = result * 37 + altitude.hashCode()
            result = result * 37 + ground_speed.hashCode()
            result = result * 37 + ground_course.hashCode()
            hashCode = result
        }
        return result
    }

    // All eight values are printed in tag order, e.g. FcGpsInfo{timestamp_utc=0, timestamp=0, ...,
    // ground_course=0.0}, and unknown fields are omitted.
    public override fun toString(): String {
        val result = mutableListOf<String>()
        result += """timestamp_utc=$timestamp_utc"""
        result += """timestamp=$timestamp"""
        result += """valid=$valid"""
        result += """latitude=$latitude"""
        result += """longitude=$longitude"""
        result += """altitude=$altitude"""
        result += """ground_speed=$ground_speed"""
        result += """ground_course=$ground_course"""
        return result.joinToString(prefix = "FcGpsInfo{", separator = ", ", postfix = "}")
    }

    // Arguments follow the constructor's order, so positional calls must keep timestamp_utc first
    // and unknownFields last.
    public fun copy(
        timestamp_utc: Long = this.timestamp_utc,
        timestamp: Long = this.timestamp,
        valid: Boolean = this.valid,
        latitude: Float = this.latitude,
        longitude: Float = this.longitude,
        altitude: Float = this.altitude,
        ground_speed: Float = this.ground_speed,
        ground_course: Float = this.ground_course,
        unknownFields: ByteString = this.unknownFields
    ): FcGpsInfo = FcGpsInfo(timestamp_utc, timestamp, valid, latitude, longitude, altitude, ground_speed,
            ground_course, unknownFields)

    // Every builder field starts at the same default as the message, so build() on a fresh Builder
    // gives an all-default message whose encodedSize is 0.
    public class Builder : Message.Builder<FcGpsInfo, FcGpsInfo.Builder>() {
        @JvmField
        public var timestampUtc: Long = 0L

        @JvmField
        public var timestamp: Long = 0L

        @JvmField
        public var valid: Boolean = false

        @JvmField
        public var latitude: Float = 0f

        @JvmField
        public var longitude: Float = 0f

        @JvmField
        public var altitude: Float = 0f

        @JvmField
        public var groundSpeed: Float = 0f

        @JvmField
        public var groundCourse: Float = 0f

        // buildUnknownFields collects whatever bytes were added with addUnknownFields, which
        // includes those copied in by newBuilder.
        public override fun build(): FcGpsInfo = FcGpsInfo(
            timestampUtc, timestamp, valid, latitude, longitude, altitude, groundSpeed,
                groundCourse, buildUnknownFields())
    }

    public companion object {
        private const val serialVersionUID: Long = 0

        // Float fields are compared with equals(), so -0.0 is still written while 0.0 is skipped.
        @JvmField
        public var ADAPTER: ProtoAdapter<FcGpsInfo> = object:
                ProtoAdapter<FcGpsInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            FcGpsInfo::class, 
            "type.googleapis.com/insta360.messages.fc.extra.FcGpsInfo", 
            Syntax.PROTO_3, 
            null, 
            "flight_extra.proto"
        ) {
            // Must match encode exactly. timestamp_utc = 1000 costs 1 key byte plus 2 varint
            // bytes, 3 in all. valid = true costs 2, and latitude = 1.5f costs 1 key byte plus 4
            // fixed bytes, 5 in all. Those three alone give 10 bytes plus the unknown bytes.
            public override fun encodedSize(value: FcGpsInfo): Int {
                var size = value.unknownFields.size
                // A timestamp stored as a negative Long stands for an unsigned value above
                // Long.MAX_VALUE and takes the full 10-byte varint, 11 bytes with its key.
                if (value.timestamp_utc != 0L) size +=
                        ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_utc)
                if (value.timestamp != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2,
                        value.timestamp)
                // valid is written only when true, so false and absent decode alike.
                if (value.valid != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.valid)
                if (!value.latitude.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4,
                        value.latitude)
                if (!value.longitude.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(5,
                        value.longitude)
                if (!value.altitude.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(6,
                        value.altitude)
                if (!value.ground_speed.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(7,
                        value.ground_speed)
                if (!value.ground_course.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(8,
                        value.ground_course)
                return size
            }

            // Set values go out in ascending tag order, with the unknown bytes appended last. A
            // message decoded and encoded again therefore keeps its unrecognised data, now placed
            // after the known fields.
            public override fun encode(writer: ProtoWriter, value: FcGpsInfo): Unit {
                if (value.timestamp_utc != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
                        value.timestamp_utc)
                if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2,
                        value.timestamp)
                if (value.valid != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.valid)
                // A latitude of exactly 0f is not written at all, and decode returns 0f for it
                // either way.
                if (!value.latitude.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.latitude)
                if (!value.longitude.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5,
                        value.longitude)
                if (!value.altitude.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.altitude)
                if (!value.ground_speed.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 7,
                        value.ground_speed)
                if (!value.ground_course.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 8,
                        value.ground_course)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the unknown fields first, then the fields in descending tag order.
            public override fun encode(writer: ReverseProtoWriter, value: FcGpsInfo) {
                // The reverse writer fills its buffer from the end, so writing the unknown bytes
                // first places them last, matching the forward encode.
                writer.writeBytes(value.unknownFields)
                if (!value.ground_course.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 8,
                        value.ground_course)
                if (!value.ground_speed.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 7,
                        value.ground_speed)
                if (!value.altitude.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.altitude)
                if (!value.longitude.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5,
                        value.longitude)
                if (!value.latitude.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.latitude)
                if (value.valid != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.valid)
                if (value.timestamp != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2,
                        value.timestamp)
                if (value.timestamp_utc != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
                        value.timestamp_utc)
            }

            // Each local starts at its field default, so an absent tag leaves that default. A
            // repeated tag overwrites, so the last occurrence wins.
            public override fun decode(reader: ProtoReader): FcGpsInfo {
                var timestamp_utc: Long = 0L
                var timestamp: Long = 0L
                var valid: Boolean = false
                var latitude: Float = 0f
                var longitude: Float = 0f
                var altitude: Float = 0f
                var ground_speed: Float = 0f
                var ground_course: Float = 0f
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> timestamp_utc = ProtoAdapter.UINT64.decode(reader)
                        2 -> timestamp = ProtoAdapter.UINT64.decode(reader)
                        // BOOL.decode throws on any varint other than 0 or 1 instead of coercing
                        // it.
                        3 -> valid = ProtoAdapter.BOOL.decode(reader)
                        // FLOAT values are read as fixed 32-bit little-endian words, 4 bytes each,
                        // whatever their value.
                        4 -> latitude = ProtoAdapter.FLOAT.decode(reader)
                        5 -> longitude = ProtoAdapter.FLOAT.decode(reader)
                        6 -> altitude = ProtoAdapter.FLOAT.decode(reader)
                        7 -> ground_speed = ProtoAdapter.FLOAT.decode(reader)
                        8 -> ground_course = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // endMessageAndGetUnknownFields needs the token from beginMessage and returns the
                // bytes of every tag that went to readUnknownField.
                return FcGpsInfo(
                    timestamp_utc = timestamp_utc,
                    timestamp = timestamp,
                    valid = valid,
                    latitude = latitude,
                    longitude = longitude,
                    altitude = altitude,
                    ground_speed = ground_speed,
                    ground_course = ground_course,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only unknown fields are cleared; the timestamps, flag and float values are kept
            // because no WireField here marks redaction.
            public override fun redact(value: FcGpsInfo): FcGpsInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
