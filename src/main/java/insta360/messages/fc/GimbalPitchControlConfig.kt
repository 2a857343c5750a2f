/*
 * Defines an immutable proto3 message, built on the Wire runtime, that groups gimbal pitch
 * settings under tags 1 through 12: eight optional nested configuration messages, a name string, a
 * repeated list of presets, a float and a gesture sub-message. Values are made through the
 * constructor, through Builder (fresh or from newBuilder, finished with build) or through copy;
 * all three end in the same constructor, which freezes pro_presets. ADAPTER is the wire codec:
 * encodedSize, both encode methods and decode must agree on tags and on skipping proto3 default
 * values. Unrecognized tags read by decode are kept as unknownFields and written back out on
 * encode. equals and hashCode cover every field plus unknownFields.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Gimbal pitch control configuration.
 */
class GimbalPitchControlConfig(
    @field:WireField(tag = 1, adapter = "insta360.messages.fc.GimbalSpeedCurveConfig#ADAPTER", jsonName = "speedCurve", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @JvmField
    val speed_curve: GimbalSpeedCurveConfig? = null,

    @field:WireField(tag = 2, adapter = "insta360.messages.fc.GimbalFlightSpeedCoupling#ADAPTER", jsonName = "flightSpeedCoupling", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1)
    @JvmField
    val flight_speed_coupling: GimbalFlightSpeedCoupling? = null,

    @field:WireField(tag = 3, adapter = "insta360.messages.fc.GimbalFlightModeCoupling#ADAPTER", jsonName = "flightModeCoupling", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2)
    @JvmField
    val flight_mode_coupling: GimbalFlightModeCoupling? = null,

    @field:WireField(tag = 4, adapter = "insta360.messages.fc.GimbalSoftStopConfig#ADAPTER", jsonName = "softStop", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3)
    @JvmField
    val soft_stop: GimbalSoftStopConfig? = null,

    @field:WireField(tag = 5, adapter = "insta360.messages.fc.GimbalLimitBufferConfig#ADAPTER", jsonName = "limitBuffer", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 4)
    @JvmField
    val limit_buffer: GimbalLimitBufferConfig? = null,

    @field:WireField(tag = 6, adapter = "insta360.messages.fc.GimbalComfortPreset#ADAPTER", jsonName = "comfortLow", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 5)
    @JvmField
    val comfort_low: GimbalComfortPreset? = null,

    @field:WireField(tag = 7, adapter = "insta360.messages.fc.GimbalComfortPreset#ADAPTER", jsonName = "comfortMid", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 6)
    @JvmField
    val comfort_mid: GimbalComfortPreset? = null,

    @field:WireField(tag = 8, adapter = "insta360.messages.fc.GimbalComfortPreset#ADAPTER", jsonName = "comfortHigh", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 7)
    @JvmField
    val comfort_high: GimbalComfortPreset? = null,

    @field:WireField(tag = 9, adapter = "com.squareup.wire.ProtoAdapter#STRING", jsonName = "proModeName", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 8)
    @JvmField
    val pro_mode_name: String = "",

    pro_presets: List<GimbalProPreset> = emptyList(),

    /** Top-level comfort value. */
    @field:WireField(tag = 11, adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 10)
    @JvmField
    val comfort: Float = 0f,

    /** Gesture control configuration. */
    @field:WireField(tag = 12, adapter = "insta360.messages.fc.GimbalGestureConfig#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 11)
    @JvmField
    val gesture: GimbalGestureConfig? = null,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<GimbalPitchControlConfig, GimbalPitchControlConfig.Builder>(ADAPTER, unknownFields) {

    /** Pro-mode presets. May be empty. */
    @field:WireField(tag = 10, adapter = "insta360.messages.fc.GimbalProPreset#ADAPTER", jsonName = "proPresets", label = WireField.Label.REPEATED, schemaIndex = 9)
    @JvmField
    val pro_presets: List<GimbalProPreset> = immutableCopyOf("pro_presets", pro_presets)

    // Moves every field into a fresh Builder, including the raw unknownFields bytes, so build() on
    // an unchanged builder yields a message equal to this one. The pro_presets list is handed over
    // as the same reference, and the constructor copies it again on build.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.speed_curve = speed_curve
        builder.flight_speed_coupling = flight_speed_coupling
        builder.flight_mode_coupling = flight_mode_coupling
        builder.soft_stop = soft_stop
        builder.limit_buffer = limit_buffer
        builder.comfort_low = comfort_low
        builder.comfort_mid = comfort_mid
        builder.comfort_high = comfort_high
        builder.pro_mode_name = pro_mode_name
        builder.pro_presets = pro_presets
        builder.comfort = comfort
        builder.gesture = gesture
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Mutable holder whose public fields start at the same proto3 defaults as the constructor:
    // null messages, an empty name, 0f and an empty list. It does no validation, so any
    // combination builds, including one where every field is left at its default.
    class Builder : Message.Builder<GimbalPitchControlConfig, Builder>() {
        @JvmField
        var speed_curve: GimbalSpeedCurveConfig? = null

        @JvmField
        var flight_speed_coupling: GimbalFlightSpeedCoupling? = null

        @JvmField
        var flight_mode_coupling: GimbalFlightModeCoupling? = null

        @JvmField
        var soft_stop: GimbalSoftStopConfig? = null

        @JvmField
        var limit_buffer: GimbalLimitBufferConfig? = null

        @JvmField
        var comfort_low: GimbalComfortPreset? = null

        @JvmField
        var comfort_mid: GimbalComfortPreset? = null

        @JvmField
        var comfort_high: GimbalComfortPreset? = null

        @JvmField
        var pro_mode_name: String = ""

        @JvmField
        var comfort: Float = 0f

        @JvmField
        var gesture: GimbalGestureConfig? = null

        /**
         * Any list can be assigned here, including a mutable one. build passes it to the
         * constructor, which stores an immutable copy, so changing the list after build does not
         * affect the built message.
         */
        @JvmField
        var pro_presets: List<GimbalProPreset> = emptyList()

        /**
         * Unknown fields gathered through addUnknownFields, as newBuilder does, come back through
         * buildUnknownFields, so they survive a newBuilder-then-build round trip.
         */
        override fun build(): GimbalPitchControlConfig {
            return GimbalPitchControlConfig(
                speed_curve = speed_curve,
                flight_speed_coupling = flight_speed_coupling,
                flight_mode_coupling = flight_mode_coupling,
                soft_stop = soft_stop,
                limit_buffer = limit_buffer,
                comfort_low = comfort_low,
                comfort_mid = comfort_mid,
                comfort_high = comfort_high,
                pro_mode_name = pro_mode_name,
                pro_presets = pro_presets,
                comfort = comfort,
                gesture = gesture,
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * Codec registered as a length-delimited proto3 message under the given type URL, with
         * null as its identity value because an absent message field is represented by null. Every
         * nested field is handled by its own type's ADAPTER, so encoding and decoding recurse
         * through the sub-messages.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<GimbalPitchControlConfig> = object : ProtoAdapter<GimbalPitchControlConfig>(
            FieldEncoding.LENGTH_DELIMITED,
            GimbalPitchControlConfig::class,
            "type.googleapis.com/insta360.messages.fc.GimbalPitchControlConfig",
            Syntax.PROTO_3,
            null,
            "commands/gimbal_pitch_config.proto"
        ) {
            // Returns the exact byte count that encode will write, so each condition here must
            // mirror encode's: null messages, an empty pro_mode_name and a comfort equal to 0f add
            // nothing. For example, comfort = 0.5f alone adds 5 bytes: one key byte (11 shl 3 or
            // fixed32 wire type 5 = 93) plus four float bytes.
            override fun encodedSize(value: GimbalPitchControlConfig): Int {
                var size = value.unknownFields.size
                // A present nested message adds a key byte, the varint length of its own encoded
                // size and that size. A present but all-default nested message therefore still
                // adds 2 bytes (key 10 plus a zero length), so its presence survives a round trip.
                value.speed_curve?.let { size += GimbalSpeedCurveConfig.ADAPTER.encodedSizeWithTag(1, it) }
                value.flight_speed_coupling?.let { size += GimbalFlightSpeedCoupling.ADAPTER.encodedSizeWithTag(2, it) }
                value.flight_mode_coupling?.let { size += GimbalFlightModeCoupling.ADAPTER.encodedSizeWithTag(3, it) }
                value.soft_stop?.let { size += GimbalSoftStopConfig.ADAPTER.encodedSizeWithTag(4, it) }
                value.limit_buffer?.let { size += GimbalLimitBufferConfig.ADAPTER.encodedSizeWithTag(5, it) }
                value.comfort_low?.let { size += GimbalComfortPreset.ADAPTER.encodedSizeWithTag(6, it) }
                value.comfort_mid?.let { size += GimbalComfortPreset.ADAPTER.encodedSizeWithTag(7, it) }
                value.comfort_high?.let { size += GimbalComfortPreset.ADAPTER.encodedSizeWithTag(8, it) }
                // A non-empty name adds key byte 74 (9 shl 3 or 2), a varint length and its UTF-8
                // bytes; for example, "ab" adds 1 + 1 + 2 = 4.
                if (value.pro_mode_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(9, value.pro_mode_name)
                // The repeated adapter counts each preset as its own tag-10 record, so an empty
                // list adds 0. Two presets with 3-byte bodies add 2 × (1 key + 1 length + 3) = 10.
                size += GimbalProPreset.ADAPTER.asRepeated().encodedSizeWithTag(10, value.pro_presets)
                // The boxed equals call treats -0f as different from 0f, so a negative zero is
                // sized and written, as is NaN. Only positive zero is skipped.
                if (!value.comfort.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(11, value.comfort)
                value.gesture?.let { size += GimbalGestureConfig.ADAPTER.encodedSizeWithTag(12, it) }
                return size
            }

            // Writes fields in ascending tag order and appends unknownFields last. A field is
            // written only under the same condition that encodedSize counts it, so the size
            // computed beforehand matches the bytes produced.
            override fun encode(writer: ProtoWriter, value: GimbalPitchControlConfig) {
                value.speed_curve?.let { GimbalSpeedCurveConfig.ADAPTER.encodeWithTag(writer, 1, it) }
                value.flight_speed_coupling?.let { GimbalFlightSpeedCoupling.ADAPTER.encodeWithTag(writer, 2, it) }
                value.flight_mode_coupling?.let { GimbalFlightModeCoupling.ADAPTER.encodeWithTag(writer, 3, it) }
                value.soft_stop?.let { GimbalSoftStopConfig.ADAPTER.encodeWithTag(writer, 4, it) }
                value.limit_buffer?.let { GimbalLimitBufferConfig.ADAPTER.encodeWithTag(writer, 5, it) }
                value.comfort_low?.let { GimbalComfortPreset.ADAPTER.encodeWithTag(writer, 6, it) }
                value.comfort_mid?.let { GimbalComfortPreset.ADAPTER.encodeWithTag(writer, 7, it) }
                value.comfort_high?.let { GimbalComfortPreset.ADAPTER.encodeWithTag(writer, 8, it) }
                if (value.pro_mode_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.pro_mode_name)
                GimbalProPreset.ADAPTER.asRepeated().encodeWithTag(writer, 10, value.pro_presets)
                if (!value.comfort.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 11, value.comfort)
                value.gesture?.let { GimbalGestureConfig.ADAPTER.encodeWithTag(writer, 12, it) }
                // Unknown bytes are emitted verbatim after the known fields, so fields that decode
                // could not recognize are forwarded unchanged.
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so this backwards order yields the
            // same byte sequence as the forward encode. Changing the order in one method without
            // the other would make the two outputs differ.
            override fun encode(writer: ReverseProtoWriter, value: GimbalPitchControlConfig) {
                // Reverse writer: unknown fields first, then fields from the highest tag down
                writer.writeBytes(value.unknownFields)
                value.gesture?.let { GimbalGestureConfig.ADAPTER.encodeWithTag(writer, 12, it) }
                if (!value.comfort.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 11, value.comfort)
                GimbalProPreset.ADAPTER.asRepeated().encodeWithTag(writer, 10, value.pro_presets)
                if (value.pro_mode_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.pro_mode_name)
                value.comfort_high?.let { GimbalComfortPreset.ADAPTER.encodeWithTag(writer, 8, it) }
                value.comfort_mid?.let { GimbalComfortPreset.ADAPTER.encodeWithTag(writer, 7, it) }
                value.comfort_low?.let { GimbalComfortPreset.ADAPTER.encodeWithTag(writer, 6, it) }
                value.limit_buffer?.let { GimbalLimitBufferConfig.ADAPTER.encodeWithTag(writer, 5, it) }
                value.soft_stop?.let { GimbalSoftStopConfig.ADAPTER.encodeWithTag(writer, 4, it) }
                value.flight_mode_coupling?.let { GimbalFlightModeCoupling.ADAPTER.encodeWithTag(writer, 3, it) }
                value.flight_speed_coupling?.let { GimbalFlightSpeedCoupling.ADAPTER.encodeWithTag(writer, 2, it) }
                value.speed_curve?.let { GimbalSpeedCurveConfig.ADAPTER.encodeWithTag(writer, 1, it) }
            }

            // Starts each field at its proto3 default, so a tag missing from the input leaves that
            // default in place. When a singular tag repeats, the later value replaces the earlier
            // one rather than merging with it. Each tag-10 record is appended to pro_presets in
            // input order.
            override fun decode(reader: ProtoReader): GimbalPitchControlConfig {
                var speed_curve: GimbalSpeedCurveConfig? = null
                var flight_speed_coupling: GimbalFlightSpeedCoupling? = null
                var flight_mode_coupling: GimbalFlightModeCoupling? = null
                var soft_stop: GimbalSoftStopConfig? = null
                var limit_buffer: GimbalLimitBufferConfig? = null
                var comfort_low: GimbalComfortPreset? = null
                var comfort_mid: GimbalComfortPreset? = null
                var comfort_high: GimbalComfortPreset? = null
                var pro_mode_name: String = ""
                var comfort_val: Float = 0f
                var gesture: GimbalGestureConfig? = null
                val pro_presets = mutableListOf<GimbalProPreset>()
                // The token from beginMessage must be passed to endMessageAndGetUnknownFields.
                // This lets the reader close this message's bounds and hand back the bytes it
                // buffered for unrecognized tags.
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 once this message's bytes are used up, which is the
                    // loop's normal exit.
                    if (tag == -1) break
                    when (tag) {
                        1 -> speed_curve = GimbalSpeedCurveConfig.ADAPTER.decode(reader)
                        2 -> flight_speed_coupling = GimbalFlightSpeedCoupling.ADAPTER.decode(reader)
                        3 -> flight_mode_coupling = GimbalFlightModeCoupling.ADAPTER.decode(reader)
                        4 -> soft_stop = GimbalSoftStopConfig.ADAPTER.decode(reader)
                        5 -> limit_buffer = GimbalLimitBufferConfig.ADAPTER.decode(reader)
                        6 -> comfort_low = GimbalComfortPreset.ADAPTER.decode(reader)
                        7 -> comfort_mid = GimbalComfortPreset.ADAPTER.decode(reader)
                        8 -> comfort_high = GimbalComfortPreset.ADAPTER.decode(reader)
                        9 -> pro_mode_name = ProtoAdapter.STRING.decode(reader)
                        10 -> pro_presets.add(GimbalProPreset.ADAPTER.decode(reader))
                        11 -> comfort_val = ProtoAdapter.FLOAT.decode(reader)
                        12 -> gesture = GimbalGestureConfig.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                val bytes = reader.endMessageAndGetUnknownFields(token)
                return GimbalPitchControlConfig(
                    speed_curve = speed_curve,
                    flight_speed_coupling = flight_speed_coupling,
                    flight_mode_coupling = flight_mode_coupling,
                    soft_stop = soft_stop,
                    limit_buffer = limit_buffer,
                    comfort_low = comfort_low,
                    comfort_mid = comfort_mid,
                    comfort_high = comfort_high,
                    pro_mode_name = pro_mode_name,
                    pro_presets = pro_presets,
                    comfort = comfort_val,
                    gesture = gesture,
                    unknownFields = bytes
                )
            }

            // Builds a copy in which each present nested message and every pro_presets element
            // passes through its own adapter's redact, and unknownFields is dropped. pro_mode_name
            // and comfort are carried over unchanged, since no redaction is applied to them here.
            override fun redact(value: GimbalPitchControlConfig): GimbalPitchControlConfig {
                return value.copy(
                    speed_curve = value.speed_curve?.let { GimbalSpeedCurveConfig.ADAPTER.redact(it) },
                    flight_speed_coupling = value.flight_speed_coupling?.let { GimbalFlightSpeedCoupling.ADAPTER.redact(it) },
                    flight_mode_coupling = value.flight_mode_coupling?.let { GimbalFlightModeCoupling.ADAPTER.redact(it) },
                    soft_stop = value.soft_stop?.let { GimbalSoftStopConfig.ADAPTER.redact(it) },
                    limit_buffer = value.limit_buffer?.let { GimbalLimitBufferConfig.ADAPTER.redact(it) },
                    comfort_low = value.comfort_low?.let { GimbalComfortPreset.ADAPTER.redact(it) },
                    comfort_mid = value.comfort_mid?.let { GimbalComfortPreset.ADAPTER.redact(it) },
                    comfort_high = value.comfort_high?.let { GimbalComfortPreset.ADAPTER.redact(it) },
                    pro_presets = value.pro_presets.redactElements(GimbalProPreset.ADAPTER),
                    gesture = value.gesture?.let { GimbalGestureConfig.ADAPTER.redact(it) },
                    unknownFields = ByteString.EMPTY
                )
            }
        }
    }

    // Compares unknownFields before the declared fields, so two messages that differ only in bytes
    // from unrecognized tags are unequal. Nested messages and the list compare through their own
    // equals.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GimbalPitchControlConfig) return false
        if (unknownFields != other.unknownFields) return false
        if (speed_curve != other.speed_curve) return false
        if (flight_speed_coupling != other.flight_speed_coupling) return false
        if (flight_mode_coupling != other.flight_mode_coupling) return false
        if (soft_stop != other.soft_stop) return false
        if (limit_buffer != other.limit_buffer) return false
        if (comfort_low != other.comfort_low) return false
        if (comfort_mid != other.comfort_mid) return false
        if (comfort_high != other.comfort_high) return false
        if (pro_mode_name != other.pro_mode_name) return false
        if (pro_presets != other.pro_presets) return false
        if (comfort != other.comfort) return false
        if (gesture != other.gesture) return false
        return true
    }

    // Caches the result in the base class's hashCode slot, using 0 to mean not yet computed. Each
    // field folds in as result * 37 + its hash, with 0 for a null message. A message whose hash
    // happens to compute to 0 is recomputed on every call and gives the same value each time.
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (speed_curve?.hashCode() ?: 0)
            result = result * 37 + (flight_speed_coupling?.hashCode() ?: 0)
            result = result * 37 + (flight_mode_coupling?.hashCode() ?: 0)
            result = result * 37 + (soft_stop?.hashCode() ?: 0)
            result = result * 37 + (limit_buffer?.hashCode() ?: 0)
            result = result * 37 + (comfort_low?.hashCode() ?: 0)
            result = result * 37 + (comfort_mid?.hashCode() ?: 0)
            result = result * 37 + (comfort_high?.hashCode() ?: 0)
            result = result * 37 + pro_mode_name.hashCode()
            result = result * 37 + pro_presets.hashCode()
            result = result * 37 + comfort.hashCode()
            result = result * 37 + (gesture?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    // Lists nested messages only when present and pro_presets only when non-empty, but always
    // lists pro_mode_name (passed through sanitize) and comfort; unknownFields are never shown.
    // For example, an instance with only comfort = 0.5f set still shows two entries, pro_mode_name
    // and comfort=0.5.
    override fun toString(): String {
        val parts = mutableListOf<String>()
        speed_curve?.let { parts.add("speed_curve=$it") }
        flight_speed_coupling?.let { parts.add("flight_speed_coupling=$it") }
        flight_mode_coupling?.let { parts.add("flight_mode_coupling=$it") }
        soft_stop?.let { parts.add("soft_stop=$it") }
        limit_buffer?.let { parts.add("limit_buffer=$it") }
        comfort_low?.let { parts.add("comfort_low=$it") }
        comfort_mid?.let { parts.add("comfort_mid=$it") }
        comfort_high?.let { parts.add("comfort_high=$it") }
        parts.add("pro_mode_name=${sanitize(pro_mode_name)}")
        if (pro_presets.isNotEmpty()) parts.add("pro_presets=$pro_presets")
        parts.add("comfort=$comfort")
        gesture?.let { parts.add("gesture=$it") }
        return parts.joinToString(", ", "GimbalPitchControlConfig{", "}")
    }

    // Each parameter defaults to the current value, so copy(comfort = 1f) changes only comfort and
    // keeps unknownFields. The call goes through the constructor, so a passed list is frozen like
    // any other, and redact relies on this method to swap in redacted nested fields.
    fun copy(
        speed_curve: GimbalSpeedCurveConfig? = this.speed_curve,
        flight_speed_coupling: GimbalFlightSpeedCoupling? = this.flight_speed_coupling,
        flight_mode_coupling: GimbalFlightModeCoupling? = this.flight_mode_coupling,
        soft_stop: GimbalSoftStopConfig? = this.soft_stop,
        limit_buffer: GimbalLimitBufferConfig? = this.limit_buffer,
        comfort_low: GimbalComfortPreset? = this.comfort_low,
        comfort_mid: GimbalComfortPreset? = this.comfort_mid,
        comfort_high: GimbalComfortPreset? = this.comfort_high,
        pro_mode_name: String = this.pro_mode_name,
        pro_presets: List<GimbalProPreset> = this.pro_presets,
        comfort: Float = this.comfort,
        gesture: GimbalGestureConfig? = this.gesture,
        unknownFields: ByteString = this.unknownFields
    ): GimbalPitchControlConfig = GimbalPitchControlConfig(
        speed_curve, flight_speed_coupling, flight_mode_coupling, soft_stop,
        limit_buffer, comfort_low, comfort_mid, comfort_high,
        pro_mode_name, pro_presets, comfort, gesture, unknownFields
    )
}
