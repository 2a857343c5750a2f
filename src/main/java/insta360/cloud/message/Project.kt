/*
 * Models an editing project as an immutable proto3 Wire message with a version number, a
 * DataSource, a name and an ordered list of ProjectSegment entries, plus any unknown fields. The
 * companion ADAPTER encodes and decodes it, handing the nested fields to DataSource.ADAPTER and
 * ProjectSegment.ADAPTER. Builder, newBuilder, copy and decode all create values through the
 * primary constructor, where segments goes through Wire's immutableCopyOf. Scalar fields at their
 * defaults are left out of the bytes, unknown tags and unknown enum numbers are kept for
 * re-encoding, and redact clears unknown fields and redacts each segment.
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

class Project (
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#INT64",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1
    )
    @JvmField
    val version: Long = 0L,
    @WireField(
        adapter = "insta360.cloud.message.DataSource#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2
    )
    @JvmField
    val source: DataSource = DataSource.None,
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 2,
        tag = 3
    )
    @JvmField
    val projectName: String = "",
    segments: List<ProjectSegment> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY
) : Message<Project, Project.Builder>(ADAPTER, unknownFields) {
    @WireField(
        adapter = "insta360.cloud.message.ProjectSegment#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 3,
        tag = 4
    )
    /**
     * segments is declared in the body rather than the constructor so that the passed list can go
     * through immutableCopyOf before it is stored.
     */
    @JvmField
    val segments: List<ProjectSegment> = immutableCopyOf("segments", segments)

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.version = version
        builder.source = source
        builder.projectName = projectName
        builder.segments = segments
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Project) return false
        // Segments are compared as lists, so the same segments in a different order make the
        // projects unequal.
        return unknownFields == other.unknownFields
                && version == other.version
                && source == other.source
                && projectName == other.projectName
                && segments == other.segments
    }

    override fun hashCode(): Int {
        // Same lazy cache as other Wire messages: 0 means not yet computed, and each field is
        // folded in with the factor 37 after the unknown fields.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + version.hashCode()
            result = result * 37 + source.hashCode()
            result = result * 37 + projectName.hashCode()
            result = result * 37 + segments.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """version=$version"""
        result += """source=$source"""
        // The name goes through sanitize before printing, segments are shown only when there are
        // any, and unknown fields are never shown.
        result += """projectName=${sanitize(projectName)}"""
        if (segments.isNotEmpty()) result += """segments=$segments"""
        return result.joinToString(prefix = "Project{", separator = ", ", postfix = "}")
    }

    fun copy(
        version: Long = this.version,
        source: DataSource = this.source,
        projectName: String = this.projectName,
        segments: List<ProjectSegment> = this.segments,
        unknownFields: ByteString = this.unknownFields
    ): Project = Project(version, source, projectName, segments, unknownFields)

    class Builder : Message.Builder<Project, Builder>() {
        @JvmField
        var version: Long = 0L

        @JvmField
        var source: DataSource = DataSource.None

        @JvmField
        var projectName: String = ""

        @JvmField
        var segments: List<ProjectSegment> = emptyList()

        override fun build(): Project = Project(
            version = version,
            source = source,
            projectName = projectName,
            segments = segments,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<Project> = object : ProtoAdapter<Project>(
            FieldEncoding.LENGTH_DELIMITED,
            Project::class,
            "type.googleapis.com/insta360.cloud.message.Project",
            Syntax.PROTO_3,
            null,
            "ins_player_edit_data.proto"
        ) {
            override fun encode(writer: ProtoWriter, value: Project) {
                // Each scalar is written only when it differs from its proto3 default (0, None,
                // empty string), since a reader restores those defaults for missing tags.
                if (value.version != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.version)
                if (value.source != DataSource.None) DataSource.ADAPTER.encodeWithTag(writer, 2, value.source)
                if (value.projectName != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.projectName)
                // No emptiness check is needed: each segment becomes its own tag-4
                // length-delimited record, and an empty list writes nothing.
                ProjectSegment.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.segments)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the unknown fields first and the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: Project) {
                writer.writeBytes(value.unknownFields)
                ProjectSegment.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.segments)
                if (value.projectName != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.projectName)
                if (value.source != DataSource.None) DataSource.ADAPTER.encodeWithTag(writer, 2, value.source)
                if (value.version != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.version)
            }

            override fun encodedSize(value: Project): Int {
                var size = value.unknownFields.size
                if (value.version != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(1, value.version)
                if (value.source != DataSource.None) size += DataSource.ADAPTER.encodedSizeWithTag(2, value.source)
                if (value.projectName != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.projectName)
                // The repeated size adds up tag, length prefix and body for each segment, and must
                // match what both encode methods write.
                size += ProjectSegment.ADAPTER.asRepeated().encodedSizeWithTag(4, value.segments)
                return size
            }

            override fun decode(reader: ProtoReader): Project {
                // These locals start at the same defaults the encoder skips, so a field missing
                // from the bytes ends up at its default.
                var version: Long = 0L
                var source: DataSource = DataSource.None
                var projectName: String = ""
                val segments = mutableListOf<ProjectSegment>()
                val token = reader.beginMessage()
                while (true) {
                    val fieldNumber = reader.nextTag()
                    if (fieldNumber == -1) break
                    when (fieldNumber) {
                        1 -> version = ProtoAdapter.INT64.decode(reader)
                        // An unknown enum value is kept as an unknown field.
                        2 -> try { source = DataSource.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // The raw number is recorded again as a VARINT under tag 2, so
                            // encoding the result writes it back, while source keeps its earlier
                            // value, which is None unless an earlier tag 2 set it.
                            reader.addUnknownField(fieldNumber, FieldEncoding.VARINT, e.value.toLong())
                        }
                        3 -> projectName = ProtoAdapter.STRING.decode(reader)
                        // Each tag-4 record appends one segment, so the list keeps the order in
                        // which segments appear in the bytes.
                        4 -> segments.add(ProjectSegment.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(fieldNumber)
                    }
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                // The mutable list is handed to the constructor, which stores it through
                // immutableCopyOf.
                return Project(
                    version = version,
                    source = source,
                    projectName = projectName,
                    segments = segments,
                    unknownFields = unknownFields
                )
            }

            // version, source and projectName are kept unchanged, each segment is replaced by what
            // ProjectSegment.ADAPTER's redact returns for it, and unknown fields are cleared.
            override fun redact(value: Project): Project = value.copy(
                segments = value.segments.redactElements(ProjectSegment.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
