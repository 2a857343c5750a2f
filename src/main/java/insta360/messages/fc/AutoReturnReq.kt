/*
 * Stands for an auto-return request that has no fields of its own, encoded with the Wire library.
 * Its ADAPTER treats every tag it reads as an unknown field and writes those bytes back out as
 * they are. As a result, equality, hashing and size all depend only on the unknown-field bytes.
 */
package insta360.messages.fc

import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class AutoReturnReq(
    unknownFields: ByteString = ByteString.EMPTY
) : com.squareup.wire.Message<AutoReturnReq, AutoReturnReq.Builder>(ADAPTER, unknownFields) {

    companion object {

        private const val serialVersionUID = 0L

        @JvmField
        var ADAPTER: com.squareup.wire.ProtoAdapter<AutoReturnReq> =
            object : com.squareup.wire.ProtoAdapter<AutoReturnReq>(
                FieldEncoding.LENGTH_DELIMITED, AutoReturnReq::class,
                "type.googleapis.com/insta360.messages.fc.AutoReturnReq", Syntax.PROTO_3, null, "commands/flight_manager.proto"
            ) {
                // With no known fields, the size is just the length of the kept bytes; an empty
                // request encodes to zero bytes.
                override fun encodedSize(value: AutoReturnReq): Int = value.unknownFields.size
                override fun encode(writer: ReverseProtoWriter, value: AutoReturnReq) { writer.writeBytes(value.unknownFields) }
                override fun encode(writer: ProtoWriter, value: AutoReturnReq) { writer.writeBytes(value.unknownFields) }
                // Every tag up to the end marker (-1) is stored as unknown, so a request from a
                // newer sender keeps its content when it is re-encoded.
                override fun decode(reader: ProtoReader): AutoReturnReq {
                    val token = reader.beginMessage()
                    while (true) {
                        val tag = reader.nextTag()
                        if (tag == -1) break
                        reader.readUnknownField(tag)
                    }
                    return AutoReturnReq(reader.endMessageAndGetUnknownFields(token))
                }
                // Redacting leaves a request with no bytes at all.
                override fun redact(value: AutoReturnReq): AutoReturnReq = value.copy(ByteString.EMPTY)
            }
    }

    fun copy(unknownFields: ByteString = this.unknownFields): AutoReturnReq = AutoReturnReq(unknownFields)

    override fun newBuilder(): Builder = Builder().also { builder -> builder.addUnknownFields(unknownFields) }

    /**
     * Two requests are equal only when their unknown bytes match; two empty ones are always equal.
     */
    override fun equals(other: Any?) = other === this || (other is AutoReturnReq && unknownFields == other.unknownFields)

    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Prints the same text for every instance, whatever unknown bytes it holds.
     */
    override fun toString() = "AutoReturnReq{}"

    /**
     * build() wraps only the unknown fields collected through the base Builder.
     */
    class Builder : com.squareup.wire.Message.Builder<AutoReturnReq, Builder>() {
        override fun build(): AutoReturnReq = AutoReturnReq(buildUnknownFields())
    }
}
