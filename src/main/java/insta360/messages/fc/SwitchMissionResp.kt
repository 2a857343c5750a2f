/*
 * Holds a two-field proto3 response, timestamp_us and status, and converts it to and from protobuf
 * bytes through ADAPTER. Decoding keeps any tag other than 1 and 2 as unknownFields, and encoding
 * writes the non-zero fields followed by those bytes, so unread fields survive a round trip.
 * Builder and copy both carry unknownFields across when a changed instance is derived. equals and
 * hashCode include unknownFields alongside the two fields.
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

class SwitchMissionResp(
    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "timestampUs",
        schemaIndex = 0
    )
    @JvmField
    val timestamp_us: Long = 0L,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val status: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SwitchMissionResp, SwitchMissionResp.Builder>(ADAPTER, unknownFields) {
    /**
     * Seeds a fresh Builder with every current value, including unknownFields, so build() on an
     * unchanged builder yields an instance equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.timestamp_us = timestamp_us
        builder.status = status
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SwitchMissionResp) return false
        // Unknown fields count for equality: two messages with the same timestamp_us and status
        // but different unread bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        return timestamp_us == other.timestamp_us && status == other.status
    }

    override fun hashCode(): Int {
        // hashCode is the cache field inherited from Message, and 0 means not yet computed, so a
        // message whose hash really works out to 0 recomputes it on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + timestamp_us.hashCode()
            result = result * 37 + status.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val items = mutableListOf<String>()
        items += "timestamp_us=$timestamp_us"
        items += "status=$status"
        return items.joinToString(", ", "SwitchMissionResp{", "}")
    }

    fun copy(
        timestamp_us: Long = this.timestamp_us,
        status: Int = this.status,
        unknownFields: ByteString = this.unknownFields
    ): SwitchMissionResp = SwitchMissionResp(timestamp_us, status, unknownFields)

    class Builder : Message.Builder<SwitchMissionResp, Builder>() {
        @JvmField
        var timestamp_us: Long = 0L

        @JvmField
        var status: Int = 0

        override fun build(): SwitchMissionResp {
            return SwitchMissionResp(
                timestamp_us = timestamp_us,
                status = status,
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SwitchMissionResp> = object : ProtoAdapter<SwitchMissionResp>(
            FieldEncoding.LENGTH_DELIMITED,
            SwitchMissionResp::class,
            "type.googleapis.com/insta360.messages.fc.SwitchMissionResp",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Size must match encode, so fields holding 0 are skipped. For example, status = 1
            // costs 2 bytes (a 1-byte key for tag 2, then a 1-byte varint), while a negative
            // status costs 11, since INT32 sign-extends it to a 10-byte varint.
            override fun encodedSize(value: SwitchMissionResp): Int {
                var size = value.unknownFields.size
                if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
                if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
                return size
            }

            override fun encode(writer: ProtoWriter, value: SwitchMissionResp) {
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields last to first.
            override fun encode(writer: ReverseProtoWriter, value: SwitchMissionResp) {
                // Writing unknownFields first here leaves them at the end of the finished output,
                // the same place the forward encode puts them.
                writer.writeBytes(value.unknownFields)
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
            }

            override fun decode(reader: ProtoReader): SwitchMissionResp {
                val token = reader.beginMessage()
                var timestampUs = 0L
                var status = 0
                while (true) {
                    // nextTag returns -1 at the end of this message. A tag seen twice overwrites
                    // the earlier value, so the last one wins, and an absent tag leaves the 0
                    // default.
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> timestampUs = ProtoAdapter.UINT64.decode(reader)
                        2 -> status = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The token from beginMessage must be handed back here; the call closes the
                // message and returns the bytes that readUnknownField gathered.
                return SwitchMissionResp(timestampUs, status, reader.endMessageAndGetUnknownFields(token))
            }

            override fun redact(value: SwitchMissionResp): SwitchMissionResp {
                // Redaction drops only unknownFields; timestamp_us and status are kept as they
                // are.
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }

        private const val serialVersionUID: Long = 0L
    }
}
