/*
 * Holds a proto3 message pairing a file path string with raw metadata bytes that this class does
 * not interpret, and encodes and decodes it through the companion ADAPTER. Both fields follow
 * proto3 default omission: an empty path or empty bytes is never written, and a missing tag
 * decodes to the same empty value. Builder, newBuilder and copy all lead into the constructor, and
 * tags other than 1 and 2 are kept as unknownFields and written back after the known fields.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Both fields default to their empty proto3 values, so FileInfo() equals the result of decoding an
 * empty message.
 */
public class FileInfo(
    file_path: String = "",
    metadata: ByteString = ByteString.EMPTY,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FileInfo, FileInfo.Builder>(ADAPTER, unknownFields) {
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "filePath",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
        tag = 1,
    )
    @JvmField
    public val file_path: String = file_path

    /**
     * Equality and hashing use the ByteString's content, so two instances holding the same bytes
     * in different ByteString objects compare equal.
     */
    @WireField(
        adapter = "com.squareup.wire.ProtoAdapter#BYTES",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
        tag = 2,
    )
    @JvmField
    public val metadata: ByteString = metadata

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.file_path = file_path
        builder.metadata = metadata
        builder.addUnknownFields(unknownFields)
        return builder
    }

    public fun copy(
        file_path: String = this.file_path,
        metadata: ByteString = this.metadata,
        unknownFields: ByteString = this.unknownFields,
    ): FileInfo = FileInfo(file_path, metadata, unknownFields = unknownFields)

    /**
     * Unknown fields count toward equality, so a decoded message carrying an extra tag differs
     * from one built locally with the same path and bytes.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FileInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (file_path != other.file_path) return false
        if (metadata != other.metadata) return false
        return true
    }

    /**
     * Cached in the base class's hashCode field with 0 meaning not computed, so a hash of exactly
     * 0 is recomputed each call; the fold order is unknownFields, file_path, metadata, each step
     * result * 37 + next.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + file_path.hashCode()
            result = result * 37 + metadata.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Always prints both fields, even when empty; file_path passes through sanitize and metadata
     * uses ByteString's own toString.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """file_path=${sanitize(file_path)}"""
        result += """metadata=$metadata"""
        return result.joinToString(prefix = "FileInfo{", separator = ", ", postfix = "}")
    }

    public class Builder : Message.Builder<FileInfo, Builder>() {
        @JvmField
        public var file_path: String = ""

        @JvmField
        public var metadata: ByteString = ByteString.EMPTY

        /**
         * The third positional argument is unknownFields, filled from whatever was added to the
         * base Builder.
         */
        override fun build(): FileInfo = FileInfo(file_path, metadata, buildUnknownFields())
    }

    public companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        public val ADAPTER: ProtoAdapter<FileInfo> = object : ProtoAdapter<FileInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            FileInfo::class, 
            "type.googleapis.com/insta360.messages.FileInfo", 
            Syntax.PROTO_3, 
            null, 
            "commands/fileinfo_list.proto"
        ) {
            // Uses the same tests as encode. Example: file_path "ab" alone costs one key byte, one
            // length byte and two data bytes, 4 in all, while an empty path adds 0.
            public override fun encodedSize(value: FileInfo): Int = ((value.unknownFields.size + if (value.file_path != "") ProtoAdapter.STRING.encodedSizeWithTag(1, value.file_path) else 0) + if (value.metadata != ByteString.EMPTY) ProtoAdapter.BYTES.encodedSizeWithTag(2, value.metadata) else 0)

            // Comparing against "" and ByteString.EMPTY keeps proto3 defaults off the wire;
            // encodedSize must apply the same comparisons.
            public override fun encode(writer: ProtoWriter, value: FileInfo) {
                if (value.file_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.file_path)
                if (value.metadata != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.metadata)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes unknown fields first, then the fields from the last tag down.
            public override fun encode(writer: ReverseProtoWriter, value: FileInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.metadata != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.metadata)
                if (value.file_path != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.file_path)
            }

            // A repeated tag 1 or 2 overwrites the earlier value, so the last occurrence wins; any
            // other tag goes to readUnknownField until nextTag returns -1.
            public override fun decode(reader: ProtoReader): FileInfo {
                var file_path: String = ""
                var metadata: ByteString = ByteString.EMPTY
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        1 -> file_path = ProtoAdapter.STRING.decode(reader)
                        2 -> metadata = ProtoAdapter.BYTES.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FileInfo(file_path = file_path, metadata = metadata, unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            // Only unknown fields are dropped; file_path and metadata are returned unchanged.
            public override fun redact(value: FileInfo): FileInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
