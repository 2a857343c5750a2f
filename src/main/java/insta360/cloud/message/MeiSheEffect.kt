/*
 * Defines a protobuf message with a string id, a start time and a duration, along with the adapter
 * that converts it to and from the wire format. Each field is written only when it differs from
 * its default (empty string or 0.0). Any unrecognised tags seen while decoding are kept as raw
 * bytes and written back out unchanged. Instances are mutable. To derive a new instance, use copy,
 * or use newBuilder followed by Builder.build, which carries over every field and the unknown
 * bytes.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Fields are public mutable vars keyed by tags 1 to 3. OMIT_IDENTITY means a field holding its
 * default value is left out of the encoded bytes, so on decode it cannot be told apart from one
 * that was never set.
 */
class MeiSheEffect(
    @JvmField
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    var uuid: String = "",
    @JvmField
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    var startTimeMs: Double = 0.0,
    @JvmField
    @WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2
    )
    var durationMs: Double = 0.0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<MeiSheEffect, MeiSheEffect.Builder>(
    ADAPTER,
    unknownFields
) {
    companion object {
        /**
         * This adapter is handed to the Message superclass in the constructor above. Every encode,
         * decode and redact of this type goes through it, and it is registered under the type URL
         * and proto file name given here.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<MeiSheEffect> = object : ProtoAdapter<MeiSheEffect>(
            FieldEncoding.LENGTH_DELIMITED,
            MeiSheEffect::class,
            "type.googleapis.com/insta360.cloud.message.MeiSheEffect",
            Syntax.PROTO_3,
            null,
            "ins_cloud_special_effect.proto"
        ) {
            // Sums the same fields that encode writes, under the same conditions, so the size
            // matches the bytes written. For example, uuid "ab" costs 4 bytes (key, length, 2
            // chars), and a non-zero startTimeMs costs 9 (1-byte key plus 8-byte double).
            override fun encodedSize(value: MeiSheEffect): Int {
                var size = value.unknownFields.size
                if (value.uuid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uuid)
                // Double.equals compares bit patterns rather than using IEEE ==, so -0.0 and NaN
                // count as not equal to 0.0 and are still written. Only a positive 0.0 is skipped.
                if (!value.startTimeMs.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(
                    2,
                    value.startTimeMs
                )
                if (!value.durationMs.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(
                    3,
                    value.durationMs
                )
                return size
            }

            // Writes fields in ascending tag order, then appends the preserved unknown bytes at
            // the end.
            override fun encode(writer: ProtoWriter, value: MeiSheEffect) {
                if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
                if (!value.startTimeMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(
                    writer,
                    2,
                    value.startTimeMs
                )
                if (!value.durationMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(
                    writer,
                    3,
                    value.durationMs
                )
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its output from the end backwards, so the calls run in the
            // opposite order to encode above. The resulting bytes still read tag 1, 2, 3, then the
            // unknown fields.
            override fun encode(writer: ReverseProtoWriter, value: MeiSheEffect) {
                writer.writeBytes(value.unknownFields)
                if (!value.durationMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(
                    writer,
                    3,
                    value.durationMs
                )
                if (!value.startTimeMs.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(
                    writer,
                    2,
                    value.startTimeMs
                )
                if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
            }

            // Locals start at the field defaults, so any tag missing from the input leaves that
            // default in place. If a tag appears more than once, the last value read wins.
            override fun decode(reader: ProtoReader): MeiSheEffect {
                var uuid: String = ""
                var startTimeMs: Double = 0.0
                var durationMs: Double = 0.0
                // The token returned here must be passed to endMessageAndGetUnknownFields below to
                // close this message and collect the bytes of skipped tags.
                val unknownFields = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> uuid = ProtoAdapter.STRING.decode(reader)
                        2 -> startTimeMs = ProtoAdapter.DOUBLE.decode(reader)
                        3 -> durationMs = ProtoAdapter.DOUBLE.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return MeiSheEffect(
                    uuid = uuid,
                    startTimeMs = startTimeMs,
                    durationMs = durationMs,
                    unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            // No field here is marked for redaction, so only the unknown bytes are dropped. uuid
            // and both times pass through unchanged.
            override fun redact(value: MeiSheEffect): MeiSheEffect = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }

    /**
     * Any argument left out takes the current value, including the unknown-field bytes.
     */
    fun copy(
        uuid: String = this.uuid,
        startTimeMs: Double = this.startTimeMs,
        durationMs: Double = this.durationMs,
        unknownFields: ByteString = this.unknownFields
    ): MeiSheEffect = MeiSheEffect(
        uuid,
        startTimeMs,
        durationMs,
        unknownFields
    )

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MeiSheEffect) return false
        // Unknown bytes are part of equality, so two messages with the same three fields but
        // different preserved bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (uuid != other.uuid) return false
        if (startTimeMs != other.startTimeMs) return false
        if (durationMs != other.durationMs) return false
        return true
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + uuid.hashCode()
            result = result * 37 + startTimeMs.hashCode()
            result = result * 37 + durationMs.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Copies every field and the unknown bytes, so calling build() on the unchanged builder
     * produces a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.uuid = uuid
        builder.startTimeMs = startTimeMs
        builder.durationMs = durationMs
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * uuid is passed through sanitize before printing; the unknown bytes are not printed.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """uuid=${sanitize(uuid)}"""
        result += """startTimeMs=$startTimeMs"""
        result += """durationMs=$durationMs"""
        return result.joinToString(prefix = "MeiSheEffect{", separator = ", ", postfix = "}")
    }

    /**
     * A fresh Builder holds the same defaults as the constructor. build() picks up any bytes added
     * with addUnknownFields through buildUnknownFields.
     */
    class Builder : Message.Builder<MeiSheEffect, Builder>() {
        @JvmField
        var uuid: String = ""

        @JvmField
        var startTimeMs: Double = 0.0

        @JvmField
        var durationMs: Double = 0.0

        override fun build(): MeiSheEffect = MeiSheEffect(
            uuid = uuid,
            startTimeMs = startTimeMs,
            durationMs = durationMs,
            unknownFields = buildUnknownFields()
        )
    }
}
