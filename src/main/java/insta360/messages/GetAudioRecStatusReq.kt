/*
 * Defines a proto3 request message that carries one string, vid, together with the Wire adapter
 * that converts it to and from protobuf bytes. Both encode paths write vid under tag 1 only when
 * it is non-empty, followed by the raw unknown-field bytes. Decode rebuilds an instance and keeps
 * any unrecognised tags as unknown fields, so they survive a round trip. Builder and copy both go
 * through the constructor, and newBuilder carries the unknown fields across, so a rebuilt message
 * keeps them.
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

class GetAudioRecStatusReq(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField
    val vid: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetAudioRecStatusReq, GetAudioRecStatusReq.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.vid = vid
        // Carrying the unknown fields over means that build() on this builder writes out again the
        // tags this class does not model.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetAudioRecStatusReq) return false
        // Unknown fields count toward equality, so two messages with the same vid but different
        // unrecognised tags are not equal.
        if (unknownFields != other.unknownFields) return false
        if (vid != other.vid) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        // Zero marks the cached hash as not yet computed, so a hash that really comes out as zero
        // is recomputed on every call.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + vid.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """vid=${sanitize(vid)}"""
        return result.joinToString(prefix = "GetAudioRecStatusReq{", separator = ", ", postfix = "}")
    }

    fun copy(vid: String = this.vid, unknownFields: ByteString = this.unknownFields):
            GetAudioRecStatusReq = GetAudioRecStatusReq(vid, unknownFields)

    class Builder : Message.Builder<GetAudioRecStatusReq, Builder>() {
        @JvmField
        var vid: String = ""

        override fun build(): GetAudioRecStatusReq = GetAudioRecStatusReq(
            vid = vid,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GetAudioRecStatusReq> = object : ProtoAdapter<GetAudioRecStatusReq>(
            FieldEncoding.LENGTH_DELIMITED,
            GetAudioRecStatusReq::class,
            "type.googleapis.com/insta360.messages.GetAudioRecStatusReq",
            Syntax.PROTO_3,
            null,
            "audio_record.proto"
        ) {
            override fun encodedSize(`value`: GetAudioRecStatusReq): Int {
                var size = value.unknownFields.size
                // This must agree with encode: an empty vid is the proto3 default and takes no
                // bytes. For vid "ab" this adds one key byte, one length byte and two data bytes,
                // 4 in all.
                if (value.vid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.vid)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: GetAudioRecStatusReq) {
                if (value.vid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.vid)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so writing the unknown fields
            // first puts them after vid in the output, the same order as the forward encode.
            override fun encode(writer: ReverseProtoWriter, `value`: GetAudioRecStatusReq) {
                writer.writeBytes(value.unknownFields)
                if (value.vid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.vid)
            }

            override fun decode(reader: ProtoReader): GetAudioRecStatusReq {
                var vid: String = ""
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // A repeated tag 1 overwrites the earlier value, so the last occurrence
                        // wins.
                        1 -> vid = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GetAudioRecStatusReq(
                    vid = vid,
                    unknownFields = unknownFields
                )
            }

            // Redaction only strips the unknown fields and returns vid unchanged.
            override fun redact(`value`: GetAudioRecStatusReq): GetAudioRecStatusReq = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
