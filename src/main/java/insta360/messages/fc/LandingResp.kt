/*
 * Carries the reply to a landing request, a signed status code and a microsecond timestamp, as a
 * proto3 message encoded and decoded through the Wire library's ADAPTER. Both fields are left out
 * of the bytes when zero, so a reply with status 0 and no timestamp encodes to nothing but its
 * unknown fields. Builder, copy and newBuilder move values between mutable and immutable forms
 * while keeping unknown fields.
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
 * Response to a landing request, with a status code and a timestamp in microseconds.
 */
class LandingResp(
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @JvmField
    val status: Int = 0,

    @field:WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#UINT64", label = WireField.Label.OMIT_IDENTITY, jsonName = "timestampUs", schemaIndex = 1)
    @JvmField
    val timestamp_us: Long = 0L,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<LandingResp, LandingResp.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder = Builder().also {
        it.status = status
        it.timestamp_us = timestamp_us
        it.addUnknownFields(unknownFields)
    }

    /**
     * Returns a new instance with the named fields replaced and the rest, unknown fields included,
     * taken from this one.
     */
    fun copy(
        status: Int = this.status,
        timestamp_us: Long = this.timestamp_us,
        unknownFields: ByteString = this.unknownFields
    ): LandingResp = LandingResp(status, timestamp_us, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is LandingResp) return false
        return unknownFields == other.unknownFields &&
            status == other.status &&
            timestamp_us == other.timestamp_us
    }

    /**
     * Cached in the inherited field, with 0 meaning not yet computed; Long.hashCode folds the
     * upper and lower 32 bits of timestamp_us together.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result != 0) return result
        result = unknownFields.hashCode()
        result = result * 37 + status.hashCode()
        result = result * 37 + timestamp_us.hashCode()
        hashCode = result
        return result
    }

    override fun toString(): String = buildString {
        val pairs = mutableListOf<String>()
        pairs += "status=$status"
        pairs += "timestamp_us=$timestamp_us"
        append("LandingResp{")
        append(pairs.joinToString(", "))
        append('}')
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<LandingResp> = object : ProtoAdapter<LandingResp>(
            FieldEncoding.LENGTH_DELIMITED,
            LandingResp::class,
            "type.googleapis.com/insta360.messages.fc.LandingResp",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Kept in step with both encode paths. For status 0 and timestamp_us 1_000_000 the
            // size is 4 plus the unknown bytes: status adds nothing, and the timestamp needs one
            // tag byte and a three-byte varint, since 1_000_000 lies between 2^14 and 2^21.
            override fun encodedSize(value: LandingResp): Int {
                var size = value.unknownFields.size
                if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
                if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.timestamp_us)
                return size
            }

            // Written back to front, so tag 2 goes in before tag 1, and the output matches the
            // forward order of the encode below.
            override fun encode(writer: ReverseProtoWriter, value: LandingResp) {
                writer.writeBytes(value.unknownFields)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.timestamp_us)
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
            }

            override fun encode(writer: ProtoWriter, value: LandingResp) {
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.timestamp_us)
                writer.writeBytes(value.unknownFields)
            }

            // timestamp_us is read as UINT64 into a signed Long, so a value above Long.MAX_VALUE
            // comes back negative; unmatched tags are kept as unknown fields.
            override fun decode(reader: ProtoReader): LandingResp {
                var status = 0
                var timestamp_us = 0L
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> status = ProtoAdapter.INT32.decode(reader)
                        2 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return LandingResp(
                    status = status,
                    timestamp_us = timestamp_us,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Clears unknown fields and keeps status and timestamp_us.
            override fun redact(value: LandingResp): LandingResp = value.copy(unknownFields = ByteString.EMPTY)
        }
    }

    /**
     * Defaults of 0 match the constructor's, so a fresh builder builds an instance equal to
     * LandingResp().
     */
    class Builder : Message.Builder<LandingResp, Builder>() {
        @JvmField
        var status: Int = 0

        @JvmField
        var timestamp_us: Long = 0L

        override fun build(): LandingResp = LandingResp(status, timestamp_us, buildUnknownFields())
    }
}
