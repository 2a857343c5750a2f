/*
 * Holds one proto3 float at field tag 1 in an immutable Wire message, along with any fields that
 * were not recognised when it was decoded. The companion ADAPTER converts instances to wire bytes
 * and back. Builder and copy are the two ways to derive a changed instance, and both carry the
 * retained unknown bytes along. Equality, hashing and encoding all account for those unknown
 * bytes, while toString shows only the float.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class ImageShadowFilterInfo(
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, declaredName = "value", schemaIndex = 0)
    @JvmField
    val value_: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ImageShadowFilterInfo, ImageShadowFilterInfo.Builder>(ADAPTER, unknownFields) {

    override fun newBuilder(): Builder = Builder().also {
        it.value_ = value_
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ImageShadowFilterInfo) return false
        // Two messages with the same value_ but decoded from different extra bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        return value_ == other.value_
    }

    override fun hashCode(): Int {
        // Cached in the field inherited from Message; 0 means not computed yet.
        var result = this.hashCode
        if (result == 0) {
            result = unknownFields.hashCode() * 37 + value_.hashCode()
            this.hashCode = result
        }
        return result
    }

    fun copy(value_: Float = this.value_, unknownFields: ByteString = this.unknownFields): ImageShadowFilterInfo =
        ImageShadowFilterInfo(value_, unknownFields)

    class Builder : Message.Builder<ImageShadowFilterInfo, Builder>() {
        @JvmField
        var value_: Float = 0f

        override fun build(): ImageShadowFilterInfo = ImageShadowFilterInfo(value_ = value_, unknownFields = buildUnknownFields())
    }

    override fun toString(): String {
        val result = ArrayList<String>()
        result += "value_=$value_"
        return result.joinToString(separator = ", ", prefix = "ImageShadowFilterInfo{", postfix = "}")
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<ImageShadowFilterInfo> = object : ProtoAdapter<ImageShadowFilterInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            ImageShadowFilterInfo::class,
            "type.googleapis.com/insta360.cloud.message.ImageShadowFilterInfo",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_filter.proto"
        ) {
            override fun encodedSize(value: ImageShadowFilterInfo): Int {
                var size = value.unknownFields.size
                // A value of exactly 0f adds nothing, because the proto3 default is implied. Any
                // other value costs one tag byte plus four fixed bytes, so 1.5f with no unknown
                // fields gives a size of 5.
                if (!value.value_.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.value_)
                return size
            }

            override fun encode(writer: ProtoWriter, value: ImageShadowFilterInfo) {
                if (!value.value_.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.value_)
                // Unknown bytes are written after the known field, so a decode and re-encode round
                // trip keeps them.
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: ImageShadowFilterInfo) {
                // ReverseProtoWriter fills its buffer from the end. Writing the unknown bytes
                // first therefore places them after field 1 in the output, giving the same layout
                // as the forward encoder.
                writer.writeBytes(value.unknownFields)
                if (!value.value_.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.value_)
            }

            override fun decode(reader: ProtoReader): ImageShadowFilterInfo {
                val token = reader.beginMessage()
                var value_ = 0f
                while (true) {
                    // nextTag returns -1 once the bytes of this message are used up, which ends
                    // the loop.
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // If tag 1 appears more than once, the last value read wins.
                        1 -> value_ = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Tags other than 1 were buffered by readUnknownField and come back here as the
                // unknown-field bytes. Input with no field 1 decodes to 0f.
                return ImageShadowFilterInfo(value_ = value_, unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            // Keeps the value and drops only the unknown fields.
            override fun redact(value: ImageShadowFilterInfo): ImageShadowFilterInfo = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
