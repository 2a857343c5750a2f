/*
 * Represents a protobuf message declaring no fields, along with its Wire adapter. Because nothing
 * is declared, decode stores incoming fields as raw bytes in unknownFields, and encode writes
 * those bytes back without interpreting them. newBuilder and Builder.build pass the same bytes
 * through, and equals, hashCode and redact act on them alone.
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

class OpenCameraWifi(unknownFields: ByteString = ByteString.EMPTY) :
    Message<OpenCameraWifi, OpenCameraWifi.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * The retained bytes are the whole of the state, so equality reduces to comparing them.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is OpenCameraWifi) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    override fun toString(): String {
        return "OpenCameraWifi{}"
    }

    fun copy(unknownFields: ByteString = this.unknownFields): OpenCameraWifi {
        return OpenCameraWifi(unknownFields)
    }

    class Builder : Message.Builder<OpenCameraWifi, Builder>() {

        override fun build(): OpenCameraWifi {
            return OpenCameraWifi(buildUnknownFields());
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<OpenCameraWifi> = object : ProtoAdapter<OpenCameraWifi>(
            FieldEncoding.LENGTH_DELIMITED,
            OpenCameraWifi::class,
            "type.googleapis.com/insta360.messages.OpenCameraWifi",
            Syntax.PROTO_3,
            null,
            "commands/open_camera_wifi.proto"
        ) {
            override fun decode(reader: ProtoReader): OpenCameraWifi {
                val token = reader.beginMessage()
                while (true) {
                    // nextTag yields -1 once the message's bytes are used up, which ends the loop;
                    // otherwise the field is consumed so the next tag can be read.
                    val field = reader.nextTag()
                    if (field == -1) break
                    // The message declares no fields, so every tag is kept as an unknown field.
                    when (field) {
                        else -> {
                            reader.readUnknownField(field)
                        }
                    }
                }
                return OpenCameraWifi(reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ReverseProtoWriter, value: OpenCameraWifi) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: OpenCameraWifi) {
                writer.writeBytes(value.unknownFields)
            }

            // Reports the raw byte count of the unknown fields, matching encode: for 5 stored
            // bytes this is 5.
            override fun encodedSize(value: OpenCameraWifi): Int {
                return value.unknownFields.size
            }

            // Returns a copy holding no bytes, so the redacted message encodes to zero bytes.
            override fun redact(value: OpenCameraWifi): OpenCameraWifi {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }

        /**
         * Version tag for Java serialization of the message.
         */
        private const val serialVersionUID: Long = 0L
    }
}
