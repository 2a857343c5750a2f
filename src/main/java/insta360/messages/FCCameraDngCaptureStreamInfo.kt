/*
 * Describes a DNG capture stream by an optional nested resolution message and a megapixel count,
 * as an immutable proto3 message for Wire. Its ADAPTER works like the other messages here, except
 * that tag 1 holds a whole message. That message is sized and written through
 * FCCameraResolutionInfo.ADAPTER only when it is non-null, and redact also redacts it. megapixels
 * is left out when it equals 0f, but resolution is left out only when null, so an empty resolution
 * that is present is still written. Unknown tags survive decoding in unknownFields and are written
 * back by both encoders.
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

class FCCameraDngCaptureStreamInfo(
    @WireField(
        tag = 1,
        adapter = "insta360.messages.FCCameraResolutionInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0)
    @JvmField
    val resolution: FCCameraResolutionInfo? = null,
    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1)
    @JvmField
    val megapixels: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FCCameraDngCaptureStreamInfo, FCCameraDngCaptureStreamInfo.Builder>(ADAPTER, unknownFields) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FCCameraDngCaptureStreamInfo> = object : ProtoAdapter<FCCameraDngCaptureStreamInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            FCCameraDngCaptureStreamInfo::class, 
            "type.googleapis.com/insta360.messages.FCCameraDngCaptureStreamInfo", 
            Syntax.PROTO_3, 
            null, 
            "camera_state_info.proto"
        ) {
            override fun encodedSize(value: FCCameraDngCaptureStreamInfo): Int {
                var size = value.unknownFields.size + (value.megapixels.takeIf { !it.equals(0f) }?.let { FLOAT.encodedSizeWithTag(2, it) } ?: 0)
                // A non-null resolution adds one key byte, a length varint and the nested size, so
                // a 6-byte nested message costs 8 bytes.
                size += value.resolution?.let { FCCameraResolutionInfo.ADAPTER.encodedSizeWithTag(1, it) } ?: 0
                return size
            }

            override fun encode(writer: ProtoWriter, value: FCCameraDngCaptureStreamInfo) {
                value.resolution?.let { FCCameraResolutionInfo.ADAPTER.encodeWithTag(writer, 1, it) }
                value.megapixels.takeIf { !it.equals(0f) }?.let { FLOAT.encodeWithTag(writer, 2, it) }
                writer.writeBytes(value.unknownFields)
            }

            // Runs in reverse so the final bytes match the forward encode: tag 1, then tag 2, then
            // the unknown fields.
            override fun encode(writer: ReverseProtoWriter, value: FCCameraDngCaptureStreamInfo): Unit = with(writer) {
                writeBytes(value.unknownFields)
                value.megapixels.takeIf { !it.equals(0f) }?.let { FLOAT.encodeWithTag(this, 2, it) }
                value.resolution?.let { FCCameraResolutionInfo.ADAPTER.encodeWithTag(this, 1, it) }
            }

            override fun decode(reader: ProtoReader): FCCameraDngCaptureStreamInfo {
                var resolution: FCCameraResolutionInfo? = null
                var megapixels: Float = 0f
                val token = reader.beginMessage()
                while (true) {
                    val tag = reader.nextTag()
                    if (tag == -1) break
                    when (tag) {
                        // A second tag 1 replaces the resolution decoded earlier.
                        1 -> resolution = FCCameraResolutionInfo.ADAPTER.decode(reader)
                        2 -> megapixels = FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                val unknownFields = reader.endMessageAndGetUnknownFields(token)
                return FCCameraDngCaptureStreamInfo(resolution, megapixels, unknownFields)
            }
            // Redaction goes one level down: the nested resolution is passed through its own
            // adapter's redact, and a null one stays null.
            override fun redact(value: FCCameraDngCaptureStreamInfo) = value.copy(
                resolution = value.resolution?.let(FCCameraResolutionInfo.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }
        private const val serialVersionUID: Long = 0L
    }

    fun copy(resolution: FCCameraResolutionInfo? = this.resolution, megapixels: Float = this.megapixels, unknownFields: ByteString = this.unknownFields): FCCameraDngCaptureStreamInfo {
        return FCCameraDngCaptureStreamInfo(resolution, megapixels, unknownFields)
    }

    override fun newBuilder() = Builder().also {
        it.resolution = resolution
        it.megapixels = megapixels
        it.addUnknownFields(unknownFields)
    }

    class Builder : Message.Builder<FCCameraDngCaptureStreamInfo, Builder>() {
        @JvmField var resolution: FCCameraResolutionInfo? = null
        @JvmField var megapixels: Float = 0f
        override fun build() = FCCameraDngCaptureStreamInfo(resolution, megapixels, buildUnknownFields())
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // The nested resolution is compared with its own equals, and null matches only null.
        if (other !is FCCameraDngCaptureStreamInfo || unknownFields != other.unknownFields || resolution != other.resolution || megapixels != other.megapixels) return false
        return true
    }

    override fun hashCode(): Int {
        // A null resolution adds 0 to the hash. The result is cached in the inherited hashCode
        // field, where 0 means not yet computed.
        return hashCode.takeIf { it != 0 } ?: ((unknownFields.hashCode() * 37 + (resolution?.hashCode() ?: 0)) * 37 + megapixels.hashCode()).also { hashCode = it }
    }

    /**
     * resolution is listed only when present, so a null one is left out rather than printed as
     * null, while megapixels always appears.
     */
    override fun toString() = mutableListOf<String>().apply {
        resolution?.let { add("resolution=$it") }
        add("megapixels=$megapixels")
    }.joinToString(", ", "FCCameraDngCaptureStreamInfo{", "}")
}
