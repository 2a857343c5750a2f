/*
 * Defines an immutable proto3 request that holds two unsigned 32-bit values, start at tag 1 and
 * end at tag 2, plus any unknown bytes. Callers create one directly, through copy, or by filling a
 * Builder and calling build, and newBuilder carries every field and the unknown bytes into a fresh
 * Builder. ADAPTER serializes and parses it and skips any field equal to 0. This zero-skipping
 * rule is shared by encodedSize, both encode overloads and the defaults in decode, so they must
 * change together. Nothing ties start to end, so any pair, including start greater than end,
 * encodes as given.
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

class PBDeleteFilesReq(
        @field:WireField(
                tag = 1,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 0
        )
        @JvmField
        val start: Int = 0,
        @field:WireField(
                tag = 2,
                adapter = "com.squareup.wire.ProtoAdapter#UINT32",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 1
        )
        @JvmField
        val end: Int = 0,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<PBDeleteFilesReq, PBDeleteFilesReq.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.start = start
        builder.end = end
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PBDeleteFilesReq) return false
        // Unknown bytes take part in equality, so two requests with the same start and end but
        // different extra tags are unequal. The hash below mixes them in for the same reason.
        if (unknownFields != other.unknownFields) return false
        if (start != other.start) return false
        if (end != other.end) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each step multiplies by 37 before adding the next field, so swapping start and end
            // changes the hash. The result is stored only when it is nonzero.
            result = result * 37 + start.hashCode()
            result = result * 37 + end.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        // Only the two known fields are printed, and unknown bytes never appear in the text.
        val result = mutableListOf<String>()
        result += "start=$start"
        result += "end=$end"
        return result.joinToString(prefix = "PBDeleteFilesReq{", separator = ", ", postfix = "}")
    }

    fun copy(
            start: Int = this.start,
            end: Int = this.end,
            unknownFields: ByteString = this.unknownFields
    ): PBDeleteFilesReq = PBDeleteFilesReq(start, end, unknownFields)

    class Builder : Message.Builder<PBDeleteFilesReq, Builder>() {
        @JvmField
        var start: Int = 0

        @JvmField
        var end: Int = 0

        override fun build(): PBDeleteFilesReq = PBDeleteFilesReq(
                start,
                end,
                buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PBDeleteFilesReq> = object : ProtoAdapter<PBDeleteFilesReq>(
                FieldEncoding.LENGTH_DELIMITED,
                PBDeleteFilesReq::class,
                "type.googleapis.com/insta360.messages.PBDeleteFilesReq",
                Syntax.PROTO_3,
                null,
                "commands/delete_files.proto"
        ) {
            override fun encodedSize(value: PBDeleteFilesReq): Int {
                var size = value.unknownFields.size
                // Example: start 5 and end 200 cost 1+1 bytes for tag 1 and 1+2 bytes for tag 2,
                // so 5 bytes in all. A negative Int is sent as an unsigned value and costs a
                // 5-byte varint plus its key.
                if (value.start != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.start)
                if (value.end != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.end)
                return size
            }

            override fun encode(writer: ProtoWriter, value: PBDeleteFilesReq) {
                if (value.start != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.start)
                if (value.end != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.end)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: PBDeleteFilesReq) {
                writer.writeBytes(value.unknownFields)
                // Fields go in descending tag order because the reverse writer prepends, so the
                // finished bytes read tag 1, tag 2, then the unknown bytes, the same as the
                // forward encode.
                if (value.end != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.end)
                if (value.start != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.start)
            }

            override fun decode(reader: ProtoReader): PBDeleteFilesReq {
                var start: Int = 0
                var end: Int = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // A UINT32 above Int.MAX_VALUE decodes as a negative Int, and a tag seen
                        // twice keeps its last value.
                        1 -> start = ProtoAdapter.UINT32.decode(reader)
                        2 -> end = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PBDeleteFilesReq(
                        start = start,
                        end = end,
                        unknownFields = unknownFields
                )
            }

            // Both fields stay as they are, and only the unknown bytes are removed.
            override fun redact(value: PBDeleteFilesReq): PBDeleteFilesReq = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
