/*
 * Carries an optional nested FactoryModeInfo as the single field of a proto3 response message and
 * converts it through the Wire library. A null mode means the field is absent, and null is the
 * only value left off the wire. The companion ADAPTER hands the nested value's sizing, encoding,
 * decoding and redaction to FactoryModeInfo.ADAPTER. It keeps unhandled tags in unknownFields so
 * that they are written back on encode.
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

class FactoryModeInfoResp(
    @field:WireField(tag = 1, adapter = "insta360.messages.FactoryModeInfo#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @JvmField
    val mode: FactoryModeInfo? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FactoryModeInfoResp, FactoryModeInfoResp.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.mode = this.mode
        builder.addUnknownFields(this.unknownFields)
        return builder
    }

    fun copy(mode: FactoryModeInfo? = this.mode, unknownFields: ByteString = this.unknownFields): FactoryModeInfoResp = FactoryModeInfoResp(mode, unknownFields)

    /**
     * Leaves mode out entirely when it is null, so an empty response prints as
     * FactoryModeInfoResp{}.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (mode != null) result += """mode=$mode"""
        return result.joinToString(prefix = "FactoryModeInfoResp{", separator = ", ", postfix = "}")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FactoryModeInfoResp) return false
        if (unknownFields != other.unknownFields) return false
        if (mode != other.mode) return false
        return true
    }

    /**
     * A null mode adds 0. The combined hash is cached in the inherited hashCode field and is
     * recomputed on every call if it works out to 0.
     */
    override fun hashCode(): Int {
        var result = this.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (mode?.hashCode() ?: 0)
            this.hashCode = result
        }
        return result
    }

    class Builder : Message.Builder<FactoryModeInfoResp, Builder>() {
        @JvmField
        var mode: FactoryModeInfo? = null

        override fun build(): FactoryModeInfoResp = FactoryModeInfoResp(mode, buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FactoryModeInfoResp> = object : ProtoAdapter<FactoryModeInfoResp>(
            FieldEncoding.LENGTH_DELIMITED,
            FactoryModeInfoResp::class,
            "type.googleapis.com/insta360.messages.FactoryModeInfoResp",
            Syntax.PROTO_3,
            null,
            "commands/factory_mode.proto"
        ) {
            // FactoryModeInfo.ADAPTER counts the nested message's tag, length prefix and body,
            // while a null mode adds nothing.
            override fun encodedSize(value: FactoryModeInfoResp): Int {
                var size = value.unknownFields.size
                if (value.mode != null) size += FactoryModeInfo.ADAPTER.encodedSizeWithTag(1, value.mode)
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: FactoryModeInfoResp) {
                writer.writeBytes(value.unknownFields)
                if (value.mode != null) FactoryModeInfo.ADAPTER.encodeWithTag(writer, 1, value.mode)
            }

            override fun encode(writer: ProtoWriter, value: FactoryModeInfoResp) {
                if (value.mode != null) FactoryModeInfo.ADAPTER.encodeWithTag(writer, 1, value.mode)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): FactoryModeInfoResp {
                // Stays null unless tag 1 is present. A second tag 1 replaces the first value
                // rather than merging into it.
                var mode: FactoryModeInfo? = null
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> mode = FactoryModeInfo.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FactoryModeInfoResp(mode = mode, unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            // Redaction recurses into mode through its own adapter, so whatever FactoryModeInfo
            // redacts is removed here as well. A null mode stays null.
            override fun redact(value: FactoryModeInfoResp): FactoryModeInfoResp = value.copy(mode = value.mode?.let { FactoryModeInfo.ADAPTER.redact(it) }, unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
