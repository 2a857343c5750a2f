/*
 * Carries two proto3 int32 settings, interval and count, as an immutable message and converts them
 * to bytes and back through the companion ADAPTER. Builder holds mutable copies of the same two
 * fields: newBuilder fills it from an instance, and build returns a new message with the collected
 * unknown fields. Zero is the default for each field: a zero is never encoded, and an absent tag
 * decodes to zero, so an explicit 0 and a missing value cannot be told apart.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

@Suppress("MemberVisibilityCanBePrivate")
class GetWifiScanInfo(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val interval: Int = 0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val count: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetWifiScanInfo, GetWifiScanInfo.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.interval = interval
        builder.count = count
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is GetWifiScanInfo) {
            return false
        }
        // Unknown bytes are compared first, so differing unrecognised fields make messages with
        // equal interval and count unequal.
        if (unknownFields != other.unknownFields) {
            return false
        }
        if (interval != other.interval) {
            return false
        }
        return count == other.count
    }

    override fun hashCode(): Int {
        var result = hashCode
        // Computed once and stored in the base class field, where 0 marks a hash not yet computed.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + interval.hashCode()
            result = result * 37 + count.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "interval=${interval}"
        result += "count=${count}"
        return result.joinToString(prefix = "GetWifiScanInfo{", separator = ", ", postfix = "}")
    }

    fun copy(
        interval: Int = this.interval,
        count: Int = this.count,
        unknownFields: ByteString = this.unknownFields
    ): GetWifiScanInfo = GetWifiScanInfo(interval, count, unknownFields)

    class Builder : Message.Builder<GetWifiScanInfo, Builder>() {

        @JvmField
        var interval: Int = 0

        @JvmField
        var count: Int = 0

        override fun build(): GetWifiScanInfo {
            return GetWifiScanInfo(
                interval = interval,
                count = count,
                unknownFields = buildUnknownFields()
            )
        }
    }

    companion object {
        private const val serialVersionUID = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<GetWifiScanInfo> = object : ProtoAdapter<GetWifiScanInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            GetWifiScanInfo::class,
            "type.googleapis.com/insta360.messages.GetWifiScanInfo",
            Syntax.PROTO_3,
            null,
            "commands/get_wifi_scan_info.proto"
        ) {
            // Sizes follow protobuf varints. For example, interval = 5 adds one tag byte and one
            // value byte, 2 in all, while a negative int32 such as count = -1 is sign-extended to
            // a ten-byte varint and adds 11.
            override fun encodedSize(value: GetWifiScanInfo): Int {
                var size = value.unknownFields.size
                if (value.interval != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(
                    1,
                    value.interval
                )
                if (value.count != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.count)
                return size
            }

            override fun encode(writer: ReverseProtoWriter, value: GetWifiScanInfo) {
                writer.writeBytes(value.unknownFields)
                // Fields are written in reverse, count before interval and both after the unknown
                // bytes, because ReverseProtoWriter prepends. The final bytes read interval,
                // count, unknown, as in the forward encode.
                if (value.count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.count)
                if (value.interval != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.interval)
            }

            override fun encode(writer: ProtoWriter, value: GetWifiScanInfo) {
                if (value.interval != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.interval)
                if (value.count != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.count)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): GetWifiScanInfo {
                var interval = 0
                var count = 0
                // Each tag read overwrites its local, so a repeated tag 1 or 2 keeps its last
                // value; any other tag is copied into unknownFields.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> interval = ProtoAdapter.INT32.decode(reader)
                        2 -> count = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GetWifiScanInfo(
                    interval = interval,
                    count = count,
                    unknownFields = unknownFields
                )
            }

            // Clears only the unknown bytes; interval and count pass through unchanged.
            override fun redact(value: GetWifiScanInfo): GetWifiScanInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
