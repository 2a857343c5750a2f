/*
 * Holds a proto3 message wrapping one optional nested TemplateThumbnailInfo message, together with
 * unrecognised field bytes, and the Wire adapter for it. A null thumbnailinfo means the field is
 * absent: it is skipped when sizing and encoding, left out of toString and hashed as 0. Size,
 * encode and decode hand the nested payload to TemplateThumbnailInfo.ADAPTER under tag 1.
 * Redaction recurses into the nested message through that same adapter.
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

class AITemplateThumbnailInfoPush(
        @field:WireField(
                tag = 1,
                adapter = "insta360.messages.TemplateThumbnailInfo#ADAPTER",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 0
        )
        @JvmField
        val thumbnailinfo: TemplateThumbnailInfo? = null,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<AITemplateThumbnailInfoPush, AITemplateThumbnailInfoPush.Builder>(ADAPTER,
    unknownFields) {

    /**
     * Carries the nested message and the unknown bytes into a fresh Builder, so build() returns an
     * equal message.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.thumbnailinfo = thumbnailinfo
        it.addUnknownFields(unknownFields)
    }

    /**
     * Passing null clears the nested message; the unknown bytes default to the current ones.
     */
    fun copy(thumbnailinfo: TemplateThumbnailInfo? = this.thumbnailinfo, unknownFields: ByteString =
            this.unknownFields): AITemplateThumbnailInfoPush = AITemplateThumbnailInfoPush(
        thumbnailinfo, unknownFields
    )

    /**
     * The nested messages are compared with their own equals, and unknown bytes also count.
     * Identical thumbnails with different unrecognised fields are therefore unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AITemplateThumbnailInfoPush) return false
        if (unknownFields != other.unknownFields) return false
        if (thumbnailinfo != other.thumbnailinfo) return false
        return true
    }

    /**
     * The hash is cached in the base class field, with 0 meaning not yet computed. A null
     * thumbnailinfo contributes 0 to the 37-based mix.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (thumbnailinfo?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    /**
     * With no thumbnail set, this prints AITemplateThumbnailInfoPush{}.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (thumbnailinfo != null) result += """thumbnailinfo=$thumbnailinfo"""
        return result.joinToString(prefix = "AITemplateThumbnailInfoPush{", separator = ", ",
                postfix = "}")
    }

    class Builder : Message.Builder<AITemplateThumbnailInfoPush, Builder>() {
        @JvmField
        var thumbnailinfo: TemplateThumbnailInfo? = null

        public override fun build(): AITemplateThumbnailInfoPush = AITemplateThumbnailInfoPush(
                thumbnailinfo, buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<AITemplateThumbnailInfoPush> = object :
                ProtoAdapter<AITemplateThumbnailInfoPush>(
                        FieldEncoding.LENGTH_DELIMITED,
                        AITemplateThumbnailInfoPush::class,
                        "type.googleapis.com/insta360.messages.AITemplateThumbnailInfoPush",
                        Syntax.PROTO_3,
                        null,
                        "ai_retouch.proto"
                ) {
            override fun encodedSize(value: AITemplateThumbnailInfoPush): Int {
                var size = value.unknownFields.size
                // The nested size, tag included, comes from the nested adapter and must match what
                // encode writes.
                if (value.thumbnailinfo != null) size += TemplateThumbnailInfo.ADAPTER.encodedSizeWithTag(1,
                        value.thumbnailinfo)
                return size
            }

            override fun encode(writer: ProtoWriter, value: AITemplateThumbnailInfoPush) {
                if (value.thumbnailinfo != null) TemplateThumbnailInfo.ADAPTER.encodeWithTag(writer,
                        1, value.thumbnailinfo)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer runs back to front, so the unknown bytes are written first in
            // order to end up after field 1.
            override fun encode(writer: ReverseProtoWriter, value: AITemplateThumbnailInfoPush) {
                writer.writeBytes(value.unknownFields)
                if (value.thumbnailinfo != null) TemplateThumbnailInfo.ADAPTER.encodeWithTag(writer,
                        1, value.thumbnailinfo)
            }

            override fun decode(reader: ProtoReader): AITemplateThumbnailInfoPush {
                var thumbnailinfo: TemplateThumbnailInfo? = null
                // Each occurrence of tag 1 replaces thumbnailinfo with a newly decoded message, so
                // the last one wins. Any other tag is collected into the returned unknown bytes.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> thumbnailinfo = TemplateThumbnailInfo.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return AITemplateThumbnailInfoPush(
                        thumbnailinfo = thumbnailinfo,
                        unknownFields = unknownFields
                )
            }

            // Redacts the nested message under its own adapter's rules, keeps null as null, and
            // drops this message's unknown bytes.
            override fun redact(value: AITemplateThumbnailInfoPush): AITemplateThumbnailInfoPush =
                    value.copy(
                            thumbnailinfo = value.thumbnailinfo?.let(TemplateThumbnailInfo.ADAPTER::redact),
                            unknownFields = ByteString.EMPTY
                    )
        }

        private const val serialVersionUID: Long = 0L
    }
}
