/*
 * Defines a proto3 message with no declared fields, from the schema for setting a key time point,
 * plus the Wire adapter that reads and writes it. Everything it carries lives in unknownFields.
 * Decoding puts every tag there, encoding copies those bytes out again, and equality and hashing
 * look at nothing else. A default instance encodes to an empty byte sequence.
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

class SetKeyTimePointResp(unknownFields: ByteString = ByteString.EMPTY) :
    Message<SetKeyTimePointResp, SetKeyTimePointResp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetKeyTimePointResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * The hash is recomputed from unknownFields on every call rather than cached in Message.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * The output stays the same whatever unknown bytes the value holds.
     */
    override fun toString() = "SetKeyTimePointResp{}"

    fun copy(unknownFields: ByteString = this.unknownFields) =
        SetKeyTimePointResp(unknownFields)

    class Builder : Message.Builder<SetKeyTimePointResp, Builder>() {
        override fun build() = SetKeyTimePointResp(this.buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SetKeyTimePointResp> = object :
            ProtoAdapter<SetKeyTimePointResp>(
                FieldEncoding.LENGTH_DELIMITED,
                SetKeyTimePointResp::class,
                "type.googleapis.com/insta360.messages.SetKeyTimePointResp",
                Syntax.PROTO_3,
                null,
                "commands/set_key_time_point.proto"
            ) {
            // The size equals the length of the stored unknown bytes, and is zero for
            // SetKeyTimePointResp().
            override fun encodedSize(value: SetKeyTimePointResp) = value.unknownFields.size

            override fun encode(writer: ProtoWriter, value: SetKeyTimePointResp) {
                writer.writeBytes(value.unknownFields)
            }

            // With only one block of bytes to write, the reverse writer needs no reordering.
            override fun encode(writer: ReverseProtoWriter, value: SetKeyTimePointResp) {
                writer.writeBytes(value.unknownFields)
            }

            // No tag is recognized, so each field read is kept verbatim as unknown and returned
            // through the token from beginMessage.
            override fun decode(reader: ProtoReader): SetKeyTimePointResp {
                val token = reader.beginMessage()
                while (true) when (val tag = reader.nextTag()) {
                    -1 -> break
                    else -> reader.readUnknownField(tag)
                }
                return SetKeyTimePointResp(
                    reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Dropping unknownFields leaves nothing, so the redacted value always equals a default
            // instance.
            override fun redact(value: SetKeyTimePointResp) =
                value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
