/*
 * Represents a protobuf message with no declared fields, which holds only the bytes of fields it
 * does not recognise. The companion ADAPTER decodes by sending every tag into unknownFields and
 * encodes by writing those bytes back unchanged, so such fields survive a decode and re-encode.
 * newBuilder, Builder and copy pass unknownFields along, and equals and hashCode depend on nothing
 * else.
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

class EncryptCapabilityQuery(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<EncryptCapabilityQuery, EncryptCapabilityQuery.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        // Passing the current unknown bytes to the builder means build() returns a query equal to
        // this one.
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is EncryptCapabilityQuery) return false
        // With no declared fields, two queries are equal exactly when their unknown bytes match,
        // so two default instances are equal.
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    override fun toString(): String {
        return "EncryptCapabilityQuery{}"
    }

    fun copy(unknownFields: ByteString = this.unknownFields): EncryptCapabilityQuery =
        EncryptCapabilityQuery(unknownFields)

    class Builder : Message.Builder<EncryptCapabilityQuery, Builder>() {
        override fun build() = EncryptCapabilityQuery(buildUnknownFields())
    }

    companion object Companion {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<EncryptCapabilityQuery> = object : ProtoAdapter<EncryptCapabilityQuery>(
            FieldEncoding.LENGTH_DELIMITED,
            EncryptCapabilityQuery::class,
            "type.googleapis.com/insta360.messages.EncryptCapabilityQuery",
            Syntax.PROTO_3,
            null,
            "encryption.proto"
        ) {
            // Redaction keeps nothing, so the result equals a default query.
            override fun redact(query: EncryptCapabilityQuery): EncryptCapabilityQuery = query.copy(ByteString.EMPTY)

            override fun encodedSize(query: EncryptCapabilityQuery): Int {
                // The size leaves out any outer tag and length prefix, and an empty query measures
                // 0 bytes.
                return query.unknownFields.size
            }

            override fun encode(writer: ProtoWriter, query: EncryptCapabilityQuery) {
                writer.writeBytes(query.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, query: EncryptCapabilityQuery) {
                writer.writeBytes(query.unknownFields)
            }

            override fun decode(reader: ProtoReader): EncryptCapabilityQuery {
                // The token from beginMessage must be passed to endMessageAndGetUnknownFields,
                // which closes this message and returns the bytes that readUnknownField collected.
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 at the end of this message, which ends the loop.
                    if (tag == -1) break
                    reader.readUnknownField(tag)
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return EncryptCapabilityQuery(unknownFields)
            }
        }
    }
}
