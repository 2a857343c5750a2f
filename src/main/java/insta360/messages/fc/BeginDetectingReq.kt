/*
 * Models an empty proto3 request that has no fields of its own and only carries the bytes of tags
 * it does not know. Its ADAPTER writes nothing but those raw unknown-field bytes and reads by
 * storing every tag it meets as unknown. As a result, a default instance encodes to zero bytes and
 * decodes back to an equal instance.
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

class BeginDetectingReq(unknownFields: ByteString = ByteString.EMPTY) : Message<BeginDetectingReq, BeginDetectingReq.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder = Builder().also { builder -> builder.addUnknownFields(unknownFields) }

    override fun equals(other: Any?): Boolean =
        other === this || (other is BeginDetectingReq && unknownFields == other.unknownFields)

    /**
     * Unlike the other messages, this hash is not cached. It is recomputed from the unknown bytes
     * on each call, which keeps it consistent with equals.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String = "BeginDetectingReq{}"

    fun copy(unknownFields: ByteString = this.unknownFields): BeginDetectingReq = BeginDetectingReq(unknownFields)

    class Builder : Message.Builder<BeginDetectingReq, Builder>() {
        override fun build(): BeginDetectingReq = BeginDetectingReq(buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<BeginDetectingReq> = object : ProtoAdapter<BeginDetectingReq>(
            FieldEncoding.LENGTH_DELIMITED,
            BeginDetectingReq::class,
            "type.googleapis.com/insta360.messages.fc.BeginDetectingReq",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            override fun encodedSize(value: BeginDetectingReq): Int = value.unknownFields.size

            override fun encode(writer: ReverseProtoWriter, value: BeginDetectingReq) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: BeginDetectingReq) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): BeginDetectingReq {
                val token = reader.beginMessage()
                // Every tag is unknown here, so each one goes into the unknown-field buffer until
                // nextTag returns -1 at the end of the message.
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    reader.readUnknownField(tag)
                }
                return BeginDetectingReq(reader.endMessageAndGetUnknownFields(token))
            }

            // Redaction leaves an instance with no content at all.
            override fun redact(value: BeginDetectingReq): BeginDetectingReq =
                value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
