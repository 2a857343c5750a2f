/*
 * Represents a response message with no declared fields, so its whole content is the unknown bytes
 * it carries, and its ADAPTER writes and reads those bytes unchanged. A default instance encodes
 * to zero bytes. Decoding any payload keeps every field it finds as unknown bytes, so equality,
 * hashing and copying depend on those bytes alone.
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

class SetWifiModeResp(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetWifiModeResp, SetWifiModeResp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * copy can replace only the unknown bytes, since they are the only state this message holds.
     */
    fun copy(unknownFields: ByteString = this.unknownFields): SetWifiModeResp = SetWifiModeResp(unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetWifiModeResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * The hash is recomputed on every call here rather than cached in the base class field.
     */
    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    /**
     * The list is never filled, so the result is always "SetWifiModeResp{}", whatever unknown
     * bytes are held.
     */
    override fun toString(): String {
        val result = ArrayList<String>()
        return result.joinToString(prefix = "SetWifiModeResp{", separator = ", ", postfix = "}")
    }

    class Builder : Message.Builder<SetWifiModeResp, Builder>() {
        override fun build(): SetWifiModeResp {
            return SetWifiModeResp(buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SetWifiModeResp> = object : ProtoAdapter<SetWifiModeResp>(
            FieldEncoding.LENGTH_DELIMITED,
            SetWifiModeResp::class,
            "type.googleapis.com/insta360.messages.SetWifiModeResp",
            Syntax.PROTO_3,
            null,
            "commands/set_wifi_mode.proto"
        ) {
            // The size is exactly the length of the unknown bytes, because no declared field can
            // add to it.
            override fun encodedSize(value: SetWifiModeResp): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: SetWifiModeResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: SetWifiModeResp) {
                writer.writeBytes(value.unknownFields)
            }

            // Every tag is passed to readUnknownField, so the fields read from the input are kept
            // and written back out on the next encode.
            override fun decode(reader: ProtoReader): SetWifiModeResp {
                val unknownFields = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    reader.readUnknownField(tag)
                }
                return SetWifiModeResp(
                    unknownFields = reader.endMessageAndGetUnknownFields(unknownFields),
                )
            }

            // Clearing the unknown bytes removes all content, so the result always equals a
            // default instance.
            override fun redact(value: SetWifiModeResp): SetWifiModeResp = value.copy(
                unknownFields = ByteString.EMPTY,
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
