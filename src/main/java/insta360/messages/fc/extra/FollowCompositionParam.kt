/*
 * Defines an immutable proto3 message for follow composition settings: distance, altitude and
 * azimuth modes, each with a float custom value, plus any unknown fields carried along. To change
 * a value, use copy, or call newBuilder to get a mutable Builder whose build() returns a new
 * instance. The companion ADAPTER converts instances to and from the wire format. It skips any
 * field that holds its identity value (the zero enum entry or 0f), and it keeps unrecognised tags
 * and unknown enum numbers in unknownFields so they survive a decode and re-encode. Each nested
 * enum has its own adapter that maps wire numbers back to entries.
 */
package insta360.messages.fc.extra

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
import okio.ByteString

/**
 * Every field is marked OMIT_IDENTITY, so a field left at its constructor default is not written
 * to the wire, and a decoder that finds no tag for it restores that same default. A message built
 * with no arguments therefore encodes to exactly its unknownFields bytes, which is zero bytes when
 * there are none.
 */
class FollowCompositionParam(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.fc.extra.FollowCompositionParam${'$'}FollowDistanceMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "distanceMode",
        schemaIndex = 0
    )
    @JvmField
    val distance_mode: FollowDistanceMode = FollowDistanceMode.DEFAULT_DISTANCE,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.fc.extra.FollowCompositionParam${'$'}FollowAltitudeMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "altitudeMode",
        schemaIndex = 1
    )
    @JvmField
    val altitude_mode: FollowAltitudeMode = FollowAltitudeMode.DEFAULT_ALTITUDE,
    @field:WireField(
        tag = 3,
        adapter = "insta360.messages.fc.extra.FollowCompositionParam${'$'}FollowAzimuthMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "azimuthMode",
        schemaIndex = 2
    )
    @JvmField
    val azimuth_mode: FollowAzimuthMode = FollowAzimuthMode.DEFAULT,
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "customDistance",
        schemaIndex = 3
    )
    @JvmField
    val custom_distance: Float = 0.0f,
    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "customAltitude",
        schemaIndex = 4
    )
    @JvmField
    val custom_altitude: Float = 0.0f,
    @field:WireField(
        tag = 6,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "customAzimuth",
        schemaIndex = 5
    )
    @JvmField
    val custom_azimuth: Float = 0.0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FollowCompositionParam, FollowCompositionParam.Builder>(ADAPTER, unknownFields) {

    // The numbers in parentheses are the values written on the wire, and DEFAULT_ALTITUDE at 0 is
    // the identity value that the message adapter never writes.
    enum class FollowAltitudeMode(override val value: Int) : WireEnum {

        DEFAULT_ALTITUDE(0x0),

        HIGH_ALTITUDE(0x1),

        MEDIUM_ALTITUDE(0x2),

        LOW_ALTITUDE(0x3),

        CUSTOM_ALTITUDE(0x4);

        companion object {
            /**
             * An EnumAdapter reads and writes the entry's value as a varint. When fromValue
             * returns null it throws EnumConstantNotFoundException, which the message decoder
             * catches so the unknown number is kept.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<FollowAltitudeMode> = object : EnumAdapter<FollowAltitudeMode>(
                FollowAltitudeMode::class,
                Syntax.PROTO_3,
                DEFAULT_ALTITUDE
            ) {
                // Delegates to the companion fromValue so the adapter and Java callers share one
                // number-to-entry table.
                override fun fromValue(value: Int): FollowAltitudeMode? = FollowAltitudeMode.fromValue(value)
            }

            /**
             * Returns null for any number outside 0 to 4, for example 9. The caller must handle
             * null rather than expect a default entry.
             */
            @JvmStatic
            fun fromValue(value: Int): FollowAltitudeMode? = when (value) {
                0x0 -> DEFAULT_ALTITUDE
                0x1 -> HIGH_ALTITUDE
                0x2 -> MEDIUM_ALTITUDE
                0x3 -> LOW_ALTITUDE
                0x4 -> CUSTOM_ALTITUDE
                else -> null
            }
        }
    }

    // Unlike the other two enums, the identity entry here is named DEFAULT, and the custom entry
    // sits at 5 rather than 4 because there are four directional entries.
    enum class FollowAzimuthMode(override val value: Int) : WireEnum {

        DEFAULT(0x0),

        FRONT(0x1),

        REAR(0x2),

        LEFT(0x3),

        RIGHT(0x4),

        CUSTOM_AZIMUTH(0x5);

        companion object {
            /**
             * Same pattern as the altitude adapter, with DEFAULT as the proto3 identity value.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<FollowAzimuthMode> = object : EnumAdapter<FollowAzimuthMode>(
                FollowAzimuthMode::class,
                Syntax.PROTO_3,
                DEFAULT
            ) {
                override fun fromValue(value: Int): FollowAzimuthMode? = FollowAzimuthMode.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): FollowAzimuthMode? = when (value) {
                0x0 -> DEFAULT
                0x1 -> FRONT
                0x2 -> REAR
                0x3 -> LEFT
                0x4 -> RIGHT
                0x5 -> CUSTOM_AZIMUTH
                else -> null
            }
        }
    }

    // DEFAULT_DISTANCE at 0 is the identity value, so a message whose distance_mode is left at it
    // writes no tag 1.
    enum class FollowDistanceMode(override val value: Int) : WireEnum {

        DEFAULT_DISTANCE(0x0),

        NEAR_DISTANCE(0x1),

        MEDIUM_DISTANCE(0x2),

        FAR_DISTANCE(0x3),

        CUSTOM_DISTANCE(0x4);

        companion object {
            /**
             * Same pattern as the other enum adapters, with DEFAULT_DISTANCE as the identity.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<FollowDistanceMode> = object : EnumAdapter<FollowDistanceMode>(
                FollowDistanceMode::class,
                Syntax.PROTO_3,
                DEFAULT_DISTANCE
            ) {
                override fun fromValue(value: Int): FollowDistanceMode? = FollowDistanceMode.fromValue(value)
            }

            @JvmStatic
            fun fromValue(value: Int): FollowDistanceMode? = when (value) {
                0x0 -> DEFAULT_DISTANCE
                0x1 -> NEAR_DISTANCE
                0x2 -> MEDIUM_DISTANCE
                0x3 -> FAR_DISTANCE
                0x4 -> CUSTOM_DISTANCE
                else -> null
            }
        }
    }

    // Copies all six fields and the unknown bytes into a fresh Builder, so build() on an untouched
    // builder gives a message equal to this one.
    override fun newBuilder(): Builder = Builder().apply {
        distance_mode = this@FollowCompositionParam.distance_mode
        altitude_mode = this@FollowCompositionParam.altitude_mode
        azimuth_mode = this@FollowCompositionParam.azimuth_mode
        custom_distance = this@FollowCompositionParam.custom_distance
        custom_altitude = this@FollowCompositionParam.custom_altitude
        custom_azimuth = this@FollowCompositionParam.custom_azimuth
        addUnknownFields(unknownFields)
    }

    // Unknown fields take part in equality, so two messages with the same six values but different
    // preserved unknown bytes are not equal.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FollowCompositionParam) return false
        if (unknownFields != other.unknownFields) return false
        if (distance_mode != other.distance_mode) return false
        if (altitude_mode != other.altitude_mode) return false
        if (azimuth_mode != other.azimuth_mode) return false
        if (custom_distance != other.custom_distance) return false
        if (custom_altitude != other.custom_altitude) return false
        if (custom_azimuth != other.custom_azimuth) return false
        return true
    }

    // The hash is cached in the base class field. Because 0 means not yet computed, a message
    // whose hash really works out to 0 is recomputed on every call. The cache is safe only because
    // every field is immutable.
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + distance_mode.hashCode()
            result = result * 37 + altitude_mode.hashCode()
            result = result * 37 + azimuth_mode.hashCode()
            result = result * 37 + custom_distance.hashCode()
            result = result * 37 + custom_altitude.hashCode()
            result = result * 37 + custom_azimuth.hashCode()
            super.hashCode = result
        }
        return result
    }

    // Lists all six fields even when they hold defaults, and leaves out unknownFields. For
    // example, an empty message prints distance_mode=DEFAULT_DISTANCE first.
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "distance_mode=$distance_mode"
        result += "altitude_mode=$altitude_mode"
        result += "azimuth_mode=$azimuth_mode"
        result += "custom_distance=$custom_distance"
        result += "custom_altitude=$custom_altitude"
        result += "custom_azimuth=$custom_azimuth"
        return result.joinToString(prefix = "FollowCompositionParam{", separator = ", ", postfix = "}")
    }

    // Any argument left out keeps the current value, and that includes the unknown bytes, so a
    // copy still re-encodes whatever unrecognised data the original held.
    fun copy(
        distance_mode: FollowDistanceMode = this.distance_mode,
        altitude_mode: FollowAltitudeMode = this.altitude_mode,
        azimuth_mode: FollowAzimuthMode = this.azimuth_mode,
        custom_distance: Float = this.custom_distance,
        custom_altitude: Float = this.custom_altitude,
        custom_azimuth: Float = this.custom_azimuth,
        unknownFields: ByteString = this.unknownFields
    ): FollowCompositionParam = FollowCompositionParam(
        distance_mode,
        altitude_mode,
        azimuth_mode,
        custom_distance,
        custom_altitude,
        custom_azimuth,
        unknownFields
    )

    // A mutable counterpart of the message. It starts at the same defaults as the constructor, and
    // unknown bytes passed to addUnknownFields are kept until build().
    class Builder : Message.Builder<FollowCompositionParam, Builder>() {

        @JvmField
        var distance_mode: FollowDistanceMode = FollowDistanceMode.DEFAULT_DISTANCE

        @JvmField
        var altitude_mode: FollowAltitudeMode = FollowAltitudeMode.DEFAULT_ALTITUDE

        @JvmField
        var azimuth_mode: FollowAzimuthMode = FollowAzimuthMode.DEFAULT

        @JvmField
        var custom_distance: Float = 0f

        @JvmField
        var custom_altitude: Float = 0f

        @JvmField
        var custom_azimuth: Float = 0f

        // Each setter returns the same Builder so calls can be chained, for example
        // Builder().distance_mode(FollowDistanceMode.CUSTOM_DISTANCE).custom_distance(12f).build().
        fun distance_mode(distance_mode: FollowDistanceMode): Builder = apply {
            this.distance_mode = distance_mode
        }

        fun altitude_mode(altitude_mode: FollowAltitudeMode): Builder = apply {
            this.altitude_mode = altitude_mode
        }

        fun azimuth_mode(azimuth_mode: FollowAzimuthMode): Builder = apply {
            this.azimuth_mode = azimuth_mode
        }

        fun custom_distance(custom_distance: Float): Builder = apply {
            this.custom_distance = custom_distance
        }

        fun custom_altitude(custom_altitude: Float): Builder = apply {
            this.custom_altitude = custom_altitude
        }

        fun custom_azimuth(custom_azimuth: Float): Builder = apply {
            this.custom_azimuth = custom_azimuth
        }

        // Assembles the message from whatever the fields hold now, and buildUnknownFields gathers
        // any unknown bytes added to this builder.
        override fun build(): FollowCompositionParam = FollowCompositionParam(
            distance_mode = distance_mode,
            altitude_mode = altitude_mode,
            azimuth_mode = azimuth_mode,
            custom_distance = custom_distance,
            custom_altitude = custom_altitude,
            custom_azimuth = custom_azimuth,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * A LENGTH_DELIMITED adapter for proto3, with the type URL used when the message is packed
         * into an Any. The null identity means an unset message field of this type is simply
         * absent.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<FollowCompositionParam> = object : ProtoAdapter<FollowCompositionParam>(
            FieldEncoding.LENGTH_DELIMITED,
            FollowCompositionParam::class,
            "type.googleapis.com/insta360.messages.fc.extra.FollowCompositionParam",
            Syntax.PROTO_3,
            null,
            "flight_extra.proto"
        ) {
            // Floats are compared with boxed equals, so -0.0f still counts as a set value.
            override fun encodedSize(value: FollowCompositionParam): Int {
                // Works as a worked sum: with distance_mode NEAR_DISTANCE and custom_altitude
                // 2.5f, tag 1 takes a one-byte key plus a one-byte varint (2), and tag 5 takes a
                // one-byte key plus four fixed32 bytes (5). That gives 7 plus the unknown bytes.
                // The skip tests here must match those in both encode methods, or the declared
                // size will disagree with the bytes written.
                var size = value.unknownFields.size
                if (value.distance_mode != FollowDistanceMode.DEFAULT_DISTANCE) size += FollowDistanceMode.ADAPTER.encodedSizeWithTag(1, value.distance_mode)
                if (value.altitude_mode != FollowAltitudeMode.DEFAULT_ALTITUDE) size += FollowAltitudeMode.ADAPTER.encodedSizeWithTag(2, value.altitude_mode)
                if (value.azimuth_mode != FollowAzimuthMode.DEFAULT) size += FollowAzimuthMode.ADAPTER.encodedSizeWithTag(3, value.azimuth_mode)
                if (!value.custom_distance.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(4, value.custom_distance)
                if (!value.custom_altitude.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(5, value.custom_altitude)
                if (!value.custom_azimuth.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(6, value.custom_azimuth)
                return size
            }

            override fun encode(writer: ProtoWriter, value: FollowCompositionParam) {
                // Fields go out in ascending tag order and are followed by the preserved unknown
                // bytes.
                if (value.distance_mode != FollowDistanceMode.DEFAULT_DISTANCE) FollowDistanceMode.ADAPTER.encodeWithTag(writer, 1, value.distance_mode)
                if (value.altitude_mode != FollowAltitudeMode.DEFAULT_ALTITUDE) FollowAltitudeMode.ADAPTER.encodeWithTag(writer, 2, value.altitude_mode)
                if (value.azimuth_mode != FollowAzimuthMode.DEFAULT) FollowAzimuthMode.ADAPTER.encodeWithTag(writer, 3, value.azimuth_mode)
                if (!value.custom_distance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.custom_distance)
                if (!value.custom_altitude.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.custom_altitude)
                if (!value.custom_azimuth.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.custom_azimuth)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: FollowCompositionParam) {
                // The reverse writer fills its buffer from the end, so writing unknown bytes first
                // and then tags 6 down to 1 yields the same byte order as the forward encode.
                writer.writeBytes(value.unknownFields)
                if (!value.custom_azimuth.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 6, value.custom_azimuth)
                if (!value.custom_altitude.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 5, value.custom_altitude)
                if (!value.custom_distance.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 4, value.custom_distance)
                if (value.azimuth_mode != FollowAzimuthMode.DEFAULT) FollowAzimuthMode.ADAPTER.encodeWithTag(writer, 3, value.azimuth_mode)
                if (value.altitude_mode != FollowAltitudeMode.DEFAULT_ALTITUDE) FollowAltitudeMode.ADAPTER.encodeWithTag(writer, 2, value.altitude_mode)
                if (value.distance_mode != FollowDistanceMode.DEFAULT_DISTANCE) FollowDistanceMode.ADAPTER.encodeWithTag(writer, 1, value.distance_mode)
            }

            // Each local starts at the field's default, so any tag absent from the input leaves
            // that default. A tag seen more than once keeps its last value.
            override fun decode(reader: ProtoReader): FollowCompositionParam {
                var distance_mode: FollowDistanceMode = FollowDistanceMode.DEFAULT_DISTANCE
                var altitude_mode: FollowAltitudeMode = FollowAltitudeMode.DEFAULT_ALTITUDE
                var azimuth_mode: FollowAzimuthMode = FollowAzimuthMode.DEFAULT
                var custom_distance = 0.0f
                var custom_altitude = 0.0f
                var custom_azimuth = 0.0f
                // forEachTag returns every byte recorded through readUnknownField or
                // addUnknownField, and those bytes become the decoded message's unknownFields.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An unknown enum number, for example 9 under tag 2, leaves the mode at
                        // its default and is stored as a varint unknown field under the same tag,
                        // so re-encoding writes 9 back.
                        1 -> try { distance_mode = FollowDistanceMode.ADAPTER.decode(reader) }
                             catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        2 -> try { altitude_mode = FollowAltitudeMode.ADAPTER.decode(reader) }
                             catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        3 -> try { azimuth_mode = FollowAzimuthMode.ADAPTER.decode(reader) }
                             catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        // The float tags need no catch, since any four bytes decode to some float
                        // value.
                        4 -> custom_distance = ProtoAdapter.FLOAT.decode(reader)
                        5 -> custom_altitude = ProtoAdapter.FLOAT.decode(reader)
                        6 -> custom_azimuth = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Passes the gathered unknown bytes straight into the message so they travel
                // through newBuilder, copy and encode.
                return FollowCompositionParam(
                    distance_mode = distance_mode,
                    altitude_mode = altitude_mode,
                    azimuth_mode = azimuth_mode,
                    custom_distance = custom_distance,
                    custom_altitude = custom_altitude,
                    custom_azimuth = custom_azimuth,
                    unknownFields = unknownFields
                )
            }

            // No field is marked for redaction, so redacting keeps all six values and drops only
            // the unknown bytes.
            override fun redact(value: FollowCompositionParam): FollowCompositionParam = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Gives a builder-block form, for example FollowCompositionParam.build { altitude_mode =
         * FollowAltitudeMode.CUSTOM_ALTITUDE; custom_altitude = 30f }, where unassigned fields
         * keep their defaults.
         */
        fun build(body: Builder.() -> Unit): FollowCompositionParam = Builder().apply(body).build()
    }
}
