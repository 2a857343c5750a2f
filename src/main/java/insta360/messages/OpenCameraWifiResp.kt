/*
 * Models a protobuf message with no declared fields, sharing its proto source file with
 * OpenCameraWifi, and the Wire adapter that reads and writes it. The adapter's decode collects the
 * field bytes it reads into unknownFields. encode, encodedSize and redact then work from that
 * single ByteString, and newBuilder seeds a Builder with it so that build yields an equal
 * instance. An instance made with the default argument holds no bytes and encodes to zero bytes.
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

class OpenCameraWifiResp(unknownFields: ByteString = ByteString.EMPTY) :
    Message<OpenCameraWifiResp, OpenCameraWifiResp.Builder>(ADAPTER, unknownFields) {

    /**
     * The builder starts from the current unknown bytes, so calling build on it unchanged returns
     * an instance equal to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is OpenCameraWifiResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int {
        return unknownFields.hashCode()
    }

    override fun toString(): String {
        return "OpenCameraWifiResp{}"
    }

    /**
     * The only property that can be replaced is the unknown-field bytes; omitting the argument
     * yields an equal instance.
     */
    fun copy(unknownFields: ByteString = this.unknownFields): OpenCameraWifiResp {
        return OpenCameraWifiResp(unknownFields)
    }

    class Builder : Message.Builder<OpenCameraWifiResp, Builder>() {

        override fun build(): OpenCameraWifiResp {
            return OpenCameraWifiResp(buildUnknownFields());
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<OpenCameraWifiResp> = object : ProtoAdapter<OpenCameraWifiResp>(
            FieldEncoding.LENGTH_DELIMITED,
            OpenCameraWifiResp::class,
            "type.googleapis.com/insta360.messages.OpenCameraWifiResp",
            Syntax.PROTO_3,
            null,
            "commands/open_camera_wifi.proto"
        ) {
            override fun decode(reader: ProtoReader): OpenCameraWifiResp {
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
                // endMessageAndGetUnknownFields needs the token from beginMessage and returns the
                // bytes gathered by readUnknownField during the loop.
                return OpenCameraWifiResp(reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ReverseProtoWriter, value: OpenCameraWifiResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ProtoWriter, value: OpenCameraWifiResp) {
                writer.writeBytes(value.unknownFields)
            }

            // The size is exactly the stored byte count, for example 6 for six unknown bytes, in
            // line with what encode writes.
            override fun encodedSize(value: OpenCameraWifiResp): Int {
                return value.unknownFields.size
            }

            override fun redact(value: OpenCameraWifiResp): OpenCameraWifiResp {
                return value.copy(unknownFields = ByteString.EMPTY)
            }
        }

        private const val serialVersionUID: Long = 0L
    }
}
