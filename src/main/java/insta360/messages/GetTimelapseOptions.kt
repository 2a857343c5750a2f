/*
 * A protobuf message carrying one TimelapseMode enum at tag 1, with Wire's builder, copy and
 * ADAPTER. TIMELAPSE_MIXED is the default in the constructor, the Builder and the decoder. The
 * adapter treats it as the value to omit, so it adds no bytes when sizing or writing, and a
 * message without tag 1 decodes back to it. Enum numbers the code does not know are not lost but
 * moved into unknownFields as varints, so they survive a decode followed by an encode.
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

class GetTimelapseOptions(mode: TimelapseMode = TimelapseMode.TIMELAPSE_MIXED, unknownFields: ByteString = ByteString.EMPTY) :
    Message<GetTimelapseOptions, GetTimelapseOptions.Builder>(ADAPTER, unknownFields) {
    /**
     * OMIT_IDENTITY means the identity value is not written; in this adapter that value is
     * TIMELAPSE_MIXED.
     */
    @field:WireField(
        adapter = "insta360.messages.TimelapseMode#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val mode: TimelapseMode = mode

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.mode = mode
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean =
        when {
            other === this -> true
            // Unknown bytes are compared too, so an unrecognised mode number kept from decoding
            // makes a message differ from a plain default one.
            other is GetTimelapseOptions -> unknownFields == other.unknownFields &&
                    mode == other.mode
            else -> false
        }

    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Example: an unknown-byte hash h and a mode hash m give h * 37 + m. The result is
            // stored in the inherited hashCode field and reused while it is non-zero.
            result = result * 37 + mode.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = ArrayList<String>()
        // mode is printed even when it holds the default, but unknown bytes are not printed.
        result.add("mode=$mode")
        return result.joinToString(prefix = "GetTimelapseOptions{", separator = ", ", postfix = "}")
    }

    fun copy(mode: TimelapseMode = this.mode, unknownFields: ByteString = this.unknownFields): GetTimelapseOptions =
        GetTimelapseOptions(mode, unknownFields)

    class Builder : Message.Builder<GetTimelapseOptions, Builder>() {
        @JvmField
        var mode: TimelapseMode = TimelapseMode.TIMELAPSE_MIXED

        override fun build() = GetTimelapseOptions(mode, buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetTimelapseOptions> =
            object : ProtoAdapter<GetTimelapseOptions>(
                FieldEncoding.LENGTH_DELIMITED,
                GetTimelapseOptions::class,
                "type.googleapis.com/insta360.messages.GetTimelapseOptions",
                Syntax.PROTO_3,
                null,
                "commands/get_timelapse_options.proto"
            ) {

                override fun encodedSize(options: GetTimelapseOptions): Int {
                    var size = options.unknownFields.size
                    // For TIMELAPSE_MIXED with no unknown bytes the size is 0, so such a message
                    // encodes to nothing.
                    if (options.mode !== TimelapseMode.TIMELAPSE_MIXED)
                        size += TimelapseMode.ADAPTER.encodedSizeWithTag(1, options.mode)
                    return size
                }

                override fun encode(writer: ProtoWriter, options: GetTimelapseOptions) {
                    // This must make the same skip choice as encodedSize, or a length written
                    // ahead of this message by an enclosing one would not match the bytes.
                    if (options.mode !== TimelapseMode.TIMELAPSE_MIXED)
                        TimelapseMode.ADAPTER.encodeWithTag(writer, 1, options.mode)
                    writer.writeBytes(options.unknownFields)
                }

                // The reverse writer is filled back to front, so unknown fields go first.
                override fun encode(writer: ReverseProtoWriter, options: GetTimelapseOptions) {
                    writer.writeBytes(options.unknownFields)
                    if (options.mode !== TimelapseMode.TIMELAPSE_MIXED)
                        TimelapseMode.ADAPTER.encodeWithTag(writer, 1, options.mode)
                }

                override fun decode(reader: ProtoReader): GetTimelapseOptions {
                    // Starting at the default means a message lacking tag 1 decodes to
                    // TIMELAPSE_MIXED, the same value the encoder left out.
                    var mode: TimelapseMode = TimelapseMode.TIMELAPSE_MIXED
                    val token = reader.beginMessage()
                    while (true) {
                        when (val tag = reader.nextTag()) {
                            -1 -> break
                            1 ->
                                try {
                                    // When the number is unknown, the exception leaves mode
                                    // unchanged, so it keeps the default or the last known value
                                    // read. The number then goes into unknownFields under tag 1.
                                    mode = TimelapseMode.ADAPTER.decode(reader)
                                } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                                    // Unrecognised enum values are kept as unknown varint fields.
                                    reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                                }

                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return GetTimelapseOptions(mode = mode, unknownFields = reader.endMessageAndGetUnknownFields(token))
                }

                // mode passes through unchanged; only the unknown bytes are removed, including any
                // unrecognised mode number kept there.
                override fun redact(options: GetTimelapseOptions): GetTimelapseOptions =
                    options.copy(unknownFields = ByteString.EMPTY)
            }

        private const val serialVersionUID: Long = 0L
    }
}
