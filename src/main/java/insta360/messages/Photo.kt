/*
 * Defines a proto3 message holding a string uri, an unsigned 64-bit file_size and raw s_thumbnail
 * bytes, with the Wire adapter that converts it to and from bytes. Each field is written only when
 * it differs from its default: an empty string, 0, or empty bytes. decode restores those defaults
 * for absent tags and keeps other tags as unknown fields. Builder, copy and newBuilder all pass
 * through the primary constructor.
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

class Photo(
    uri: String = "",
    file_size: Long = 0L,
    s_thumbnail: ByteString = ByteString.EMPTY,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<Photo, Photo.Builder>(ADAPTER, unknownFields) {

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<Photo> = object : ProtoAdapter<Photo>(
            FieldEncoding.LENGTH_DELIMITED,
            Photo::class,
            "type.googleapis.com/insta360.messages.Photo",
            Syntax.PROTO_3,
            null,
            "photo.proto"
        ) {
            // Example: uri empty, file_size 300 and no thumbnail. Tag 2 takes 1 key byte plus a
            // 2-byte varint for 300, so the size is 3 plus unknownFields.size.
            override fun encodedSize(value: Photo): Int {
                var size = value.unknownFields.size
                if (value.uri != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uri)
                // UINT64 is held in a signed Long, so a size at or above 2^63 shows up as a
                // negative Long. It is still non-zero, so it is written, as a 10-byte varint.
                if (value.file_size != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.file_size)
                // ByteString compares by content, so any zero-length thumbnail counts as absent,
                // not just the EMPTY instance.
                if (value.s_thumbnail != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(3, value.s_thumbnail)
                return size
            }

            override fun encode(writer: ProtoWriter, value: Photo) {
                if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
                if (value.file_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.file_size)
                if (value.s_thumbnail != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.s_thumbnail)
                writer.writeBytes(value.unknownFields)
            }

            // Runs in the reverse of the forward encode because ReverseProtoWriter fills from the
            // end; the output is tags 1, 2 and 3, then unknown fields.
            override fun encode(writer: ReverseProtoWriter, value: Photo) {
                writer.writeBytes(value.unknownFields)
                if (value.s_thumbnail != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.s_thumbnail)
                if (value.file_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.file_size)
                if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
            }

            // A repeated tag overwrites the earlier value, and missing tags leave the defaults set
            // here.
            override fun decode(reader: ProtoReader): Photo {
                var uri: String = ""
                var file_size: Long = 0L
                var s_thumbnail: ByteString = ByteString.EMPTY
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    when (tag) {
                        -1 -> break
                        1 -> uri = ProtoAdapter.STRING.decode(reader)
                        2 -> file_size = ProtoAdapter.UINT64.decode(reader)
                        3 -> s_thumbnail = ProtoAdapter.BYTES.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return Photo(uri, file_size, s_thumbnail, reader.endMessageAndGetUnknownFields(token))
            }

            // Only unknownFields are stripped; uri, file_size and the thumbnail bytes are returned
            // unchanged.
            override fun redact(value: Photo): Photo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }

    /**
     * OMIT_IDENTITY means the field is skipped on write while it holds its default.
     */
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val uri: String = uri

    @WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT64", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2, jsonName = "fileSize")
    @JvmField
    val file_size: Long = file_size

    @WireField(adapter = "com.squareup.wire.ProtoAdapter#BYTES", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3, jsonName = "sThumbnail")
    @JvmField
    val s_thumbnail: ByteString = s_thumbnail

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.uri = uri
        builder.file_size = file_size
        builder.s_thumbnail = s_thumbnail
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Photo) return false
        // unknownFields takes part in equality, and thumbnails compare by byte content.
        if (unknownFields != other.unknownFields) return false
        if (uri != other.uri) return false
        if (file_size != other.file_size) return false
        if (s_thumbnail != other.s_thumbnail) return false
        return true
    }

    override fun hashCode(): Int {
        // Cached in the hashCode field of Message, where 0 means not computed. Fields are folded
        // in with multiplier 37 after unknownFields.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + uri.hashCode()
            result = result * 37 + file_size.hashCode()
            result = result * 37 + s_thumbnail.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val parts = mutableListOf<String>()
        parts.add("uri=${sanitize(uri)}")
        parts.add("file_size=$file_size")
        // The thumbnail is printed through the ByteString toString rather than sanitize, which
        // only uri goes through.
        parts.add("s_thumbnail=$s_thumbnail")
        return parts.joinToString(prefix = "Photo{", separator = ", ", postfix = "}")
    }

    fun copy(
        uri: String = this.uri,
        file_size: Long = this.file_size,
        s_thumbnail: ByteString = this.s_thumbnail,
        unknownFields: ByteString = this.unknownFields
    ): Photo {
        return Photo(uri, file_size, s_thumbnail, unknownFields)
    }

    /**
     * Defaults match the constructor, so build on a fresh Builder gives a message that encodes to
     * no bytes.
     */
    class Builder : Message.Builder<Photo, Builder>() {
        @JvmField var uri: String = ""
        @JvmField var file_size: Long = 0L
        @JvmField var s_thumbnail: ByteString = ByteString.EMPTY

        override fun build(): Photo {
            return Photo(uri, file_size, s_thumbnail, buildUnknownFields())
        }
    }
}
