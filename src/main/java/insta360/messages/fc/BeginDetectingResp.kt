/*
 * Models a proto3 response with an unsigned 64-bit timestamp under tag 1 and a signed int32 status
 * under tag 2, and converts it to and from the protobuf wire format with the Wire library. The
 * companion ADAPTER handles sizing, both write directions and reading. All of them treat a zero
 * field as absent, so zero values are not written and missing tags decode to zero. Builder, copy
 * and newBuilder move both fields plus the raw unknownFields between instances, so tags this class
 * does not model survive a decode and a re-encode.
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

class BeginDetectingResp(@WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#UINT64", jsonName = "timestampUs", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0) @JvmField val timestamp_us: Long = 0L, @WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1) @JvmField val status: Int = 0, unknownFields: ByteString = ByteString.EMPTY) :
        Message<BeginDetectingResp, BeginDetectingResp.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder = Builder().also {
        it.timestamp_us = timestamp_us
        it.status = status
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is BeginDetectingResp) return false
        // Unknown-field bytes count toward equality, so two responses with the same timestamp and
        // status can still differ.
        return unknownFields == other.unknownFields &&
                timestamp_us == other.timestamp_us &&
                status == other.status
    }

    override fun hashCode(): Int {
        // The hash is cached in the base class once computed
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Long.hashCode XORs the high and low 32 bits, so timestamps that differ only in their
            // upper half still change the hash.
            result = result * 37 + timestamp_us.hashCode()
            result = result * 37 + status.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val fields = ArrayList<String>()
        fields.add("timestamp_us=$timestamp_us")
        fields.add("status=$status")
        return fields.joinToString(prefix = "BeginDetectingResp{", separator = ", ", postfix = "}")
    }

    fun copy(timestamp_us: Long = this.timestamp_us, status: Int = this.status, unknownFields: ByteString = this.unknownFields): BeginDetectingResp =
        BeginDetectingResp(timestamp_us, status, unknownFields)

    class Builder : Message.Builder<BeginDetectingResp, Builder>() {

        @JvmField
        var timestamp_us: Long = 0L

        @JvmField
        var status: Int = 0

        override fun build(): BeginDetectingResp = BeginDetectingResp(timestamp_us, status, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<BeginDetectingResp> = object : ProtoAdapter<BeginDetectingResp>(
            FieldEncoding.LENGTH_DELIMITED,
            BeginDetectingResp::class,
            "type.googleapis.com/insta360.messages.fc.BeginDetectingResp",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            override fun encodedSize(value: BeginDetectingResp): Int {
                var size = value.unknownFields.size
                // UINT64 writes the Long's bits as an unsigned varint, so a negative Long counts
                // as a value above 2^63 and takes the full ten-byte varint. For example, a
                // timestamp of 1_000_000 needs one tag byte plus a three-byte varint, four bytes
                // in all.
                if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
                if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
                return size
            }

            // The reverse writer takes unknown fields first, then fields in descending tag order
            override fun encode(writer: ReverseProtoWriter, value: BeginDetectingResp) {
                writer.writeBytes(value.unknownFields)
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
            }

            // Writes in forward order: tag 1, then tag 2, then the unknown bytes. The total must
            // equal what encodedSize reports.
            override fun encode(writer: ProtoWriter, value: BeginDetectingResp) {
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): BeginDetectingResp {
                var timestamp_us = 0L
                var status = 0
                val token = reader.beginMessage()
                // Reads until nextTag returns -1. A repeated tag overwrites the earlier value, and
                // any other tag is kept as unknown rather than dropped.
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
                        2 -> status = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // endMessageAndGetUnknownFields needs the token from beginMessage and returns the
                // bytes collected by readUnknownField.
                return BeginDetectingResp(timestamp_us, status, reader.endMessageAndGetUnknownFields(token))
            }

            // Redaction keeps timestamp_us and status and clears only unknownFields.
            override fun redact(value: BeginDetectingResp): BeginDetectingResp =
                value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
