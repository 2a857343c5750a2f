/*
 * Defines a proto3 message with a single unsigned status at tag 1, and converts it to and from
 * protobuf bytes with the Wire runtime. Reading and writing go through the companion ADAPTER. The
 * class itself holds the decoded status together with any unrecognised tags, which are written
 * back unchanged on encode. Builder and copy are the ways to produce a changed instance, since
 * status is read-only.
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
 * A status of 0 is left off the wire and an absent tag also decodes to 0. A uint32 above
 * 2147483647 reads back as a negative Int.
 */
class FcpCameraRawCaptureResp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField val status: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FcpCameraRawCaptureResp, FcpCameraRawCaptureResp.Builder>(ADAPTER, unknownFields) {

    /**
     * The new builder carries over the status and the unknown fields, so an unchanged build()
     * returns an equal message.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.status = this.status
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FcpCameraRawCaptureResp) return false
        if (unknownFields != other.unknownFields) return false
        return status == other.status
    }

    /**
     * The hash is computed once and stored in the base-class field. A computed value of 0 cannot
     * be told apart from "not yet computed", so it is recalculated on later calls.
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
        return result.joinToString(prefix = "FcpCameraRawCaptureResp{", separator = ", ", postfix = "}")
    }

    fun copy(status: Int = this.status, unknownFields: ByteString = this.unknownFields): FcpCameraRawCaptureResp =
        FcpCameraRawCaptureResp(status, unknownFields)

    class Builder : Message.Builder<FcpCameraRawCaptureResp, Builder>() {
        @JvmField var status: Int = 0

        override fun build(): FcpCameraRawCaptureResp = FcpCameraRawCaptureResp(
            status = status,
            unknownFields = buildUnknownFields(),
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField val ADAPTER: ProtoAdapter<FcpCameraRawCaptureResp> = object : ProtoAdapter<FcpCameraRawCaptureResp>(
            FieldEncoding.LENGTH_DELIMITED,
            FcpCameraRawCaptureResp::class,
            "type.googleapis.com/insta360.messages.fc.FcpCameraRawCaptureResp",
            Syntax.PROTO_3,
            null,
            "commands/fcp_camera.proto",
        ) {
            // The size is the unknown-field bytes plus, for a nonzero status, one tag byte and its
            // varint. For example, status 1 adds 2 bytes, while status 128 needs a two-byte varint
            // and adds 3.
            override fun encodedSize(value: FcpCameraRawCaptureResp): Int {
                var size = value.unknownFields.size
                if (value.status != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.status)
                return size
            }

            override fun encode(writer: ProtoWriter, value: FcpCameraRawCaptureResp) {
                if (value.status != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.status)
                writer.writeBytes(value.unknownFields)
            }

            // Bytes are laid down from the back of the buffer, so writing the unknown fields
            // before status puts them after it in the final output.
            override fun encode(writer: ReverseProtoWriter, value: FcpCameraRawCaptureResp) {
                writer.writeBytes(value.unknownFields)
                if (value.status != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.status)
            }

            // Loops until nextTag signals the end with -1. A repeated tag 1 keeps its last value,
            // and any other tag is saved as an unknown field for the returned message.
            override fun decode(reader: ProtoReader): FcpCameraRawCaptureResp {
                var status = 0
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    if (tag == 1) {
                        status = ProtoAdapter.UINT32.decode(reader).toInt()
                    } else reader.readUnknownField(tag)
                }
                return FcpCameraRawCaptureResp(status = status, unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            // Redaction strips only the unknown fields and leaves status as it is.
            override fun redact(value: FcpCameraRawCaptureResp): FcpCameraRawCaptureResp =
                value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
