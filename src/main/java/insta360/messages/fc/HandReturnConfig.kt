/*
 * Carries an on/off switch and a HandReturnResponseMode for hand return, and converts them to and
 * from proto3 wire bytes. The companion ADAPTER measures the message, writes it forward or in
 * reverse, and reads it back. Instances always come from the same primary constructor. Defaults
 * are false and FAST, and a field at its default is never written, so a message holding only
 * defaults encodes to its unknown bytes alone. An enum number without a matching constant is not
 * turned into a mode; it is kept in unknownFields instead.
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
 * hand return
 */
public class HandReturnConfig(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    public val enable: Boolean = false,
    @WireField(
        tag = 2,
        adapter = "insta360.messages.fc.HandReturnResponseMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    @JvmField
    public val mode: HandReturnResponseMode = HandReturnResponseMode.FAST,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<HandReturnConfig, HandReturnConfig.Builder>(ADAPTER, unknownFields) {
    /**
     * Carries the unknown bytes over too, so a value decoded with an unrecognized mode number
     * keeps that number through newBuilder().build().
     */
    override fun newBuilder(): Builder {
        val builder =  Builder()
        builder.enable = enable
        builder.mode = mode
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes take part, so a config that kept an unrecognized mode number differs from one
     * that did not, even when both read FAST.
     */
    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is HandReturnConfig) return false
        if (unknownFields != other.unknownFields) return false
        return enable == other.enable
           && mode == other.mode
    }

    /**
     * Cached in the inherited hashCode field, with 0 meaning not yet computed. mode contributes
     * the enum constant's own hashCode, which is identity-based, so the result need not match
     * across processes.
     */
    public override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + enable.hashCode()
            result = result * 37 + mode.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Prints only enable and mode; the unknown bytes, including any kept mode number, do not show.
     */
    public override fun toString(): String {
        val result = mutableListOf<String>()
        result += """enable=$enable"""
        result += """mode=$mode"""
        return result.joinToString(prefix = "HandReturnConfig{", separator = ", ", postfix =
                "}")
    }

    public fun copy(
        enable: Boolean = this.enable,
        mode: HandReturnResponseMode = this.mode,
        unknownFields: ByteString = this.unknownFields,
    ): HandReturnConfig = HandReturnConfig(enable, mode, unknownFields)

    /**
     * Starts at false and FAST like the constructor; build() adds any unknown bytes collected with
     * addUnknownFields.
     */
    public class Builder : Message.Builder<HandReturnConfig, Builder>() {
        @JvmField
        public var enable: Boolean = false

        @JvmField
        public var mode: HandReturnResponseMode = HandReturnResponseMode.FAST

        public override fun build(): HandReturnConfig = HandReturnConfig(
            enable = enable,
            mode = mode,
            unknownFields = buildUnknownFields()
        )
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<HandReturnConfig> = object :
                ProtoAdapter<HandReturnConfig>(
            FieldEncoding.LENGTH_DELIMITED, 
            HandReturnConfig::class, 
            "type.googleapis.com/insta360.messages.fc.HandReturnConfig", 
            Syntax.PROTO_3, 
            null, 
            "commands/flight_manager.proto"
        ) {
            // The default checks here must match the two encode methods. With enable true and mode
            // FAST, the body is 2 bytes: a tag byte and a one-byte varint.
            public override fun encodedSize(`value`: HandReturnConfig): Int {
                var size = value.unknownFields.size
                if (value.enable != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1,
                        value.enable)
                if (value.mode != HandReturnResponseMode.FAST) size +=
                        HandReturnResponseMode.ADAPTER.encodedSizeWithTag(2, value.mode)
                return size
            }

            public override fun encode(writer: ProtoWriter, `value`: HandReturnConfig) {
                if (value.enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.enable)
                if (value.mode != HandReturnResponseMode.FAST)
                        HandReturnResponseMode.ADAPTER.encodeWithTag(writer, 2, value.mode)
                // Unknown bytes, including any kept mode number, are written after the known
                // fields.
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first and the fields in descending tag order.
            public override fun encode(writer: ReverseProtoWriter, `value`: HandReturnConfig) {
                // Reversing the order here makes the finished bytes come out as enable, mode, then
                // unknown bytes, matching the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.mode != HandReturnResponseMode.FAST)
                        HandReturnResponseMode.ADAPTER.encodeWithTag(writer, 2, value.mode)
                if (value.enable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.enable)
            }

            // Each tag read overwrites the previous value, so repeated entries leave the last one.
            public override fun decode(reader: ProtoReader): HandReturnConfig {
                var mode: HandReturnResponseMode = HandReturnResponseMode.FAST
                val token = reader.beginMessage()
                var enable: Boolean = false
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> enable = ProtoAdapter.BOOL.decode(reader)
                        // When the number has no constant, the catch records it under tag 2 as a
                        // varint and mode keeps its earlier value, FAST unless an earlier tag 2
                        // set it; re-encoding then writes the number back from unknownFields.
                        2 -> try {
                            mode = HandReturnResponseMode.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Unrecognized enum values are kept as unknown fields.
                            reader.addUnknownField(tag, FieldEncoding.VARINT,
                                    e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Closes the message opened by beginMessage and returns the skipped and kept bytes
                // for the new instance.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return HandReturnConfig(
                    enable = enable,
                    mode = mode,
                    unknownFields = unknownFields
                )
            }

            // Both fields survive redaction. Only unknownFields is cleared, which also drops any
            // kept unrecognized mode number.
            public override fun redact(`value`: HandReturnConfig): HandReturnConfig = 
                    value.copy(
            unknownFields = ByteString.EMPTY
        )
        }

        private const val serialVersionUID: Long = 0L
    }
}
