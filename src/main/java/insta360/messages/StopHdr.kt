/*
 * Defines a proto3 message with one optional nested field, tag 1, and the adapter that turns it
 * into bytes and back. Decoding reads tags until the message ends, keeps tag 1 as the field and
 * saves every other tag as unknown bytes. Both encoders and encodedSize write or count the field
 * only when it is set, plus those saved bytes. The builder, copy and redact each carry the field
 * and the unknown bytes into a fresh instance, and equals and hashCode read both.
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

/**
 * The field is a var, so it can change after construction, and OMIT_IDENTITY means a null field
 * writes nothing at all.
 */
class StopHdr(
    @field:WireField(
        adapter = "insta360.messages.ExtraMetadata#ADAPTER",
        jsonName = "extraMetadata",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    var extra_metadata: ExtraMetadata? = null,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<StopHdr, StopHdr.Builder>(ADAPTER, unknownFields) {

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<StopHdr> = object : ProtoAdapter<StopHdr>(
            FieldEncoding.LENGTH_DELIMITED,
            StopHdr::class,
            "type.googleapis.com/insta360.messages.StopHdr",
            Syntax.PROTO_3,
            null,
            "commands/stop_hdr.proto"
        ) {

            // The reverse writer takes unknown fields first, then the known ones.
            override fun encode(writer: ReverseProtoWriter, value: StopHdr) {
                // This writer fills its buffer from the end backwards, so writing the unknown
                // bytes first leaves them after field 1 in the output, the same order the forward
                // encoder gives.
                writer.writeBytes(value.unknownFields)
                if (value.extra_metadata != null) {
                    ExtraMetadata.ADAPTER.encodeWithTag(writer, 1, value.extra_metadata)
                }
            }

            override fun decode(reader: ProtoReader): StopHdr {
                var extra_metadata: ExtraMetadata? = null
                val token = reader.beginMessage()

                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // If tag 1 appears more than once, each later value replaces the earlier
                        // one, so the last occurrence wins.
                        1 -> extra_metadata = ExtraMetadata.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }

                // The token from beginMessage must come back here to close the message and collect
                // the bytes that readUnknownField saved.
                return StopHdr(
                    extra_metadata = extra_metadata,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            override fun encode(writer: ProtoWriter, value: StopHdr) {
                if (value.extra_metadata != null) {
                    ExtraMetadata.ADAPTER.encodeWithTag(writer, 1, value.extra_metadata)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: StopHdr): Int {
                var size = value.unknownFields.size
                if (value.extra_metadata != null) {
                    // The size counts key, length prefix and payload: a 5-byte ExtraMetadata and 3
                    // unknown bytes give 3 + 1 (key for tag 1) + 1 (length) + 5 = 10.
                    size += ExtraMetadata.ADAPTER.encodedSizeWithTag(1, value.extra_metadata)
                }
                return size
            }

            // Redaction also drops unknown fields.
            override fun redact(value: StopHdr): StopHdr {
                return value.copy(
                    extra_metadata = value.extra_metadata?.let {
                        ExtraMetadata.ADAPTER.redact(it)
                    },
                    unknownFields = ByteString.EMPTY
                )
            }
        }

        private const val serialVersionUID: Long = 0L
    }

    override fun newBuilder(): Builder = Builder().apply {
        extraMetadata = extra_metadata
        addUnknownFields(unknownFields)
    }

    fun copy(
        extra_metadata: ExtraMetadata? = this.extra_metadata,
        unknownFields: ByteString = this.unknownFields
    ): StopHdr = StopHdr(extra_metadata, unknownFields)

    override fun equals(other: Any?): Boolean {
        return other === this || (other is StopHdr && unknownFields == other.unknownFields
                && extra_metadata == other.extra_metadata)
    }

    // The hash is computed on each call.
    override fun hashCode(): Int {
        // extra_metadata may be reassigned, so the hash always reflects its current value.
        val hash = unknownFields.hashCode() * 37 + (extra_metadata?.hashCode() ?: 0)
        return hash
    }

    override fun toString(): String {
        val components = mutableListOf<String>()
        // A null field is left out and unknown bytes are never printed, so a message with no field
        // set prints StopHdr{}.
        if (extra_metadata != null) components += "extra_metadata=$extra_metadata"
        return components.joinToString(prefix = "StopHdr{", separator = ", ", postfix = "}")
    }

    class Builder : Message.Builder<StopHdr, Builder>() {
        @JvmField
        var extraMetadata: ExtraMetadata? = null

        override fun build(): StopHdr = StopHdr(
            extra_metadata = extraMetadata,
            unknownFields = buildUnknownFields()
        )
    }
}
