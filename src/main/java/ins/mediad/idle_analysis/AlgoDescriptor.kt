/*
 * Holds one protobuf message: an algorithm type, a start and end offset, a chunk count and at most
 * one of three resume checkpoints, kept together with any unknown fields read from the wire.
 * Instances are immutable. Builder, newBuilder and copy produce changed versions, and each of them
 * ends in the constructor, where the one-checkpoint rule is checked. The companion ADAPTER
 * converts between the message and proto3 bytes: it sizes, encodes forward or in reverse, decodes
 * and redacts. Unknown fields survive a decode followed by an encode.
 */
package ins.mediad.idle_analysis

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.countNonNull
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Only algo_type is declared as a property in the constructor; the other constructor parameters
 * are plain arguments that the annotated properties below copy.
 */
public class AlgoDescriptor(
    @field:WireField(
        tag = 1,
        adapter = "ins.mediad.idle_analysis.AlgoType#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "algoType",
        schemaIndex = 0,
    )
    public val algo_type: AlgoType = AlgoType.ALGO_TYPE_UNSPECIFIED,
    data_start_offset: Long = 0L,
    data_end_offset: Long = 0L,
    data_chunk_count: Int = 0,
    apei_cp: IdleAnalysisFrameIndexResumeCheckpoint? = null,
    clip_cp: IdleAnalysisClipResumeCheckpoint? = null,
    plane35_cp: IdleAnalysisPlane35ResumeCheckpoint? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<AlgoDescriptor, AlgoDescriptor.Builder>(ADAPTER, unknownFields) {
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "dataStartOffset",
        schemaIndex = 1,
    )
    /**
     * A uint64 on the wire is held in a signed Long, so a wire value above Long.MAX_VALUE reads
     * back as a negative number.
     */
    public val data_start_offset: Long = data_start_offset

    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "dataEndOffset",
        schemaIndex = 2,
    )
    public val data_end_offset: Long = data_end_offset

    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "dataChunkCount",
        schemaIndex = 3,
    )
    /**
     * A uint32 is held in an Int, so a wire value above Int.MAX_VALUE appears negative.
     */
    public val data_chunk_count: Int = data_chunk_count

    @field:WireField(
        tag = 10,
        adapter = "ins.mediad.idle_analysis.IdleAnalysisFrameIndexResumeCheckpoint#ADAPTER",
        jsonName = "apeiCp",
        oneofName = "checkpoint",
        schemaIndex = 4,
    )
    /**
     * The three checkpoint fields share the oneof "checkpoint" and have no OMIT_IDENTITY label:
     * each is written whenever it is non-null, even if its own content is empty.
     */
    public val apei_cp: IdleAnalysisFrameIndexResumeCheckpoint? = apei_cp

    @field:WireField(
        tag = 11,
        adapter = "ins.mediad.idle_analysis.IdleAnalysisClipResumeCheckpoint#ADAPTER",
        jsonName = "clipCp",
        oneofName = "checkpoint",
        schemaIndex = 5,
    )
    public val clip_cp: IdleAnalysisClipResumeCheckpoint? = clip_cp

    @field:WireField(
        tag = 12,
        adapter = "ins.mediad.idle_analysis.IdleAnalysisPlane35ResumeCheckpoint#ADAPTER",
        jsonName = "plane35Cp",
        oneofName = "checkpoint",
        schemaIndex = 6,
    )
    public val plane35_cp: IdleAnalysisPlane35ResumeCheckpoint? = plane35_cp

    init {
        // This check runs for every construction path, including copy, Builder.build and decode,
        // and fails with IllegalArgumentException. For example, decoding bytes that carry both tag
        // 10 and tag 11 throws, because decode never clears a sibling checkpoint.
        require(countNonNull(apei_cp, clip_cp, plane35_cp) <= 1) {
            "At most one of apei_cp, clip_cp, plane35_cp may be non-null"
        }
    }

    /**
     * The builder receives the current values and unknown fields, so changing the builder leaves
     * this message untouched.
     */
    public override fun newBuilder(): Builder {
        val builder = Builder()
        builder.algoType = algo_type
        builder.dataStartOffset = data_start_offset
        builder.dataEndOffset = data_end_offset
        builder.dataChunkCount = data_chunk_count
        builder.apeiCp = apei_cp
        builder.clipCp = clip_cp
        builder.plane35Cp = plane35_cp
        builder.addUnknownFields(unknownFields)
        return builder
    }

    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AlgoDescriptor) return false
        // Unknown fields are part of equality. Two messages with the same known fields but
        // different unparsed bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (algo_type != other.algo_type) return false
        if (data_start_offset != other.data_start_offset) return false
        if (data_end_offset != other.data_end_offset) return false
        if (data_chunk_count != other.data_chunk_count) return false
        if (apei_cp != other.apei_cp) return false
        if (clip_cp != other.clip_cp) return false
        if (plane35_cp != other.plane35_cp) return false
        return true
    }

    public override fun hashCode(): Int {
        // The result is cached in the inherited hashCode field, where 0 means "not computed yet";
        // a hash that really equals 0 is recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + algo_type.hashCode()
            result = result * 37 + data_start_offset.hashCode()
            result = result * 37 + data_end_offset.hashCode()
            result = result * 37 + data_chunk_count.hashCode()
            result = result * 37 + (apei_cp?.hashCode() ?: 0)
            result = result * 37 + (clip_cp?.hashCode() ?: 0)
            result = result * 37 + (plane35_cp?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    /**
     * Scalars are always printed, even at their defaults, while checkpoints appear only when set
     * and unknown fields never appear. A default instance prints as
     * AlgoDescriptor{algo_type=ALGO_TYPE_UNSPECIFIED, data_start_offset=0, data_end_offset=0,
     * data_chunk_count=0}.
     */
    public override fun toString(): String {
        val result = mutableListOf<String>()
        result += """algo_type=$algo_type"""
        result += """data_start_offset=$data_start_offset"""
        result += """data_end_offset=$data_end_offset"""
        result += """data_chunk_count=$data_chunk_count"""
        if (apei_cp != null) result += """apei_cp=$apei_cp"""
        if (clip_cp != null) result += """clip_cp=$clip_cp"""
        if (plane35_cp != null) result += """plane35_cp=$plane35_cp"""
        return result.joinToString(prefix = "AlgoDescriptor{", separator = ", ", postfix = "}")
    }

    /**
     * Because copy calls the constructor, setting a second checkpoint while another is still set
     * throws; pass null for the old one when switching.
     */
    public fun copy(
        algo_type: AlgoType = this.algo_type,
        data_start_offset: Long = this.data_start_offset,
        data_end_offset: Long = this.data_end_offset,
        data_chunk_count: Int = this.data_chunk_count,
        apei_cp: IdleAnalysisFrameIndexResumeCheckpoint? = this.apei_cp,
        clip_cp: IdleAnalysisClipResumeCheckpoint? = this.clip_cp,
        plane35_cp: IdleAnalysisPlane35ResumeCheckpoint? = this.plane35_cp,
        unknownFields: ByteString = this.unknownFields,
    ): AlgoDescriptor = AlgoDescriptor(algo_type, data_start_offset, data_end_offset, data_chunk_count, 
	        apei_cp, clip_cp, plane35_cp, unknownFields)

    /**
     * The setters do not clear sibling checkpoints, so the one-checkpoint rule is enforced only
     * when build() runs.
     */
    public class Builder : Message.Builder<AlgoDescriptor, Builder>() {
        public var algoType: AlgoType = AlgoType.ALGO_TYPE_UNSPECIFIED

        public var dataStartOffset: Long = 0L

        public var dataEndOffset: Long = 0L

        public var dataChunkCount: Int = 0

        public var apeiCp: IdleAnalysisFrameIndexResumeCheckpoint? = null

        public var clipCp: IdleAnalysisClipResumeCheckpoint? = null

        public var plane35Cp: IdleAnalysisPlane35ResumeCheckpoint? = null

        public override fun build(): AlgoDescriptor = AlgoDescriptor(
            algoType,
	            dataStartOffset,
	            dataEndOffset,
	            dataChunkCount,
	            apeiCp,
	            clipCp,
	            plane35Cp,
	            buildUnknownFields()
        )
    }

    public companion object {
        /**
         * The adapter uses length-delimited encoding as a nested field, the type URL and the
         * proto3 syntax given here.
         */
        @JvmField
        public val ADAPTER: ProtoAdapter<AlgoDescriptor> = object : ProtoAdapter<AlgoDescriptor>(
            FieldEncoding.LENGTH_DELIMITED, 
            AlgoDescriptor::class, 
            "type.googleapis.com/ins.mediad.idle_analysis.AlgoDescriptor", 
            Syntax.PROTO_3, 
            null, 
            "analyze_index.proto"
        ) {
            // The sizes must match what encode writes. Scalars at their default add nothing. For
            // example, data_chunk_count = 5 adds 2 bytes (key 32 plus value 5) and
            // data_start_offset = 300 adds 3 bytes (key 16 plus a two-byte varint). A null
            // checkpoint contributes nothing through encodedSizeWithTag.
            public override fun encodedSize(`value`: AlgoDescriptor): Int {
                var size = value.unknownFields.size
                if (value.algo_type != AlgoType.ALGO_TYPE_UNSPECIFIED) size +=
                    AlgoType.ADAPTER.encodedSizeWithTag(1, value.algo_type)
                if (value.data_start_offset != 0L) size +=
                    ProtoAdapter.UINT64.encodedSizeWithTag(2, value.data_start_offset)
                if (value.data_end_offset != 0L) size +=
                    ProtoAdapter.UINT64.encodedSizeWithTag(3, value.data_end_offset)
                if (value.data_chunk_count != 0) size +=
                    ProtoAdapter.UINT32.encodedSizeWithTag(4, value.data_chunk_count)
                size += IdleAnalysisFrameIndexResumeCheckpoint.ADAPTER.encodedSizeWithTag(10, value.apei_cp)
                size += IdleAnalysisClipResumeCheckpoint.ADAPTER.encodedSizeWithTag(11, value.clip_cp)
                size += IdleAnalysisPlane35ResumeCheckpoint.ADAPTER.encodedSizeWithTag(12, value.plane35_cp)
                return size
            }

            // Fields are written in ascending tag order, with unknown fields appended last, and a
            // scalar equal to its proto3 default is left out entirely.
            public override fun encode(writer: ProtoWriter, `value`: AlgoDescriptor) {
                if (value.algo_type != AlgoType.ALGO_TYPE_UNSPECIFIED)
                    AlgoType.ADAPTER.encodeWithTag(writer, 1, value.algo_type)
                if (value.data_start_offset != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2,
                    value.data_start_offset)
                if (value.data_end_offset != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3,
                    value.data_end_offset)
                if (value.data_chunk_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
                    value.data_chunk_count)
                IdleAnalysisFrameIndexResumeCheckpoint.ADAPTER.encodeWithTag(writer, 10, value.apei_cp)
                IdleAnalysisClipResumeCheckpoint.ADAPTER.encodeWithTag(writer, 11, value.clip_cp)
                IdleAnalysisPlane35ResumeCheckpoint.ADAPTER.encodeWithTag(writer, 12, value.plane35_cp)
                writer.writeBytes(value.unknownFields)
            }

            // A ReverseProtoWriter fills its buffer from the end, so the calls run in the opposite
            // order, unknown fields first and tag 1 last. The resulting bytes match the forward
            // encode.
            public override fun encode(writer: ReverseProtoWriter, `value`: AlgoDescriptor) {
                writer.writeBytes(value.unknownFields)
                IdleAnalysisPlane35ResumeCheckpoint.ADAPTER.encodeWithTag(writer, 12, value.plane35_cp)
                IdleAnalysisClipResumeCheckpoint.ADAPTER.encodeWithTag(writer, 11, value.clip_cp)
                IdleAnalysisFrameIndexResumeCheckpoint.ADAPTER.encodeWithTag(writer, 10, value.apei_cp)
                if (value.data_chunk_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4,
                    value.data_chunk_count)
                if (value.data_end_offset != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 3,
                    value.data_end_offset)
                if (value.data_start_offset != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2,
                    value.data_start_offset)
                if (value.algo_type != AlgoType.ALGO_TYPE_UNSPECIFIED)
                    AlgoType.ADAPTER.encodeWithTag(writer, 1, value.algo_type)
            }

            public override fun decode(reader: ProtoReader): AlgoDescriptor {
                // Each local starts at its proto3 default, so any field missing from the input
                // keeps that default. If a tag repeats, the last occurrence wins.
                var algo_type: AlgoType = AlgoType.ALGO_TYPE_UNSPECIFIED
                var data_start_offset: Long = 0L
                var data_end_offset: Long = 0L
                var data_chunk_count: Int = 0
                var apei_cp: IdleAnalysisFrameIndexResumeCheckpoint? = null
                var clip_cp: IdleAnalysisClipResumeCheckpoint? = null
                var plane35_cp: IdleAnalysisPlane35ResumeCheckpoint? = null
                // forEachTag reads every field and returns the bytes that were routed to the
                // unknown-field buffer.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> try {
                            // An enum number that AlgoType does not know is kept as a varint
                            // unknown field under tag 1 rather than dropped, so encoding the
                            // message again writes it back. algo_type then keeps its earlier
                            // value.
                            algo_type = AlgoType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> data_start_offset = ProtoAdapter.UINT64.decode(reader)
                        3 -> data_end_offset = ProtoAdapter.UINT64.decode(reader)
                        4 -> data_chunk_count = ProtoAdapter.UINT32.decode(reader)
                        10 -> apei_cp = IdleAnalysisFrameIndexResumeCheckpoint.ADAPTER.decode(reader)
                        11 -> clip_cp = IdleAnalysisClipResumeCheckpoint.ADAPTER.decode(reader)
                        12 -> plane35_cp = IdleAnalysisPlane35ResumeCheckpoint.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Building through the constructor applies the checkpoint check, so malformed
                // input with two checkpoint tags surfaces here as an exception.
                return AlgoDescriptor(
                    algo_type = algo_type,
                    data_start_offset = data_start_offset,
                    data_end_offset = data_end_offset,
                    data_chunk_count = data_chunk_count,
                    apei_cp = apei_cp,
                    clip_cp = clip_cp,
                    plane35_cp = plane35_cp,
                    unknownFields = unknownFields
                )
            }

            // Redaction keeps the type, offsets and count, passes whichever checkpoint is set
            // through its own redact, and discards all unknown fields.
            public override fun redact(`value`: AlgoDescriptor): AlgoDescriptor = value.copy(
                apei_cp = value.apei_cp?.let(IdleAnalysisFrameIndexResumeCheckpoint.ADAPTER::redact),
                clip_cp = value.clip_cp?.let(IdleAnalysisClipResumeCheckpoint.ADAPTER::redact),
                plane35_cp = value.plane35_cp?.let(IdleAnalysisPlane35ResumeCheckpoint.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
