/*
 * Holds a proto3 response with an unsigned 64-bit timestamp_us at tag 1 and an int32 status at tag
 * 2, together with unknown field bytes, and moves it to and from the wire through ADAPTER.
 * Decoding, the constructor, copy and Builder.build all end in the same constructor. Zero values
 * are skipped on write and default back to zero on read, so an absent field and an explicit zero
 * decode alike. The hash is computed lazily and cached in the inherited hashCode field.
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
 * A wire value above Long.MAX_VALUE arrives here as a negative timestamp_us. A negative status is
 * written as a ten-byte varint, eleven bytes with its tag.
 */
class EndDetectingResp(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64", jsonName = "timestampUs", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1) @JvmField
    val timestamp_us: Long = 0L,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2) @JvmField
    val status: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<EndDetectingResp, EndDetectingResp.Builder>(ADAPTER, unknownFields) {

    /**
     * The Builder field is called timestamp, not timestamp_us; newBuilder and build map between
     * the two names.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.timestamp = this.timestamp_us
        builder.status = this.status
        builder.addUnknownFields(unknownFields)
        return builder
    }

    fun copy(
        timestamp_us: Long = this.timestamp_us,
        status: Int = this.status,
        unknownFields: ByteString = this.unknownFields
    ): EndDetectingResp = EndDetectingResp(timestamp_us, status, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is EndDetectingResp) {
            return false
        }
        // Unknown bytes are compared before the scalars, so equal timestamp and status values are
        // not enough for equality.
        if (unknownFields != other.unknownFields) {
            return false
        }
        if (timestamp_us != other.timestamp_us) {
            return false
        }
        return status == other.status
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        // A computed hash of 0 cannot be told apart from one not yet computed, so it is recomputed
        // on each call.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + timestamp_us.hashCode()
            result = result * 37 + status.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val items = mutableListOf<String>()
        items.add("timestamp_us=$timestamp_us")
        items.add("status=$status")
        return items.joinToString(prefix = "EndDetectingResp{", separator = ", ", postfix = "}")
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<EndDetectingResp> = object : ProtoAdapter<EndDetectingResp>(
            FieldEncoding.LENGTH_DELIMITED,
            EndDetectingResp::class,
            "type.googleapis.com/insta360.messages.fc.EndDetectingResp",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Keeps both scalars and drops only the unknown bytes.
            override fun redact(value: EndDetectingResp): EndDetectingResp = value.copy(unknownFields = ByteString.EMPTY)

            // The reverse writer takes fields from the last tag to the first.
            override fun encode(reverseWriter: ReverseProtoWriter, value: EndDetectingResp) {
                // Written first so the bytes end up last, matching where the forward encode puts
                // the unknown bytes.
                reverseWriter.writeBytes(value.unknownFields)
                if (value.status != 0) {
                    ProtoAdapter.INT32.encodeWithTag(reverseWriter, 2, value.status)
                }
                if (value.timestamp_us != 0L) {
                    ProtoAdapter.UINT64.encodeWithTag(reverseWriter, 1, java.lang.Long.valueOf(value.timestamp_us))
                }
            }

            override fun encode(writer: ProtoWriter, value: EndDetectingResp) {
                // For example, timestamp_us = 5 with status = 1 gives 08 05 10 01, then the
                // unknown bytes.
                if (value.timestamp_us != 0L) {
                    ProtoAdapter.UINT64.encodeWithTag(writer, 1, java.lang.Long.valueOf(value.timestamp_us))
                }
                if (value.status != 0) {
                    ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: EndDetectingResp): Int {
                var size = value.unknownFields.size
                if (value.timestamp_us != 0L) {
                    size += ProtoAdapter.UINT64.encodedSizeWithTag(1, java.lang.Long.valueOf(value.timestamp_us))
                }
                // Uses the same non-zero tests as encode. status = 1 adds 2 bytes, while status =
                // -1 adds 11 (1 tag byte plus a 10-byte varint).
                return if (value.status != 0) {
                    size + ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
                } else {
                    size
                }
            }

            override fun decode(reader: ProtoReader): EndDetectingResp {
                var timestamp = 0L
                var status = 0
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) {
                        break
                    }
                    // A repeated tag keeps the last value read. Other tags are kept as unknown
                    // bytes and written back on the next encode.
                    when (tag) {
                        1 -> timestamp = ProtoAdapter.UINT64.decode(reader)
                        2 -> status = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return EndDetectingResp(timestamp, status, reader.endMessageAndGetUnknownFields(token))
            }
        }
    }

    /**
     * build() passes both fields and the accumulated unknown bytes to the constructor, so a fresh
     * Builder yields zero timestamp and status.
     */
    class Builder : Message.Builder<EndDetectingResp, Builder>() {
        @JvmField
        var timestamp: Long = 0L

        @JvmField
        var status: Int = 0

        override fun build(): EndDetectingResp = EndDetectingResp(this.timestamp, this.status, buildUnknownFields())
    }
}
