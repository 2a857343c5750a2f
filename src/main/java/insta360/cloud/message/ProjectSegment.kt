/*
 * Defines a proto3 message type as an immutable value with six fields, a mutable Builder, and a
 * companion ProtoAdapter that sizes, encodes, decodes and redacts it. Decoding fills local
 * variables, and encoding reads the properties back out. Both go through the constructor, which
 * copies the segment list. Fields equal to their defaults are left off the wire. Unrecognized tags
 * and enum numbers are kept as unknown fields and written back on encode, so bytes from a newer
 * schema survive a decode and encode round trip.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * With OMIT_IDENTITY, a field is not written when it holds its default: an empty id, Edit, Still
 * or a clipindex of zero. Because aspectRatio is nullable, null is how its absence is represented.
 */
class ProjectSegment(
    @JvmField
    @WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    val id: String = "",
    @JvmField
    @WireField(tag = 2, adapter = "insta360.cloud.message.ProjectSegmentType#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1)
    val dataType: ProjectSegmentType = ProjectSegmentType.Edit,
    @JvmField
    @WireField(tag = 3, adapter = "insta360.cloud.message.AspectRatio#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2)
    val aspectRatio: AspectRatio? = null,
    @JvmField
    @WireField(tag = 4, adapter = "insta360.cloud.message.StabType#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 3)
    val stabType: StabType = StabType.Still,
    segments: List<ViewSegment> = emptyList(),
    @JvmField
    @WireField(tag = 6, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 5)
    val clipindex: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ProjectSegment, ProjectSegment.Builder>(ADAPTER, unknownFields) {
    /**
     * The property is declared in the body so it can be built from the constructor parameter
     * through immutableCopyOf. The message then holds its own unmodifiable list, and later changes
     * to the caller's list do not reach it.
     */
    @JvmField
    @WireField(tag = 5, adapter = "insta360.cloud.message.ViewSegment#ADAPTER", label = WireField.Label.REPEATED, schemaIndex = 4)
    val segments: List<ViewSegment> = immutableCopyOf("segments", segments)

    /**
     * Every field and the unknown fields are carried over, so calling build() on an untouched
     * builder gives a message equal to this one.
     */
    override fun newBuilder(): Builder = Builder().apply {
        id = this@ProjectSegment.id
        dataType = this@ProjectSegment.dataType
        aspectRatio = this@ProjectSegment.aspectRatio
        stabType = this@ProjectSegment.stabType
        segments = this@ProjectSegment.segments
        clipindex = this@ProjectSegment.clipindex
        addUnknownFields(this@ProjectSegment.unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ProjectSegment) return false
        // Unknown fields take part in equality. Two messages with the same known fields but
        // different preserved unknown bytes are therefore not equal.
        return unknownFields == other.unknownFields &&
                id == other.id &&
                dataType == other.dataType &&
                aspectRatio == other.aspectRatio &&
                stabType == other.stabType &&
                segments == other.segments &&
                clipindex == other.clipindex
    }

    override fun hashCode(): Int {
        // The hash is cached in the inherited field once computed.
        var result = super.hashCode
        // A zero means the hash has not been computed yet. If the real hash happens to be zero, it
        // is simply recomputed on each call.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + id.hashCode()
            result = result * 37 + dataType.hashCode()
            // A null aspectRatio contributes zero, and the hash is still multiplied by 37 at this
            // step, so field positions stay aligned.
            result = result * 37 + (aspectRatio?.hashCode() ?: 0)
            result = result * 37 + stabType.hashCode()
            result = result * 37 + segments.hashCode()
            result = result * 37 + clipindex.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * The id is passed through sanitize, aspectRatio is left out when null, and segments are left
     * out when empty. Unknown fields never appear in the text.
     */
    override fun toString(): String = mutableListOf<String>().apply {
        add("id=${sanitize(id)}")
        add("dataType=$dataType")
        aspectRatio?.let {
            add("aspectRatio=$it")
        }
        add("stabType=$stabType")
        if (segments.isNotEmpty()) add("segments=$segments")
        add("clipindex=$clipindex")
    }.joinToString(", ", "ProjectSegment{", "}")

    /**
     * The segments argument goes through the constructor again, so the copy gets its own immutable
     * list.
     */
    fun copy(
        id: String = this.id,
        dataType: ProjectSegmentType = this.dataType,
        aspectRatio: AspectRatio? = this.aspectRatio,
        stabType: StabType = this.stabType,
        segments: List<ViewSegment> = this.segments,
        clipindex: Int = this.clipindex,
        unknownFields: ByteString = this.unknownFields
    ): ProjectSegment = ProjectSegment(id, dataType, aspectRatio, stabType, segments, clipindex, unknownFields)

    /**
     * The builder fields are plain mutable values with no checks. Validation and list copying
     * happen only in the constructor that build() calls.
     */
    class Builder : Message.Builder<ProjectSegment, Builder>() {
        @JvmField
        var id: String = ""
        @JvmField
        var dataType: ProjectSegmentType = ProjectSegmentType.Edit
        @JvmField
        var aspectRatio: AspectRatio? = null
        @JvmField
        var stabType: StabType = StabType.Still
        @JvmField
        var segments: List<ViewSegment> = emptyList()
        @JvmField
        var clipindex: Int = 0

        // buildUnknownFields returns whatever was added through addUnknownFields, for example by
        // newBuilder.
        override fun build(): ProjectSegment = ProjectSegment(
            id,
            dataType,
            aspectRatio,
            stabType,
            segments,
            clipindex,
            buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ProjectSegment> = object : ProtoAdapter<ProjectSegment>(
            FieldEncoding.LENGTH_DELIMITED,
            ProjectSegment::class,
            "type.googleapis.com/insta360.cloud.message.ProjectSegment",
            Syntax.PROTO_3,
            null,
            "ins_player_edit_data.proto"
        ) {
            // This must count exactly the bytes the encoders write, so it uses the same skip
            // conditions. For example, an id of "ab" adds 4 bytes: one key byte for tag 1, one
            // length byte and two content bytes.
            override fun encodedSize(value: ProjectSegment): Int {
                var size = value.unknownFields.size
                if (value.id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
                if (value.dataType != ProjectSegmentType.Edit) size += ProjectSegmentType.ADAPTER.encodedSizeWithTag(2, value.dataType)
                if (value.aspectRatio != null) {
                    size += AspectRatio.ADAPTER.encodedSizeWithTag(3, value.aspectRatio)
                }
                if (value.stabType != StabType.Still) size += StabType.ADAPTER.encodedSizeWithTag(4, value.stabType)
                // An empty list adds nothing. Each element is framed as its own tag 5 entry, so no
                // guard is needed here.
                size += ViewSegment.ADAPTER.asRepeated().encodedSizeWithTag(5, value.segments)
                if (value.clipindex != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(6, value.clipindex)
                return size
            }

            // The reverse writer takes the fields in descending tag order.
            override fun encode(writer: ReverseProtoWriter, value: ProjectSegment) {
                // Unknown fields are written first here so that, once the bytes are reversed, they
                // end up after the known fields, as in the forward encoder.
                writer.writeBytes(value.unknownFields)
                if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 6, value.clipindex)
                ViewSegment.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.segments)
                if (value.stabType != StabType.Still) StabType.ADAPTER.encodeWithTag(writer, 4, value.stabType)
                if (value.aspectRatio != null) {
                    AspectRatio.ADAPTER.encodeWithTag(writer, 3, value.aspectRatio)
                }
                if (value.dataType != ProjectSegmentType.Edit) ProjectSegmentType.ADAPTER.encodeWithTag(writer, 2, value.dataType)
                if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
            }

            // Fields are written in ascending tag order, and unknown fields come last.
            override fun encode(writer: ProtoWriter, value: ProjectSegment) {
                if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
                if (value.dataType != ProjectSegmentType.Edit) ProjectSegmentType.ADAPTER.encodeWithTag(writer, 2, value.dataType)
                if (value.aspectRatio != null) {
                    AspectRatio.ADAPTER.encodeWithTag(writer, 3, value.aspectRatio)
                }
                if (value.stabType != StabType.Still) StabType.ADAPTER.encodeWithTag(writer, 4, value.stabType)
                ViewSegment.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.segments)
                if (value.clipindex != 0) ProtoAdapter.INT32.encodeWithTag(writer, 6, value.clipindex)
                writer.writeBytes(value.unknownFields)
            }

            // The locals start at the defaults, so a field missing from the input keeps its
            // default. For a singular field, a later occurrence overwrites an earlier one. A
            // repeated aspectRatio is therefore replaced, not merged.
            override fun decode(reader: ProtoReader): ProjectSegment {
                var id = ""
                var dataType = ProjectSegmentType.Edit
                var aspectRatio: AspectRatio? = null
                var stabType = StabType.Still
                val segments = mutableListOf<ViewSegment>()
                var clipindex = 0
                // The token has to be passed to endMessageAndGetUnknownFields at the end so the
                // reader can finish this nested message and return the unknown fields it
                // collected.
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> id = ProtoAdapter.STRING.decode(reader)
                        // Unrecognized enum values are kept as unknown fields.
                        2 -> try {
                            dataType = ProjectSegmentType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // The raw number is stored as a varint unknown field under tag 2, so
                            // it is written back on encode. Meanwhile dataType keeps its value
                            // from before this tag, which is Edit unless an earlier tag 2 set it.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        3 -> aspectRatio = AspectRatio.ADAPTER.decode(reader)
                        4 -> try {
                            stabType = StabType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // Each occurrence of tag 5 appends one element, so segments keep their
                        // order on the wire.
                        5 -> segments.add(ViewSegment.ADAPTER.decode(reader))
                        6 -> clipindex = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ProjectSegment(
                    id,
                    dataType,
                    aspectRatio,
                    stabType,
                    segments,
                    clipindex,
                    reader.endMessageAndGetUnknownFields(token)
                )
            }

            // The nested aspectRatio and each segment are redacted by their own adapters, and
            // unknown fields are dropped. The id, the enums and clipindex are kept unchanged.
            override fun redact(value: ProjectSegment): ProjectSegment = value.copy(
                aspectRatio = value.aspectRatio?.let { AspectRatio.ADAPTER.redact(it) },
                segments = value.segments.redactElements(ViewSegment.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Sets a fixed serialization version for the message class.
         */
        private const val serialVersionUID: Long = 0L
    }
}
