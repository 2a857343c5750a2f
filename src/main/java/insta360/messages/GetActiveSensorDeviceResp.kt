/*
 * Defines a proto3 response that carries a SensorDevice enum and three offset strings under tags 1
 * to 4. The companion ADAPTER writes a field only when it differs from its default
 * (SENSOR_DEVICE_UNKNOWN or the empty string). Decoding restores every missing field from those
 * defaults. newBuilder, Builder.build and copy move all four values and the unknown-field bytes
 * between the message and its mutable forms. The sizing, forward encode, reverse encode and decode
 * paths each handle the same four tags, so adding a field means changing all of them together.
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
 * The device field has no jsonName, unlike the three string fields, while the other three map to
 * camelCase JSON names.
 */
class GetActiveSensorDeviceResp(
    @field:WireField(
        tag = 1,
        adapter = "insta360.messages.SensorDevice#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    var device: SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "mediaOffset",
        schemaIndex = 1
    )
    @JvmField
    var media_offset: String = "",
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "mediaOffsetV3",
        schemaIndex = 2
    )
    @JvmField
    var media_offset_v3: String = "",
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "mediaOffsetV6",
        schemaIndex = 3
    )
    @JvmField
    var media_offset_v6: String = "",
    unknownFields: ByteString = ByteString.EMPTY
) : Message<GetActiveSensorDeviceResp, GetActiveSensorDeviceResp.Builder>(ADAPTER, unknownFields) {
    /**
     * The device value goes into the Builder field named taskDevice, and build() reads it back
     * from that same field into device.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.taskDevice = this.device
        it.mediaOffset = this.media_offset
        it.mediaOffsetV3 = this.media_offset_v3
        it.mediaOffsetV6 = this.media_offset_v6
        it.addUnknownFields(this.unknownFields)
    }

    /**
     * Every argument defaults to the current value, so copy(mediaOffsetV3 = "x") replaces only
     * that one string.
     */
    fun copy(
        device: SensorDevice = this.device,
        mediaOffset: String = this.media_offset,
        mediaOffsetV3: String = this.media_offset_v3,
        mediaOffsetV6: String = this.media_offset_v6,
        unknownFields: ByteString = this.unknownFields
    ): GetActiveSensorDeviceResp =
        GetActiveSensorDeviceResp(device, mediaOffset, mediaOffsetV3, mediaOffsetV6, unknownFields)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GetActiveSensorDeviceResp) return false
        // Unknown bytes take part in equality, and every one of the four declared fields must also
        // match.
        if (this.unknownFields != other.unknownFields) return false
        if (this.device != other.device) return false
        if (this.media_offset != other.media_offset) return false
        if (this.media_offset_v3 != other.media_offset_v3) return false
        return this.media_offset_v6 == other.media_offset_v6
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            // The hash folds in the same five parts that equals compares, in order, multiplying by
            // 37 at each step. Int overflow wraps silently.
            result = unknownFields.hashCode()
            result = result * 37 + this.device.hashCode()
            result = result * 37 + this.media_offset.hashCode()
            result = result * 37 + this.media_offset_v3.hashCode()
            result = result * 37 + this.media_offset_v6.hashCode()
            this.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = ArrayList<String>()
        // The three strings pass through sanitize before being joined into the text, the enum is
        // printed through its own toString, and unknown bytes are not shown.
        result.add("device=${this.device}")
        result.add("media_offset=${sanitize(this.media_offset)}")
        result.add("media_offset_v3=${sanitize(this.media_offset_v3)}")
        result.add("media_offset_v6=${sanitize(this.media_offset_v6)}")
        return result.joinToString(prefix = "GetActiveSensorDeviceResp{", separator = ", ", postfix = "}")
    }

    /**
     * The Builder's defaults match the constructor's, so an untouched Builder builds a message
     * that encodes to zero bytes.
     */
    class Builder : Message.Builder<GetActiveSensorDeviceResp, Builder>() {
        @JvmField
        var taskDevice: SensorDevice = SensorDevice.SENSOR_DEVICE_UNKNOWN

        @JvmField
        var mediaOffset: String = ""

        @JvmField
        var mediaOffsetV3: String = ""

        @JvmField
        var mediaOffsetV6: String = ""

        override fun build(): GetActiveSensorDeviceResp = GetActiveSensorDeviceResp(
            device = this.taskDevice,
            media_offset = this.mediaOffset,
            media_offset_v3 = this.mediaOffsetV3,
            media_offset_v6 = this.mediaOffsetV6,
            unknownFields = this.buildUnknownFields()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0

        @JvmField
        var ADAPTER: ProtoAdapter<GetActiveSensorDeviceResp> = object :
            ProtoAdapter<GetActiveSensorDeviceResp>(
                FieldEncoding.LENGTH_DELIMITED,
                GetActiveSensorDeviceResp::class,
                "type.googleapis.com/insta360.messages.GetActiveSensorDeviceResp",
                Syntax.PROTO_3,
                null,
                "commands/active_sensor_device.proto"
            ) {
            // Only the unknown bytes are cleared, so the device and the offset strings stay as
            // they were.
            override fun redact(value: GetActiveSensorDeviceResp): GetActiveSensorDeviceResp = value.copy(
                unknownFields = ByteString.EMPTY
            )

            // ReverseProtoWriter places later writes in front of earlier ones, so the fields go in
            // from tag 4 down to tag 1 after the unknown bytes. The output then matches the
            // forward encode byte for byte.
            override fun encode(writer: ReverseProtoWriter, value: GetActiveSensorDeviceResp) {
                writer.writeBytes(value.unknownFields)
                if (value.media_offset_v6 != "") {
                    STRING.encodeWithTag(writer, 4, value.media_offset_v6)
                }
                if (value.media_offset_v3 != "") {
                    STRING.encodeWithTag(writer, 3, value.media_offset_v3)
                }
                if (value.media_offset != "") {
                    STRING.encodeWithTag(writer, 2, value.media_offset)
                }
                // SENSOR_DEVICE_UNKNOWN is the implicit default and is never written, and decode
                // turns its absence back into that same value.
                if (value.device != SensorDevice.SENSOR_DEVICE_UNKNOWN) {
                    SensorDevice.ADAPTER.encodeWithTag(writer, 1, value.device)
                }
            }

            // The forward writer emits tags 1 to 4 in order and appends the retained unknown bytes
            // last.
            override fun encode(writer: ProtoWriter, value: GetActiveSensorDeviceResp) {
                if (value.device != SensorDevice.SENSOR_DEVICE_UNKNOWN) {
                    SensorDevice.ADAPTER.encodeWithTag(writer, 1, value.device)
                }
                if (value.media_offset != "") {
                    STRING.encodeWithTag(writer, 2, value.media_offset)
                }
                if (value.media_offset_v3 != "") {
                    STRING.encodeWithTag(writer, 3, value.media_offset_v3)
                }
                if (value.media_offset_v6 != "") {
                    STRING.encodeWithTag(writer, 4, value.media_offset_v6)
                }
                writer.writeBytes(value.unknownFields)
            }

            // Each term uses the same skip test as encode, so this total equals the number of
            // bytes written. For example, media_offset "ab" alone adds 1 key byte, 1 length byte
            // and 2 data bytes, making 4.
            override fun encodedSize(value: GetActiveSensorDeviceResp): Int {
                var result = value.unknownFields.size
                if (value.device != SensorDevice.SENSOR_DEVICE_UNKNOWN) {
                    result += SensorDevice.ADAPTER.encodedSizeWithTag(1, value.device)
                }
                if (value.media_offset != "") {
                    result += STRING.encodedSizeWithTag(2, value.media_offset)
                }
                if (value.media_offset_v3 != "") {
                    result += STRING.encodedSizeWithTag(3, value.media_offset_v3)
                }
                if (value.media_offset_v6 != "") {
                    result += STRING.encodedSizeWithTag(4, value.media_offset_v6)
                }
                return result
            }

            // Every local starts at its field's default, so a tag missing from the input leaves
            // that default in the built message. A tag that repeats keeps its last value.
            override fun decode(reader: ProtoReader): GetActiveSensorDeviceResp {
                var device = SensorDevice.SENSOR_DEVICE_UNKNOWN
                var mediaOffset = ""
                var mediaOffsetV3 = ""
                var mediaOffsetV6 = ""
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // An enum number with no matching SensorDevice constant leaves device
                        // unchanged. The number is instead kept as a varint unknown field on tag
                        // 1, so encoding the result writes it back.
                        1 -> try {
                            device = SensorDevice.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> mediaOffset = STRING.decode(reader)
                        3 -> mediaOffsetV3 = STRING.decode(reader)
                        4 -> mediaOffsetV6 = STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The unknown bytes returned here collect the skipped tags and any unmatched enum
                // numbers saved by the catch.
                return GetActiveSensorDeviceResp(
                    device = device,
                    media_offset = mediaOffset,
                    media_offset_v3 = mediaOffsetV3,
                    media_offset_v6 = mediaOffsetV6,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }
        }
    }
}
