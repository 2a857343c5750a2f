/*
 * Represents a completion notice pairing a FileType with a TransferStatus and converts it to and
 * from protobuf bytes through the companion ADAPTER. Both fields are enums whose defaults,
 * UNKNOWN_FILE and TransferUnknown, are the proto3 empty values. The encoders and encodedSize skip
 * them, and decode starts from them, so a field absent from the input comes back as its default.
 * An unrecognised number in either tag is kept in unknownFields instead of failing the decode. The
 * builder, copy and newBuilder carry the same two values plus the unknown bytes between instances.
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

class GetFileFinish(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.FileType#ADAPTER",
        jsonName = "fileType",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    var file_type: FileType = FileType.UNKNOWN_FILE,
    @field:WireField(
        tag = 2,
        adapter = "insta360.messages.TransferStatus#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    var download: TransferStatus = TransferStatus.TransferUnknown,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetFileFinish, GetFileFinish.Builder>(ADAPTER, unknownFields) {
    /**
     * Only the first field is renamed on the builder (file_type to fileType); download keeps its
     * name.
     */
    override fun newBuilder(): Builder = Builder().apply {
        fileType = this@GetFileFinish.file_type
        download = this@GetFileFinish.download
        addUnknownFields(this@GetFileFinish.unknownFields)
    }

    /**
     * Two notices are equal only if the unknown bytes, file type and download status all match.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetFileFinish) return false
        if (unknownFields != other.unknownFields) return false
        if (file_type != other.file_type) return false
        return download == other.download
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            // file_type is folded in before download, each after multiplying the running result by
            // 37.
            result = result * 37 + file_type.hashCode()
            result = result * 37 + download.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Both enums are always listed, default values included.
     */
    override fun toString(): String = buildList {
        add("file_type=$file_type")
        add("download=$download")
    }.joinToString(
        prefix = "GetFileFinish{",
        separator = ", ",
        postfix = "}"
    )

    fun copy(
        file_type: FileType = this.file_type,
        download: TransferStatus = this.download,
        unknownFields: ByteString = this.unknownFields
    ): GetFileFinish = GetFileFinish(file_type, download, unknownFields)

    class Builder : Message.Builder<GetFileFinish, Builder>() {
        @JvmField
        var fileType: FileType = FileType.UNKNOWN_FILE

        @JvmField
        var download: TransferStatus = TransferStatus.TransferUnknown

        override fun build(): GetFileFinish = GetFileFinish(fileType, download, buildUnknownFields())
    }

    companion object {
        @JvmField
        var ADAPTER: ProtoAdapter<GetFileFinish> = object : ProtoAdapter<GetFileFinish>(
            FieldEncoding.LENGTH_DELIMITED,
            GetFileFinish::class,
            "type.googleapis.com/insta360.messages.GetFileFinish",
            Syntax.PROTO_3,
            null,
            "commands/get_file_finish.proto"
        ) {
            // A notice with both fields at their defaults and no unknown bytes encodes to 0 bytes.
            // Setting only download adds one key byte for tag 2 plus the varint length of its
            // value.
            override fun encodedSize(value: GetFileFinish): Int {
                var size = value.unknownFields.size
                val fileType = value.file_type
                if (fileType != FileType.UNKNOWN_FILE) {
                    size += FileType.ADAPTER.encodedSizeWithTag(1, fileType)
                }
                val download = value.download
                if (download != TransferStatus.TransferUnknown) {
                    size += TransferStatus.ADAPTER.encodedSizeWithTag(2, download)
                }
                return size
            }

            // The reverse writer takes the unknown fields first, then the fields from the last tag to the first.
            override fun encode(writer: ReverseProtoWriter, value: GetFileFinish) {
                writer.writeBytes(value.unknownFields)
                val download = value.download
                if (download != TransferStatus.TransferUnknown) {
                    TransferStatus.ADAPTER.encodeWithTag(writer, 2, download)
                }
                val fileType = value.file_type
                if (fileType != FileType.UNKNOWN_FILE) {
                    FileType.ADAPTER.encodeWithTag(writer, 1, fileType)
                }
            }

            // The forward order is tag 1, tag 2, then the unknown bytes. The reverse encoder above
            // writes them in the opposite sequence to get this same layout.
            override fun encode(writer: ProtoWriter, value: GetFileFinish) {
                val fileType = value.file_type
                if (fileType != FileType.UNKNOWN_FILE) {
                    FileType.ADAPTER.encodeWithTag(writer, 1, fileType)
                }
                val download = value.download
                if (download != TransferStatus.TransferUnknown) {
                    TransferStatus.ADAPTER.encodeWithTag(writer, 2, download)
                }
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetFileFinish {
                var fileType: FileType = FileType.UNKNOWN_FILE
                var download: TransferStatus = TransferStatus.TransferUnknown
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> try {
                            fileType = FileType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Unrecognised enum values are kept as unknown fields.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        // Same fallback as tag 1: an unrecognised status number leaves download at
                        // its current value and is stored as a tag-2 varint unknown field. Encode
                        // later writes it back through writeBytes.
                        2 -> try {
                            download = TransferStatus.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }

                        else -> reader.readUnknownField(tag)
                    }
                }
                // Closes the message started by beginMessage and returns every unknown field
                // gathered above, including enum numbers added by addUnknownField.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return GetFileFinish(fileType, download, unknownFields)
            }

            // Redaction keeps both enums and discards only the unknown bytes, including any
            // unrecognised enum numbers saved during decode.
            override fun redact(value: GetFileFinish): GetFileFinish = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
