/*
 * Represents a proto3 message with no declared fields. An instance carries only the unknown bytes
 * it was decoded with or built from, and the companion ADAPTER passes those bytes through
 * untouched. Equality, hashing, newBuilder, copy and build all work on that single ByteString,
 * while toString ignores it.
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

@Suppress("MemberVisibilityCanBePrivate")
class GetWifiScanInfoResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetWifiScanInfoResp, GetWifiScanInfoResp.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is GetWifiScanInfoResp) {
            return false
        }
        if (unknownFields != other.unknownFields) {
            return false
        }
        // With no declared fields, two messages are equal exactly when their unknown bytes match,
        // so two empty instances are equal.
        return true
    }

    override fun hashCode(): Int {
        // Unlike messages with fields, this is not cached in the base class field; it is just the
        // hash of the unknown bytes.
        return unknownFields.hashCode()
    }

    override fun toString(): String {
        return "GetWifiScanInfoResp{}"
    }

    fun copy(unknownFields: ByteString = this.unknownFields): GetWifiScanInfoResp =
        GetWifiScanInfoResp(unknownFields)

    class Builder : Message.Builder<GetWifiScanInfoResp, Builder>() {

        override fun build(): GetWifiScanInfoResp {
            return GetWifiScanInfoResp(
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<GetWifiScanInfoResp> = object : ProtoAdapter<GetWifiScanInfoResp>(
            FieldEncoding.LENGTH_DELIMITED,
            GetWifiScanInfoResp::class,
            "type.googleapis.com/insta360.messages.GetWifiScanInfoResp",
            Syntax.PROTO_3,
            null,
            "commands/get_wifi_scan_info.proto"
        ) {
            override fun encodedSize(value: GetWifiScanInfoResp): Int {
                // The encoded size is exactly the length of the stored unknown bytes, so an empty
                // message encodes to zero bytes.
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: GetWifiScanInfoResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: GetWifiScanInfoResp) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetWifiScanInfoResp {
                // Every tag falls through to readUnknownField, so whatever a sender puts here is
                // kept in unknownFields rather than rejected.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GetWifiScanInfoResp(
                    unknownFields = unknownFields
                )
            }

            // Clearing the unknown bytes leaves an empty message equal to GetWifiScanInfoResp().
            override fun redact(value: GetWifiScanInfoResp): GetWifiScanInfoResp = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
