/*
 * Reply message with no declared fields. Everything it decodes is kept as unknownFields and
 * written back out unchanged. The companion ADAPTER, the Builder, copy and newBuilder all just
 * pass those bytes through.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * Equality and hash depend only on unknownFields, so any two instances decoded from an empty
 * payload are equal.
 */
class SetNetworkConfigEnableResp(unknownFields: ByteString = ByteString.EMPTY) : Message<SetNetworkConfigEnableResp, SetNetworkConfigEnableResp.Builder>(
    ADAPTER,
    unknownFields
) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetNetworkConfigEnableResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Unlike the messages with fields, this hash is not cached in the base class and is computed
     * on every call.
     */
    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    /**
     * The text is always the same; unknown fields are never shown.
     */
    override fun toString() = "SetNetworkConfigEnableResp{}"

    fun copy(unknownFields: ByteString = this.unknownFields) = SetNetworkConfigEnableResp(unknownFields)

    class Builder : Message.Builder<SetNetworkConfigEnableResp, Builder>() {
        override fun build() = SetNetworkConfigEnableResp(buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SetNetworkConfigEnableResp> = object : ProtoAdapter<SetNetworkConfigEnableResp>(
            FieldEncoding.LENGTH_DELIMITED,
            SetNetworkConfigEnableResp::class,
            "type.googleapis.com/insta360.messages.SetNetworkConfigEnableResp",
            PROTO_3,
            null,
            "commands/set_network_config_enable.proto"
        ) {
            // The size is exactly the unknown bytes, so a default instance encodes to 0 bytes.
            override fun encodedSize(value: SetNetworkConfigEnableResp): Int {
                return value.unknownFields.size
            }

            override fun encode(writer: ProtoWriter, value: SetNetworkConfigEnableResp) {
                writer.writeBytes(value.unknownFields)
            }

            // With only one block to write, the reverse writer needs no reordering compared with
            // the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: SetNetworkConfigEnableResp) {
                writer.writeBytes(value.unknownFields)
            }

            // No tag is declared, so forEachTag collects the whole payload into unknownFields.
            override fun decode(reader: ProtoReader): SetNetworkConfigEnableResp {
                val unknownFields = reader.forEachTag { reader.readUnknownField(it) }
                return SetNetworkConfigEnableResp(unknownFields)
            }

            // Redaction leaves an empty message, equal to one made with the no-argument
            // constructor.
            override fun redact(value: SetNetworkConfigEnableResp) = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
