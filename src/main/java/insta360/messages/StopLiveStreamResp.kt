/*
 * Defines a proto3 message with no fields, declared in the same proto file as StopLiveStream,
 * together with its adapter. Decoding saves every tag it reads as unknown bytes. Encoding,
 * encodedSize, equals and hashCode all rest on those bytes alone, so a message decoded from 6
 * bytes of unrecognised tags reports a size of 6 and writes those 6 back.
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

class StopLiveStreamResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<StopLiveStreamResp, StopLiveStreamResp.Builder>(ADAPTER, unknownFields) {

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<StopLiveStreamResp> = object : ProtoAdapter<StopLiveStreamResp>(
            FieldEncoding.LENGTH_DELIMITED,
            StopLiveStreamResp::class,
            "type.googleapis.com/insta360.messages.StopLiveStreamResp",
            Syntax.PROTO_3,
            null,
            "commands/stop_live_stream.proto"
        ) {

            override fun encode(writer: ReverseProtoWriter, value: StopLiveStreamResp) {
                writer.writeBytes(value.unknownFields)
            }

            // The message has no fields, so every tag is kept as unknown.
            override fun decode(reader: ProtoReader): StopLiveStreamResp {
                // The loop stops when nextTag returns -1 at the end of the message, and each tag
                // before that is read as unknown.
                val token = reader.beginMessage()

                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        else -> reader.readUnknownField(tag)
                    }
                }

                // The token from beginMessage is needed here to close the message and gather the
                // skipped bytes.
                return StopLiveStreamResp(unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: StopLiveStreamResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: StopLiveStreamResp): Int {
                return value.unknownFields.size
            }

            override fun redact(value: StopLiveStreamResp): StopLiveStreamResp {
                // With the unknown bytes dropped, a redacted message holds nothing at all.
                return value.copy(ByteString.EMPTY)
            }
        }

        private const val serialVersionUID: Long = 0L
    }

    override fun newBuilder(): Builder = Builder().apply {
        // Copying the unknown bytes into the builder lets a later build keep what was decoded.
        addUnknownFields(unknownFields)
    }

    fun copy(unknownFields: ByteString = this.unknownFields): StopLiveStreamResp =
        StopLiveStreamResp(unknownFields)

    override fun equals(other: Any?): Boolean {
        // Two responses are equal only when they hold the same unknown bytes.
        return other === this || other is StopLiveStreamResp && unknownFields == other.unknownFields
    }

    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    /**
     * The string never shows the unknown bytes, so unequal messages can print the same.
     */
    override fun toString(): String = "StopLiveStreamResp{}"

    class Builder : Message.Builder<StopLiveStreamResp, Builder>() {
        override fun build(): StopLiveStreamResp = StopLiveStreamResp(unknownFields = buildUnknownFields())
    }
}
