/*
 * Defines a proto3 message with no declared fields, so its whole content is whatever unknown field
 * bytes it carries. ADAPTER.decode collects every tag it meets into those bytes, and both encode
 * methods write them back unchanged. That lets fields the schema here does not declare survive a
 * decode and re-encode. Builder, newBuilder and copy only pass the bytes along.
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

class EndDetectingReq(unknownFields: ByteString = ByteString.EMPTY) : Message<EndDetectingReq, EndDetectingReq.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    fun copy(unknownFields: ByteString = this.unknownFields): EndDetectingReq = EndDetectingReq(unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is EndDetectingReq) {
            return false
        }
        if (unknownFields != other.unknownFields) {
            return false
        }
        return true
    }

    /**
     * Unlike the messages that have fields, this hash is not cached. It hashes only the unknown
     * bytes, matching what equals compares.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Unknown bytes are never shown, so two unequal instances print the same text.
     */
    override fun toString(): String = "EndDetectingReq{}"

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<EndDetectingReq> = object : ProtoAdapter<EndDetectingReq>(
            FieldEncoding.LENGTH_DELIMITED,
            EndDetectingReq::class,
            "type.googleapis.com/insta360.messages.fc.EndDetectingReq",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // Dropping the unknown bytes leaves an instance equal to a fresh EndDetectingReq().
            override fun redact(value: EndDetectingReq): EndDetectingReq = value.copy(ByteString.EMPTY)

            // An instance with no unknown bytes encodes to zero bytes.
            override fun encodedSize(value: EndDetectingReq): Int = value.unknownFields.size

            override fun encode(reverseWriter: ReverseProtoWriter, value: EndDetectingReq) {
                reverseWriter.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: EndDetectingReq) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): EndDetectingReq {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) {
                        break
                    }
                    // Every tag is unknown here, so each field is stored in the unknown buffer
                    // rather than discarded.
                    reader.readUnknownField(tag)
                }
                return EndDetectingReq(reader.endMessageAndGetUnknownFields(token))
            }
        }
    }

    class Builder : Message.Builder<EndDetectingReq, Builder>() {
        override fun build(): EndDetectingReq = EndDetectingReq(buildUnknownFields())
    }
}
