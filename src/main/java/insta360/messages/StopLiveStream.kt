/*
 * Defines a proto3 message with no fields, together with its adapter. Decoding keeps every tag it
 * reads as unknown bytes. Encoding, sizing, equals and hashCode work only on those bytes, so a
 * message decoded from 4 bytes of unrecognised tags re-encodes as the same 4 bytes.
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

class StopLiveStream(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<StopLiveStream, StopLiveStream.Builder>(ADAPTER, unknownFields) {

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<StopLiveStream> = object : ProtoAdapter<StopLiveStream>(
            FieldEncoding.LENGTH_DELIMITED,
            StopLiveStream::class,
            "type.googleapis.com/insta360.messages.StopLiveStream",
            Syntax.PROTO_3,
            null,
            "commands/stop_live_stream.proto"
        ) {

            override fun encode(writer: ReverseProtoWriter, value: StopLiveStream) {
                // With only the unknown bytes to write, the reverse and forward encoders give the
                // same output.
                writer.writeBytes(value.unknownFields)
            }

            // The message has no fields, so every tag is kept as unknown.
            override fun decode(reader: ProtoReader): StopLiveStream {
                // The token must go back to endMessageAndGetUnknownFields below, which returns the
                // tags skipped in the loop.
                val token = reader.beginMessage()

                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        else -> reader.readUnknownField(tag)
                    }
                }

                return StopLiveStream(unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: StopLiveStream) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: StopLiveStream): Int {
                return value.unknownFields.size
            }

            override fun redact(value: StopLiveStream): StopLiveStream {
                // Redaction removes all the message holds, leaving nothing to encode.
                return value.copy(ByteString.EMPTY)
            }
        }

        private const val serialVersionUID: Long = 0L
    }

    override fun newBuilder(): Builder = Builder().apply {
        addUnknownFields(unknownFields)
    }

    fun copy(unknownFields: ByteString = this.unknownFields): StopLiveStream =
        StopLiveStream(unknownFields)

    override fun equals(other: Any?): Boolean {
        // Only the unknown bytes decide equality, since there are no fields to compare.
        return other === this || other is StopLiveStream && unknownFields == other.unknownFields
    }

    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    /**
     * The string ignores the unknown bytes, so two messages that are not equal can still print
     * alike.
     */
    override fun toString(): String = "StopLiveStream{}"

    class Builder : Message.Builder<StopLiveStream, Builder>() {
        /**
         * Whatever unknown fields were added through the builder become the message's only
         * content.
         */
        override fun build(): StopLiveStream = StopLiveStream(unknownFields = buildUnknownFields())
    }
}
