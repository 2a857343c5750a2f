/*
 * Wraps a single FCCameraTypeEnum value in a proto3 message and moves it to and from protobuf
 * bytes through the Wire library. The companion ADAPTER handles sizing, encoding, decoding and
 * redaction. The Builder and copy produce changed instances of the otherwise immutable message.
 * CAMERA_TYPE_OV is the default and is never written, so a missing field and an explicit
 * CAMERA_TYPE_OV decode alike. Unhandled tags and enum numbers are kept in unknownFields and
 * written back on encode.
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

class FCCameraTypeInfo(
    @field:WireField(tag = 1, adapter = "insta360.messages.FCCameraTypeEnum#ADAPTER", label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @JvmField
    val type: FCCameraTypeEnum = FCCameraTypeEnum.CAMERA_TYPE_OV,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FCCameraTypeInfo, FCCameraTypeInfo.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.type = this.type
        builder.addUnknownFields(this.unknownFields)
        return builder
    }

    fun copy(type: FCCameraTypeEnum = this.type, unknownFields: ByteString = this.unknownFields): FCCameraTypeInfo = FCCameraTypeInfo(type, unknownFields)

    /**
     * Always prints type, including the default, and never shows unknownFields.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """type=$type"""
        return result.joinToString(prefix = "FCCameraTypeInfo{", separator = ", ", postfix = "}")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FCCameraTypeInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (type != other.type) return false
        return true
    }

    /**
     * Cached in the inherited hashCode field, where 0 means uncomputed, so a real hash of 0 is
     * recomputed on each call.
     */
    override fun hashCode(): Int {
        var result = this.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + type.hashCode()
            this.hashCode = result
        }
        return result
    }

    class Builder : Message.Builder<FCCameraTypeInfo, Builder>() {
        @JvmField
        var type: FCCameraTypeEnum = FCCameraTypeEnum.CAMERA_TYPE_OV

        override fun build(): FCCameraTypeInfo = FCCameraTypeInfo(type, buildUnknownFields())
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FCCameraTypeInfo> = object : ProtoAdapter<FCCameraTypeInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            FCCameraTypeInfo::class,
            "type.googleapis.com/insta360.messages.FCCameraTypeInfo",
            Syntax.PROTO_3,
            null,
            "camera_state_info.proto"
        ) {
            // Adds the tag and enum varint size only for a non-default type, using the same check
            // as both encode methods.
            override fun encodedSize(value: FCCameraTypeInfo): Int {
                var size = value.unknownFields.size
                if (value.type != FCCameraTypeEnum.CAMERA_TYPE_OV) size += FCCameraTypeEnum.ADAPTER.encodedSizeWithTag(1, value.type)
                return size
            }

            // Unknown bytes are written first because the reverse writer places them after field 1
            // in the final output.
            override fun encode(writer: ReverseProtoWriter, value: FCCameraTypeInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.type != FCCameraTypeEnum.CAMERA_TYPE_OV) FCCameraTypeEnum.ADAPTER.encodeWithTag(writer, 1, value.type)
            }

            override fun encode(writer: ProtoWriter, value: FCCameraTypeInfo) {
                if (value.type != FCCameraTypeEnum.CAMERA_TYPE_OV) FCCameraTypeEnum.ADAPTER.encodeWithTag(writer, 1, value.type)
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): FCCameraTypeInfo {
                // Starting from the default means a message without tag 1, or whose tag 1 held
                // only an unrecognised number, comes out as CAMERA_TYPE_OV.
                var type: FCCameraTypeEnum = FCCameraTypeEnum.CAMERA_TYPE_OV
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // On an unrecognised number, type keeps whatever value it already had. A
                        // message whose only tag 1 held such a number re-encodes that raw number
                        // unchanged, because the default type itself is not written.
                        1 -> try {
                            type = FCCameraTypeEnum.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Unknown enum values are kept as unknown varint fields.
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FCCameraTypeInfo(type = type, unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            // Keeps the type and discards only the unknown bytes, including any unrecognised enum
            // numbers that decode saved there.
            override fun redact(value: FCCameraTypeInfo): FCCameraTypeInfo = value.copy(unknownFields = ByteString.EMPTY)
        }

        private const val serialVersionUID: Long = 0L
    }
}
