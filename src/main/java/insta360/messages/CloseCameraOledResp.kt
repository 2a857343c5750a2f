/*
 * Protobuf message for the reply to a close camera OLED request; it has no declared fields and
 * keeps whatever arrives as unknown fields. ADAPTER decodes by saving every tag it meets, encodes
 * by writing those saved bytes as they are, and sizes the output as their byte count. Equality,
 * hashing, copy and the Builder all pass the same ByteString along, so fields read by decode are
 * written out again by encode.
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
 * 关闭相机OLED response
 */
class CloseCameraOledResp(
        unknownFields: ByteString = ByteString.EMPTY
) : Message<CloseCameraOledResp, CloseCameraOledResp.Builder>(ADAPTER, unknownFields) {

    /**
     * addUnknownFields copies in the stored bytes; without it the built reply would drop them.
     */
    override fun newBuilder(): Builder = Builder().also { it.addUnknownFields(unknownFields = unknownFields) }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CloseCameraOledResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String = "CloseCameraOledResp{}"

    fun copy(unknownFields: ByteString = this.unknownFields): CloseCameraOledResp = CloseCameraOledResp(unknownFields)

    class Builder : Message.Builder<CloseCameraOledResp, Builder>() {
        override fun build(): CloseCameraOledResp = CloseCameraOledResp(buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<CloseCameraOledResp> = object : ProtoAdapter<CloseCameraOledResp>(
                FieldEncoding.LENGTH_DELIMITED,
                CloseCameraOledResp::class,
                "type.googleapis.com/insta360.messages.CloseCameraOledResp",
                Syntax.PROTO_3,
                null,
                "commands/close_camera_oled.proto"
        ) {
            override fun encode(writer: ReverseProtoWriter, value: CloseCameraOledResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): CloseCameraOledResp {
                // The token from beginMessage must be handed to endMessageAndGetUnknownFields, so
                // the reader can close this message and return what it buffered.
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    reader.readUnknownField(tag)
                }
                return CloseCameraOledResp(unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: CloseCameraOledResp) {
                writer.writeBytes(value.unknownFields)
            }

            // There are no fields to add, so the size is just the unknown bytes, 0 for a default
            // reply.
            override fun encodedSize(value: CloseCameraOledResp): Int {
                var size = value.unknownFields.size
                return size
            }

            // Redacting empties the unknown fields, which yields a message equal to a default
            // CloseCameraOledResp.
            override fun redact(value: CloseCameraOledResp): CloseCameraOledResp = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }
    }
}
