/*
 * Models a protobuf message with no declared fields, described by the same proto source file as
 * OpenCameraOled, plus the Wire adapter that converts it to and from bytes. Its one piece of state
 * is unknownFields: decode fills it with the fields it meets, and encode and encodedSize replay
 * it. newBuilder hands those bytes to a Builder, whose build restores them. Two instances with no
 * unknown bytes are therefore equal and encode to nothing.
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

class OpenCameraOledResp(unknownFields: ByteString = ByteString.EMPTY) :
    Message<OpenCameraOledResp, OpenCameraOledResp.Builder>(ADAPTER, unknownFields) {

    /**
     * Copying the unknown bytes into the builder keeps them through a builder round trip; without
     * it, build would return an empty message.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is OpenCameraOledResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    override fun toString(): String {
        return "OpenCameraOledResp{}"
    }

    fun copy(unknownFields: ByteString = this.unknownFields): OpenCameraOledResp {
        return OpenCameraOledResp(unknownFields)
    }

    class Builder : Message.Builder<OpenCameraOledResp, Builder>() {

        override fun build(): OpenCameraOledResp {
            return OpenCameraOledResp(buildUnknownFields());
        }
    }

    companion object {
        /**
         * Made a static field for Java callers. The type URL and PROTO_3 syntax identify the
         * message, and LENGTH_DELIMITED makes it length-prefixed when nested in another message.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<OpenCameraOledResp> = object : ProtoAdapter<OpenCameraOledResp>(
            FieldEncoding.LENGTH_DELIMITED,
            OpenCameraOledResp::class,
            "type.googleapis.com/insta360.messages.OpenCameraOledResp",
            Syntax.PROTO_3,
            null,
            "commands/open_camera_oled.proto"
        ) {
            override fun decode(reader: ProtoReader): OpenCameraOledResp {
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
                return OpenCameraOledResp(reader.endMessageAndGetUnknownFields(token))
            }

            // Both encode overloads emit the stored bytes unchanged, so the output is identical
            // whichever writer is used.
            override fun encode(writer: ReverseProtoWriter, value: OpenCameraOledResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: OpenCameraOledResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: OpenCameraOledResp): Int {
                return value.unknownFields.size
            }

            // Redaction clears the retained bytes, giving an instance equal to
            // OpenCameraOledResp().
            override fun redact(value: OpenCameraOledResp): OpenCameraOledResp {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }

        private const val serialVersionUID: Long = 0L
    }
}
