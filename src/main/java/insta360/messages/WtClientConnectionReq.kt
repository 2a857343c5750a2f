/*
 * Bundles an unsigned client_type with two strings, device_id and expected_fc_device_id, as an
 * immutable proto3 message read and written through ADAPTER. Every field has its proto3 identity
 * value as its default, and the encoder skips any field at that value. The decoder puts those
 * defaults back when a tag is absent. Unknown tags are kept raw and appended after the known
 * fields. Builder mirrors the three fields with the same defaults, so messages can be assembled
 * step by step and then frozen by build.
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

/**
 * With all three defaults and no unknown bytes, encodedSize is 0 and the encoded message is empty.
 */
class WtClientConnectionReq(
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#UINT32", jsonName = "clientType", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0, tag = 1)
    @JvmField
    val client_type: Int = 0,
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", jsonName = "deviceId", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 1, tag = 2)
    @JvmField
    val device_id: String = "",
    @field:WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", jsonName = "expectedFcDeviceId", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 2, tag = 3)
    @JvmField
    val expected_fc_device_id: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<WtClientConnectionReq, WtClientConnectionReq.Builder>(ADAPTER, unknownFields) {

    fun copy(client_type: Int = this.client_type, device_id: String = this.device_id, expected_fc_device_id: String = this.expected_fc_device_id, unknownFields: ByteString = this.unknownFields): WtClientConnectionReq =
        WtClientConnectionReq(client_type, device_id, expected_fc_device_id, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is WtClientConnectionReq) return false
        if (unknownFields != other.unknownFields) return false
        // Fields are checked in tag order after the unknown bytes; any single difference makes the
        // messages unequal.
        if (this.client_type != other.client_type) return false
        if (this.device_id != other.device_id) return false
        if (this.expected_fc_device_id != other.expected_fc_device_id) return false
        return true
    }

    override fun hashCode(): Int {
        var result = this.hashCode
        if (result == 0) {
            result = this.unknownFields.hashCode()
            result = result * 37 + this.client_type.hashCode()
            result = result * 37 + this.device_id.hashCode()
            // Each step multiplies by 37 before adding, so swapping the two string values usually
            // changes the hash.
            result = result * 37 + this.expected_fc_device_id.hashCode()
            this.hashCode = result
        }
        return result
    }

    /**
     * The builder starts from this message's values and unknown bytes, so calling build with no
     * changes gives an equal message.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.clientType = this.client_type
        it.deviceId = this.device_id
        it.expectedFcDeviceId = this.expected_fc_device_id
        it.addUnknownFields(this.unknownFields)
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "client_type=${this.client_type}"
        result += "device_id=${sanitize(this.device_id)}"
        result += "expected_fc_device_id=${sanitize(this.expected_fc_device_id)}"
        return result.joinToString(", ", "WtClientConnectionReq{", "}")
    }

    /**
     * Fields start at the same defaults as the constructor; any that are not set are left out on
     * the wire.
     */
    class Builder : Message.Builder<WtClientConnectionReq, Builder>() {
        @JvmField
        var clientType: Int = 0
        @JvmField
        var deviceId: String = ""
        @JvmField
        var expectedFcDeviceId: String = ""

        /**
         * buildUnknownFields gathers the bytes added through addUnknownFields, which is how a
         * round trip through newBuilder keeps them.
         */
        override fun build(): WtClientConnectionReq = WtClientConnectionReq(this.clientType, this.deviceId, this.expectedFcDeviceId, this.buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<WtClientConnectionReq> = object : ProtoAdapter<WtClientConnectionReq>(
            FieldEncoding.LENGTH_DELIMITED,
            WtClientConnectionReq::class,
            "type.googleapis.com/insta360.messages.WtClientConnectionReq",
            Syntax.PROTO_3,
            null,
            "commands/wt_stats.proto"
        ) {
            override fun encodedSize(req: WtClientConnectionReq): Int {
                var size = req.unknownFields.size
                // client_type 3 takes one key byte and one value byte, 2 bytes; values of 128 or
                // more need longer varints.
                if (req.client_type != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, req.client_type)
                if (req.device_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, req.device_id)
                // The second string costs a key byte, a length varint and its UTF-8 bytes, as
                // device_id does.
                if (req.expected_fc_device_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, req.expected_fc_device_id)
                return size
            }

            override fun encode(writer: ProtoWriter, value: WtClientConnectionReq) {
                // Fields go out in tag order 1, 2, 3 and then the unknown bytes; the skip tests
                // here must match encodedSize, or the length prefix would be wrong.
                if (value.client_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.client_type)
                if (value.device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.device_id)
                if (value.expected_fc_device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.expected_fc_device_id)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the fields from last to first.
            override fun encode(writer: ReverseProtoWriter, value: WtClientConnectionReq) {
                writer.writeBytes(value.unknownFields)
                // Reversed order: tag 3 is written first so it lands last in the finished output.
                if (value.expected_fc_device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.expected_fc_device_id)
                if (value.device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.device_id)
                // client_type is written last here and so leads the finished bytes.
                if (value.client_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.client_type)
            }

            override fun decode(reader: ProtoReader): WtClientConnectionReq {
                var clientType = 0
                var deviceId = ""
                var expectedFcDeviceId = ""
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    // -1 marks the end of this message; a repeated tag keeps its last value.
                    if (tag == -1) break
                    when (tag) {
                        1 -> clientType = ProtoAdapter.UINT32.decode(reader)
                        2 -> deviceId = ProtoAdapter.STRING.decode(reader)
                        // The field decodes as ordinary length-prefixed UTF-8, with no check
                        // against device_id.
                        3 -> expectedFcDeviceId = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Returns the bytes of every tag other than 1, 2 and 3, for the new message to
                // carry.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return WtClientConnectionReq(clientType, deviceId, expectedFcDeviceId, unknownFields)
            }

            // All three fields are kept; only the unknown bytes are cleared.
            override fun redact(value: WtClientConnectionReq): WtClientConnectionReq =
                value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
