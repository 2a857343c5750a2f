/*
 * Describes a video by location, byte size and duration, and encodes and decodes that as a proto3
 * message through Wire. Values flow from the constructor, copy or Builder.build into an immutable
 * Video, and newBuilder reverses that for editing. ADAPTER turns a Video into bytes in tag order
 * 1, 2, 3 followed by unknown fields, and writes only non-default values. On decode it fills each
 * field by tag and saves unrecognized tags, so they survive a round trip.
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

/*
 * Video related messages
 */
class Video(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0)
    @JvmField
    val uri: String = "",

    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT64",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "fileSize",
        schemaIndex = 1)
    @JvmField
    val file_size: Long = 0L,

    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "totalTime",
        schemaIndex = 2)
    @JvmField
    val total_time: Int = 0,

    unknownFields: ByteString = ByteString.EMPTY
) : Message<Video, Video.Builder>(ADAPTER, unknownFields) {

    /**
     * Copies every field and the preserved unknown bytes, so build on the returned Builder yields
     * an equal Video until something is changed.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.uri = uri
        builder.file_size = file_size
        builder.total_time = total_time
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Video) return false
        if (unknownFields != other.unknownFields) return false
        if (uri != other.uri) return false
        if (file_size != other.file_size) return false
        if (total_time != other.total_time) return false
        return true
    }

    /**
     * Combines the unknown fields, uri, file_size and total_time in that order, multiplying by 37
     * at each step; the total is cached in the inherited hashCode unless it comes out as 0.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + uri.hashCode()
            result = result * 37 + file_size.hashCode()
            result = result * 37 + total_time.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """uri=${sanitize(uri)}"""
        result += """file_size=$file_size"""
        result += """total_time=$total_time"""
        return result.joinToString(prefix = """Video{""", separator = """, """, postfix = """}""")
    }

    /**
     * Any argument left out keeps this message's current value.
     */
    fun copy(
        uri: String = this.uri,
        file_size: Long = this.file_size,
        total_time: Int = this.total_time,
        unknownFields: ByteString = this.unknownFields
    ): Video = Video(uri, file_size, total_time, unknownFields)

    /**
     * Mutable counterpart whose fields start at proto3 defaults; build reads them once and adds
     * whatever unknown fields were collected.
     */
    class Builder : Message.Builder<Video, Builder>() {
        @JvmField
        var uri: String = ""

        @JvmField
        var file_size: Long = 0L

        @JvmField
        var total_time: Int = 0

        override fun build(): Video = Video(
            uri,
            file_size,
            total_time,
            buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<Video> = object : ProtoAdapter<Video>(
            FieldEncoding.LENGTH_DELIMITED, 
            Video::class, 
            "type.googleapis.com/insta360.messages.Video",
            Syntax.PROTO_3, 
            null, 
            "video.proto"
        ) {
            override fun encodedSize(value: Video): Int {
                var size = value.unknownFields.size
                if (value.uri != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uri)
                // file_size is unsigned on the wire but held in a signed Long, so unsigned values
                // above Long.MAX_VALUE show as negative here while still encoding as ten-byte
                // varints.
                if (value.file_size != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(2, value.file_size)
                // Worked size: total_time 300 costs one tag byte (0x18, field 3 varint) plus two
                // varint bytes, 3 in all. A negative Int is treated as a large unsigned value and
                // takes five bytes.
                if (value.total_time != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(3, value.total_time)
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: Video) {
                writer.writeBytes(value.unknownFields)
                // Fields go in descending tag order because the reverse writer prepends. The
                // finished bytes therefore read 1, 2, 3 and then the unknown fields, matching the
                // forward encode.
                if (value.total_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.total_time)
                if (value.file_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.file_size)
                if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
            }

            override fun encode(writer: ProtoWriter, value: Video) {
                if (value.uri != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uri)
                if (value.file_size != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 2, value.file_size)
                if (value.total_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 3, value.total_time)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): Video {
                val value = reader.beginMessage()
                var uri = ""
                var file_size = 0L
                var total_time = 0
                // Reads until tag -1 ends the message. Each known tag overwrites its local, so a
                // duplicate tag keeps the last value and an absent tag leaves the default.
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> uri = ProtoAdapter.STRING.decode(reader)
                        2 -> file_size = ProtoAdapter.UINT64.decode(reader)
                        3 -> total_time = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return Video(
                    uri,
                    file_size,
                    total_time,
                    reader.endMessageAndGetUnknownFields(value)
                )
            }

            // Clears only the unknown bytes; uri, file_size and total_time are returned as they
            // were.
            override fun redact(value: Video): Video = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Fixed serialization version id for this message class.
         */
        private const val serialVersionUID: Long = 0L
    }
}
