/*
 * Holds two unsigned 32-bit counters as an immutable proto3 message, and the shared ADAPTER turns
 * it into protobuf bytes and back. A zero counter is the proto3 default, so it is never written,
 * and an absent field decodes as zero. Tags the decoder does not know are kept as raw bytes in
 * unknownFields. Those bytes are carried through copy, newBuilder and equals, and are written back
 * after the known fields, so a message passed through unchanged keeps them. Builder gives mutable,
 * field-by-field construction that ends in build.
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

/**
 * Both Ints carry uint32 wire values, so a count above Int.MAX_VALUE reads back as a negative
 * Kotlin Int holding the same 32 bits.
 */
class WtCameraSenderStats(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "videoFps", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val video_fps: Int = 0,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "videoCurrentDelay", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    val video_current_delay: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<WtCameraSenderStats, WtCameraSenderStats.Builder>(ADAPTER, unknownFields) {

    fun copy(video_fps: Int = this.video_fps, video_current_delay: Int = this.video_current_delay, unknownFields: ByteString = this.unknownFields): WtCameraSenderStats =
        WtCameraSenderStats(video_fps, video_current_delay, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is WtCameraSenderStats) return false
        // Unknown bytes take part in equality, so two messages with the same counters but
        // different unrecognized bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (this.video_fps != other.video_fps) return false
        if (this.video_current_delay != other.video_current_delay) return false
        return true
    }

    override fun hashCode(): Int {
        // The base class caches the hash in hashCode, where 0 means not yet computed; a message
        // whose real hash is 0 is just recomputed on each call.
        var result = this.hashCode
        if (result == 0) {
            result = this.unknownFields.hashCode()
            // For fps 30 and delay 5 the result is (u * 37 + 30) * 37 + 5, where u is the hash of
            // the unknown bytes.
            result = result * 37 + this.video_fps.hashCode()
            result = result * 37 + this.video_current_delay.hashCode()
            this.hashCode = result
        }
        return result
    }

    override fun newBuilder(): Builder = Builder().also {
        it.videoFps = this.video_fps
        it.videoCurrentDelay = this.video_current_delay
        it.addUnknownFields(this.unknownFields)
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "video_fps=${this.video_fps}"
        result += "video_current_delay=${this.video_current_delay}"
        return result.joinToString(", ", "WtCameraSenderStats{", "}")
    }

    class Builder : Message.Builder<WtCameraSenderStats, Builder>() {
        @JvmField
        var videoFps: Int = 0
        @JvmField
        var videoCurrentDelay: Int = 0

        override fun build(): WtCameraSenderStats = WtCameraSenderStats(this.videoFps, this.videoCurrentDelay, this.buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<WtCameraSenderStats> = object : ProtoAdapter<WtCameraSenderStats>(
            FieldEncoding.LENGTH_DELIMITED,
            WtCameraSenderStats::class,
            "type.googleapis.com/insta360.messages.WtCameraSenderStats",
            Syntax.PROTO_3,
            null,
            "commands/wt_stats.proto"
        ) {
            // The result must match exactly what encode writes, because the forward writer puts
            // this size in front of a nested message as its length prefix.
            override fun encodedSize(stats: WtCameraSenderStats): Int {
                var size = stats.unknownFields.size
                // Each term counts the key plus the varint value: fps 30 is one key byte and one
                // value byte, 2 bytes; a delay of 200 needs a two-byte varint, so 3 bytes; 5 in
                // all before unknown bytes.
                if (stats.video_fps != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, stats.video_fps)
                if (stats.video_current_delay != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, stats.video_current_delay)
                return size
            }

            override fun encode(writer: ProtoWriter, value: WtCameraSenderStats) {
                if (value.video_fps != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.video_fps)
                if (value.video_current_delay != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.video_current_delay)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: WtCameraSenderStats) {
                // Written first so that, once the reversed buffer is read front to back, the
                // unknown bytes come after tags 1 and 2, as in the forward encoder.
                writer.writeBytes(value.unknownFields)
                if (value.video_current_delay != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.video_current_delay)
                if (value.video_fps != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.video_fps)
            }

            override fun decode(reader: ProtoReader): WtCameraSenderStats {
                var videoFps = 0
                var videoCurrentDelay = 0
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 at the end of this message's bytes; if a tag repeats, the
                    // later value overwrites the earlier one.
                    if (tag == -1) break
                    when (tag) {
                        1 -> videoFps = ProtoAdapter.UINT32.decode(reader)
                        2 -> videoCurrentDelay = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Closes the token from beginMessage and returns the bytes that readUnknownField
                // collected for tags other than 1 and 2.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return WtCameraSenderStats(videoFps, videoCurrentDelay, unknownFields)
            }

            // Only the unknown bytes are dropped; both counters stay.
            override fun redact(value: WtCameraSenderStats): WtCameraSenderStats =
                value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
