/*
 * Models a protobuf message with no declared fields, so every tag it receives is kept only as
 * unknown fields. The ADAPTER decodes by gathering all tags into that byte string and encodes by
 * writing it back, sized by its length alone. Equality, hashing, copy() and the Builder all work
 * on that one value.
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

class SwitchWifiChannelResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SwitchWifiChannelResp, SwitchWifiChannelResp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SwitchWifiChannelResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * With nothing else to mix in, the hash is that of the unknown fields, and it is recomputed on
     * each call rather than cached.
     */
    override fun hashCode(): Int = unknownFields.hashCode()


    override fun toString(): String {
        val result = mutableListOf<String>()
        // The list stays empty, so the text is always SwitchWifiChannelResp{} whatever bytes are
        // held.
        return result.joinToString(prefix = "SwitchWifiChannelResp{", separator = ", ", postfix = "}")
    }

    fun copy(unknownFields: ByteString = this.unknownFields): SwitchWifiChannelResp =
        SwitchWifiChannelResp(unknownFields)

    class Builder : Message.Builder<SwitchWifiChannelResp, Builder>() {
        override fun build(): SwitchWifiChannelResp = SwitchWifiChannelResp(
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SwitchWifiChannelResp> = object : ProtoAdapter<SwitchWifiChannelResp>(
            FieldEncoding.LENGTH_DELIMITED,
            SwitchWifiChannelResp::class,
            "type.googleapis.com/insta360.messages.SwitchWifiChannelResp",
            Syntax.PROTO_3,
            null,
            "commands/switch_wifi_channel.proto"
        ) {
            override fun encodedSize(`value`: SwitchWifiChannelResp): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: SwitchWifiChannelResp) {
                writer.writeBytes(value.unknownFields)
            }

            // Both writers emit the same single block, so field order needs no care here.
            override fun encode(writer: ReverseProtoWriter, `value`: SwitchWifiChannelResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): SwitchWifiChannelResp {
                val token = reader.beginMessage()
                while (true) {
                    // Each tag other than the end marker -1 goes to the unknown-field buffer, so
                    // nothing read is lost.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SwitchWifiChannelResp(
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // As unknown fields are all it holds, redaction yields an empty message that encodes
            // to zero bytes.
            override fun redact(`value`: SwitchWifiChannelResp): SwitchWifiChannelResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
