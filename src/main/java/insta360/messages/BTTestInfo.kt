/*
 * Holds two proto3 int32 readings, average_speed and loss_rate, and converts them to and from
 * protobuf bytes through the Wire runtime. The ADAPTER in the companion object is passed to the
 * Message base and does all sizing, encoding, decoding and redaction. Instances are immutable, so
 * changes go through copy or through newBuilder, whose Builder feeds build() back into the
 * constructor. Fields equal to zero are left off the wire. Tags the decoder does not recognise are
 * kept as raw bytes in unknownFields, so a decode-then-encode round trip does not lose them.
 */
package insta360.messages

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
 * Both fields default to 0, which is also the value OMIT_IDENTITY leaves off the wire, so a
 * message that omitted a field decodes the same as one that sent 0.
 */
class BTTestInfo(
        @field:WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#INT32",
                schemaIndex = 0,
                label = WireField.Label.OMIT_IDENTITY,
                jsonName = "averageSpeed"
        )
        @JvmField
        val average_speed: Int = 0,
        @field:WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#INT32",
                schemaIndex = 1,
                label = WireField.Label.OMIT_IDENTITY,
                jsonName = "lossRate"
        )
        @JvmField
        val loss_rate: Int = 0,
        unknownFieldBytes: ByteString = ByteString.EMPTY
) : Message<BTTestInfo, BTTestInfo.Builder>(ADAPTER, unknownFieldBytes) {

    /**
     * Copies the current values and the raw unknown field bytes into a fresh Builder, so build()
     * on an unchanged builder yields a message equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.average_speed = average_speed
        builder.loss_rate = loss_rate
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown field bytes take part in equality, so two messages with the same speed and loss rate
     * but different unrecognised fields are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is BTTestInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (average_speed != other.average_speed) return false
        if (loss_rate != other.loss_rate) return false
        return true
    }

    /**
     * Caches the result in the base class's hashCode field, with 0 meaning not yet computed; a
     * message whose hash really works out to 0 is recomputed on every call and still returns the
     * same value.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result != 0) return result
        result = unknownFields.hashCode()
        result = result * 37 + average_speed.hashCode()
        result = result * 37 + loss_rate.hashCode()
        hashCode = result
        return result
    }

    /**
     * Unknown fields are left out of the text, e.g. average_speed=12 and loss_rate=3 print as
     * BTTestInfo{average_speed=12, loss_rate=3}.
     */
    override fun toString(): String {
        val result: MutableList<String> = ArrayList()
        result += """average_speed=$average_speed"""
        result += """loss_rate=$loss_rate"""
        return result.joinToString(prefix = "BTTestInfo{", separator = ", ", postfix = "}")
    }

    /**
     * Each argument defaults to the current value, so copy(loss_rate = 7) changes only loss_rate
     * and keeps the unknown field bytes.
     */
    fun copy(
            average_speed: Int = this.average_speed,
            loss_rate: Int = this.loss_rate,
            unknownFieldBytes: ByteString = this.unknownFields
    ): BTTestInfo = BTTestInfo(average_speed, loss_rate, unknownFieldBytes)

    /**
     * Mutable staging object whose build() passes its values and any bytes added through
     * addUnknownFields to the constructor.
     */
    class Builder : Message.Builder<BTTestInfo, Builder>() {
        @JvmField
        var average_speed: Int = 0

        @JvmField
        var loss_rate: Int = 0

        override fun build(): BTTestInfo = BTTestInfo(
                average_speed = average_speed,
                loss_rate = loss_rate,
                buildUnknownFields()
        )
    }

    companion object {
        /**
         * Shared codec handed to the Message base; it is registered under the type URL and records
         * the .proto source path.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<BTTestInfo> = object : ProtoAdapter<BTTestInfo>(
                FieldEncoding.LENGTH_DELIMITED,
                BTTestInfo::class,
                "type.googleapis.com/insta360.messages.BTTestInfo",
                Syntax.PROTO_3,
                null,
                "commands/get_bt_result.proto"
        ) {
            // Must agree byte for byte with both encode methods: zero fields add nothing,
            // average_speed = 5 adds one tag byte and one varint byte, and a negative int32 such
            // as -1 is sign-extended to a ten-byte varint, giving 11.
            override fun encodedSize(value: BTTestInfo): Int {
                var size = value.unknownFields.size
                if (value.average_speed != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.average_speed)
                if (value.loss_rate != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.loss_rate)
                return size
            }

            // Writes fields in ascending tag order and appends the unknown bytes last, so
            // re-encoding a decoded message keeps fields this schema does not know.
            override fun encode(writer: ProtoWriter, value: BTTestInfo) {
                if (value.average_speed != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.average_speed)
                if (value.loss_rate != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.loss_rate)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: BTTestInfo) {
                // This writer builds its output from the end backwards, so writing the unknown
                // bytes first leaves them last, matching the forward encoder.
                writer.writeBytes(value.unknownFields)
                if (value.loss_rate != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.loss_rate)
                if (value.average_speed != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.average_speed)
            }

            // Loops until nextTag returns -1 at the end of the message; absent fields stay 0, and
            // a repeated tag overwrites the earlier value, so the last one wins.
            override fun decode(reader: ProtoReader): BTTestInfo {
                var average_speed: Int = 0
                var loss_rate: Int = 0
                // The token from beginMessage must be handed back to
                // endMessageAndGetUnknownFields, which returns the bytes captured by
                // readUnknownField for unrecognised tags.
                val unknownFields = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        1 -> average_speed = ProtoAdapter.INT32.decode(reader)
                        2 -> loss_rate = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return BTTestInfo(
                        average_speed = average_speed,
                        loss_rate = loss_rate,
                        reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            // No field is marked as redacted, so only the unknown bytes are dropped and both
            // readings stay visible.
            override fun redact(value: BTTestInfo): BTTestInfo = value.copy(
                    unknownFieldBytes = ByteString.EMPTY
            )
        }

        /**
         * Fixed version id for Java serialization of the message.
         */
        private const val serialVersionUID: Long = 0L
    }
}
