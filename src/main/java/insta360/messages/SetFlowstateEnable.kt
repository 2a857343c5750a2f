/*
 * Defines a one-field proto3 message whose enable value is an unsigned 32-bit number, together
 * with the Wire adapter that serializes it. ADAPTER omits enable when it is 0, so
 * SetFlowstateEnable() with no unknown fields encodes to zero bytes. decode keeps any unrecognized
 * tags in unknownFields so they survive re-encoding, and equals, hashCode and copy all take those
 * bytes into account.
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
 * enable accepts any uint32, not only 0 or 1. Values of 2^31 and above are seen here as negative
 * Ints and are still written, because only 0 is skipped.
 */
class SetFlowstateEnable(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val enable: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetFlowstateEnable, SetFlowstateEnable.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.enable = enable
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetFlowstateEnable) return false
        if (unknownFields != other.unknownFields) return false
        return enable == other.enable
    }

    /**
     * The hash is cached the same way other Wire messages cache it: it is unknownFields' hash
     * times 37 plus enable's hash. The hash is recomputed on every call if that sum happens to be
     * 0.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode() * 37 + enable.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString() = buildList {
        add("enable=${this@SetFlowstateEnable.enable}")
    }.joinToString(", ", "SetFlowstateEnable{", "}")

    /**
     * Leaving unknownFields at its default carries the current unknown bytes over into the copy.
     */
    fun copy(enable: Int = this.enable, unknownFields: ByteString = this.unknownFields) = SetFlowstateEnable(enable, unknownFields)

    class Builder() : Message.Builder<SetFlowstateEnable, Builder>() {
        @JvmField
        var enable: Int = 0

        override fun build() = SetFlowstateEnable(this.enable, this.buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SetFlowstateEnable> = object : ProtoAdapter<SetFlowstateEnable>(
            FieldEncoding.LENGTH_DELIMITED,
            SetFlowstateEnable::class,
            "type.googleapis.com/insta360.messages.SetFlowstateEnable",
            Syntax.PROTO_3,
            null,
            "commands/set_flowstate_enable.proto"
        ) {
            // Example: enable 1 takes 2 bytes (one tag byte and a one-byte varint). enable 300
            // takes 3 bytes, because its varint needs two bytes.
            override fun encodedSize(value: SetFlowstateEnable): Int {
                var size = value.unknownFields.size
                if (value.enable != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.enable)
                return size
            }

            override fun encode(writer: ProtoWriter, value: SetFlowstateEnable) {
                if (value.enable != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.enable)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills from the end, so unknown fields go first.
            override fun encode(writer: ReverseProtoWriter, value: SetFlowstateEnable) {
                writer.writeBytes(value.unknownFields)
                if (value.enable != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.enable)
            }

            // A missing tag 1 leaves enable at 0, which cannot be told apart from an explicit 0;
            // encode never writes 0 anyway. A repeated tag 1 keeps the last value read.
            override fun decode(reader: ProtoReader): SetFlowstateEnable {
                var enable = 0
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> enable = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SetFlowstateEnable(enable, reader.endMessageAndGetUnknownFields(token))
            }

            // Only unknownFields are cleared; enable is kept as is.
            override fun redact(value: SetFlowstateEnable) = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
