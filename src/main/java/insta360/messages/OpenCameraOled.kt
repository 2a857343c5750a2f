/*
 * Models a protobuf message that declares no fields, with a Wire adapter that reads and writes it.
 * Fields that arrive on the wire are kept as raw bytes in unknownFields by decode, written back
 * verbatim by encode, and copied into a Builder by newBuilder. A decode, rebuild and encode round
 * trip therefore reproduces the input bytes. Equality and hashing rest on those bytes alone.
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

class OpenCameraOled(unknownFields: ByteString = ByteString.EMPTY) :
    Message<OpenCameraOled, OpenCameraOled.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * With no declared fields, the retained unknown-field bytes are the only thing compared;
     * hashCode uses the same bytes, so equal instances hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is OpenCameraOled) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    /**
     * Unknown bytes are not printed, so instances with different contents show the same text.
     */
    override fun toString(): String {
        return "OpenCameraOled{}"
    }

    fun copy(unknownFields: ByteString = this.unknownFields): OpenCameraOled {
        return OpenCameraOled(unknownFields)
    }

    class Builder : Message.Builder<OpenCameraOled, Builder>() {

        override fun build(): OpenCameraOled {
            return OpenCameraOled(buildUnknownFields());
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<OpenCameraOled> = object : ProtoAdapter<OpenCameraOled>(
            FieldEncoding.LENGTH_DELIMITED,
            OpenCameraOled::class,
            "type.googleapis.com/insta360.messages.OpenCameraOled",
            Syntax.PROTO_3,
            null,
            "commands/open_camera_oled.proto"
        ) {
            override fun decode(reader: ProtoReader): OpenCameraOled {
                // The token returned here must be passed to endMessageAndGetUnknownFields, which
                // closes the message and collects the bytes read by readUnknownField.
                val token = reader.beginMessage()
                while (true) {
                    val field = reader.nextTag()
                    if (field == -1) break
                    // The message declares no fields, so every tag is kept as an unknown field.
                    when (field) {
                        else -> {
                            reader.readUnknownField(field)
                        }
                    }
                }
                return OpenCameraOled(reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ReverseProtoWriter, value: OpenCameraOled) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: OpenCameraOled) {
                writer.writeBytes(value.unknownFields)
            }

            // Equals the number of bytes encode writes: an instance holding 4 unknown bytes
            // reports 4, and an empty one reports 0.
            override fun encodedSize(value: OpenCameraOled): Int {
                return value.unknownFields.size
            }

            override fun redact(value: OpenCameraOled): OpenCameraOled {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }

        private const val serialVersionUID: Long = 0L
    }
}
