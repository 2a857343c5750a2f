/*
 * Carries the reply to an auto-return request, a status code and a timestamp in microseconds, and
 * converts it to and from protobuf bytes with the Wire library. The shared ADAPTER leaves out each
 * field that is zero and keeps any tag it does not know as unknown bytes, which it writes back on
 * encode. The size method and both encode paths use the same zero checks, so the size matches the
 * bytes written. The Builder and newBuilder move values in both directions, while copy and redact
 * make new instances.
 */
package insta360.messages.fc

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Both fields are mutable after construction, so a message kept in a hashed collection must not be
 * changed while it is there.
 */
class AutoReturnResp(
    @WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @JvmField
    var status: Int = 0,
    @WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#UINT64", jsonName = "timestampUs", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1)
    @JvmField
    var timestamp_us: Long = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : com.squareup.wire.Message<AutoReturnResp, AutoReturnResp.Builder>(ADAPTER, unknownFields) {

    companion object {

        private const val serialVersionUID = 0L

        /**
         * Used through the Message base class for all encoding, decoding and size queries of this
         * type.
         */
        @JvmField
        var ADAPTER: com.squareup.wire.ProtoAdapter<AutoReturnResp> =
            object : com.squareup.wire.ProtoAdapter<AutoReturnResp>(
                FieldEncoding.LENGTH_DELIMITED, AutoReturnResp::class,
                "type.googleapis.com/insta360.messages.fc.AutoReturnResp", Syntax.PROTO_3, null, "commands/flight_manager.proto"
            ) {
                // Each field that is not zero adds a one-byte key plus its varint. For example,
                // status 2 and timestamp_us 5 give 2 + 2 = 4 bytes, plus the length of any unknown
                // fields.
                override fun encodedSize(value: AutoReturnResp): Int {
                    var size = value.unknownFields.size
                    if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
                    // The Long is encoded as unsigned, so a negative value takes the longest
                    // varint, ten bytes.
                    if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.timestamp_us)
                    return size
                }

                // The reverse writer takes the fields from last to first.
                override fun encode(writer: ReverseProtoWriter, value: AutoReturnResp) {
                    // Writing the unknown bytes first puts them at the end of the output, in the
                    // same order as the forward encoder.
                    writer.writeBytes(value.unknownFields)
                    if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.timestamp_us)
                    if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
                }

                override fun encode(writer: ProtoWriter, value: AutoReturnResp) {
                    // A negative status is sign-extended under the protobuf int32 rules and costs
                    // ten bytes.
                    if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
                    if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.timestamp_us)
                    writer.writeBytes(value.unknownFields)
                }

                // Missing tags leave status and timestamp_us at 0. A repeated tag keeps the last
                // value read, and other tags are saved as unknown bytes.
                override fun decode(reader: ProtoReader): AutoReturnResp {
                    var status = 0
                    var timestamp_us = 0L
                    val token = reader.beginMessage()
                    while (true) {
                        when (val tag = reader.nextTag()) {
                            1 -> status = ProtoAdapter.INT32.decode(reader)
                            2 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
                            -1 -> break
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    // Returns the collected unknown bytes along with the two decoded values.
                    return AutoReturnResp(status, timestamp_us, reader.endMessageAndGetUnknownFields(token))
                }

                // Only the unknown bytes are dropped; status and timestamp_us are kept.
                override fun redact(value: AutoReturnResp): AutoReturnResp = value.copy(unknownFields = ByteString.EMPTY)
            }
    }

    fun copy(status: Int = this.status, timestamp_us: Long = this.timestamp_us, unknownFields: ByteString = this.unknownFields): AutoReturnResp =
        AutoReturnResp(status, timestamp_us, unknownFields)

    /**
     * Copies both values and the unknown bytes into a new Builder, so that build() yields an equal
     * response.
     */
    override fun newBuilder(): Builder = Builder().also { builder -> builder.status = status; builder.timestamp_us = timestamp_us; builder.addUnknownFields(unknownFields) }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AutoReturnResp) return false
        // The unknown bytes count toward equality as well as the two fields.
        if (unknownFields != other.unknownFields) return false
        if (status != other.status) return false
        if (timestamp_us != other.timestamp_us) return false
        return true
    }

    /**
     * Computed in the same way, on each call. With status 2 and timestamp_us 5 this is
     * (u * 37 + 2) * 37 + 5, where u is the unknown-fields hash, that is u * 1369 + 79.
     */
    override fun hashCode(): Int =
        (unknownFields.hashCode() * 37 + status.hashCode()) * 37 + timestamp_us.hashCode()

    /**
     * The unknown bytes are not shown in the text.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        result.add("status=$status"); result.add("timestamp_us=$timestamp_us")
        return result.joinToString(", ", "AutoReturnResp{", "}")
    }

    /**
     * A mutable form whose zero defaults match the ones the adapter skips and decodes to.
     */
    class Builder : com.squareup.wire.Message.Builder<AutoReturnResp, Builder>() {
        @JvmField var status: Int = 0
        @JvmField var timestamp_us: Long = 0
        override fun build(): AutoReturnResp = AutoReturnResp(status, timestamp_us, buildUnknownFields())
    }
}
