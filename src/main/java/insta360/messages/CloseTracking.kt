/*
 * Protobuf request message to close tracking, with no declared fields. Decoding through ADAPTER
 * stores every field found as unknown bytes, and encoding writes those bytes back out. A default
 * message holds none and encodes to an empty body. The companion's ADAPTER is what the constructor
 * hands to the Message base class, so all serialization of CloseTracking goes through it.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * 关闭跟踪
 */
class CloseTracking(
        unknownFields: ByteString = ByteString.EMPTY
) : Message<CloseTracking, CloseTracking.Builder>(ADAPTER, unknownFields) {

    /**
     * Because the unknown fields are carried over, newBuilder().build() equals this message.
     */
    override fun newBuilder(): Builder = Builder().also { it.addUnknownFields(unknownFields = unknownFields) }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // Any other type, CloseTrackingResp included, is unequal even when it holds the same
        // bytes.
        if (other !is CloseTracking) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String = "CloseTracking{}"

    fun copy(unknownFields: ByteString = this.unknownFields): CloseTracking = CloseTracking(unknownFields)

    class Builder : Message.Builder<CloseTracking, Builder>() {
        override fun build(): CloseTracking = CloseTracking(buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<CloseTracking> = object : ProtoAdapter<CloseTracking>(
                FieldEncoding.LENGTH_DELIMITED,
                CloseTracking::class,
                "type.googleapis.com/insta360.messages.CloseTracking",
                Syntax.PROTO_3,
                null,
                "commands/close_tracking.proto"
        ) {
            // Unknown fields are already encoded tag-value pairs, so they are written as raw bytes
            // with no tag or length added.
            override fun encode(writer: ReverseProtoWriter, value: CloseTracking) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): CloseTracking {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    reader.readUnknownField(tag)
                }
                // Ending the message returns the buffered unknown fields, which are empty when the
                // input held no tags.
                return CloseTracking(unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: CloseTracking) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: CloseTracking): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun redact(value: CloseTracking): CloseTracking = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }
    }
}
