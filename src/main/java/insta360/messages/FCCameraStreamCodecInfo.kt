/*
 * Holds one camera stream's codec settings as a proto3 message from camera_state_info.proto and
 * converts it to and from the protobuf wire format with the Wire library. The ADAPTER in the
 * companion object does the work. encodedSize and both encode methods skip every field still at
 * its default. decode rebuilds an instance tag by tag and keeps unrecognised tags and enum numbers
 * as unknown fields, and redact strips those unknown bytes. Builder and newBuilder move the five
 * fields across under camelCase names, while copy makes a new instance directly.
 */
package insta360.messages
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Each constructor parameter maps to one tag. OMIT_IDENTITY means a field equal to its default
 * (null, 0, the UNKNOWN enum constants or STREAM_SPEC_NORMAL) is left off the wire, so a decoded
 * message cannot tell an explicit default from an absent field. unknownFields carries the raw
 * bytes of tags this class does not model, so they survive a decode and re-encode.
 */
class FCCameraStreamCodecInfo(
    @field:com.squareup.wire.WireField(
        tag = 1,
        adapter = "insta360.messages.FCCameraResolutionInfo#ADAPTER",
        label = com.squareup.wire.WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    var resolution: insta360.messages.FCCameraResolutionInfo? = null,
    @field:com.squareup.wire.WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = com.squareup.wire.WireField.Label.OMIT_IDENTITY,
        jsonName = "frameRate",
        schemaIndex = 1
    )
    @JvmField
    var frame_rate: Int = 0,
    @field:com.squareup.wire.WireField(
        tag = 3,
        adapter = "insta360.messages.FCCameraFormatType#ADAPTER",
        label = com.squareup.wire.WireField.Label.OMIT_IDENTITY,
        jsonName = "formatType",
        schemaIndex = 2
    )
    @JvmField
    var format_type: insta360.messages.FCCameraFormatType = insta360.messages.FCCameraFormatType.FORMAT_TYPE_UNKNOWN,
    @field:com.squareup.wire.WireField(
        tag = 4,
        adapter = "insta360.messages.FCCameraCodecType#ADAPTER",
        label = com.squareup.wire.WireField.Label.OMIT_IDENTITY,
        jsonName = "codecType",
        schemaIndex = 3
    )
    @JvmField
    var codec_type: insta360.messages.FCCameraCodecType = insta360.messages.FCCameraCodecType.CODEC_TYPE_UNKNOWN,
    @field:com.squareup.wire.WireField(
        tag = 5,
        adapter = "insta360.messages.FCCameraStreamSpec#ADAPTER",
        label = com.squareup.wire.WireField.Label.OMIT_IDENTITY,
        jsonName = "streamSpec",
        schemaIndex = 4
    )
    @JvmField
    var stream_spec: insta360.messages.FCCameraStreamSpec = insta360.messages.FCCameraStreamSpec.STREAM_SPEC_NORMAL,
    unknownFields: ByteString = ByteString.EMPTY
) : com.squareup.wire.Message<FCCameraStreamCodecInfo, FCCameraStreamCodecInfo.Builder>(ADAPTER, unknownFields) {
    // Builder field names are camelCase versions of the snake_case properties, and the nested
    // resolution object is passed by reference rather than duplicated.
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.resolution = resolution
        builder.frameRate = frame_rate
        builder.formatType = format_type
        builder.codecType = codec_type
        builder.streamSpec = stream_spec
        builder.addUnknownFields(unknownFields)
        return builder
    }

    // Two instances are equal only when their unknown bytes also match, so messages decoded from
    // inputs that differ only in unrecognised tags compare unequal.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FCCameraStreamCodecInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (resolution != other.resolution) return false
        if (frame_rate != other.frame_rate) return false
        if (format_type != other.format_type) return false
        if (codec_type != other.codec_type) return false
        return stream_spec == other.stream_spec
    }

    override fun hashCode(): Int {
        // The fields are mutable, so the hash is recomputed on every call.
        var result = 0
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each step multiplies the running value by 37 before adding the next field, so the
            // order of fields matters to the result. A null resolution adds 0.
            result = result * 37 + (resolution?.hashCode() ?: 0)
            result = result * 37 + frame_rate.hashCode()
            result = result * 37 + format_type.hashCode()
            result = result * 37 + codec_type.hashCode()
            result = result * 37 + stream_spec.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // resolution is left out when null, but the other four fields are always printed even at
        // their defaults, for example FCCameraStreamCodecInfo{frame_rate=0,
        // format_type=FORMAT_TYPE_UNKNOWN, codec_type=CODEC_TYPE_UNKNOWN,
        // stream_spec=STREAM_SPEC_NORMAL}.
        if (resolution != null)
            result += """resolution=$resolution"""
        result += """frame_rate=$frame_rate"""
        result += """format_type=$format_type"""
        result += """codec_type=$codec_type"""
        result += """stream_spec=$stream_spec"""
        return result.joinToString(prefix = "FCCameraStreamCodecInfo{", separator = ", ", postfix = "}")
    }

    // Returns a new instance with any named argument replaced. Arguments left unnamed, including
    // unknownFields, come from this instance, and resolution is shared rather than copied.
    fun copy(
        resolution: insta360.messages.FCCameraResolutionInfo? = this.resolution,
        frame_rate: Int = this.frame_rate,
        format_type: insta360.messages.FCCameraFormatType = this.format_type,
        codec_type: insta360.messages.FCCameraCodecType = this.codec_type,
        stream_spec: insta360.messages.FCCameraStreamSpec = this.stream_spec,
        unknownFields: ByteString = this.unknownFields
    ): FCCameraStreamCodecInfo = FCCameraStreamCodecInfo(resolution, frame_rate, format_type, codec_type, stream_spec,
            unknownFields)

    // Mutable builder reached through newBuilder. Its fields start at the same defaults as the
    // message constructor.
    class Builder : com.squareup.wire.Message.Builder<FCCameraStreamCodecInfo, Builder>() {
        @JvmField
        var resolution: insta360.messages.FCCameraResolutionInfo? = null

        @JvmField
        var frameRate: Int = 0

        @JvmField
        var formatType: insta360.messages.FCCameraFormatType = insta360.messages.FCCameraFormatType.FORMAT_TYPE_UNKNOWN

        @JvmField
        var codecType: insta360.messages.FCCameraCodecType = insta360.messages.FCCameraCodecType.CODEC_TYPE_UNKNOWN

        @JvmField
        var streamSpec: insta360.messages.FCCameraStreamSpec = insta360.messages.FCCameraStreamSpec.STREAM_SPEC_NORMAL

        // buildUnknownFields gathers whatever was added with addUnknownFields, so unknown bytes
        // taken over by newBuilder carry into the built message.
        override fun build(): FCCameraStreamCodecInfo = FCCameraStreamCodecInfo(resolution, frameRate, formatType,
                codecType, streamSpec, buildUnknownFields())
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        /**
         * Single adapter that every encode, decode and redact call in this file goes through.
         * LENGTH_DELIMITED applies because an embedded message is written as a length prefix plus
         * a body. The type URL and PROTO_3 syntax identify the schema.
         */
        @JvmField
        var ADAPTER: com.squareup.wire.ProtoAdapter<FCCameraStreamCodecInfo> = object : com.squareup.wire.ProtoAdapter<FCCameraStreamCodecInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            FCCameraStreamCodecInfo::class, 
            "type.googleapis.com/insta360.messages.FCCameraStreamCodecInfo", 
            Syntax.PROTO_3, 
            null, 
            "camera_state_info.proto"
        ) {
            // Must agree byte for byte with encode, because a parent message writes this length
            // before the body. For example, frame_rate = 30 adds 2 bytes (key 0x10 plus one varint
            // byte), while 300 adds 3 because its varint needs two bytes. A zero frame rate adds
            // nothing.
            override fun encodedSize(value: FCCameraStreamCodecInfo): Int {
                var size = value.unknownFields.size
                if (value.resolution != null)
                    size += insta360.messages.FCCameraResolutionInfo.ADAPTER.encodedSizeWithTag(1, value.resolution)
                if (value.frame_rate != 0)
                    size += com.squareup.wire.ProtoAdapter.UINT32.encodedSizeWithTag(2, value.frame_rate)
                if (value.format_type != insta360.messages.FCCameraFormatType.FORMAT_TYPE_UNKNOWN)
                    size += insta360.messages.FCCameraFormatType.ADAPTER.encodedSizeWithTag(3, value.format_type)
                if (value.codec_type != insta360.messages.FCCameraCodecType.CODEC_TYPE_UNKNOWN)
                    size += insta360.messages.FCCameraCodecType.ADAPTER.encodedSizeWithTag(4, value.codec_type)
                if (value.stream_spec != insta360.messages.FCCameraStreamSpec.STREAM_SPEC_NORMAL)
                    size += insta360.messages.FCCameraStreamSpec.ADAPTER.encodedSizeWithTag(5, value.stream_spec)
                return size
            }

            // Writes present fields in ascending tag order and appends the unknown bytes last,
            // whatever their position was when they were read.
            override fun encode(writer: com.squareup.wire.ProtoWriter, value: FCCameraStreamCodecInfo) {
                if (value.resolution != null)
                    insta360.messages.FCCameraResolutionInfo.ADAPTER.encodeWithTag(writer, 1, value.resolution)
                if (value.frame_rate != 0)
                    com.squareup.wire.ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.frame_rate)
                if (value.format_type != insta360.messages.FCCameraFormatType.FORMAT_TYPE_UNKNOWN)
                    insta360.messages.FCCameraFormatType.ADAPTER.encodeWithTag(writer, 3, value.format_type)
                if (value.codec_type != insta360.messages.FCCameraCodecType.CODEC_TYPE_UNKNOWN)
                    insta360.messages.FCCameraCodecType.ADAPTER.encodeWithTag(writer, 4, value.codec_type)
                if (value.stream_spec != insta360.messages.FCCameraStreamSpec.STREAM_SPEC_NORMAL)
                    insta360.messages.FCCameraStreamSpec.ADAPTER.encodeWithTag(writer, 5, value.stream_spec)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes the unknown fields first, then the fields from the highest tag down.
            override fun encode(writer: com.squareup.wire.ReverseProtoWriter, value: FCCameraStreamCodecInfo) {
                // ReverseProtoWriter builds its output from the end backwards, so this mirrored
                // order yields the same byte sequence as the forward encode: tags 1 to 5, then the
                // unknown bytes.
                writer.writeBytes(value.unknownFields)
                if (value.stream_spec != insta360.messages.FCCameraStreamSpec.STREAM_SPEC_NORMAL)
                    insta360.messages.FCCameraStreamSpec.ADAPTER.encodeWithTag(writer, 5, value.stream_spec)
                if (value.codec_type != insta360.messages.FCCameraCodecType.CODEC_TYPE_UNKNOWN)
                    insta360.messages.FCCameraCodecType.ADAPTER.encodeWithTag(writer, 4, value.codec_type)
                if (value.format_type != insta360.messages.FCCameraFormatType.FORMAT_TYPE_UNKNOWN)
                    insta360.messages.FCCameraFormatType.ADAPTER.encodeWithTag(writer, 3, value.format_type)
                if (value.frame_rate != 0)
                    com.squareup.wire.ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.frame_rate)
                if (value.resolution != null)
                    insta360.messages.FCCameraResolutionInfo.ADAPTER.encodeWithTag(writer, 1, value.resolution)
            }

            override fun decode(reader: ProtoReader): FCCameraStreamCodecInfo {
                // The locals start at the proto3 defaults, so any tag missing from the input
                // leaves that default in place.
                var resolution: insta360.messages.FCCameraResolutionInfo? = null
                var frameRate: Int = 0
                var formatType: insta360.messages.FCCameraFormatType = insta360.messages.FCCameraFormatType.FORMAT_TYPE_UNKNOWN
                var codecType: insta360.messages.FCCameraCodecType = insta360.messages.FCCameraCodecType.CODEC_TYPE_UNKNOWN
                var streamSpec: insta360.messages.FCCameraStreamSpec = insta360.messages.FCCameraStreamSpec.STREAM_SPEC_NORMAL
                // The token from beginMessage must be handed back to
                // endMessageAndGetUnknownFields. It marks where this message's bytes end, which is
                // how nextTag knows when to report the end.
                val token = reader.beginMessage()
                while (true) {
                    // nextTag() returns -1 at the end of the message.
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    // When a tag appears more than once, the later value replaces the earlier one,
                    // including for the nested resolution message. Tags not listed here are
                    // skipped and saved by readUnknownField.
                    when (tag) {
                        1 -> resolution = insta360.messages.FCCameraResolutionInfo.ADAPTER.decode(reader)
                        2 -> frameRate = com.squareup.wire.ProtoAdapter.UINT32.decode(reader)
                        // The enum adapter throws on a number this build does not know. That
                        // number is then recorded as a varint unknown field under the same tag, so
                        // the property keeps its default but the number is written back out on
                        // re-encode.
                        3 -> try {
                            formatType = insta360.messages.FCCameraFormatType.ADAPTER.decode(reader)
                        } catch (e: com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // Same handling as tag 3: an unrecognised codec number keeps codecType at
                        // CODEC_TYPE_UNKNOWN and is preserved among the unknown fields.
                        4 -> try {
                            codecType = insta360.messages.FCCameraCodecType.ADAPTER.decode(reader)
                        } catch (e: com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // Same handling again: an unrecognised stream spec number leaves
                        // streamSpec at STREAM_SPEC_NORMAL, and that default is then omitted by
                        // encode while the raw number is still written from the unknown bytes.
                        5 -> try {
                            streamSpec = insta360.messages.FCCameraStreamSpec.ADAPTER.decode(reader)
                        } catch (e: com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Collects everything saved by readUnknownField and addUnknownField during the
                // loop into one ByteString for the new instance.
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return FCCameraStreamCodecInfo(
                        resolution = resolution,
                        frame_rate = frameRate,
                        format_type = formatType,
                        codec_type = codecType,
                        stream_spec = streamSpec,
                        unknownFields = unknownFields
                )
            }

            // Drops all unknown bytes and redacts the nested resolution through its own adapter.
            // Frame rate and the three enum fields are kept as they are.
            override fun redact(value: FCCameraStreamCodecInfo): FCCameraStreamCodecInfo = value.copy(
                resolution = value.resolution?.let(insta360.messages.FCCameraResolutionInfo.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
