/*
 * Holds a two-float gimbal gesture setting as an immutable Wire proto3 message and converts it to
 * and from protobuf bytes through the companion ADAPTER. Instances come from the constructor,
 * copy, decode or the mutable Builder, whose build call turns its fields back into an immutable
 * message. A field equal to 0f is left out when encoding and comes back as 0 when decoding. Tags
 * this class does not read are kept in unknownFields and written back out, so they survive a
 * decode-then-encode round trip.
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
 * ** Gimbal Gesture Config
 */
class GimbalGestureConfig(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "speedDps",
        schemaIndex = 0
    )
    @JvmField
    val speed_dps: Float = 0f,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "centerSnapThetaMagDeg",
        schemaIndex = 1
    )
    @JvmField
    val center_snap_theta_mag_deg: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GimbalGestureConfig, GimbalGestureConfig.Builder>(ADAPTER, unknownFields) {

    /**
     * Copies both floats and the unknown-field bytes into a fresh Builder, so edits to the builder
     * never touch this instance.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.speed_dps = speed_dps
        builder.center_snap_theta_mag_deg = center_snap_theta_mag_deg
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Two messages match only when their unknown-field bytes also match, so a decoded message that
     * carried extra tags is not equal to one built with the same two floats.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GimbalGestureConfig) return false
        if (unknownFields != other.unknownFields) return false
        return speed_dps == other.speed_dps && center_snap_theta_mag_deg == other.center_snap_theta_mag_deg
    }

    /**
     * The hash is cached in the base class field, where 0 means not yet computed, so a hash that
     * comes out as 0 is simply recomputed on each call. Each step multiplies by 37 before adding
     * the next field, so the order of fields changes the result.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + speed_dps.hashCode()
            result = result * 37 + center_snap_theta_mag_deg.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Unknown fields are left out of the text, giving for example
     * GimbalGestureConfig{speed_dps=1.5, center_snap_theta_mag_deg=0.0}.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        result += "speed_dps=$speed_dps"
        result += "center_snap_theta_mag_deg=$center_snap_theta_mag_deg"
        return result.joinToString(separator = ", ", prefix = "GimbalGestureConfig{", postfix = "}")
    }

    /**
     * Any argument left out keeps the current value, so copy(speed_dps = 2f) keeps the other float
     * and the unknown bytes.
     */
    fun copy(
        speed_dps: Float = this.speed_dps,
        center_snap_theta_mag_deg: Float = this.center_snap_theta_mag_deg,
        unknownFields: ByteString = this.unknownFields
    ): GimbalGestureConfig = GimbalGestureConfig(speed_dps, center_snap_theta_mag_deg, unknownFields)

    /**
     * Mutable counterpart filled by newBuilder; both fields start at 0, matching the constructor
     * defaults.
     */
    class Builder : Message.Builder<GimbalGestureConfig, Builder>() {
        @JvmField
        var speed_dps: Float = 0f

        @JvmField
        var center_snap_theta_mag_deg: Float = 0f

        // buildUnknownFields returns whatever was passed to addUnknownFields, such as the bytes
        // newBuilder copied in.
        override fun build(): GimbalGestureConfig {
            return GimbalGestureConfig(speed_dps, center_snap_theta_mag_deg, buildUnknownFields())
        }
    }

    companion object {
        /**
         * Registered under the type URL and proto file named below with proto3 syntax, which is
         * why zero values are treated as absent.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<GimbalGestureConfig> =
            object : ProtoAdapter<GimbalGestureConfig>(
                FieldEncoding.LENGTH_DELIMITED,
                GimbalGestureConfig::class,
                "type.googleapis.com/insta360.messages.fc.GimbalGestureConfig",
                Syntax.PROTO_3,
                null,
                "commands/gimbal_pitch_config.proto"
            ) {
                // equals() rather than != so that -0.0 is still written.
                override fun encode(writer: ProtoWriter, value: GimbalGestureConfig) {
                    // A float is written as a one-byte key for tag 1 followed by four fixed bytes.
                    if (!value.speed_dps.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(
                        writer,
                        1,
                        value.speed_dps
                    )
                    if (!value.center_snap_theta_mag_deg.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(
                        writer,
                        2,
                        value.center_snap_theta_mag_deg
                    )
                    // Unknown bytes follow the known fields, so re-encoding a decoded message
                    // keeps tags this class does not read.
                    writer.writeBytes(value.unknownFields)
                }

                // The reverse writer takes the fields last to first.
                override fun encode(writer: ReverseProtoWriter, value: GimbalGestureConfig) {
                    // Unknown bytes are handed over first here so they end up last in the output,
                    // matching the forward encode.
                    writer.writeBytes(value.unknownFields)
                    if (!value.center_snap_theta_mag_deg.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(
                        writer,
                        2,
                        value.center_snap_theta_mag_deg
                    )
                    if (!value.speed_dps.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(
                        writer,
                        1,
                        value.speed_dps
                    )
                }

                // This must count exactly what encode writes: with speed_dps = 1.5, the other
                // field 0 and no unknown bytes, the size is 1 key byte plus 4 data bytes, giving
                // 5, and with both fields nonzero it is 10.
                override fun encodedSize(value: GimbalGestureConfig): Int {
                    var size = value.unknownFields.size
                    if (!value.center_snap_theta_mag_deg.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(
                        2,
                        value.center_snap_theta_mag_deg
                    )
                    if (!value.speed_dps.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(
                        1,
                        value.speed_dps
                    )
                    return size
                }

                // Neither field is marked for redaction, so both floats are kept and only the
                // unknown bytes are dropped.
                override fun redact(value: GimbalGestureConfig): GimbalGestureConfig {
                    return value.copy(
                        unknownFields = ByteString.EMPTY
                    )
                }

                // Locals start at the proto3 default, so an absent tag decodes as 0, and if a tag
                // appears twice the later value overwrites the earlier one.
                override fun decode(reader: ProtoReader): GimbalGestureConfig {
                    var speed_dps: Float = 0f
                    var center_snap_theta_mag_deg: Float = 0f
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        // A tag of -1 means the bytes of this message are used up.
                        if (tag == -1) break
                        when (tag) {
                            1 -> speed_dps = ProtoAdapter.FLOAT.decode(reader)
                            2 -> center_snap_theta_mag_deg = ProtoAdapter.FLOAT.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    // endMessageAndGetUnknownFields returns the bytes of every tag passed to
                    // readUnknownField, so those tags are kept for re-encoding.
                    return GimbalGestureConfig(
                        speed_dps = speed_dps,
                        center_snap_theta_mag_deg = center_snap_theta_mag_deg,
                        unknownFields = reader.endMessageAndGetUnknownFields(token)
                    )
                }
            }
        private const val serialVersionUID: Long = 0L
    }
}
