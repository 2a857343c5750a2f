/*
 * Carries a reply with an integer status and an unsigned 64-bit timestamp in microseconds, and
 * serializes it as proto3 through the companion ADAPTER. Decoding reads tags 1 and 2 into locals
 * that default to 0 and stores any other tag in unknownFields. Encoding writes only non-zero
 * fields plus those stored bytes, so a reply whose fields are all zero and that has no unknown
 * data encodes to nothing. Values are immutable, and newBuilder, copy and build move all three
 * pieces between instances.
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
 * 降落退出
 */
class CancelLandingResp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val status: Int = 0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "timestampUs",
        schemaIndex = 1
    )
    @JvmField
    val timestamp_us: Long = 0L,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<CancelLandingResp, CancelLandingResp.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies status, timestamp and unknown bytes into a fresh builder, so an unmodified build()
     * equals this message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.status = status
        builder.timestamp_us = timestamp_us
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes are compared first, so a message decoded with extra tags differs from one
     * built with the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CancelLandingResp) return false
        if (unknownFields != other.unknownFields) return false
        if (status != other.status) return false
        if (timestamp_us != other.timestamp_us) return false
        return true
    }

    /**
     * A zero in the inherited hashCode slot means the hash has not been computed yet. Otherwise
     * the stored value is returned. Example: with empty unknown bytes, status 1 and timestamp 0
     * give ((0*37)+1)*37+0 = 37.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + status.hashCode()
            result = result * 37 + timestamp_us.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """status=$status"""
        result += """timestamp_us=$timestamp_us"""
        return result.joinToString(prefix = "CancelLandingResp{", separator = ", ", postfix = "}")
    }

    /**
     * Omitted arguments keep this instance's values. For example, copy(timestamp_us = 5L) changes
     * only the timestamp.
     */
    fun copy(
        status: Int = this.status,
        timestamp_us: Long = this.timestamp_us,
        unknownFields: ByteString = this.unknownFields,
    ): CancelLandingResp = CancelLandingResp(status, timestamp_us, unknownFields)

    /**
     * Mutable staging object behind newBuilder. Fields left at 0 match the proto3 default and are
     * not serialized.
     */
    class Builder : Message.Builder<CancelLandingResp, Builder>() {
        @JvmField
        var status: Int = 0

        @JvmField
        var timestamp_us: Long = 0L

        override fun build(): CancelLandingResp {
            return CancelLandingResp(
                status,
                timestamp_us,
                super.buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CancelLandingResp> = object : ProtoAdapter<CancelLandingResp>(
            FieldEncoding.LENGTH_DELIMITED,
            CancelLandingResp::class,
            "type.googleapis.com/insta360.messages.fc.CancelLandingResp",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Has to agree byte for byte with encode. Example: status -1 alone costs 11 bytes (one
            // tag byte plus a 10-byte sign-extended varint), while timestamp_us 300 costs 3 (tag
            // byte plus two varint bytes).
            override fun encodedSize(value: CancelLandingResp): Int {
                var size = value.unknownFields.size
                if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
                if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.timestamp_us)
                return size
            }

            // Emits tag 1, then tag 2, then the unknown bytes. Zero fields are skipped, so the
            // decoder falls back to 0 for them.
            override fun encode(writer: ProtoWriter, value: CancelLandingResp) {
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.timestamp_us)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer prepends, so the steps are listed from last to first (unknown
            // bytes, tag 2, tag 1), which yields the same stream as the forward encoder.
            override fun encode(writer: ReverseProtoWriter, value: CancelLandingResp) {
                writer.writeBytes(value.unknownFields)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.timestamp_us)
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
            }

            // A repeated tag overwrites the earlier value, and missing tags leave the initial 0 in
            // place.
            override fun decode(reader: ProtoReader): CancelLandingResp {
                var status: Int = 0
                var timestamp_us: Long = 0L
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> status = ProtoAdapter.INT32.decode(reader)
                        2 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CancelLandingResp(
                    status = status,
                    timestamp_us = timestamp_us,
                    unknownFields = unknownFields
                )
            }

            // Drops only the unknown bytes; status and timestamp pass through unchanged.
            override fun redact(value: CancelLandingResp): CancelLandingResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
