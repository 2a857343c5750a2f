/*
 * Defines a proto3 message with no declared fields and its Wire adapter, so every tag it receives
 * is kept as unknown fields. Decoding, encoding, equality, hashing, copying and building all work
 * on that single unknownFields byte string.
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

class PhoneInfoResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PhoneInfoResp, PhoneInfoResp.Builder>(ADAPTER, unknownFields) {

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PhoneInfoResp> = object : ProtoAdapter<PhoneInfoResp>(
            FieldEncoding.LENGTH_DELIMITED,
            PhoneInfoResp::class,
            "type.googleapis.com/insta360.messages.PhoneInfoResp",
            Syntax.PROTO_3,
            null,
            "phone_info.proto"
        ) {
            // The size is just the retained bytes, since there are no known fields to add.
            override fun encodedSize(value: PhoneInfoResp): Int = value.unknownFields.size

            override fun encode(writer: ProtoWriter, value: PhoneInfoResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: PhoneInfoResp) {
                writer.writeBytes(value.unknownFields)
            }

            // Every tag read goes to readUnknownField, so the tags in the input are kept and
            // written out again by encode.
            override fun decode(reader: ProtoReader): PhoneInfoResp {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PhoneInfoResp(reader.endMessageAndGetUnknownFields(token))
            }

            // Redaction keeps nothing and yields an empty message.
            override fun redact(value: PhoneInfoResp): PhoneInfoResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PhoneInfoResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int {
        // Unlike the messages with fields, this hash is not cached; it is recomputed from
        // unknownFields on each call.
        return unknownFields.hashCode()
    }

    /**
     * Unknown fields are not printed, so this returns PhoneInfoResp{} whatever the message holds.
     */
    override fun toString(): String {
        val parts = mutableListOf<String>()
        return parts.joinToString(prefix = "PhoneInfoResp{", separator = ", ", postfix = "}")
    }

    fun copy(
        unknownFields: ByteString = this.unknownFields
    ): PhoneInfoResp {
        return PhoneInfoResp(unknownFields)
    }

    /**
     * Only accumulates unknown fields; build turns them into the message.
     */
    class Builder : Message.Builder<PhoneInfoResp, Builder>() {
        override fun build(): PhoneInfoResp {
            return PhoneInfoResp(
                unknownFields = buildUnknownFields()
            )
        }
    }
}
