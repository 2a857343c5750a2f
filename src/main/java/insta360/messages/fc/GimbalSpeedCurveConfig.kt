/*
 * Holds three proto3 float settings for the gimbal pitch speed curve and converts them to and from
 * protobuf wire bytes. The ADAPTER in the companion object measures, writes and reads the message.
 * The constructor, copy, Builder.build and decode all go through the same primary constructor, so
 * each instance carries its unknownFields. A field left at 0.0f is never written, and a reader
 * that finds no tag keeps 0.0f, so zero and absent cannot be told apart. Tags the adapter does not
 * know are kept as raw bytes and written back after the known fields.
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
 * Gimbal pitch control parameters.
 */
public class GimbalSpeedCurveConfig(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "omega0",
        schemaIndex = 0,
    )
    @JvmField
    public val omega_0: Float = 0.0f,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "omegaMax",
        schemaIndex = 1,
    )
    @JvmField
    public val omega_max: Float = 0.0f,
    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
    )
    @JvmField
    public val tau: Float = 0.0f,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<GimbalSpeedCurveConfig, GimbalSpeedCurveConfig.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies the three values and the retained unknown bytes into a fresh Builder, so calling
     * build() on an unchanged builder yields a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder =  Builder()
        builder.omega_0 = omega_0
        builder.omega_max = omega_max
        builder.tau = tau
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes count toward equality, so two configs with the same three floats but different
     * unknown fields are not equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GimbalSpeedCurveConfig) return false
        if (unknownFields != other.unknownFields) return false
        return omega_0 == other.omega_0
           && omega_max == other.omega_max
           && tau == other.tau
    }

    /**
     * The result is cached in the inherited hashCode field, with 0 meaning not yet computed, so a
     * message whose hash really comes to 0 is recomputed on every call; each float contributes its
     * bit-pattern hash.
     */
    public override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + omega_0.hashCode()
            result = result * 37 + omega_max.hashCode()
            result = result * 37 + tau.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Unknown fields are left out of the text, so two unequal messages can print alike.
     */
    public override fun toString(): String {
        val result = mutableListOf<String>()
        result += """omega_0=$omega_0"""
        result += """omega_max=$omega_max"""
        result += """tau=$tau"""
        return result.joinToString(prefix = "GimbalSpeedCurveConfig{", separator = ", ", postfix =
                "}")
    }

    /**
     * Any named argument left out keeps this message's value; redact below relies on this to clear
     * only unknownFields.
     */
    public fun copy(
        omega_0: Float = this.omega_0,
        omega_max: Float = this.omega_max,
        tau: Float = this.tau,
        unknownFields: ByteString = this.unknownFields,
    ): GimbalSpeedCurveConfig = GimbalSpeedCurveConfig(omega_0, omega_max, tau, unknownFields)

    /**
     * Its defaults match the constructor's, and build() attaches whatever unknown bytes were added
     * with addUnknownFields.
     */
    public class Builder : Message.Builder<GimbalSpeedCurveConfig, Builder>() {
        @JvmField
        public var omega_0: Float = 0.0f

        @JvmField
        public var omega_max: Float = 0.0f

        @JvmField
        public var tau: Float = 0.0f

        public override fun build(): GimbalSpeedCurveConfig = GimbalSpeedCurveConfig(
            omega_0 = omega_0,
            omega_max = omega_max,
            tau = tau,
            unknownFields = buildUnknownFields()
        )
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<GimbalSpeedCurveConfig> = object :
                ProtoAdapter<GimbalSpeedCurveConfig>(
            FieldEncoding.LENGTH_DELIMITED, 
            GimbalSpeedCurveConfig::class, 
            "type.googleapis.com/insta360.messages.fc.GimbalSpeedCurveConfig", 
            Syntax.PROTO_3, 
            null, 
            "commands/gimbal_pitch_config.proto"
        ) {
            // Must agree byte for byte with both encode methods. Each non-zero float adds 5 bytes,
            // one tag byte plus four fixed bytes, so a config with all three set comes to 15 plus
            // the unknown bytes.
            public override fun encodedSize(`value`: GimbalSpeedCurveConfig): Int {
                var size = value.unknownFields.size
                // Float.equals compares bit patterns, so -0.0f counts as non-zero and is written,
                // while 0.0f is skipped.
                if (!value.omega_0.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1,
                        value.omega_0)
                if (!value.omega_max.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2,
                        value.omega_max)
                if (!value.tau.equals(0.0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.tau)
                return size
            }

            public override fun encode(writer: ProtoWriter, `value`: GimbalSpeedCurveConfig) {
                if (!value.omega_0.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1,
                        value.omega_0)
                if (!value.omega_max.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2,
                        value.omega_max)
                if (!value.tau.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.tau)
                // Unknown bytes go last, after the known fields in ascending tag order.
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first and the fields in descending tag order.
            public override fun encode(writer: ReverseProtoWriter, `value`: GimbalSpeedCurveConfig) {
                // Writing back to front in this order leaves the finished bytes in the same layout
                // as the forward encode.
                writer.writeBytes(value.unknownFields)
                if (!value.tau.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.tau)
                if (!value.omega_max.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2,
                        value.omega_max)
                if (!value.omega_0.equals(0.0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.omega_0)
            }

            public override fun decode(reader: ProtoReader): GimbalSpeedCurveConfig {
                // The token marks where this message starts, and endMessageAndGetUnknownFields
                // needs it below to close the message and return the skipped tags.
                val token = reader.beginMessage()
                var omega_0: Float = 0.0f
                var omega_max: Float = 0.0f
                var tau: Float = 0.0f
                while (true) {
                    // nextTag returns -1 once this message's bytes are used up. A tag seen twice
                    // simply overwrites, so the last value wins.
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> omega_0 = ProtoAdapter.FLOAT.decode(reader)
                        2 -> omega_max = ProtoAdapter.FLOAT.decode(reader)
                        3 -> tau = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return GimbalSpeedCurveConfig(
                    omega_0 = omega_0,
                    omega_max = omega_max,
                    tau = tau,
                    unknownFields = unknownFields
                )
            }

            // No field is marked for redaction, so the three values pass through unchanged and
            // only the unknown bytes are dropped.
            public override fun redact(`value`: GimbalSpeedCurveConfig): GimbalSpeedCurveConfig =
                    value.copy(
            unknownFields = ByteString.EMPTY
        )
        }

        private const val serialVersionUID: Long = 0L
    }
}
