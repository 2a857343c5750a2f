/*
 * Protobuf response message for closing tracking that declares no fields, so any data it holds
 * lives in unknownFields. ADAPTER reads every incoming tag into that ByteString and writes it back
 * out unchanged; equals, hashCode, copy and the Builder all carry the same bytes. Its encoded size
 * is the unknown byte count, and redact drops those bytes to leave a default instance.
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
 * 关闭跟踪response
 */
class CloseTrackingResp(
        unknownFields: ByteString = ByteString.EMPTY
) : Message<CloseTrackingResp, CloseTrackingResp.Builder>(ADAPTER, unknownFields) {

    /**
     * Passing the stored unknown fields into the builder keeps them through a rebuild.
     */
    override fun newBuilder(): Builder = Builder().also { it.addUnknownFields(unknownFields = unknownFields) }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CloseTrackingResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String = "CloseTrackingResp{}"

    /**
     * Calling copy() with no argument gives an equal message holding the same unknown bytes.
     */
    fun copy(unknownFields: ByteString = this.unknownFields): CloseTrackingResp = CloseTrackingResp(unknownFields)

    class Builder : Message.Builder<CloseTrackingResp, Builder>() {
        // A fresh Builder with nothing added builds a message with empty unknown fields, equal to
        // CloseTrackingResp().
        override fun build(): CloseTrackingResp = CloseTrackingResp(buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID = 0L

        /**
         * LENGTH_DELIMITED is used because a message nested in another is written with a length
         * prefix.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<CloseTrackingResp> = object : ProtoAdapter<CloseTrackingResp>(
                FieldEncoding.LENGTH_DELIMITED,
                CloseTrackingResp::class,
                "type.googleapis.com/insta360.messages.CloseTrackingResp",
                Syntax.PROTO_3,
                null,
                "commands/close_tracking.proto"
        ) {
            override fun encode(writer: ReverseProtoWriter, value: CloseTrackingResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): CloseTrackingResp {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // The end of this message's input stops the loop; the unknown fields gathered
                    // so far become the result.
                    if (tag == -1) break
                    reader.readUnknownField(tag)
                }
                return CloseTrackingResp(unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: CloseTrackingResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: CloseTrackingResp): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun redact(value: CloseTrackingResp): CloseTrackingResp = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }
    }
}
