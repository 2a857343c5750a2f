/*
 * Represents a request naming one FileType and converts it to and from protobuf bytes through the
 * companion ADAPTER. The type defaults to UNKNOWN_FILE, which is treated as the empty value. It is
 * neither written nor counted in size, and a message with no tag 1 decodes back to it. Numbers the
 * FileType adapter does not recognise are moved into unknownFields, so re-encoding writes them
 * back unchanged.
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

class GetFile(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.FileType#ADAPTER",
        jsonName = "fileType",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    var file_type: FileType = FileType.UNKNOWN_FILE,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetFile, GetFile.Builder>(ADAPTER, unknownFields) {
    /**
     * The builder names the field fileType; this maps the message's file_type onto it, along with
     * the unknown bytes.
     */
    override fun newBuilder(): Builder = Builder().apply {
        fileType = this@GetFile.file_type
        addUnknownFields(this@GetFile.unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetFile) return false
        // Because unknownFields is compared first, two requests with the same file_type still
        // differ if one carried extra or unrecognised tags.
        if (unknownFields != other.unknownFields) return false
        return file_type == other.file_type
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + file_type.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String = buildList {
        add("file_type=$file_type")
    }.joinToString(
        prefix = "GetFile{",
        separator = ", ",
        postfix = "}"
    )

    fun copy(
        file_type: FileType = this.file_type,
        unknownFields: ByteString = this.unknownFields
    ): GetFile = GetFile(file_type, unknownFields)

    class Builder : Message.Builder<GetFile, Builder>() {
        @JvmField
        var fileType: FileType = FileType.UNKNOWN_FILE

        override fun build(): GetFile = GetFile(fileType, buildUnknownFields())
    }

    companion object {
        @JvmField
        var ADAPTER: ProtoAdapter<GetFile> = object : ProtoAdapter<GetFile>(
            FieldEncoding.LENGTH_DELIMITED,
            GetFile::class,
            "type.googleapis.com/insta360.messages.GetFile",
            Syntax.PROTO_3,
            null,
            "commands/get_file.proto"
        ) {
            // Must agree with both encode methods, so the same UNKNOWN_FILE test decides whether
            // tag 1 is counted. An UNKNOWN_FILE request with no unknown bytes has size 0.
            override fun encodedSize(value: GetFile): Int {
                var size = value.unknownFields.size
                val fileType = value.file_type
                if (fileType != FileType.UNKNOWN_FILE) {
                    size += FileType.ADAPTER.encodedSizeWithTag(1, fileType)
                }
                return size
            }

            // The reverse writer fills its buffer from the end. Writing the unknown bytes first
            // leaves them after tag 1 in the output, matching the forward encoder.
            override fun encode(writer: ReverseProtoWriter, value: GetFile) {
                writer.writeBytes(value.unknownFields)
                val fileType = value.file_type
                if (fileType != FileType.UNKNOWN_FILE) {
                    FileType.ADAPTER.encodeWithTag(writer, 1, fileType)
                }
            }

            override fun encode(writer: ProtoWriter, value: GetFile) {
                val fileType = value.file_type
                if (fileType != FileType.UNKNOWN_FILE) {
                    FileType.ADAPTER.encodeWithTag(writer, 1, fileType)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetFile {
                var fileType: FileType = FileType.UNKNOWN_FILE
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // When decoding fails on an unrecognised number, fileType keeps its
                        // previous value: UNKNOWN_FILE, unless an earlier tag 1 set it. The raw
                        // number is recorded as a varint unknown field under tag 1.
                        1 -> try {
                            fileType = FileType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Unrecognised enum values are kept as unknown fields.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        else -> reader.readUnknownField(tag)
                    }
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return GetFile(fileType, unknownFields)
            }

            // Only the unknown bytes are removed; file_type is kept as it is.
            override fun redact(value: GetFile): GetFile = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
