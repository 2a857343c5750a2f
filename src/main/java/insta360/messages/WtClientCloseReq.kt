/*
 * Carries a device_id string and a signed 64-bit send_timestamp_us as a proto3 message that
 * ADAPTER encodes and decodes. An empty device_id and a zero timestamp are the defaults: neither
 * is written, and both come back when their tag is missing. Unrecognized tags survive a decode and
 * re-encode inside unknownFields. newBuilder and Builder.build move values between the immutable
 * message and a mutable form without losing those bytes.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

class WtClientCloseReq(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", jsonName = "deviceId", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val device_id: String = "",
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#INT64", jsonName = "sendTimestampUs", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    val send_timestamp_us: Long = 0L,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<WtClientCloseReq, WtClientCloseReq.Builder>(ADAPTER, unknownFields) {

    fun copy(device_id: String = this.device_id, send_timestamp_us: Long = this.send_timestamp_us, unknownFields: ByteString = this.unknownFields): WtClientCloseReq =
        WtClientCloseReq(device_id, send_timestamp_us, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is WtClientCloseReq) return false
        // Strings compare by content, so a decoded copy equals the message it came from.
        if (unknownFields != other.unknownFields) return false
        if (this.device_id != other.device_id) return false
        if (this.send_timestamp_us != other.send_timestamp_us) return false
        return true
    }

    override fun hashCode(): Int {
        var result = this.hashCode
        if (result == 0) {
            result = this.unknownFields.hashCode()
            result = result * 37 + this.device_id.hashCode()
            // The Long hash folds the high and low 32 bits together, so timestamps differing only
            // in their upper bits still change the result.
            result = result * 37 + this.send_timestamp_us.hashCode()
            this.hashCode = result
        }
        return result
    }

    override fun newBuilder(): Builder = Builder().also {
        it.deviceId = this.device_id
        it.sendTimestampUs = this.send_timestamp_us
        // Passing the unknown bytes along means build on an unchanged builder yields a message
        // equal to this one.
        it.addUnknownFields(this.unknownFields)
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // The string goes through sanitize before it is joined, while the timestamp prints as a
        // plain number.
        result += "device_id=${sanitize(this.device_id)}"
        result += "send_timestamp_us=${this.send_timestamp_us}"
        return result.joinToString(", ", "WtClientCloseReq{", "}")
    }

    class Builder : Message.Builder<WtClientCloseReq, Builder>() {
        @JvmField
        var deviceId: String = ""
        @JvmField
        var sendTimestampUs: Long = 0L

        override fun build(): WtClientCloseReq = WtClientCloseReq(this.deviceId, this.sendTimestampUs, this.buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<WtClientCloseReq> = object : ProtoAdapter<WtClientCloseReq>(
            FieldEncoding.LENGTH_DELIMITED,
            WtClientCloseReq::class,
            "type.googleapis.com/insta360.messages.WtClientCloseReq",
            Syntax.PROTO_3,
            null,
            "commands/wt_stats.proto"
        ) {
            override fun encodedSize(req: WtClientCloseReq): Int {
                var size = req.unknownFields.size
                // A string costs one key byte, a varint length and its UTF-8 bytes: "cam-01" takes
                // 1 + 1 + 6 = 8 bytes. The length counts bytes, not characters, so non-ASCII text
                // grows.
                if (req.device_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, req.device_id)
                // INT64 uses a plain varint, so any negative timestamp takes 10 value bytes plus
                // the key, 11 in all.
                if (req.send_timestamp_us != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2, req.send_timestamp_us)
                return size
            }

            override fun encode(writer: ProtoWriter, value: WtClientCloseReq) {
                if (value.device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.device_id)
                if (value.send_timestamp_us != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.send_timestamp_us)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: WtClientCloseReq) {
                // Going first here puts the unknown bytes last in the finished output, matching
                // the order of the forward encoder.
                writer.writeBytes(value.unknownFields)
                if (value.send_timestamp_us != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.send_timestamp_us)
                // Written last in reverse, so device_id comes first in the finished output.
                if (value.device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.device_id)
            }

            override fun decode(reader: ProtoReader): WtClientCloseReq {
                var deviceId = ""
                var sendTimestampUs = 0L
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // STRING.decode reads a length prefix and then that many UTF-8 bytes.
                        1 -> deviceId = ProtoAdapter.STRING.decode(reader)
                        2 -> sendTimestampUs = ProtoAdapter.INT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Must pair with the token from beginMessage; it ends this message and returns the
                // unknown tags gathered in the loop.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return WtClientCloseReq(deviceId, sendTimestampUs, unknownFields)
            }

            // redact keeps the identifier and the timestamp, and clears only the unknown bytes.
            override fun redact(value: WtClientCloseReq): WtClientCloseReq =
                value.copy(unknownFields = ByteString.EMPTY)
        }

        /**
         * Fixed so Java serialization of the message keeps a stable class version.
         */
        private const val serialVersionUID: Long = 0L
    }
}
