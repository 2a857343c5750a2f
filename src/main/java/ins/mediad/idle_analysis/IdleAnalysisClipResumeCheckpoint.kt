/*
 * Defines a one-field proto3 message for the Wire runtime, a boolean completed flag under tag 1,
 * together with its Builder and adapter. ADAPTER sizes, writes and reads that single tag, and any
 * other tags pass through untouched as unknownFields.
 */
package ins.mediad.idle_analysis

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
 * Because false is never written, a checkpoint with completed false and no unknown fields encodes
 * to zero bytes, and decoding zero bytes gives completed false. On the wire, an absent checkpoint
 * and an unfinished one therefore look the same.
 */
class IdleAnalysisClipResumeCheckpoint(
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#BOOL", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @JvmField
    var completed: Boolean = false,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<IdleAnalysisClipResumeCheckpoint, IdleAnalysisClipResumeCheckpoint.Builder>(ADAPTER, unknownFields) {
    /**
     * The builder carries both the flag and any unknown fields, so calling build() straight away
     * gives an equal instance.
     */
    override fun newBuilder(): Builder = Builder().also { builder ->
        builder.completed = completed
        builder.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is IdleAnalysisClipResumeCheckpoint) return false
        // Two checkpoints with the same flag but different unrecognised bytes are not equal.
        return unknownFields == other.unknownFields && completed == other.completed
    }

    /**
     * The hash is computed on each call, since completed can change after construction.
     */
    override fun hashCode(): Int =
        unknownFields.hashCode() * 37 + completed.hashCode()

    override fun toString(): String = buildString {
        append("IdleAnalysisClipResumeCheckpoint{")
        append("completed=$completed")
        append("}")
    }

    fun copy(
        completed: Boolean = this.completed,
        unknownFields: ByteString = this.unknownFields
    ): IdleAnalysisClipResumeCheckpoint = IdleAnalysisClipResumeCheckpoint(completed, unknownFields)

    class Builder : Message.Builder<IdleAnalysisClipResumeCheckpoint, Builder>() {
        @JvmField
        var completed: Boolean = false

        override fun build(): IdleAnalysisClipResumeCheckpoint = IdleAnalysisClipResumeCheckpoint(completed, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        var ADAPTER: ProtoAdapter<IdleAnalysisClipResumeCheckpoint> = object : ProtoAdapter<IdleAnalysisClipResumeCheckpoint>(
            FieldEncoding.LENGTH_DELIMITED,
            IdleAnalysisClipResumeCheckpoint::class,
            "type.googleapis.com/ins.mediad.idle_analysis.IdleAnalysisClipResumeCheckpoint",
            Syntax.PROTO_3,
            null,
            "analyze_index.proto"
        ) {
            // A true flag costs 2 bytes, one tag byte and one varint byte, while false adds
            // nothing beyond the unknown fields.
            override fun encodedSize(value: IdleAnalysisClipResumeCheckpoint): Int {
                var size = value.unknownFields.size
                if (value.completed) {
                    size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.completed)
                }
                return size
            }

            override fun encode(writer: ProtoWriter, value: IdleAnalysisClipResumeCheckpoint) {
                if (value.completed) {
                    ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.completed)
                }
                // Unknown fields follow the flag, so tags added elsewhere survive a decode and
                // re-encode.
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields back to front.
            override fun encode(writer: ReverseProtoWriter, value: IdleAnalysisClipResumeCheckpoint) {
                // Writing the unknown fields first puts them after the flag in the finished bytes,
                // which matches the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.completed) {
                    ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.completed)
                }
            }

            override fun decode(reader: ProtoReader): IdleAnalysisClipResumeCheckpoint {
                var completed = false
                val token = reader.beginMessage()
                while (true) {
                    // The value -1 marks the end of this message's bytes.
                    when (val tag = reader.nextTag()) {
                        -1 -> return IdleAnalysisClipResumeCheckpoint(completed, reader.endMessageAndGetUnknownFields(token))
                        // If tag 1 repeats, the last value read wins.
                        1 -> completed = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
            }

            // The flag is kept, and only the unrecognised bytes are discarded.
            override fun redact(value: IdleAnalysisClipResumeCheckpoint): IdleAnalysisClipResumeCheckpoint =
                value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
