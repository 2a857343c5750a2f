/*
 * Defines a proto3 message with no declared fields, so Wire encodes, decodes and compares it by
 * its unknown-field bytes alone. Decoding sends every tag into the unknown-field buffer. Any
 * content the sender includes therefore survives a decode and re-encode round trip unchanged, and
 * equality and hashing depend only on those bytes.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class SetSyncCaptureModeResp(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetSyncCaptureModeResp, SetSyncCaptureModeResp.Builder>(ADAPTER, unknownFields) {
    /**
     * The builder is seeded only with the unknown bytes, since there are no declared fields to
     * carry over.
     */
    override fun newBuilder() =
        Builder().apply {
            this.addUnknownFields(unknownFields)
        }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetSyncCaptureModeResp) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * The hash is not cached here; it is computed from the unknown bytes on every call.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    override fun toString() = "SetSyncCaptureModeResp{}"

    fun copy(unknownFields: ByteString = this.unknownFields): SetSyncCaptureModeResp =
        SetSyncCaptureModeResp(unknownFields)

    class Builder : Message.Builder<SetSyncCaptureModeResp, Builder>() {
        override fun build() =
            SetSyncCaptureModeResp(
                buildUnknownFields(),
            )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SetSyncCaptureModeResp> =
            object : com.squareup.wire.ProtoAdapter<SetSyncCaptureModeResp>(
                FieldEncoding.LENGTH_DELIMITED,
                SetSyncCaptureModeResp::class,
                "type.googleapis.com/insta360.messages.SetSyncCaptureModeResp",
                Syntax.PROTO_3,
                null,
                "commands/set_sync_capture_mode.proto",
            ) {
                // With no declared fields, the encoded size is exactly the length of the unknown
                // bytes, so a freshly constructed instance encodes to zero bytes.
                override fun encodedSize(value: SetSyncCaptureModeResp): Int {
                    var size = value.unknownFields.size
                    return size
                }

                override fun encode(
                    writer: ProtoWriter,
                    value: SetSyncCaptureModeResp,
                ) {
                    writer.writeBytes(value.unknownFields)
                }

                override fun encode(
                    writer: ReverseProtoWriter,
                    value: SetSyncCaptureModeResp,
                ) {
                    writer.writeBytes(value.unknownFields)
                }

                // nextTag returns -1 at the end of the message. Every other tag is buffered as
                // unknown and handed back by endMessageAndGetUnknownFields, using the token from
                // beginMessage.
                override fun decode(reader: ProtoReader): SetSyncCaptureModeResp {
                    val unknownFields =
                        reader.beginMessage()
                    while (true) {
                        when (val tag = reader.nextTag()) {
                            -1 -> break
                            else -> reader.readUnknownField(tag)
                        }
                    }
                    return SetSyncCaptureModeResp(
                        unknownFields = reader.endMessageAndGetUnknownFields(unknownFields),
                    )
                }

                // Redaction strips the unknown bytes, which leaves an instance equal to
                // SetSyncCaptureModeResp().
                override fun redact(value: SetSyncCaptureModeResp): SetSyncCaptureModeResp =
                    value.copy(
                        unknownFields = ByteString.EMPTY,
                    )
            }
    }
}
