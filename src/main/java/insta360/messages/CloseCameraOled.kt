/*
 * Protobuf message for the request to close the camera OLED; it declares no fields, so every byte
 * it carries is kept as unknown fields. ADAPTER is its only codec: decode reads each tag as
 * unknown and collects it, the two encode methods write those bytes back unchanged, and equals,
 * hashCode, copy and the Builder all work on that same ByteString. A default instance therefore
 * encodes to zero bytes.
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
 * 关闭相机OLED
 */
class CloseCameraOled(
        unknownFields: ByteString = ByteString.EMPTY
) : Message<CloseCameraOled, CloseCameraOled.Builder>(ADAPTER, unknownFields) {

    /**
     * Seeds the builder with the current unknown fields, so build() returns an equal message.
     */
    override fun newBuilder(): Builder = Builder().also { it.addUnknownFields(unknownFields = unknownFields) }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CloseCameraOled) return false
        // Unknown fields are the only state, so two messages with the same bytes are equal.
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * Prints none of the unknown bytes, whatever the message holds.
     */
    override fun toString(): String = "CloseCameraOled{}"

    fun copy(unknownFields: ByteString = this.unknownFields): CloseCameraOled = CloseCameraOled(unknownFields)

    class Builder : Message.Builder<CloseCameraOled, Builder>() {
        override fun build(): CloseCameraOled = CloseCameraOled(buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<CloseCameraOled> = object : ProtoAdapter<CloseCameraOled>(
                FieldEncoding.LENGTH_DELIMITED,
                CloseCameraOled::class,
                "type.googleapis.com/insta360.messages.CloseCameraOled",
                Syntax.PROTO_3,
                null,
                "commands/close_camera_oled.proto"
        ) {
            override fun encode(writer: ReverseProtoWriter, value: CloseCameraOled) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): CloseCameraOled {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // nextTag returns -1 at the end of this message's bytes; with no known fields,
                    // every other tag takes the unknown path below.
                    if (tag == -1) break
                    reader.readUnknownField(tag)
                }
                return CloseCameraOled(unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: CloseCameraOled) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: CloseCameraOled): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun redact(value: CloseCameraOled): CloseCameraOled = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }
    }
}
