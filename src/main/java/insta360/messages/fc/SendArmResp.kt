/*
 * Defines a Wire protobuf message with an unsigned 64-bit timestamp_us, a signed 32-bit status and
 * preserved unknown bytes. The ADAPTER omits either field when it is 0. decode starts both fields
 * at 0, fills them from tags 1 and 2, and keeps every other tag. redact clears only the unknown
 * bytes. equals, hashCode, toString, copy, newBuilder and Builder each list both fields, so adding
 * a field means changing all of them as well as the adapter.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * In JSON, timestamp_us goes by the name timestampUs, while status keeps its own name.
 */
public class SendArmResp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "timestampUs",
        schemaIndex = 0,
    )
    public val timestamp_us: Long = 0L,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    public val status: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SendArmResp, SendArmResp.Builder>(ADAPTER, unknownFields) {
    public override fun newBuilder(): Builder = Builder().also {
        it.timestamp_us = timestamp_us
        it.status = status
        it.addUnknownFields(unknownFields)
    }

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SendArmResp) return false
        if (unknownFields != other.unknownFields) return false
        return timestamp_us == other.timestamp_us &&
        status == other.status
    }

    public override fun hashCode(): Int {
        // The result is cached in the inherited hashCode field. A computed value of 0 is
        // recomputed on the next call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + timestamp_us.hashCode()
            result = result * 37 + status.hashCode()
            hashCode = result
        }
        return result
    }

    public override fun toString(): String {
        val result = mutableListOf<String>()
        // Unknown bytes do not appear in this text.
        result += """timestamp_us=$timestamp_us"""
        result += """status=$status"""
        return result.joinToString(prefix = "SendArmResp{", separator = ", ", postfix = "}")
    }

    public fun copy(
        timestamp_us: Long = this.timestamp_us,
        status: Int = this.status,
        unknownFields: ByteString = this.unknownFields,
    ): SendArmResp = SendArmResp(timestamp_us, status, unknownFields)

    public class Builder : Message.Builder<SendArmResp, Builder>() {
        // Both fields default to 0, the same value decode uses for a missing tag.
        public var timestamp_us: Long = 0L

        public var status: Int = 0

        public override fun build(): SendArmResp = SendArmResp(
            timestamp_us,
            status,
            buildUnknownFields()
        )
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<SendArmResp> = object : ProtoAdapter<SendArmResp>(
            FieldEncoding.LENGTH_DELIMITED, 
            SendArmResp::class, 
            "type.googleapis.com/insta360.messages.fc.SendArmResp", 
            PROTO_3, 
            null, 
            "commands/flight_manager.proto"
        ) {
            public override fun encodedSize(value: SendArmResp): Int {
                var size = value.unknownFields.size
                // The UINT64 value is held in a signed Long, so values above Long.MAX_VALUE read
                // as negative here but still encode as a varint of up to 10 bytes. For example,
                // timestamp_us = 1000 takes a one-byte key plus a two-byte varint, 3 bytes in all.
                if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
                // A negative status is sign-extended to 64 bits, so status = -1 costs 1 key byte
                // plus 10 varint bytes.
                if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
                return size
            }

            public override fun encode(writer: ProtoWriter, value: SendArmResp) {
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
                // Unknown bytes go after the known fields, matching the order the reverse encode
                // produces.
                writer.writeBytes(value.unknownFields)
            }

            public override fun encode(writer: ReverseProtoWriter, value: SendArmResp) {
                // Steps run in reverse because ReverseProtoWriter builds its output from the end.
                writer.writeBytes(value.unknownFields)
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
            }

            public override fun decode(reader: ProtoReader): SendArmResp {
                var timestamp_us: Long = 0L
                var status: Int = 0
                // A repeated tag overwrites the earlier value, and tags other than 1 and 2 are
                // kept as unknown bytes.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
                        2 -> status = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SendArmResp(
                    timestamp_us = timestamp_us,
                    status = status,
                    unknownFields = unknownFields
                )
            }

            // Neither field is marked redacted, so timestamp_us and status are kept.
            public override fun redact(value: SendArmResp): SendArmResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
