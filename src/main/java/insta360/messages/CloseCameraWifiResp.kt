/*
 * Protobuf response message for closing the camera wifi; it declares no fields, so its content is
 * only the unknownFields ByteString. ADAPTER turns input into that ByteString by keeping every tag
 * it reads, and turns it back into output by writing it unchanged, with encodedSize equal to its
 * length. The Builder, copy and redact each return a new instance rather than altering the current
 * one.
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
 * 关闭相机wifi response
 */
class CloseCameraWifiResp(
        unknownFields: ByteString = ByteString.EMPTY
) : Message<CloseCameraWifiResp, CloseCameraWifiResp.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder = Builder().also { it.addUnknownFields(unknownFields = unknownFields) }

    /**
     * The same instance returns true first; otherwise only a CloseCameraWifiResp with equal
     * unknown bytes matches.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CloseCameraWifiResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Matches equals: the hash comes from the unknown fields alone.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * The braces stay empty because the message has no declared fields to list.
     */
    override fun toString(): String = "CloseCameraWifiResp{}"

    fun copy(unknownFields: ByteString = this.unknownFields): CloseCameraWifiResp = CloseCameraWifiResp(unknownFields)

    class Builder : Message.Builder<CloseCameraWifiResp, Builder>() {
        override fun build(): CloseCameraWifiResp = CloseCameraWifiResp(buildUnknownFields())
    }

    companion object {
        /**
         * Fixed serialization version for the class.
         */
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<CloseCameraWifiResp> = object : ProtoAdapter<CloseCameraWifiResp>(
                FieldEncoding.LENGTH_DELIMITED,
                CloseCameraWifiResp::class,
                "type.googleapis.com/insta360.messages.CloseCameraWifiResp",
                Syntax.PROTO_3,
                null,
                "commands/close_camera_wifi.proto"
        ) {
            // Both encode overloads write the same raw bytes, so either writer gives one result.
            override fun encode(writer: ReverseProtoWriter, value: CloseCameraWifiResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): CloseCameraWifiResp {
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    reader.readUnknownField(tag)
                }
                return CloseCameraWifiResp(unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            override fun encode(writer: ProtoWriter, value: CloseCameraWifiResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encodedSize(value: CloseCameraWifiResp): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun redact(value: CloseCameraWifiResp): CloseCameraWifiResp = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }
    }
}
