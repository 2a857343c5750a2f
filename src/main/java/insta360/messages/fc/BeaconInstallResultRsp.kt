/*
 * Holds a proto3 response with two int32 fields, a status code under tag 1 and a progress value
 * under tag 2, and converts it to and from the protobuf wire format with the Wire library. The
 * companion ADAPTER does all sizing, writing and reading. Each of those steps treats a zero field
 * as absent, so a message with both fields zero and no unknown fields encodes to zero bytes.
 * Builder, copy and newBuilder move both fields and the raw unknownFields between instances, so
 * tags this class does not model survive a decode and a re-encode unchanged.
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
 * 安装结果response
 */
class BeaconInstallResultRsp(@WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#INT32", jsonName = "statusCode", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0) @JvmField val status_code: Int = 0, @WireField(tag = 2, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1) @JvmField val progress: Int = 0, unknownFields: ByteString = ByteString.EMPTY) : Message<BeaconInstallResultRsp, BeaconInstallResultRsp.Builder>(ADAPTER, unknownFields) {

    /**
     * Copies unknownFields into the builder so that a message rebuilt with build() still
     * re-encodes tags this class does not model.
     */
    override fun newBuilder(): BeaconInstallResultRsp.Builder {
        val builder = BeaconInstallResultRsp.Builder()
        builder.status_code = status_code
        builder.progress = progress
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is BeaconInstallResultRsp) return false
        // Equality needs both fields and the raw unknown-field bytes to match, so two responses
        // with the same values but different unknown tags compare unequal.
        return !(unknownFields != other.unknownFields || status_code != other.status_code || progress != other.progress)
    }

    override fun hashCode(): Int {
        // The hash is cached in the base class once computed
        var result = super.hashCode
        // Zero also means "not yet computed", so a message whose hash truly works out to zero is
        // recomputed on every call, with the same result.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + status_code.hashCode()
            result = result * 37 + progress.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = ArrayList<String>()
        result.add("status_code=$status_code")
        result.add("progress=$progress")
        return result.joinToString(prefix = "BeaconInstallResultRsp{", separator = ", ", postfix = "}")
    }

    fun copy(status_code: Int = this.status_code, progress: Int = this.progress, unknownFields: ByteString = this.unknownFields): BeaconInstallResultRsp = BeaconInstallResultRsp(status_code, progress, unknownFields)

    class Builder : Message.Builder<BeaconInstallResultRsp, BeaconInstallResultRsp.Builder>() {

        @JvmField
        var status_code: Int = 0

        @JvmField
        var progress: Int = 0

        override fun build(): BeaconInstallResultRsp {
            return BeaconInstallResultRsp(status_code, progress, buildUnknownFields())
        }
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<BeaconInstallResultRsp> = object : ProtoAdapter<BeaconInstallResultRsp>(
                FieldEncoding.LENGTH_DELIMITED,
                BeaconInstallResultRsp::class,
                "type.googleapis.com/insta360.messages.fc.BeaconInstallResultRsp",
                Syntax.PROTO_3,
                null,
                "ota.proto"
                        ) {
            override fun encodedSize(value: BeaconInstallResultRsp): Int {
                var size = value.unknownFields.size
                // Fields at their default add no bytes. A status_code of 1 adds two bytes: one tag
                // byte and one varint byte. A negative value takes eleven bytes: the tag byte plus
                // a ten-byte varint.
                if (value.status_code != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status_code)
                if (value.progress != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.progress)
                return size
            }

            // The reverse writer takes unknown fields first, then fields in descending tag order
            override fun encode(writer: ReverseProtoWriter, value: BeaconInstallResultRsp) {
                writer.writeBytes(value.unknownFields)
                if (value.progress != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.progress)
                if (value.status_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status_code)
            }

            override fun encode(writer: ProtoWriter, value: BeaconInstallResultRsp) {
                // Writes in ascending tag order, with unknown fields last, so the bytes match
                // those of the reverse overload. Both overloads must produce exactly the size that
                // encodedSize reports.
                if (value.status_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status_code)
                if (value.progress != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.progress)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): BeaconInstallResultRsp {
                var status_code = 0
                var progress = 0
                // The token from beginMessage must be handed to endMessageAndGetUnknownFields,
                // which returns the bytes of every tag passed to readUnknownField.
                val token = reader.beginMessage()
                loop@ while (true) {
                    var tag = reader.nextTag()
                    // nextTag returns -1 at the end of this message. A repeated tag overwrites the
                    // earlier value, so the last one read wins, and unlisted tags are kept as
                    // unknown rather than dropped.
                    when (tag) {
                        -1 -> break@loop
                        1 -> status_code = ProtoAdapter.INT32.decode(reader)
                        2 -> progress = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return BeaconInstallResultRsp(status_code, progress, reader.endMessageAndGetUnknownFields(token))
            }

            // Redaction clears only unknownFields and keeps status_code and progress as they are.
            override fun redact(value: BeaconInstallResultRsp): BeaconInstallResultRsp = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
