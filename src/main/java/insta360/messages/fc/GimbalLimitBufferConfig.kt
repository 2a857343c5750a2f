/*
 * Holds a single float buffer angle as an immutable Wire proto3 message and converts it to
 * protobuf bytes and back through the companion ADAPTER. Builder, copy and decode all end in the
 * constructor, and each of these passes unknownFields along, so tags this class does not read are
 * written back out unchanged. A value equal to 0f under Float.equals is left out of the encoded
 * bytes, and a missing tag decodes to 0.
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
 * ** GimbalLimitBuffer
 */
class GimbalLimitBufferConfig(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "deltaThetaBufDeg",
        schemaIndex = 0
    )
    @JvmField
    val delta_theta_buf_deg: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GimbalLimitBufferConfig, GimbalLimitBufferConfig.Builder>(ADAPTER, unknownFields) {

    /**
     * Copies the float and the unknown-field bytes into a fresh Builder, so changes made through
     * the builder leave this instance untouched.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.delta_theta_buf_deg = delta_theta_buf_deg
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown-field bytes take part in equality, so two messages with the same angle but different
     * extra tags are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GimbalLimitBufferConfig) return false
        if (unknownFields != other.unknownFields) return false
        return delta_theta_buf_deg == other.delta_theta_buf_deg
    }

    /**
     * The hash is cached in the base class field, with 0 meaning not yet computed, so a result of
     * exactly 0 is recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode() * 37 + delta_theta_buf_deg.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Unknown fields are not shown, giving for example
     * GimbalLimitBufferConfig{delta_theta_buf_deg=2.5}.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        result += "delta_theta_buf_deg=$delta_theta_buf_deg"
        return result.joinToString(separator = ", ", prefix = "GimbalLimitBufferConfig{", postfix = "}")
    }

    /**
     * Leaving out an argument keeps the current value, so copy(unknownFields = ByteString.EMPTY)
     * keeps the angle and drops only the extra tags.
     */
    fun copy(
        delta_theta_buf_deg: Float = this.delta_theta_buf_deg,
        unknownFields: ByteString = this.unknownFields
    ): GimbalLimitBufferConfig = GimbalLimitBufferConfig(delta_theta_buf_deg, unknownFields)

    /**
     * Mutable counterpart filled by newBuilder; the field starts at 0, matching the constructor
     * default.
     */
    class Builder : Message.Builder<GimbalLimitBufferConfig, Builder>() {
        @JvmField
        var delta_theta_buf_deg: Float = 0f

        // buildUnknownFields returns the bytes earlier given to addUnknownFields, such as those
        // copied in by newBuilder.
        override fun build(): GimbalLimitBufferConfig {
            return GimbalLimitBufferConfig(delta_theta_buf_deg, buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GimbalLimitBufferConfig> =
            object : ProtoAdapter<GimbalLimitBufferConfig>(
                FieldEncoding.LENGTH_DELIMITED,
                GimbalLimitBufferConfig::class,
                "type.googleapis.com/insta360.messages.fc.GimbalLimitBufferConfig",
                Syntax.PROTO_3,
                null,
                "commands/gimbal_pitch_config.proto"
            ) {
                // equals() rather than != so that -0.0 is still written.
                override fun encode(writer: ProtoWriter, value: GimbalLimitBufferConfig) {
                    // A nonzero angle costs one key byte for tag 1 plus four fixed bytes.
                    if (!value.delta_theta_buf_deg.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(
                        writer,
                        1,
                        value.delta_theta_buf_deg
                    )
                    // Unknown bytes follow the known field, so a decoded message re-encodes with
                    // its extra tags intact.
                    writer.writeBytes(value.unknownFields)
                }

                // The reverse writer takes the fields last to first, so unknown bytes are handed
                // over first in order to land after the angle.
                override fun encode(writer: ReverseProtoWriter, value: GimbalLimitBufferConfig) {
                    writer.writeBytes(value.unknownFields)
                    if (!value.delta_theta_buf_deg.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(
                        writer,
                        1,
                        value.delta_theta_buf_deg
                    )
                }

                // This must match what encode writes: with delta_theta_buf_deg = 2.5 and no
                // unknown bytes, the size is 1 key byte plus 4 data bytes, giving 5, and it is 0
                // when the angle is 0f and nothing unknown was kept.
                override fun encodedSize(value: GimbalLimitBufferConfig): Int {
                    var size = value.unknownFields.size
                    if (!value.delta_theta_buf_deg.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(
                        1,
                        value.delta_theta_buf_deg
                    )
                    return size
                }

                // The angle is not marked for redaction, so only the unknown bytes are dropped.
                override fun redact(value: GimbalLimitBufferConfig): GimbalLimitBufferConfig {
                    return value.copy(
                        unknownFields = ByteString.EMPTY
                    )
                }

                // The local starts at the proto3 default, so a message without tag 1 decodes to 0,
                // and a repeated tag 1 leaves the last value read.
                override fun decode(reader: ProtoReader): GimbalLimitBufferConfig {
                    var delta_theta_buf_deg: Float = 0f
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        // A tag of -1 means the bytes of this message are used up.
                        if (tag == -1) break
                        when (tag) {
                            1 -> delta_theta_buf_deg = ProtoAdapter.FLOAT.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    // endMessageAndGetUnknownFields returns the bytes of every tag passed to
                    // readUnknownField, so those tags are kept for re-encoding.
                    return GimbalLimitBufferConfig(
                        delta_theta_buf_deg = delta_theta_buf_deg,
                        unknownFields = reader.endMessageAndGetUnknownFields(token)
                    )
                }
            }
        private const val serialVersionUID: Long = 0L
    }
}
