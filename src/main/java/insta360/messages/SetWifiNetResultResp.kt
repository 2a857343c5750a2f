/*
 * Represents an empty response message whose only content is the unknown bytes it carries; its
 * ADAPTER writes those bytes as they are and reads every incoming field into them. A default
 * instance encodes to nothing. Because no field is declared, equality, hashing, copying and the
 * builder all work on the unknown bytes alone.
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

class SetWifiNetResultResp(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetWifiNetResultResp, SetWifiNetResultResp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * The only thing that can be replaced is the unknown bytes, as no declared field exists.
     */
    fun copy(unknownFields: ByteString = this.unknownFields): SetWifiNetResultResp = SetWifiNetResultResp(unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetWifiNetResultResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Hashes the unknown bytes directly on each call, without the caching used by messages that
     * have fields.
     */
    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    /**
     * Nothing is ever added to the list, so the text is always "SetWifiNetResultResp{}", even when
     * unknown bytes are present.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        return result.joinToString(prefix = "SetWifiNetResultResp{", separator = ", ", postfix = "}")
    }

    class Builder : Message.Builder<SetWifiNetResultResp, Builder>() {
        override fun build(): SetWifiNetResultResp {
            return SetWifiNetResultResp(buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SetWifiNetResultResp> = object : ProtoAdapter<SetWifiNetResultResp>(
            FieldEncoding.LENGTH_DELIMITED,
            SetWifiNetResultResp::class,
            "type.googleapis.com/insta360.messages.SetWifiNetResultResp",
            Syntax.PROTO_3,
            null,
            "commands/set_wifi_net_result.proto"
        ) {
            // Equals the unknown byte count; for example, a message decoded from a 6-byte payload
            // reports 6.
            override fun encodedSize(value: SetWifiNetResultResp): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: SetWifiNetResultResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: SetWifiNetResultResp) {
                writer.writeBytes(value.unknownFields)
            }

            // No tag is recognized, so each one goes to readUnknownField; decoding and then
            // encoding therefore keeps the fields of the input.
            override fun decode(reader: ProtoReader): SetWifiNetResultResp {
                val unknownFields = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    reader.readUnknownField(tag)
                }
                return SetWifiNetResultResp(
                    unknownFields = reader.endMessageAndGetUnknownFields(unknownFields),
                )
            }

            // Removes the only content, so the redacted value always equals
            // SetWifiNetResultResp().
            override fun redact(value: SetWifiNetResultResp): SetWifiNetResultResp = value.copy(
                unknownFields = ByteString.EMPTY,
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
