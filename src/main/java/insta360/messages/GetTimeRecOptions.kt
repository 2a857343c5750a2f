package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import unnamed.d12
import unnamed.qh1
import unnamed.sg
import unnamed.t60

/**
 * Request with no declared fields, so everything it carries lives in unknownFields.
 */
class GetTimeRecOptions(unknownFields: sg = sg.i_2) :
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
     * Unlike the messages with fields, this hash is not cached. It is taken from unknownFields on
     * each call.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Retained unknown bytes are never shown, so every instance prints the same text.
     */
    override fun toString(): String = "GetTimeRecOptions{}"

    fun copy(unknownFields: sg = this.unknownFields): GetTimeRecOptions = GetTimeRecOptions(unknownFields)

    class Builder : Message.Builder<GetTimeRecOptions, Builder>() {
        override fun build() = GetTimeRecOptions(buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetTimeRecOptions> =
            object : ProtoAdapter<GetTimeRecOptions>(
                t60.LENGTH_DELIMITED,
                GetTimeRecOptions::class,
                "type.googleapis.com/insta360.messages.GetTimeRecOptions",
                d12.PROTO_3,
                null,
                "commands/get_time_rec_cfg.proto"
            ) {

                override fun encodedSize(options: GetTimeRecOptions): Int = options.unknownFields.G()

                override fun encode(writer: ProtoWriter, options: GetTimeRecOptions) {
                    writer.writeBytes(options.unknownFields)
                }

                override fun encode(writer: ReverseProtoWriter, options: GetTimeRecOptions) {
                    writer.writeBytes(options.unknownFields)
                }

                override fun decode(reader: qh1): GetTimeRecOptions {
                    val token = reader.e()
                    while (true) {
                        // With no known tags, every tag other than -1 goes to the skip branch. The
                        // loop ends only on -1.
                        when (val tag = reader.j()) {
                            -1 -> break
                            else -> reader.p(tag)
                        }
                    }
                    return GetTimeRecOptions(unknownFields = reader.f(token))
                }

                // The message holds nothing but unknown fields, so redaction drops everything it
                // carries.
                override fun redact(options: GetTimeRecOptions): GetTimeRecOptions =
                    options.copy(unknownFields = sg.i_2)
            }

        private const val serialVersionUID: Long = 0L
    }
}
