/*
 * Holds the proto3 message RequestWakeupResp, which declares no fields, so an instance carries
 * only the unknown-field bytes read from the wire. decode sends every tag to readUnknownField, and
 * both encoders write those bytes back unchanged, so whatever the sender included round-trips
 * intact. Builder and newBuilder only move those unknown bytes between the immutable message and a
 * mutable form.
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

class RequestWakeupResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<RequestWakeupResp, RequestWakeupResp.Builder>(ADAPTER, unknownFields) {

    fun copy(unknownFields: ByteString = this.unknownFields): RequestWakeupResp = RequestWakeupResp(unknownFields)

    /**
     * Two responses are equal only when their raw unknown bytes match.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is RequestWakeupResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Unlike the messages with fields, this hash is not cached in super.hashCode. It is recomputed
     * from the unknown bytes on each call.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String {
        val result = mutableListOf<String>()
        // The list is never filled, so the result is always RequestWakeupResp{} and unknown bytes
        // never appear.
        return result.joinToString(prefix = "RequestWakeupResp{", separator = ", ", postfix = "}")
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    class Builder : Message.Builder<RequestWakeupResp, Builder>() {
        override fun build(): RequestWakeupResp = RequestWakeupResp(unknownFields = buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<RequestWakeupResp> = object : ProtoAdapter<RequestWakeupResp>(
            FieldEncoding.LENGTH_DELIMITED, 
            RequestWakeupResp::class, 
            "type.googleapis.com/insta360.messages.RequestWakeupResp", 
            Syntax.PROTO_3, 
            null, 
            "commands/wakeup.proto"
        ) {
            override fun encodedSize(value: RequestWakeupResp): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: RequestWakeupResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: RequestWakeupResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): RequestWakeupResp {
                // With no known tags, every field read, whatever its number or wire type, is
                // copied into the returned unknown-field bytes.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        else -> reader.readUnknownField(tag)
                    }
                }
                return RequestWakeupResp(unknownFields = unknownFields)
            }

            // Redaction yields a response with no bytes at all.
            override fun redact(value: RequestWakeupResp): RequestWakeupResp = value.copy(unknownFields = ByteString.EMPTY)
        }
        private const val serialVersionUID: Long = 0L
    }
}
