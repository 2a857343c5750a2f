/*
 * Holds a proto3 message with an unsigned 64-bit value at tag 1 and a signed 32-bit status at tag
 * 2, with a Wire ProtoAdapter that sizes, encodes, decodes and redacts it. Both fields default to
 * 0. Every write path omits a zero field and decoding restores 0 when a field is absent, so a zero
 * status cannot be told apart from a missing one. Unrecognised tags survive decoding in
 * unknownFields and are written again after the known fields.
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

class BeginTrackingResp(
    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        jsonName = "timestampUs",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val timestamp_us: Long = 0L,

    @field:WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val status: Int = 0,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<BeginTrackingResp, BeginTrackingResp.Builder>(ADAPTER, unknownFields) {

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<BeginTrackingResp> =
            object : ProtoAdapter<BeginTrackingResp>(
                FieldEncoding.LENGTH_DELIMITED,
                BeginTrackingResp::class,
                "type.googleapis.com/insta360.messages.fc.BeginTrackingResp",
                Syntax.PROTO_3,
                null,
                "commands/flight_manager.proto"
            ) {

                // Must match the bytes encode writes; for status = -1 the INT32 varint is
                // sign-extended to 10 bytes, so that field adds 1 tag byte plus 10, giving 11,
                // while status = 1 adds only 2.
                override fun encodedSize(value: BeginTrackingResp): Int {
                    var size = value.unknownFields.size
                    if (value.timestamp_us != 0L) {
                        size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
                    }
                    if (value.status != 0) {
                        size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
                    }
                    return size
                }

                // The reverse writer takes fields from last to first.
                override fun encode(writer: ReverseProtoWriter, value: BeginTrackingResp) {
                    // Written first so that, once the output is in order, the unknown bytes follow
                    // tags 1 and 2 as they do in the forward encode.
                    writer.writeBytes(value.unknownFields)
                    if (value.status != 0) {
                        ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
                    }
                    if (value.timestamp_us != 0L) {
                        ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
                    }
                }

                override fun encode(writer: ProtoWriter, value: BeginTrackingResp) {
                    if (value.timestamp_us != 0L) {
                        ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
                    }
                    if (value.status != 0) {
                        ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
                    }
                    writer.writeBytes(value.unknownFields)
                }

                override fun decode(reader: ProtoReader): BeginTrackingResp {
                    // The locals start at the proto3 defaults so absent fields decode as 0, and
                    // this token must be handed back to endMessageAndGetUnknownFields.
                    val token = reader.beginMessage()
                    var timestamp_us = 0L
                    var status = 0
                    while (true) {
                        val tag = reader.nextTag()
                        // -1 signals the end of this message; a repeated tag overwrites the
                        // earlier value.
                        if (tag == -1) break
                        when (tag) {
                            1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
                            2 -> status = ProtoAdapter.INT32.decode(reader)
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    val unknownFields = reader.endMessageAndGetUnknownFields(token)
                    return BeginTrackingResp(timestamp_us, status, unknownFields)
                }

                // Both fields are copied unchanged and only the unknown bytes are cleared.
                override fun redact(value: BeginTrackingResp): BeginTrackingResp = value.copy(
                    timestamp_us = value.timestamp_us,
                    status = value.status,
                    unknownFields = ByteString.EMPTY
                )
            }

        private const val serialVersionUID: Long = 0L
    }

    override fun newBuilder(): Builder = Builder().also {
        it.timestamp_us = timestamp_us
        it.status = status
        it.addUnknownFields(unknownFields)
    }

    /**
     * Unknown bytes count toward equality, so a decoded message carrying extra tags differs from
     * one built with only timestamp_us and status.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is BeginTrackingResp) return false
        return unknownFields == other.unknownFields &&
               timestamp_us == other.timestamp_us &&
               status == other.status
    }

    /**
     * Caches in the inherited hashCode field with 0 meaning not yet computed; fields are folded in
     * as result * 37 + their hash, and a total of exactly 0 is recomputed on each call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + timestamp_us.hashCode()
            result = result * 37 + status.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Both fields are always printed, giving BeginTrackingResp{timestamp_us=0, status=0} for a
     * default message.
     */
    override fun toString(): String {
        val props = ArrayList<String>()
        props.add("timestamp_us=$timestamp_us")
        props.add("status=$status")
        return props.joinToString(prefix = "BeginTrackingResp{", separator = ", ", postfix = "}")
    }

    fun copy(
        timestamp_us: Long = this.timestamp_us,
        status: Int = this.status,
        unknownFields: ByteString = this.unknownFields
    ): BeginTrackingResp = BeginTrackingResp(timestamp_us, status, unknownFields)

    /**
     * Builder fields start at 0 like the constructor, and build() attaches any unknown fields
     * added through newBuilder or the base builder.
     */
    class Builder : Message.Builder<BeginTrackingResp, Builder>() {
        @JvmField
        var timestamp_us: Long = 0L
        @JvmField
        var status: Int = 0

        override fun build(): BeginTrackingResp = BeginTrackingResp(
            timestamp_us = timestamp_us,
            status = status,
            unknownFields = buildUnknownFields()
        )
    }
}
