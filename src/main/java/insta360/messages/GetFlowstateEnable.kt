/*
 * Defines a proto3 message with no declared fields, sent as a bare request. Its only data is
 * whatever unknown tags a decoder met, kept as raw bytes so they can be re-encoded unchanged. The
 * companion ADAPTER does all the conversion: decode sends every tag to the unknown-field buffer,
 * and both encoders and encodedSize deal only in those bytes. An instance decoded from empty
 * input, or built with defaults, encodes to zero bytes.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * message GetFlowstateEnable
 * command file get flowstate enable
 */
class GetFlowstateEnable(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetFlowstateEnable, GetFlowstateEnable.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder = Builder().also { builder ->
        builder.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetFlowstateEnable) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Unlike the messages that carry fields, this hash is not cached. It is recomputed from the
     * unknown bytes, which are the only state that equality compares.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Prints no content, so two instances with different unknown bytes print the same even though
     * equals tells them apart.
     */
    override fun toString(): String = "GetFlowstateEnable{}"

    fun copy(unknownFields: ByteString = this.unknownFields): GetFlowstateEnable = GetFlowstateEnable(unknownFields)

    class Builder internal constructor() : Message.Builder<GetFlowstateEnable, Builder>() {
        override fun build(): GetFlowstateEnable = GetFlowstateEnable(buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<GetFlowstateEnable> = object : ProtoAdapter<GetFlowstateEnable>(
            FieldEncoding.LENGTH_DELIMITED, GetFlowstateEnable::class, "type.googleapis.com/insta360.messages.GetFlowstateEnable", Syntax.PROTO_3, null, "commands/get_flowstate_enable.proto"
        ) {
            override fun encode(writer: ReverseProtoWriter, value: GetFlowstateEnable) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetFlowstateEnable {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 once the message's bytes are used up. Every other tag is
                    // unrecognized here and goes to readUnknownField.
                    if (tag == -1) break
                    reader.readUnknownField(tag)
                }
                return GetFlowstateEnable(reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: GetFlowstateEnable) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: GetFlowstateEnable): Int = value.unknownFields.size
            // Redaction leaves an empty message, equal to one built with defaults.
            override fun redact(value: GetFlowstateEnable): GetFlowstateEnable = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
