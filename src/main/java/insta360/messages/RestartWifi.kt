/*
 * Holds the proto3 message RestartWifi, which has one uint32 field, restart_channel, at tag 1,
 * plus unknown fields kept as raw bytes. The Kotlin Int holds the uint32 bits, so wire values
 * above 2147483647 show up as negative Ints. ADAPTER writes nothing for restart_channel when it is
 * 0, as proto3 implicit presence allows, so 0 and an absent field decode the same. Builder and
 * newBuilder copy the value and the unknown bytes between the immutable message and its mutable
 * form.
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

class RestartWifi(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "restartChannel",
        schemaIndex = 0
    )
    @JvmField
    val restart_channel: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<RestartWifi, RestartWifi.Builder>(ADAPTER, unknownFields) {

    fun copy(
        restart_channel: Int = this.restart_channel,
        unknownFields: ByteString = this.unknownFields
    ): RestartWifi = RestartWifi(restart_channel, unknownFields)

    /**
     * Unknown fields take part in equality, so messages with equal restart_channel can still
     * differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is RestartWifi) return false
        if (unknownFields != other.unknownFields) return false
        if (restart_channel != other.restart_channel) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + restart_channel.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """restart_channel=$restart_channel"""
        return result.joinToString(prefix = "RestartWifi{", separator = ", ", postfix = "}")
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.restart_channel = restart_channel
        builder.addUnknownFields(unknownFields)
        return builder
    }

    class Builder : Message.Builder<RestartWifi, Builder>() {
        @JvmField
        var restart_channel: Int = 0

        /**
         * buildUnknownFields turns whatever was added through addUnknownFields, such as by
         * newBuilder, into the new message's unknown bytes.
         */
        override fun build(): RestartWifi = RestartWifi(
            restart_channel = restart_channel,
            unknownFields = buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<RestartWifi> = object : ProtoAdapter<RestartWifi>(
            FieldEncoding.LENGTH_DELIMITED, 
            RestartWifi::class, 
            "type.googleapis.com/insta360.messages.RestartWifi", 
            Syntax.PROTO_3, 
            null, 
            "wifi_restart.proto"
        ) {
            override fun encodedSize(value: RestartWifi): Int {
                var size = value.unknownFields.size
                // Example: restart_channel = 5 adds 2 bytes, key 0x08 (tag 1, varint) and value
                // 0x05. A value of 300 needs a two-byte varint, so it adds 3 bytes.
                if (value.restart_channel != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.restart_channel)
                return size
            }

            override fun encode(writer: ProtoWriter, value: RestartWifi) {
                writer.writeBytes(value.unknownFields)
                if (value.restart_channel != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.restart_channel)
            }

            override fun encode(writer: ReverseProtoWriter, value: RestartWifi) {
                // Field first, unknown bytes last: the reverse writer prepends, giving the same
                // output order as the forward encode.
                if (value.restart_channel != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.restart_channel)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): RestartWifi {
                var restart_channel = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // A repeated tag 1 overwrites the earlier value, so the last occurrence
                        // wins.
                        1 -> restart_channel = ProtoAdapter.UINT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return RestartWifi(restart_channel = restart_channel, unknownFields = unknownFields)
            }

            // Only unknown fields are removed, and restart_channel stays.
            override fun redact(value: RestartWifi): RestartWifi = value.copy(unknownFields = ByteString.EMPTY)
        }
        private const val serialVersionUID: Long = 0L
    }
}
