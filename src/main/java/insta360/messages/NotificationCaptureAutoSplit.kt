/*
 * Wraps an optional nested Video message under protobuf tag 1 and turns it into proto3 wire bytes
 * and back through the companion ADAPTER. Instances are immutable; to change one, use copy, or
 * call newBuilder, edit the Builder and call build. Decoding keeps bytes with unrecognized tags in
 * unknownFields, and both encoders write them out again, so they survive a decode and re-encode.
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
 *
 * 剪断录影时的 notification
 */
class NotificationCaptureAutoSplit(
        @JvmField
        @WireField(
                tag = 1,
                adapter = "insta360.messages.Video#ADAPTER",
                label = WireField.Label.OMIT_IDENTITY,
                schemaIndex = 0
        )
        val video: Video? = null,
        /**
         * 不解析的propbuf信息都存在这里
         */
        unknownFields: ByteString = ByteString.EMPTY
) : Message<NotificationCaptureAutoSplit, NotificationCaptureAutoSplit.Builder>(ADAPTER, unknownFields) {

     /**
      * Carries video and the kept unknown-field bytes into a fresh Builder, so building it
      * unchanged gives a message equal to this one.
      */
     override fun newBuilder(): Builder {
        val builder = Builder()
        builder.video = video
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Equal only when the unknown-field bytes and video both match; a null video equals only
     * another null video.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is NotificationCaptureAutoSplit) return false
        if (unknownFields != other.unknownFields) return false
        return video == other.video
    }

    /**
     * The inherited hashCode field caches the result, with 0 meaning not yet computed, so a hash
     * that really works out to 0 is recomputed on every call.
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

    override fun toString(): String {
        val result = mutableListOf<String>()
        video?.let { result += "video=$it" }
        return result.joinToString(prefix = "NotificationCaptureAutoSplit{", separator = ", ", postfix = "}")
    }

    fun copy(
            video: Video? = this.video,
            unknownFields: ByteString = this.unknownFields
    ): NotificationCaptureAutoSplit {
        return NotificationCaptureAutoSplit(video, unknownFields)
    }

    class Builder : Message.Builder<NotificationCaptureAutoSplit, Builder>() {
        @JvmField
        var video: Video? = null

        override fun build(): NotificationCaptureAutoSplit {
            return NotificationCaptureAutoSplit(video, buildUnknownFields())
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<NotificationCaptureAutoSplit> = object : ProtoAdapter<NotificationCaptureAutoSplit>(
                FieldEncoding.LENGTH_DELIMITED,
                NotificationCaptureAutoSplit::class,
                "type.googleapis.com/insta360.messages.NotificationCaptureAutoSplit",
                Syntax.PROTO_3,
                null,
                "notifications/capture_auto_split.proto"
        ) {
            // Must count exactly what encode writes: nothing for a null video, otherwise the tag
            // key, the length prefix and Video's own size, plus the raw unknown-field bytes.
            override fun encodedSize(value: NotificationCaptureAutoSplit): Int {
                var size = value.unknownFields.size
                if (value.video != null) size += Video.ADAPTER.encodedSizeWithTag(1, value.video)
                return size
            }

            override fun encode(writer: ProtoWriter, value: NotificationCaptureAutoSplit) {
                if (value.video != null) Video.ADAPTER.encodeWithTag(writer, 1, value.video)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so writing unknown fields first
            // and video last gives the same byte order as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: NotificationCaptureAutoSplit) {
                writer.writeBytes(value.unknownFields)
                if (value.video != null) Video.ADAPTER.encodeWithTag(writer, 1, value.video)
            }

            // Loops until nextTag returns -1 at the end of this message; if tag 1 appears twice,
            // the last Video read replaces the earlier one.
            override fun decode(reader: ProtoReader): NotificationCaptureAutoSplit {
                var video: Video? = null
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> video = Video.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return NotificationCaptureAutoSplit(video, unknownFields)
            }

            // Redacts the nested Video through its own adapter and drops the unknown fields, whose
            // contents cannot be checked.
            override fun redact(value: NotificationCaptureAutoSplit): NotificationCaptureAutoSplit {
                return value.copy(
                        video = value.video?.let { Video.ADAPTER.redact(it) },
                        unknownFields = ByteString.EMPTY
                )
            }
        }

        private const val serialVersionUID = 0L
    }
}
