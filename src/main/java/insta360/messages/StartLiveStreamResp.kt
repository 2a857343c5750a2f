/*
 * Models a proto3 message from start_live_stream.proto that declares no fields, so its only
 * content is the unknown-field bytes stored by the base class. The companion adapter emits those
 * bytes unchanged from either writer and gathers every tag into them on decode. Because nothing is
 * dropped, a message from a sender with more fields can be decoded, passed on and re-encoded
 * without loss. Builders and copy() move the same bytes, and equality and hashing depend on them
 * alone.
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

/**
 * The default ByteString.EMPTY gives an instance that encodes to zero bytes.
 */
class StartLiveStreamResp(unknownFields: ByteString = ByteString.EMPTY) :
        Message<StartLiveStreamResp, StartLiveStreamResp.Builder>(ADAPTER, unknownFields) {
    /**
     * The builder receives the preserved bytes so that build() recreates an equal message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Only the preserved bytes are compared, so any two default instances are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is StartLiveStreamResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * This is recomputed from the bytes on each call rather than cached, and it stays consistent
     * with equals.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * The text is constant and does not reveal the preserved bytes.
     */
    override fun toString(): String = "StartLiveStreamResp{}"

    fun copy(unknownFields: ByteString = this.unknownFields): StartLiveStreamResp =
            StartLiveStreamResp(unknownFields)

    /**
     * build() wraps whatever bytes were added via addUnknownFields.
     */
    class Builder : Message.Builder<StartLiveStreamResp, Builder>() {
        override fun build(): StartLiveStreamResp =
                StartLiveStreamResp(unknownFields = buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<StartLiveStreamResp> =
                object :
                    ProtoAdapter<StartLiveStreamResp>(
                        FieldEncoding.LENGTH_DELIMITED,
                        StartLiveStreamResp::class,
                        "type.googleapis.com/insta360.messages.StartLiveStreamResp",
                        Syntax.PROTO_3,
                        null,
                        "commands/start_live_stream.proto"
                    ) {
                    // Both encode methods write only the preserved bytes, so the size is their
                    // length.
                    override fun encodedSize(value: StartLiveStreamResp): Int {
                        var size = value.unknownFields.size
                        return size
                    }

                    // With a single write, the order the reverse writer imposes makes no
                    // difference.
                    override fun encode(writer: ReverseProtoWriter, value: StartLiveStreamResp) {
                        writer.writeBytes(value.unknownFields)
                    }

                    override fun encode(writer: ProtoWriter, value: StartLiveStreamResp) {
                        writer.writeBytes(value.unknownFields)
                    }

                    // No tags are known, so every tag read before nextTag() returns -1 is added to
                    // the unknown-field buffer. endMessageAndGetUnknownFields then closes the
                    // message and returns those bytes.
                    override fun decode(reader: ProtoReader): StartLiveStreamResp {
                        val unknownFields = reader.beginMessage()
                        while (true) {
                            val tag = reader.nextTag()
                            if (tag == -1) break
                            when (tag) {
                                else -> reader.readUnknownField(tag)
                            }
                        }
                        return StartLiveStreamResp(unknownFields = reader.endMessageAndGetUnknownFields(unknownFields))
                    }

                    // Clearing the preserved bytes gives a message equal to StartLiveStreamResp().
                    override fun redact(value: StartLiveStreamResp):
                            StartLiveStreamResp =
                            value.copy(unknownFields = ByteString.EMPTY)
                }

        /**
         * Pins the Java serialization version id so the serialized form stays stable.
         */
        private const val serialVersionUID: Long = 0L
    }
}
