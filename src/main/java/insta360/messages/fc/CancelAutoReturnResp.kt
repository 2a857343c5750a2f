/*
 * Holds a response made of an integer status and an unsigned 64-bit microsecond timestamp, and
 * converts it to and from protobuf bytes under proto3 rules. The companion ADAPTER does all the
 * byte work. Decode starts both fields at zero, overwrites them from tags 1 and 2, and gathers
 * every other tag into unknownFields. Both encode paths skip zero fields and copy those unknown
 * bytes back out. Instances never change: newBuilder, copy and Builder.build each produce a new
 * object and carry unknownFields along, so a round trip keeps tags this class does not declare.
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
 * 一键返航退出
 */
class CancelAutoReturnResp(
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
) : Message<CancelAutoReturnResp, CancelAutoReturnResp.Builder>(ADAPTER, unknownFields) {
    /**
     * Seeds the builder with every current value, including the preserved unknown bytes, so
     * building without edits yields an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.status = status
        builder.timestamp_us = timestamp_us
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown bytes count toward equality, so two messages with the same status and timestamp but
     * different unread tags are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CancelAutoReturnResp) return false
        if (unknownFields != other.unknownFields) return false
        if (status != other.status) return false
        if (timestamp_us != other.timestamp_us) return false
        return true
    }

    /**
     * The result is cached in the base-class field, where 0 means not yet computed, so a
     * combination that really hashes to 0 is recomputed on each call. Fields are folded in with
     * factor 37, unknownFields first, so equal messages always hash alike.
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
        return result.joinToString(prefix = "CancelAutoReturnResp{", separator = ", ", postfix = "}")
    }

    /**
     * Each argument defaults to this message's value, so copy(status = 2) replaces only the status
     * and keeps the timestamp and unknown bytes.
     */
    fun copy(
        status: Int = this.status,
        timestamp_us: Long = this.timestamp_us,
        unknownFields: ByteString = this.unknownFields,
    ): CancelAutoReturnResp = CancelAutoReturnResp(status, timestamp_us, unknownFields)

    /**
     * Mutable counterpart returned by newBuilder. Both fields start at the proto3 default 0, so a
     * field that is never set is left out when encoded.
     */
    class Builder : Message.Builder<CancelAutoReturnResp, Builder>() {
        @JvmField
        var status: Int = 0

        @JvmField
        var timestamp_us: Long = 0L

        override fun build(): CancelAutoReturnResp {
            return CancelAutoReturnResp(
                status,
                timestamp_us,
                super.buildUnknownFields()
            )
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CancelAutoReturnResp> = object : ProtoAdapter<CancelAutoReturnResp>(
            FieldEncoding.LENGTH_DELIMITED,
            CancelAutoReturnResp::class,
            "type.googleapis.com/insta360.messages.fc.CancelAutoReturnResp",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Must count exactly the bytes that encode writes. Example: status 1 and timestamp_us
            // 1000000 give 2 bytes for tag 1 (tag byte plus one varint byte) and 4 for tag 2 (tag
            // byte plus three varint bytes for 20 bits), which is 6 plus the unknown bytes. A
            // negative status costs 11 bytes, because INT32 sign-extends to a 10-byte varint.
            override fun encodedSize(value: CancelAutoReturnResp): Int {
                var size = value.unknownFields.size
                if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
                if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.timestamp_us)
                return size
            }

            // Writes the known fields in tag order and appends the unknown bytes last. Zero values
            // are omitted, and decoding restores them as 0.
            override fun encode(writer: ProtoWriter, value: CancelAutoReturnResp) {
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.timestamp_us)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so the steps run backwards
            // (unknown bytes, then tag 2, then tag 1) to give the same byte order as the forward
            // encode.
            override fun encode(writer: ReverseProtoWriter, value: CancelAutoReturnResp) {
                writer.writeBytes(value.unknownFields)
                if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.timestamp_us)
                if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
            }

            // If a tag appears more than once, the later value overwrites the earlier one. Absent
            // tags stay 0.
            override fun decode(reader: ProtoReader): CancelAutoReturnResp {
                var status: Int = 0
                var timestamp_us: Long = 0L
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> status = ProtoAdapter.INT32.decode(reader)
                        2 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CancelAutoReturnResp(
                    status = status,
                    timestamp_us = timestamp_us,
                    unknownFields = unknownFields
                )
            }

            // Keeps status and timestamp but drops the unknown bytes, leaving only the two
            // declared fields.
            override fun redact(value: CancelAutoReturnResp): CancelAutoReturnResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
