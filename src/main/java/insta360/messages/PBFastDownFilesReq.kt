/*
 * Defines an immutable proto3 request that pairs start (tag 1) and end (tag 2), both unsigned
 * 32-bit integers held in Kotlin Ints, and keeps any unrecognized bytes alongside them. The
 * companion ADAPTER is the single path between objects and bytes. encodedSize predicts the length,
 * the two encode overloads write forward or in reverse, and decode reads the message back with
 * zero defaults. Builder and newBuilder let a caller start from an existing message, change one
 * value and build a new instance without touching the original. Zero values are never written, so
 * a message whose fields are both 0 and that has no extra bytes encodes to an empty array.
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

class PBFastDownFilesReq(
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
) : Message<PBFastDownFilesReq, PBFastDownFilesReq.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.start = start
        builder.end = end
        // Copying the unknown bytes lets a rebuilt message emit again the tags this code does not
        // parse.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PBFastDownFilesReq) return false
        // Equality checks the raw unknown bytes as well as start and end, so the same start and
        // end parsed from inputs that carry different extra tags give unequal objects.
        if (unknownFields != other.unknownFields) return false
        if (start != other.start) return false
        if (end != other.end) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        // A result of 0 is treated as not yet computed, so the cache in the base class is filled
        // on the first call and reused afterwards.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + start.hashCode()
            result = result * 37 + end.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "start=$start"
        result += "end=$end"
        return result.joinToString(prefix = "PBFastDownFilesReq{", separator = ", ", postfix = "}")
    }

    /**
     * Omitted arguments keep the current values, unknown bytes included.
     */
    fun copy(
            start: Int = this.start,
            end: Int = this.end,
            unknownFields: ByteString = this.unknownFields
    ): PBFastDownFilesReq = PBFastDownFilesReq(start, end, unknownFields)

    class Builder : Message.Builder<PBFastDownFilesReq, Builder>() {
        @JvmField
        var start: Int = 0

        @JvmField
        var end: Int = 0

        override fun build(): PBFastDownFilesReq = PBFastDownFilesReq(
                start,
                end,
                buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PBFastDownFilesReq> = object : ProtoAdapter<PBFastDownFilesReq>(
                FieldEncoding.LENGTH_DELIMITED,
                PBFastDownFilesReq::class,
                "type.googleapis.com/insta360.messages.PBFastDownFilesReq",
                Syntax.PROTO_3,
                null,
                "commands/fast_download_ctrl.proto"
        ) {
            override fun encodedSize(value: PBFastDownFilesReq): Int {
                var size = value.unknownFields.size
                // Example: start 0 and end 1 add nothing for tag 1 and 2 bytes for tag 2, so 2
                // bytes in all before unknownFields.
                if (value.start != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.start)
                if (value.end != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.end)
                return size
            }

            override fun encode(writer: ProtoWriter, value: PBFastDownFilesReq) {
                if (value.start != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.start)
                if (value.end != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.end)
                writer.writeBytes(value.unknownFields)
            }

            // Writing unknownFields first and tag 2 before tag 1 is required, because the reverse
            // writer builds output from the end and this order gives the same bytes as the forward
            // encode.
            override fun encode(writer: ReverseProtoWriter, value: PBFastDownFilesReq) {
                writer.writeBytes(value.unknownFields)
                if (value.end != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.end)
                if (value.start != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.start)
            }

            override fun decode(reader: ProtoReader): PBFastDownFilesReq {
                var start: Int = 0
                var end: Int = 0
                // readUnknownField captures any tag other than 1 and 2 into the ByteString that
                // forEachTag returns, so those tags survive a decode followed by a re-encode.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> start = ProtoAdapter.UINT32.decode(reader)
                        2 -> end = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PBFastDownFilesReq(
                        start = start,
                        end = end,
                        unknownFields = unknownFields
                )
            }

            // No field is marked redacted, so redaction returns the same start and end and only
            // empties unknownFields.
            override fun redact(value: PBFastDownFilesReq): PBFastDownFilesReq = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
