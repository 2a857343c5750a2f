/*
 * Defines a Wire protobuf message with no declared fields. Its only content is the unknown-field
 * bytes it was decoded with or given. The adapter sizes and writes those bytes alone, decode sends
 * every tag to readUnknownField, and redact empties the bytes. As a result, a default instance
 * encodes to zero bytes.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

public class SelfieStickMissionParam(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SelfieStickMissionParam, SelfieStickMissionParam.Builder>(ADAPTER, unknownFields) {
    public override fun newBuilder(): Builder = Builder().also {
        it.addUnknownFields(unknownFields)
    }

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SelfieStickMissionParam) return false
        // With no fields, equality rests wholly on the preserved unknown bytes.
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Unlike messages with fields, this hash is not cached. Hashing the bytes alone keeps it
     * consistent with equals.
     */
    public override fun hashCode(): Int = unknownFields.hashCode()

    public override fun toString(): String {
        val result = mutableListOf<String>()
        // The list is never filled and unknown bytes are not shown, so every instance prints as
        // SelfieStickMissionParam{}.
        return result.joinToString(prefix = "SelfieStickMissionParam{", separator = ", ", postfix = "}")
    }

    public fun copy(unknownFields: ByteString = this.unknownFields): SelfieStickMissionParam =
        SelfieStickMissionParam(unknownFields)

    public class Builder : Message.Builder<SelfieStickMissionParam, Builder>() {
        public override fun build(): SelfieStickMissionParam = SelfieStickMissionParam(
            buildUnknownFields()
        )
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<SelfieStickMissionParam> = object :
            ProtoAdapter<SelfieStickMissionParam>(
                FieldEncoding.LENGTH_DELIMITED, 
                SelfieStickMissionParam::class, 
                "type.googleapis.com/insta360.messages.fc.SelfieStickMissionParam", 
                PROTO_3, 
                null, 
                "commands/flight_manager.proto"
            ) {
            public override fun encodedSize(value: SelfieStickMissionParam): Int {
                var size = value.unknownFields.size
                return size
            }

            public override fun encode(writer: ProtoWriter, value: SelfieStickMissionParam) {
                writer.writeBytes(value.unknownFields)
            }

            public override fun encode(writer: ReverseProtoWriter, value: SelfieStickMissionParam) {
                writer.writeBytes(value.unknownFields)
            }

            public override fun decode(reader: ProtoReader): SelfieStickMissionParam {
                // Every tag, whatever its number, is kept as unknown bytes, so undeclared fields
                // survive a decode and re-encode unchanged.
                val unknownFields = reader.forEachTag(reader::readUnknownField)
                return SelfieStickMissionParam(
                    unknownFields = unknownFields
                )
            }

            // After redaction the value encodes to zero bytes and equals a default instance.
            public override fun redact(value: SelfieStickMissionParam): SelfieStickMissionParam =
                value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
