/*
 * Defines a proto3 message whose single optional field, tag 1, holds a Video, declared in the same
 * proto file as StopHdr, along with the adapter that reads and writes it. Tag 1 becomes the field
 * and every other tag is kept as unknown bytes, which both encoders write after the field and
 * which encodedSize adds in. copy, the builder and redact each build a fresh instance, while
 * equals, hashCode and toString read the field as it is when called.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class StopHdrResp(
    @field:WireField(
        adapter = "insta360.messages.Video#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    var video: Video? = null,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<StopHdrResp, StopHdrResp.Builder>(ADAPTER, unknownFields) {

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<StopHdrResp> = object : ProtoAdapter<StopHdrResp>(
            FieldEncoding.LENGTH_DELIMITED,
            StopHdrResp::class,
            "type.googleapis.com/insta360.messages.StopHdrResp",
            Syntax.PROTO_3,
            null,
            "commands/stop_hdr.proto"
        ) {

            // The reverse writer takes unknown fields first, then the known ones.
            override fun encode(writer: ReverseProtoWriter, value: StopHdrResp) {
                // Written first, the unknown bytes end up last because this writer fills from the
                // end, which matches the forward encoder below.
                writer.writeBytes(value.unknownFields)
                if (value.video != null) {
                    Video.ADAPTER.encodeWithTag(writer, 1, value.video)
                }
            }

            override fun decode(reader: ProtoReader): StopHdrResp {
                var video: Video? = null
                val token = reader.beginMessage()

                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // A repeated tag 1 overwrites the earlier Video instead of merging with
                        // it.
                        1 -> video = Video.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }

                // Closing with the token from beginMessage returns every tag that went through
                // readUnknownField.
                return StopHdrResp(
                    video = video,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            override fun encode(writer: ProtoWriter, value: StopHdrResp) {
                if (value.video != null) {
                    Video.ADAPTER.encodeWithTag(writer, 1, value.video)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: StopHdrResp): Int {
                var size = value.unknownFields.size
                if (value.video != null) {
                    // A 20-byte Video with no unknown bytes counts 1 key byte + 1 length byte + 20
                    // = 22.
                    size += Video.ADAPTER.encodedSizeWithTag(1, value.video)
                }
                return size
            }

            // Redaction also drops unknown fields.
            override fun redact(value: StopHdrResp): StopHdrResp {
                return value.copy(
                    video = value.video?.let { Video.ADAPTER.redact(it) },
                    unknownFields = ByteString.EMPTY
                )
            }
        }

        private const val serialVersionUID: Long = 0L
    }

    override fun newBuilder(): Builder = Builder().apply {
        // The label is needed because inside apply a bare video names the builder's own field, so
        // the builder would copy its own null instead of this message's value.
        video = this@StopHdrResp.video
        addUnknownFields(unknownFields)
    }

    fun copy(
        video: Video? = this.video,
        unknownFields: ByteString = this.unknownFields
    ): StopHdrResp = StopHdrResp(video, unknownFields)

    override fun equals(other: Any?): Boolean {
        // Unknown bytes take part, so two responses with the same video but different unrecognised
        // tags are not equal.
        return other === this || other is StopHdrResp &&
                unknownFields == other.unknownFields &&
                video == other.video
    }

    // The hash is computed on each call, since video may be reassigned.
    override fun hashCode(): Int {
        val hash = unknownFields.hashCode() * 37 + (video?.hashCode() ?: 0)
        return hash
    }

    override fun toString(): String {
        val components = mutableListOf<String>()
        // A null video is omitted, giving StopHdrResp{}.
        if (video != null) components += "video=$video"
        return components.joinToString(prefix = "StopHdrResp{", separator = ", ", postfix = "}")
    }

    class Builder : Message.Builder<StopHdrResp, Builder>() {
        @JvmField
        var video: Video? = null

        override fun build(): StopHdrResp = StopHdrResp(video = video, unknownFields = buildUnknownFields())
    }
}
