/*
 * Defines a proto3 message with one field, an unsigned status at tag 1, and converts it to and
 * from protobuf bytes using the Wire runtime. The companion ADAPTER does all sizing, encoding and
 * decoding, and the class, Builder and copy only carry values into and out of it. Tags the adapter
 * does not recognise are kept in unknownFields, so they survive a decode followed by a re-encode.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * A status of 0 is never written, and a missing tag 1 decodes as 0, so the two cases look the
 * same. A uint32 above 2147483647 is held in this signed Int as a negative number.
 */
class FcpCameraModeSwitchResp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField val status: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FcpCameraModeSwitchResp, FcpCameraModeSwitchResp.Builder>(ADAPTER, unknownFields) {

    /**
     * The builder starts with this status and these unknown fields, so calling build() with no
     * changes gives a message equal to this one.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.status = this.status
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FcpCameraModeSwitchResp) return false
        if (unknownFields != other.unknownFields) return false
        return status == other.status
    }

    /**
     * The hash is cached in the base-class field, which starts at 0. If the formula itself yields
     * 0, the hash is simply recomputed on every call. Unknown fields are included, as they are in
     * equals.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode() * 37 + status.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "status=$status"
        return result.joinToString(prefix = "FcpCameraModeSwitchResp{", separator = ", ", postfix = "}")
    }

    fun copy(status: Int = this.status, unknownFields: ByteString = this.unknownFields): FcpCameraModeSwitchResp =
        FcpCameraModeSwitchResp(status, unknownFields)

    class Builder : Message.Builder<FcpCameraModeSwitchResp, Builder>() {
        @JvmField var status: Int = 0

        override fun build(): FcpCameraModeSwitchResp = FcpCameraModeSwitchResp(
            status = status,
            unknownFields = buildUnknownFields(),
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField val ADAPTER: ProtoAdapter<FcpCameraModeSwitchResp> = object : ProtoAdapter<FcpCameraModeSwitchResp>(
            FieldEncoding.LENGTH_DELIMITED,
            FcpCameraModeSwitchResp::class,
            "type.googleapis.com/insta360.messages.fc.FcpCameraModeSwitchResp",
            Syntax.PROTO_3,
            null,
            "commands/fcp_camera.proto",
        ) {
            // For example, status 5 costs one tag byte plus one varint byte, 2 bytes in all.
            // Status 300 needs a two-byte varint, so 3 bytes. Status 0 adds nothing, leaving only
            // the unknown-field bytes.
            override fun encodedSize(value: FcpCameraModeSwitchResp): Int {
                var size = value.unknownFields.size
                if (value.status != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.status)
                return size
            }

            override fun encode(writer: ProtoWriter, value: FcpCameraModeSwitchResp) {
                if (value.status != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.status)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end. The unknown fields written first
            // therefore land after tag 1 in the output, the same order the forward encode
            // produces.
            override fun encode(writer: ReverseProtoWriter, value: FcpCameraModeSwitchResp) {
                writer.writeBytes(value.unknownFields)
                if (value.status != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.status)
            }

            // Reads tags until nextTag returns -1 at the end of the message. If tag 1 appears more
            // than once, the last value wins. Every other tag is buffered and handed back by
            // endMessageAndGetUnknownFields with the same token.
            override fun decode(reader: ProtoReader): FcpCameraModeSwitchResp {
                var status = 0
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    if (tag == 1) {
                        status = ProtoAdapter.UINT32.decode(reader).toInt()
                    } else reader.readUnknownField(tag)
                }
                return FcpCameraModeSwitchResp(status = status, unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            // Redaction drops only the unknown fields. Status is kept because its WireField
            // carries no redacted flag.
            override fun redact(value: FcpCameraModeSwitchResp): FcpCameraModeSwitchResp =
                value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
