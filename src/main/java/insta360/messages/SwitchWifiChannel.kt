/*
 * Holds a protobuf message with two unsigned 32-bit fields, need_scan (tag 1) and channel (tag 2),
 * and keeps any other tags as raw unknown fields. The companion ADAPTER turns it to and from wire
 * bytes and skips each field that is zero, as proto3 allows, so a default message encodes to its
 * unknown fields alone. Builder collects values for build(), newBuilder() goes the other way, and
 * copy() makes changed instances; equality, hashing and redaction all work on the same three
 * values.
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

/**
 * UINT32 values sit in a signed Int, so a number above 2147483647 reads as negative here yet is
 * written as the same unsigned varint.
 */
class SwitchWifiChannel(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "needScan",
        schemaIndex = 0
    )
    @JvmField
    val need_scan: Int = 0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val channel: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SwitchWifiChannel, SwitchWifiChannel.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.needScan = need_scan
        builder.channel = channel
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SwitchWifiChannel) return false
        // Unknown fields count toward equality, so two messages with equal need_scan and channel
        // still differ if one carries extra tags.
        if (unknownFields != other.unknownFields) return false
        if (need_scan != other.need_scan) return false
        return channel == other.channel
    }

    override fun hashCode(): Int {
        // The inherited cache starts at zero, so the sum is computed on the first call and reused;
        // a sum that lands on zero is recomputed every time. With need_scan 1 and channel 6 it is
        // (u*37 + 1)*37 + 6 = u*1369 + 43, where u is the unknown-fields hash.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + need_scan.hashCode()
            result = result * 37 + channel.hashCode()
            hashCode = result
        }
        return result
    }


    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """need_scan=$need_scan"""
        result += """channel=$channel"""
        return result.joinToString(prefix = "SwitchWifiChannel{", separator = ", ", postfix = "}")
    }

    fun copy(
        need_scan: Int = this.need_scan,
        channel: Int = this.channel,
        unknownFields: ByteString = this.unknownFields
    ): SwitchWifiChannel = SwitchWifiChannel(need_scan, channel, unknownFields)

    class Builder : Message.Builder<SwitchWifiChannel, Builder>() {
        @JvmField
        var needScan: Int = 0

        @JvmField
        var channel: Int = 0

        override fun build(): SwitchWifiChannel = SwitchWifiChannel(
            need_scan = needScan,
            channel = channel,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<SwitchWifiChannel> = object : ProtoAdapter<SwitchWifiChannel>(
            FieldEncoding.LENGTH_DELIMITED,
            SwitchWifiChannel::class,
            "type.googleapis.com/insta360.messages.SwitchWifiChannel",
            Syntax.PROTO_3,
            null,
            "commands/switch_wifi_channel.proto"
        ) {
            override fun encodedSize(`value`: SwitchWifiChannel): Int {
                var size = value.unknownFields.size
                // Each set field costs one tag byte plus its varint, so need_scan 1 and channel 6
                // add 2 + 2 = 4 bytes to the unknown-field length.
                if (value.need_scan != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.need_scan)
                if (value.channel != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.channel)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: SwitchWifiChannel) {
                if (value.need_scan != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.need_scan)
                if (value.channel != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.channel)
                // Unknown fields go after the known ones, so tags read in earlier are sent back
                // out.
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, `value`: SwitchWifiChannel) {
                // Writing unknown fields first here puts them last in the output, which matches
                // the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.channel != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.channel)
                if (value.need_scan != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.need_scan)
            }

            override fun decode(reader: ProtoReader): SwitchWifiChannel {
                var need_scan = 0
                var channel = 0
                val token = reader.beginMessage()
                while (true) {
                    // A repeated tag overwrites the earlier value, so the last one wins; -1 ends
                    // the message and any other tag is kept for unknownFields.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> need_scan = ProtoAdapter.UINT32.decode(reader)
                        2 -> channel = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SwitchWifiChannel(
                    need_scan = need_scan,
                    channel = channel,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only the unknown fields are dropped; need_scan and channel stay as they are.
            override fun redact(`value`: SwitchWifiChannel): SwitchWifiChannel = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
