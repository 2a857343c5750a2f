/*
 * Defines a proto3 message, used with the Wire runtime, that holds an unsigned 32-bit session
 * token and two repeated lists of AlgoInfoEntry and AlgoDescriptor messages. It also supplies the
 * adapter that sizes, writes, reads and redacts those fields under tags 1, 2 and 3. An instance is
 * built either through its constructor or through Builder, using newBuilder followed by build.
 * Fields with tags the class does not know are kept as unknownFields and written back after the
 * known fields.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

/**
 * The token is a proto uint32 held in a Kotlin Int, so a wire value above 2147483647 reads back as
 * a negative Int. A token of 0 is the proto3 default and is left off the wire, so a token of 0 and
 * a missing token decode the same.
 */
class AnalyzeIndex(
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#UINT32", label = WireField.Label.OMIT_IDENTITY, jsonName = "fileSessionToken", schemaIndex = 0)
    @JvmField
    var file_session_token: Int = 0,

    infos: List<AlgoInfoEntry> = emptyList(),

    descriptors: List<AlgoDescriptor> = emptyList(),

    unknownFields: ByteString = ByteString.EMPTY
) : Message<AnalyzeIndex, AnalyzeIndex.Builder>(ADAPTER, unknownFields) {
    /**
     * Elements keep their wire order, and an empty list is written as nothing at all.
     */
    @field:WireField(tag = 2, adapter = "ins.mediad.idle_analysis.AlgoInfoEntry#ADAPTER", label = WireField.Label.REPEATED, schemaIndex = 1)
    @JvmField
    var infos: List<AlgoInfoEntry> = immutableCopyOf("infos", infos)

    @field:WireField(tag = 3, adapter = "ins.mediad.idle_analysis.AlgoDescriptor#ADAPTER", label = WireField.Label.REPEATED, schemaIndex = 2)
    @JvmField
    var descriptors: List<AlgoDescriptor> = immutableCopyOf("descriptors", descriptors)

    /**
     * The builder starts from the current fields and unknown fields, so calling build() on an
     * untouched builder gives an instance equal to this one.
     */
    override fun newBuilder(): Builder = Builder().also { builder ->
        builder.fileSessionToken = file_session_token
        builder.infos = infos
        builder.descriptors = descriptors
        builder.addUnknownFields(unknownFields)
    }

    /**
     * Unknown fields count here, so two messages with the same token and lists but different
     * unrecognised bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AnalyzeIndex) return false
        return unknownFields == other.unknownFields &&
            file_session_token == other.file_session_token &&
            infos == other.infos &&
            descriptors == other.descriptors
    }

    /**
     * The hash is computed on each call, since the fields can change after construction.
     */
    override fun hashCode(): Int =
        (((unknownFields.hashCode() * 37 + file_session_token.hashCode()) * 37 + infos.hashCode()) * 37 +
            descriptors.hashCode())

    /**
     * The token is always printed, even when it is 0, while empty lists are left out and unknown
     * fields are never shown.
     */
    override fun toString(): String = buildString {
        append("AnalyzeIndex{")
        append("file_session_token=$file_session_token")
        if (infos.isNotEmpty()) append(", infos=$infos")
        if (descriptors.isNotEmpty()) append(", descriptors=$descriptors")
        append("}")
    }

    fun copy(
        file_session_token: Int = this.file_session_token,
        infos: List<AlgoInfoEntry> = this.infos,
        descriptors: List<AlgoDescriptor> = this.descriptors,
        unknownFields: ByteString = this.unknownFields
    ): AnalyzeIndex = AnalyzeIndex(file_session_token, infos, descriptors, unknownFields)

    class Builder : Message.Builder<AnalyzeIndex, Builder>() {
        @JvmField
        var fileSessionToken: Int = 0

        @JvmField
        var infos: List<AlgoInfoEntry> = emptyList()

        @JvmField
        var descriptors: List<AlgoDescriptor> = emptyList()

        override fun build(): AnalyzeIndex = AnalyzeIndex(fileSessionToken, infos, descriptors, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        var ADAPTER: ProtoAdapter<AnalyzeIndex> = object : ProtoAdapter<AnalyzeIndex>(
            FieldEncoding.LENGTH_DELIMITED,
            AnalyzeIndex::class,
            "type.googleapis.com/ins.mediad.idle_analysis.AnalyzeIndex",
            Syntax.PROTO_3,
            null,
            "analyze_index.proto"
        ) {
            // This must agree byte for byte with encode. For example, a token of 1 adds 2 bytes
            // (one tag byte and one varint byte), a token of 300 adds 3 bytes because its varint
            // needs two bytes, and a token of 0 adds nothing.
            override fun encodedSize(value: AnalyzeIndex): Int {
                var size = value.unknownFields.size
                if (value.file_session_token != 0) {
                    size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.file_session_token)
                }
                // Each element adds its tag, its length prefix and its own encoded size, and an
                // empty list adds 0.
                size += AlgoInfoEntry.ADAPTER.asRepeated().encodedSizeWithTag(2, value.infos)
                size += AlgoDescriptor.ADAPTER.asRepeated().encodedSizeWithTag(3, value.descriptors)
                return size
            }

            override fun encode(writer: ProtoWriter, value: AnalyzeIndex) {
                if (value.file_session_token != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.file_session_token)
                }
                AlgoInfoEntry.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.infos)
                AlgoDescriptor.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.descriptors)
                // Unknown fields go after all known tags, so bytes this class cannot read survive
                // a decode and re-encode.
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields back to front.
            override fun encode(writer: ReverseProtoWriter, value: AnalyzeIndex) {
                // Writing the unknown fields first and the token last yields the same final byte
                // order as the forward encode.
                writer.writeBytes(value.unknownFields)
                AlgoDescriptor.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.descriptors)
                AlgoInfoEntry.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.infos)
                if (value.file_session_token != 0) {
                    ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.file_session_token)
                }
            }

            override fun decode(reader: ProtoReader): AnalyzeIndex {
                var fileSessionToken = 0
                val infos = mutableListOf<AlgoInfoEntry>()
                val descriptors = mutableListOf<AlgoDescriptor>()
                // nextTag returns -1 once the message's bytes are used up, and that is the loop's
                // only normal exit.
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> return AnalyzeIndex(fileSessionToken, infos, descriptors, reader.endMessageAndGetUnknownFields(token))
                        // If tag 1 occurs more than once, the last value read wins.
                        1 -> fileSessionToken = ProtoAdapter.UINT32.decode(reader)
                        // Repeated entries are appended in the order they are read, so both lists
                        // round-trip unchanged.
                        2 -> infos.add(AlgoInfoEntry.ADAPTER.decode(reader))
                        3 -> descriptors.add(AlgoDescriptor.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
            }

            // The token is kept as it is, each list element is redacted by its own adapter, and
            // unrecognised bytes are discarded.
            override fun redact(value: AnalyzeIndex): AnalyzeIndex = value.copy(
                infos = value.infos.redactElements(AlgoInfoEntry.ADAPTER),
                descriptors = value.descriptors.redactElements(AlgoDescriptor.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
