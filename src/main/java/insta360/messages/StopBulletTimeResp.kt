/*
 * Defines the protobuf reply message that holds one optional nested Video at tag 1, plus raw bytes
 * for tags it does not declare. Its shape matches the request message in the same .proto file.
 * ADAPTER turns bytes into instances and back. The builder and copy carry both the video and the
 * unknown bytes, so nothing is lost when a message is rebuilt. Equality, hashing and encoding all
 * count the unknown bytes, but toString leaves them out.
 */
package insta360.messages

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * A null video means tag 1 was absent on the wire, and with OMIT_IDENTITY it will not be written
 * back.
 */
class StopBulletTimeResp(
    @field:WireField(adapter = "insta360.messages.Video#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val video: Video? = null,
    unknown: ByteString = ByteString.EMPTY
) : com.squareup.wire.Message<StopBulletTimeResp, StopBulletTimeResp.Builder>(ADAPTER, unknown) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.video = video
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Keeps the current unknown bytes by default; pass ByteString.EMPTY to drop them.
     */
    fun copy(video: Video? = this.video, unknown: ByteString = this.unknownFields): StopBulletTimeResp {
        return StopBulletTimeResp(video, unknown)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is StopBulletTimeResp &&
                unknownFields == other.unknownFields &&
                video == other.video
    }

    /**
     * Works out the hash once and stores it in the inherited field; it stays valid because both
     * inputs are immutable vals.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (video?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    /**
     * Lists only non-null fields, so a message with no video prints as StopBulletTimeResp{} even
     * if it holds unknown bytes.
     */
    override fun toString(): String {
        val collection = ArrayList<String>()
        if (video != null) collection += "video=$video"
        return collection.joinToString(separator = ", ", prefix = "StopBulletTimeResp{", postfix = "}")
    }

    class Builder : com.squareup.wire.Message.Builder<StopBulletTimeResp, Builder>() {
        @JvmField
        var video: Video? = null

        override fun build(): StopBulletTimeResp {
            return StopBulletTimeResp(video, buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        var ADAPTER: ProtoAdapter<StopBulletTimeResp> = object : ProtoAdapter<StopBulletTimeResp>(
            FieldEncoding.LENGTH_DELIMITED,
            StopBulletTimeResp::class,
            "type.googleapis.com/insta360.messages.StopBulletTimeResp",
            Syntax.PROTO_3,
            null,
            "commands/stop_bullettime.proto"
        ) {
            // The reverse writer emits fields back to front, so writing the unknown bytes first
            // places them last in the encoded output.
            override fun encode(writer: ReverseProtoWriter, value: StopBulletTimeResp) {
                writer.writeBytes(value.unknownFields)
                if (value.video != null) Video.ADAPTER.encodeWithTag(writer, 1, value.video)
            }

            // The forward writer writes the field, then the unknown bytes. This is the same byte
            // order as the reverse path.
            override fun encode(writer: ProtoWriter, value: StopBulletTimeResp) {
                if (value.video != null) Video.ADAPTER.encodeWithTag(writer, 1, value.video)
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: StopBulletTimeResp): Int {
                val size = value.unknownFields.size
                return if (value.video != null) size + Video.ADAPTER.encodedSizeWithTag(1, value.video) else size
            }

            // Redaction throws away the unknown bytes and redacts the video through Video's
            // adapter.
            override fun redact(value: StopBulletTimeResp): StopBulletTimeResp {
                return value.copy(
                    video = value.video?.let { Video.ADAPTER.redact(it) },
                    unknown = ByteString.EMPTY
                )
            }

            // A tag 1 that appears more than once leaves only its last decoded value.
            override fun decode(reader: ProtoReader): StopBulletTimeResp {
                var video: Video? = null
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) {
                        break
                    }
                    when (tag) {
                        1 -> video = Video.ADAPTER.decode(reader)

                        else -> reader.readUnknownField(tag)
                    }
                }
                return StopBulletTimeResp(
                    video,
                    reader.endMessageAndGetUnknownFields(token)
                )
            }
        }

        private const val serialVersionUID: Long = 0
    }
}
