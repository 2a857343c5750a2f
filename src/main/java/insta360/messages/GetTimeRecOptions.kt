/*
 * A protobuf message with no declared fields, built on the Wire runtime. Its only state is the raw
 * bytes of fields the code does not know. Those bytes are kept on decode, compared in equals,
 * hashed, written back on encode and dropped by redact.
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

class GetTimeRecOptions(unknownFields: ByteString = ByteString.EMPTY) :
    Message<GetTimeRecOptions, GetTimeRecOptions.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean =
        when {
            other === this -> true
            other is GetTimeRecOptions -> unknownFields == other.unknownFields
            else -> false
        }

    /**
     * The hash is not cached here. It comes straight from the unknown bytes, so every instance
     * without unknown fields hashes alike.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Unknown bytes are never shown, so every instance prints the same text.
     */
    override fun toString(): String = "GetTimeRecOptions{}"

    fun copy(unknownFields: ByteString = this.unknownFields): GetTimeRecOptions = GetTimeRecOptions(unknownFields)

    class Builder : Message.Builder<GetTimeRecOptions, Builder>() {
        override fun build() = GetTimeRecOptions(buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetTimeRecOptions> =
            object : ProtoAdapter<GetTimeRecOptions>(
                FieldEncoding.LENGTH_DELIMITED,
                GetTimeRecOptions::class,
                "type.googleapis.com/insta360.messages.GetTimeRecOptions",
                Syntax.PROTO_3,
                null,
                "commands/get_time_rec_cfg.proto"
            ) {

                // With no known fields, the size is just the unknown byte count, which is 0 for a
                // default instance.
                override fun encodedSize(options: GetTimeRecOptions): Int = options.unknownFields.size

                override fun encode(writer: ProtoWriter, options: GetTimeRecOptions) {
                    writer.writeBytes(options.unknownFields)
                }

                // A single block has no order to reverse, so both writers do the same thing.
                override fun encode(writer: ReverseProtoWriter, options: GetTimeRecOptions) {
                    writer.writeBytes(options.unknownFields)
                }

                override fun decode(reader: ProtoReader): GetTimeRecOptions {
                    val token = reader.beginMessage()
                    while (true) {
                        // Every tag counts as unknown here. Each field read is stored unchanged
                        // and comes back from endMessageAndGetUnknownFields.
                        when (val tag = reader.nextTag()) {
                            -1 -> break
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return GetTimeRecOptions(unknownFields = reader.endMessageAndGetUnknownFields(token))
                }

                // Redaction yields a message equal to a freshly built default one.
                override fun redact(options: GetTimeRecOptions): GetTimeRecOptions =
                    options.copy(unknownFields = ByteString.EMPTY)
            }

        private const val serialVersionUID: Long = 0L
    }
}
