/*
 * Represents a reply with no declared fields as a proto3 message that Wire serializes. Its whole
 * content is the unknownFields byte string: decode captures every incoming tag there, and encode
 * writes it back verbatim. Equality and hashing depend only on those bytes.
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

public class CtrlPreRecordResp(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<CtrlPreRecordResp, CtrlPreRecordResp.Builder>(ADAPTER, unknownFields) {
    public override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    public fun copy(unknownFields: ByteString = this.unknownFields): CtrlPreRecordResp =
            CtrlPreRecordResp(unknownFields)

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CtrlPreRecordResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * The hash is recomputed from the unknown bytes on each call rather than cached in the base
     * message.
     */
    public override fun hashCode(): Int = unknownFields.hashCode()

    public override fun toString(): String {
        val result = mutableListOf<String>()
        // The list stays empty, so every instance prints as CtrlPreRecordResp{} whatever its
        // unknown bytes.
        return result.joinToString(prefix = "CtrlPreRecordResp{", separator = ", ", postfix = "}")
    }

    public class Builder : Message.Builder<CtrlPreRecordResp, Builder>() {
        public override fun build(): CtrlPreRecordResp = CtrlPreRecordResp(buildUnknownFields())
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<CtrlPreRecordResp> = object : ProtoAdapter<CtrlPreRecordResp>(
            FieldEncoding.LENGTH_DELIMITED, 
            CtrlPreRecordResp::class, 
            "type.googleapis.com/insta360.messages.CtrlPreRecordResp", 
            Syntax.PROTO_3, 
            null, 
            "commands/ctrl_pre_record.proto"
        ) {
            // The size equals the unknown byte count, since nothing else is written; an instance
            // built with defaults encodes to zero bytes.
            public override fun encodedSize(`value`: CtrlPreRecordResp): Int {
                var size = value.unknownFields.size
                return size
            }

            public override fun encode(writer: ProtoWriter, `value`: CtrlPreRecordResp) {
                writer.writeBytes(value.unknownFields)
            }

            public override fun encode(writer: ReverseProtoWriter, `value`: CtrlPreRecordResp) {
                writer.writeBytes(value.unknownFields)
            }

            public override fun decode(reader: ProtoReader): CtrlPreRecordResp {
                // Every tag goes through readUnknownField, so all received fields are kept and
                // survive re-encoding.
                val unknownFields = reader.forEachTag(reader::readUnknownField)
                return CtrlPreRecordResp(
                    unknownFields = unknownFields
                )
            }

            // Clearing the unknown bytes leaves a message with no content at all.
            public override fun redact(`value`: CtrlPreRecordResp): CtrlPreRecordResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
