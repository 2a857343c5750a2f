/*
 * Models a request message with no fields of its own from commands/hms.proto: its only content is
 * unknownFields, which the companion ADAPTER fills on decode and writes back unchanged on encode.
 * A request built with defaults therefore encodes to zero bytes, and equality, hashing and copying
 * all depend on those unknown bytes alone.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class GetHmsEventReq(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetHmsEventReq, GetHmsEventReq.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetHmsEventReq) return false
        return unknownFields == other.unknownFields
    }

    /**
     * Unlike messages with fields, this hash is not cached; it comes straight from the unknown
     * bytes, so any two requests without unknown bytes hash alike.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Always prints the same text, even when unknown bytes are present.
     */
    override fun toString(): String = "GetHmsEventReq{}"

    fun copy(unknownFields: ByteString = this.unknownFields): GetHmsEventReq = GetHmsEventReq(unknownFields)

    class Builder : Message.Builder<GetHmsEventReq, Builder>() {
        override fun build(): GetHmsEventReq = GetHmsEventReq(unknownFields = buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetHmsEventReq> = object : ProtoAdapter<GetHmsEventReq>(
            FieldEncoding.LENGTH_DELIMITED,
            GetHmsEventReq::class,
            "type.googleapis.com/insta360.messages.fc.GetHmsEventReq",
            Syntax.PROTO_3,
            null,
            "commands/hms.proto"
        ) {
            override fun encodedSize(value: GetHmsEventReq): Int {
                var size = 0
                // The size is only the unknown bytes' length, which is 0 for a request built with
                // defaults.
                size += value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: GetHmsEventReq) {
                writer.writeBytes(value.unknownFields)
            }

            // With no known fields there is nothing to reverse, so both writers just copy the
            // unknown bytes.
            override fun encode(writer: ReverseProtoWriter, value: GetHmsEventReq) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetHmsEventReq {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    // Every tag is unknown here, so each field is kept in the unknown-field buffer
                    // rather than dropped.
                    reader.readUnknownField(tag)
                }
                return GetHmsEventReq(
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Redaction always yields an empty request, equal to GetHmsEventReq().
            override fun redact(value: GetHmsEventReq): GetHmsEventReq = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
