/*
 * Defines an immutable proto3 message holding an on/off flag and two floats, k_v and alpha_min,
 * together with the Wire adapter that sizes, writes, reads and redacts it. Values change only
 * through copy() or through newBuilder() followed by Builder.build(), and both keep unknownFields.
 * Each field is written only when it differs from its default, and encodedSize and both encode
 * methods apply the same test in the same way. Unrecognised tags are kept on decode and written
 * back out on encode.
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
 * jsonName gives kV and alphaMin as the JSON names; the binary form uses only tags 2 and 3.
 */
class GimbalFlightSpeedCoupling(
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val enable: Boolean = false,
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        jsonName = "kV",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val k_v: Float = 0f,
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        jsonName = "alphaMin",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val alpha_min: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GimbalFlightSpeedCoupling, GimbalFlightSpeedCoupling.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies all three values and the unknown fields into a new Builder, leaving this instance
     * untouched.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.enable = enable
        builder.k_v = k_v
        builder.alpha_min = alpha_min
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GimbalFlightSpeedCoupling) return false
        // Unknown fields take part in equality, so identical known values with different
        // unrecognised bytes compare unequal.
        if (unknownFields != other.unknownFields) return false
        if (enable != other.enable) return false
        if (k_v != other.k_v) return false
        if (alpha_min != other.alpha_min) return false
        return true
    }

    override fun hashCode(): Int {
        // The inherited hashCode field caches the result, with 0 meaning not yet computed.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + enable.hashCode()
            result = result * 37 + k_v.hashCode()
            result = result * 37 + alpha_min.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * All three values are always printed, e.g. GimbalFlightSpeedCoupling{enable=false, k_v=0.0,
     * alpha_min=0.0} for a default instance.
     */
    override fun toString(): String = buildList<String> {
        add("enable=$enable")
        add("k_v=$k_v")
        add("alpha_min=$alpha_min")
    }.joinToString(prefix = "GimbalFlightSpeedCoupling{", separator = ", ", postfix = "}")

    fun copy(
        enable: Boolean = this.enable,
        k_v: Float = this.k_v,
        alpha_min: Float = this.alpha_min,
        unknownFields: ByteString = this.unknownFields
    ): GimbalFlightSpeedCoupling = GimbalFlightSpeedCoupling(enable, k_v, alpha_min, unknownFields)

    /**
     * Mutable holder whose build() accepts any values without checks.
     */
    class Builder : Message.Builder<GimbalFlightSpeedCoupling, Builder>() {
        @JvmField
        var enable: Boolean = false

        @JvmField
        var k_v: Float = 0f

        @JvmField
        var alpha_min: Float = 0f

        override fun build(): GimbalFlightSpeedCoupling {
            return GimbalFlightSpeedCoupling(
                enable = enable,
                k_v = k_v,
                alpha_min = alpha_min,
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GimbalFlightSpeedCoupling> = object : ProtoAdapter<GimbalFlightSpeedCoupling>(
            FieldEncoding.LENGTH_DELIMITED,
            GimbalFlightSpeedCoupling::class,
            "type.googleapis.com/insta360.messages.fc.GimbalFlightSpeedCoupling",
            Syntax.PROTO_3,
            null,
            "commands/gimbal_pitch_config.proto"
        ) {
            // equals() compares like boxed floats, so -0.0 still counts as set.
            override fun encodedSize(value: GimbalFlightSpeedCoupling): Int {
                var size = value.unknownFields.size
                // Example: with enable=true, k_v=1.5f and alpha_min=0f, the size is 2 (key 8 plus
                // varint 1) + 5 (key 21 plus 4 fixed bytes) + 0 = 7 bytes, plus the unknown
                // fields.
                if (value.enable != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.enable)
                // NaN is not equal to 0f under equals(), so a NaN value is counted and written.
                if (!value.k_v.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.k_v)
                if (!value.alpha_min.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(3, value.alpha_min)
                return size
            }

            // Fields go out in ascending tag order, under the same default tests as encodedSize,
            // which supplies the length prefix when this message is nested.
            override fun encode(writer: ProtoWriter, value: GimbalFlightSpeedCoupling) {
                if (value.enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.enable)
                if (!value.k_v.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.k_v)
                if (!value.alpha_min.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.alpha_min)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first and then the fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: GimbalFlightSpeedCoupling) {
                writer.writeBytes(value.unknownFields)
                if (!value.alpha_min.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 3, value.alpha_min)
                if (!value.k_v.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 2, value.k_v)
                if (value.enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.enable)
            }

            // Values start at false and 0f, so absent tags decode as defaults. A repeated tag
            // keeps the last value read. Any tag other than 1 to 3 is stored by readUnknownField
            // and returned by endMessageAndGetUnknownFields.
            override fun decode(reader: ProtoReader): GimbalFlightSpeedCoupling {
                var enable = false
                var k_v = 0f
                var alpha_min = 0f
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // -1 from nextTag marks the end of this message's bytes.
                    if (tag == -1) break
                    when (tag) {
                        1 -> enable = ProtoAdapter.BOOL.decode(reader)
                        2 -> k_v = ProtoAdapter.FLOAT.decode(reader)
                        3 -> alpha_min = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GimbalFlightSpeedCoupling(
                    enable = enable,
                    k_v = k_v,
                    alpha_min = alpha_min,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only the unknown fields are removed; enable, k_v and alpha_min come back unchanged.
            override fun redact(value: GimbalFlightSpeedCoupling): GimbalFlightSpeedCoupling {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }

        /**
         * Fixed version for Java serialization of the message.
         */
        private const val serialVersionUID: Long = 0L
    }
}
