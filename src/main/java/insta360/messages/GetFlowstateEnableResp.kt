/*
 * Carries one proto3 uint32 value, enable, at tag 1, and converts it to and from protobuf bytes
 * through the companion ADAPTER passed to the Message base class. The instance is immutable, so a
 * new value comes from copy or from a Builder obtained with newBuilder and finished with build.
 * Tags other than 1 are kept as raw unknown bytes on decode and written back by both encoders, and
 * equality and the cached hash include them. A zero enable is the default and is left off the
 * wire.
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

/**
 * message GetFlowstateEnableResp
 * command file get flowstate enable response
 */
class GetFlowstateEnableResp(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val enable: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetFlowstateEnableResp, GetFlowstateEnableResp.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder = Builder().also { builder ->
        builder.enable = enable
        builder.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetFlowstateEnableResp) return false
        if (unknownFields != other.unknownFields) return false
        return enable == other.enable
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode() * 37 + enable.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String = mutableListOf<String>().apply {
        add("enable=$enable")
    }.joinToString(prefix = "GetFlowstateEnableResp{", postfix = "}")

    fun copy(
        enable: Int = this.enable,
        unknownFields: ByteString = this.unknownFields
    ): GetFlowstateEnableResp = GetFlowstateEnableResp(enable, unknownFields)

    /**
     * Builder fields start at the proto3 defaults. build() copies enable together with the unknown
     * bytes collected through addUnknownFields.
     */
    class Builder internal constructor() : Message.Builder<GetFlowstateEnableResp, Builder>() {
        @JvmField
        var enable: Int = 0

        override fun build(): GetFlowstateEnableResp = GetFlowstateEnableResp(enable, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<GetFlowstateEnableResp> = object : ProtoAdapter<GetFlowstateEnableResp>(
            FieldEncoding.LENGTH_DELIMITED, GetFlowstateEnableResp::class, "type.googleapis.com/insta360.messages.GetFlowstateEnableResp", Syntax.PROTO_3, null, "commands/get_flowstate_enable.proto"
        ) {
            override fun encode(writer: ReverseProtoWriter, value: GetFlowstateEnableResp) {
                writer.writeBytes(value.unknownFields)
                // The value is held in a signed Kotlin Int, so uint32 values above 2147483647 are
                // stored as negative Ints. UINT32 writes all 32 bits as unsigned, so -1 goes out
                // as 4294967295 in a 5-byte varint.
                if (value.enable != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.enable)
            }

            override fun decode(reader: ProtoReader): GetFlowstateEnableResp {
                val token = reader.beginMessage()
                var enable = 0
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // Decoding reverses this: a wire value of 4294967295 arrives as enable =
                        // -1. If tag 1 repeats, the last value wins.
                        1 -> enable = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Passing back the token from beginMessage ends the read and collects the skipped
                // tags as unknown bytes.
                return GetFlowstateEnableResp(enable, reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: GetFlowstateEnableResp) {
                if (value.enable != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.enable)
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: GetFlowstateEnableResp): Int {
                var size = value.unknownFields.size
                // For example, enable 1 adds 2 bytes (key 0x08 and value 1), so an instance
                // without unknown fields measures 2 bytes, while enable 0 measures 0.
                if (value.enable != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.enable)
                return size
            }

            // Only the unknown bytes are cleared; enable is kept as it is.
            override fun redact(value: GetFlowstateEnableResp): GetFlowstateEnableResp = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
