/*
 * Holds a width and height pair as an immutable Wire proto3 message and turns it into bytes and
 * back. The companion ADAPTER does all sizing, encoding and decoding. Builder, newBuilder and copy
 * make changed instances from an existing one. Tags the decoder does not know are kept in
 * unknownFields and written after the known fields, so data passed through this type is not lost.
 * A zero dimension is never written, so a zero value and a missing value decode the same way.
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
 * Both dimensions are unsigned 32-bit on the wire but are held in a signed Int. A value above
 * Int.MAX_VALUE therefore shows up negative here, and an Int of -1 encodes as the varint for
 * 4294967295.
 */
class FCCameraResolutionInfo(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    @JvmField
    val width: Int = 0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#UINT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    @JvmField
    val height: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<FCCameraResolutionInfo, FCCameraResolutionInfo.Builder>(ADAPTER, unknownFields) {
    /** Builder for [FCCameraResolutionInfo]. */
    class Builder : Message.Builder<FCCameraResolutionInfo, Builder>() {
        @JvmField
        var width: Int = 0

        @JvmField
        var height: Int = 0

        /**
         * Passes buildUnknownFields, so unknown data added to the builder, including what
         * newBuilder copies in, is kept in the built message.
         */
        override fun build(): FCCameraResolutionInfo = FCCameraResolutionInfo(width, height, buildUnknownFields())
    }

    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.width = width
        builder.height = height
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FCCameraResolutionInfo) return false
        if (unknownFields != other.unknownFields) return false
        if (width != other.width) return false
        if (height != other.height) return false
        return true
    }

    override fun hashCode(): Int {
        // Reuses the hash cached in the Message base class, where 0 means not yet computed. A real
        // hash of 0 cannot be told apart from that, so it is recomputed on every call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + width.hashCode()
            result = result * 37 + height.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += "width=$width"
        result += "height=$height"
        return result.joinToString(prefix = "FCCameraResolutionInfo{", separator = ", ", postfix = "}")
    }

    fun copy(
        width: Int = this.width,
        height: Int = this.height,
        unknownFields: ByteString = this.unknownFields
    ): FCCameraResolutionInfo = FCCameraResolutionInfo(width, height, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FCCameraResolutionInfo> = object : ProtoAdapter<FCCameraResolutionInfo>(
            FieldEncoding.LENGTH_DELIMITED, 
            FCCameraResolutionInfo::class, 
            "type.googleapis.com/insta360.messages.FCCameraResolutionInfo", 
            Syntax.PROTO_3, 
            null, 
            "camera_state_info.proto"
        ) {
            override fun encodedSize(value: FCCameraResolutionInfo): Int {
                var size = value.unknownFields.size
                // Must count exactly the bytes that encode writes, because this size becomes the
                // length prefix when the message is nested. For example, width 1920 needs a
                // one-byte key plus a two-byte varint, so 3 bytes.
                if (value.width != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.width)
                if (value.height != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2, value.height)
                return size
            }

            override fun encode(writer: ProtoWriter, value: FCCameraResolutionInfo) {
                if (value.width != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.width)
                if (value.height != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.height)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so fields are written in the
            // opposite order to the forward encoder. The resulting bytes still read width, then
            // height, then unknown fields.
            override fun encode(writer: ReverseProtoWriter, value: FCCameraResolutionInfo) {
                writer.writeBytes(value.unknownFields)
                if (value.height != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2, value.height)
                if (value.width != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.width)
            }

            override fun decode(reader: ProtoReader): FCCameraResolutionInfo {
                var width = 0
                var height = 0
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // If a tag repeats, the later value overwrites the earlier one, so the
                        // last occurrence wins. A missing tag leaves the field at 0.
                        1 -> width = ProtoAdapter.UINT32.decode(reader).toInt()
                        2 -> height = ProtoAdapter.UINT32.decode(reader).toInt()
                        else -> reader.readUnknownField(tag)
                    }
                }
                return FCCameraResolutionInfo(
                    width = width,
                    height = height,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Only the unknown fields are removed. Width and height have no redaction mark and are
            // kept unchanged.
            override fun redact(value: FCCameraResolutionInfo): FCCameraResolutionInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
        
        private const val serialVersionUID: Long = 0L
    }
}
