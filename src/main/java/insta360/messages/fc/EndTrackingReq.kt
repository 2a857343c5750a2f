/*
 * Models a proto3 message without declared fields, whose only state is its unknown field bytes.
 * Decoding moves every tag into those bytes, and both encode paths emit them back as they were, so
 * unrecognised fields pass through a decode and re-encode. copy, newBuilder and Builder.build just
 * carry the bytes across.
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

class EndTrackingReq(unknownFields: ByteString = ByteString.EMPTY) : Message<EndTrackingReq, EndTrackingReq.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    fun copy(unknownFields: ByteString = this.unknownFields): EndTrackingReq = EndTrackingReq(unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is EndTrackingReq) {
            return false
        }
        // Equality depends only on the unknown bytes, so two instances with none are always equal.
        if (unknownFields != other.unknownFields) {
            return false
        }
        return true
    }

    /**
     * Matches equals by hashing only the unknown bytes, and is recomputed on each call.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Prints nothing of the unknown bytes, so distinct instances can print alike.
     */
    override fun toString(): String = "EndTrackingReq{}"

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<EndTrackingReq> = object : ProtoAdapter<EndTrackingReq>(
            FieldEncoding.LENGTH_DELIMITED,
            EndTrackingReq::class,
            "type.googleapis.com/insta360.messages.fc.EndTrackingReq",
            Syntax.PROTO_3,
            null,
            "commands/flight_manager.proto"
        ) {
            // The result equals EndTrackingReq(), since nothing else is kept.
            override fun redact(value: EndTrackingReq): EndTrackingReq = value.copy(ByteString.EMPTY)

            override fun encodedSize(value: EndTrackingReq): Int = value.unknownFields.size

            override fun encode(reverseWriter: ReverseProtoWriter, value: EndTrackingReq) {
                reverseWriter.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: EndTrackingReq) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): EndTrackingReq {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) {
                        break
                    }
                    // readUnknownField records each field so that endMessageAndGetUnknownFields
                    // can hand them to the constructor.
                    reader.readUnknownField(tag)
                }
                return EndTrackingReq(reader.endMessageAndGetUnknownFields(token))
            }
        }
    }

    /**
     * build() yields an instance carrying whatever unknown fields were added through the inherited
     * builder methods.
     */
    class Builder : Message.Builder<EndTrackingReq, Builder>() {
        override fun build(): EndTrackingReq = EndTrackingReq(buildUnknownFields())
    }
}
