/*
 * Protobuf request message to close the camera wifi, carrying no fields of its own. Its only data
 * is the unknownFields ByteString, filled by ADAPTER.decode from every tag in the input and
 * written back verbatim by both encode overloads. Builder, copy, equals and hashCode all read or
 * pass on that one value, and toString leaves it out.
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
 * 关闭相机wifi
 */
class CloseCameraWifi(
        unknownFields: ByteString = ByteString.EMPTY
) : Message<CloseCameraWifi, CloseCameraWifi.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder = Builder().also { it.addUnknownFields(unknownFields = unknownFields) }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CloseCameraWifi) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString(): String = "CloseCameraWifi{}"

    /**
     * Replaces only the unknown fields; the default argument keeps the current ones.
     */
    fun copy(unknownFields: ByteString = this.unknownFields): CloseCameraWifi = CloseCameraWifi(unknownFields)

    class Builder : Message.Builder<CloseCameraWifi, Builder>() {
        // buildUnknownFields gathers the bytes added to this builder, empty if none were.
        override fun build(): CloseCameraWifi = CloseCameraWifi(buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<CloseCameraWifi> = object : ProtoAdapter<CloseCameraWifi>(
                FieldEncoding.LENGTH_DELIMITED,
                CloseCameraWifi::class,
                "type.googleapis.com/insta360.messages.CloseCameraWifi",
                Syntax.PROTO_3,
                null,
                "commands/close_camera_wifi.proto"
        ) {
            // ReverseProtoWriter writes from the end backwards, but a single raw write gives the
            // same bytes as the forward encode below.
            override fun encode(writer: ReverseProtoWriter, value: CloseCameraWifi) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): CloseCameraWifi {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    // Keeps the field, whatever its tag or wire type, in the reader's
                    // unknown-field buffer instead of skipping it.
                    reader.readUnknownField(tag)
                }
                return CloseCameraWifi(unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: CloseCameraWifi) {
                writer.writeBytes(value.unknownFields)
            }

            // A message holding, say, 5 unknown bytes reports a size of 5.
            override fun encodedSize(value: CloseCameraWifi): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun redact(value: CloseCameraWifi): CloseCameraWifi = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }
    }
}
