/*
 * Defines a proto3 message with no declared fields, from the same schema file as
 * SetFlowstateEnable, along with its Wire adapter. Its only state is unknownFields. decode stores
 * every incoming field there and encode writes those bytes back unchanged. equals and hashCode
 * depend on those bytes alone, so any two instances decoded from empty input are equal.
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

class SetFlowstateEnableResp(unknownFields: ByteString = ByteString.EMPTY) :
    Message<SetFlowstateEnableResp, SetFlowstateEnableResp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetFlowstateEnableResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Unlike the messages that have fields, this hash is not cached and is computed again from
     * unknownFields on each call.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Prints no content, even when unknown bytes are present.
     */
    override fun toString() = "SetFlowstateEnableResp{}"

    fun copy(unknownFields: ByteString = this.unknownFields) =
        SetFlowstateEnableResp(unknownFields)

    class Builder : Message.Builder<SetFlowstateEnableResp, Builder>() {
        override fun build() = SetFlowstateEnableResp(this.buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SetFlowstateEnableResp> = object :
            ProtoAdapter<SetFlowstateEnableResp>(
                FieldEncoding.LENGTH_DELIMITED,
                SetFlowstateEnableResp::class,
                "type.googleapis.com/insta360.messages.SetFlowstateEnableResp",
                Syntax.PROTO_3,
                null,
                "commands/set_flowstate_enable.proto"
            ) {
            // An instance with no unknown bytes has a size of 0, so it encodes to nothing at all.
            override fun encodedSize(value: SetFlowstateEnableResp) = value.unknownFields.size

            override fun encode(writer: ProtoWriter, value: SetFlowstateEnableResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: SetFlowstateEnableResp) {
                writer.writeBytes(value.unknownFields)
            }

            // Every tag, whatever its number, goes to readUnknownField, since this message
            // declares none.
            override fun decode(reader: ProtoReader): SetFlowstateEnableResp {
                val token = reader.beginMessage()
                while (true) when (val tag = reader.nextTag()) {
                    -1 -> break
                    else -> reader.readUnknownField(tag)
                }
                return SetFlowstateEnableResp(
                    reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Redaction yields a value equal to SetFlowstateEnableResp(), because unknown bytes
            // are its only content.
            override fun redact(value: SetFlowstateEnableResp) =
                value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
