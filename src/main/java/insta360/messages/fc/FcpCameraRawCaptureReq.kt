/*
 * Defines a proto3 message with two unsigned fields, rawType at tag 1 and capture_type at tag 2,
 * and converts it to and from protobuf bytes using the Wire runtime. The companion ADAPTER owns
 * the byte format. The Builder, newBuilder and copy move the two values, plus any unrecognised
 * tags, between instances. Because the Kotlin property is capture_type but the Builder field and
 * JSON name are captureType, code must map one to the other wherever values cross, as newBuilder,
 * build and decode do.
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
 * Both fields follow proto3 identity rules: a 0 is omitted on the wire, and a missing tag reads
 * back as 0. Values above 2147483647 appear as negative Ints.
 */
class FcpCameraRawCaptureReq(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    @JvmField val rawType: Int = 0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        jsonName = "captureType",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    @JvmField val capture_type: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<FcpCameraRawCaptureReq, FcpCameraRawCaptureReq.Builder>(ADAPTER, unknownFields) {

    /**
     * This is the one place where capture_type crosses to the Builder's captureType. Renaming
     * either side means updating this line, build and decode together.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.rawType = this.rawType
        it.captureType = this.capture_type
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FcpCameraRawCaptureReq) return false
        if (unknownFields != other.unknownFields) return false
        if (rawType != other.rawType) return false
        return capture_type == other.capture_type
    }

    /**
     * Each field is folded in with a factor of 37, in declaration order. For example, with rawType
     * 2 and capture_type 1 the result is (u*37 + 2)*37 + 1 = u*1369 + 75, where u is the
     * unknown-field hash. A result of 0 is not cached and is recomputed on each call.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = (unknownFields.hashCode() * 37 + rawType.hashCode()) * 37 + capture_type.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "rawType=$rawType"
        result += "capture_type=$capture_type"
        return result.joinToString(prefix = "FcpCameraRawCaptureReq{", separator = ", ", postfix = "}")
    }

    fun copy(
        rawType: Int = this.rawType,
        capture_type: Int = this.capture_type,
        unknownFields: ByteString = this.unknownFields,
    ): FcpCameraRawCaptureReq = FcpCameraRawCaptureReq(rawType, capture_type, unknownFields)

    class Builder : Message.Builder<FcpCameraRawCaptureReq, Builder>() {
        @JvmField var rawType: Int = 0
        @JvmField var captureType: Int = 0

        override fun build(): FcpCameraRawCaptureReq = FcpCameraRawCaptureReq(
            rawType = rawType,
            capture_type = captureType,
            unknownFields = buildUnknownFields(),
        )
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField val ADAPTER: ProtoAdapter<FcpCameraRawCaptureReq> = object : ProtoAdapter<FcpCameraRawCaptureReq>(
            FieldEncoding.LENGTH_DELIMITED,
            FcpCameraRawCaptureReq::class,
            "type.googleapis.com/insta360.messages.fc.FcpCameraRawCaptureReq",
            Syntax.PROTO_3,
            null,
            "commands/fcp_camera.proto",
        ) {
            // For example, rawType 3 and capture_type 0 give 2 bytes (tag 1 plus a one-byte
            // varint). Adding capture_type 200 adds 3 more bytes (tag 2 plus a two-byte varint),
            // for 5 in all, before any unknown-field bytes.
            override fun encodedSize(value: FcpCameraRawCaptureReq): Int {
                var size = value.unknownFields.size
                if (value.rawType != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.rawType)
                if (value.capture_type != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.capture_type)
                return size
            }

            // Known fields go out in ascending tag order, and unknown bytes are appended after
            // them unchanged.
            override fun encode(writer: ProtoWriter, value: FcpCameraRawCaptureReq) {
                if (value.rawType != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.rawType)
                if (value.capture_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.capture_type)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer takes fields in reverse tag order.
            override fun encode(writer: ReverseProtoWriter, value: FcpCameraRawCaptureReq) {
                writer.writeBytes(value.unknownFields)
                if (value.capture_type != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.capture_type)
                if (value.rawType != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.rawType)
            }

            // Fields may arrive in any order and repeat; the last occurrence of each tag wins.
            // Tags other than 1 and 2 are buffered and returned by endMessageAndGetUnknownFields
            // for the token taken at the start.
            override fun decode(reader: ProtoReader): FcpCameraRawCaptureReq {
                var rawType = 0
                var captureType = 0
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        1 -> rawType = ProtoAdapter.UINT32.decode(reader).toInt()
                        2 -> captureType = ProtoAdapter.UINT32.decode(reader).toInt()
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FcpCameraRawCaptureReq(
                    rawType = rawType,
                    capture_type = captureType,
                    unknownFields = reader.endMessageAndGetUnknownFields(token),
                )
            }

            // Only unknown fields are cleared. Both known fields stay, since neither WireField is
            // marked redacted.
            override fun redact(value: FcpCameraRawCaptureReq): FcpCameraRawCaptureReq =
                value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
