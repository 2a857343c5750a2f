/*
 * Represents a response message that declares no fields, so whatever it carries lives in its
 * unknown bytes. Its ADAPTER copies those bytes out on encode and gathers every incoming field
 * into them on decode. A default instance therefore encodes to zero bytes. Equality, hashing,
 * copying and building all depend on the unknown bytes alone.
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

class SetWifiSeizeEnableResp(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetWifiSeizeEnableResp, SetWifiSeizeEnableResp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Only the unknown bytes can be swapped, because they are the whole state of the message.
     */
    fun copy(unknownFields: ByteString = this.unknownFields): SetWifiSeizeEnableResp = SetWifiSeizeEnableResp(unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetWifiSeizeEnableResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Derives the hash from the unknown bytes on every call instead of caching it.
     */
    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    /**
     * The list always stays empty, so the output is "SetWifiSeizeEnableResp{}" regardless of any
     * unknown bytes held.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        return result.joinToString(prefix = "SetWifiSeizeEnableResp{", separator = ", ", postfix = "}")
    }

    class Builder : Message.Builder<SetWifiSeizeEnableResp, Builder>() {
        override fun build(): SetWifiSeizeEnableResp {
            return SetWifiSeizeEnableResp(buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SetWifiSeizeEnableResp> = object : ProtoAdapter<SetWifiSeizeEnableResp>(
            FieldEncoding.LENGTH_DELIMITED,
            SetWifiSeizeEnableResp::class,
            "type.googleapis.com/insta360.messages.SetWifiSeizeEnableResp",
            Syntax.PROTO_3,
            null,
            "commands/set_wifi_seize.proto"
        ) {
            // With no declared fields, the size is just the number of unknown bytes, and 0 for a
            // default instance.
            override fun encodedSize(value: SetWifiSeizeEnableResp): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: SetWifiSeizeEnableResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: SetWifiSeizeEnableResp) {
                writer.writeBytes(value.unknownFields)
            }

            // Every tag is treated as unknown and read into the unknown bytes, so the fields of
            // the input are kept across a later encode.
            override fun decode(reader: ProtoReader): SetWifiSeizeEnableResp {
                val unknownFields = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    reader.readUnknownField(tag)
                }
                return SetWifiSeizeEnableResp(
                    unknownFields = reader.endMessageAndGetUnknownFields(unknownFields),
                )
            }

            // Clearing the unknown bytes leaves nothing, so every redacted value equals a default
            // instance.
            override fun redact(value: SetWifiSeizeEnableResp): SetWifiSeizeEnableResp = value.copy(
                unknownFields = ByteString.EMPTY,
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
