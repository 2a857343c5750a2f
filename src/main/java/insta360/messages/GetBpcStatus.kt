/*
 * Defines a proto3 message with a single int32 field, state, under tag 1, along with the Wire
 * adapter that reads and writes it. Zero is the default and is never written, while any other
 * value, negatives included, is encoded as a varint. Decode starts from zero, overwrites it for
 * each tag 1 it sees, and collects every other tag as unknown-field bytes that later encodes copy
 * through unchanged.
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

class GetBpcStatus(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val state: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetBpcStatus, GetBpcStatus.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.state = state
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetBpcStatus) return false
        // Unknown fields are compared first, so messages with equal state can still differ when
        // they carry different unrecognised tags.
        if (unknownFields != other.unknownFields) return false
        if (state != other.state) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        // The cached hash in the base class is reused unless it is zero. Zero means not yet
        // computed, so it is also what a hash that truly comes out as zero looks like.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + state.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """state=$state"""
        return result.joinToString(prefix = "GetBpcStatus{", separator = ", ", postfix = "}")
    }

    fun copy(state: Int = this.state, unknownFields: ByteString = this.unknownFields): GetBpcStatus = GetBpcStatus(state, unknownFields)

    class Builder : Message.Builder<GetBpcStatus, Builder>() {
        @JvmField
        var state: Int = 0

        override fun build(): GetBpcStatus = GetBpcStatus(
            state = state,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetBpcStatus> = object : ProtoAdapter<GetBpcStatus>(
            FieldEncoding.LENGTH_DELIMITED,
            GetBpcStatus::class,
            "type.googleapis.com/insta360.messages.GetBpcStatus",
            Syntax.PROTO_3,
            null,
            "commands/get_bpc_status.proto"
        ) {
            override fun encodedSize(`value`: GetBpcStatus): Int {
                var size = value.unknownFields.size
                // int32 is sent as a plain varint, not zigzag. State 5 costs one key byte plus one
                // value byte, 2 in all, while state -1 is sign-extended to 64 bits and costs 1
                // plus 10, 11 bytes.
                if (value.state != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.state)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: GetBpcStatus) {
                if (value.state != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.state)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, `value`: GetBpcStatus) {
                // Unknown fields go in first because the reverse writer fills from the end, which
                // places them after state in the final bytes.
                writer.writeBytes(value.unknownFields)
                if (value.state != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.state)
            }

            override fun decode(reader: ProtoReader): GetBpcStatus {
                var state: Int = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // If tag 1 appears more than once, the last value read is the one kept.
                        1 -> state = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GetBpcStatus(
                    state = state,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown fields are cleared, and state is copied as is.
            override fun redact(`value`: GetBpcStatus): GetBpcStatus = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
