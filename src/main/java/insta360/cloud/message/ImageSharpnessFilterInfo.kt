/*
 * Wraps a single proto3 float, sent as field 1, in an immutable Wire message that keeps any
 * unrecognised fields it was decoded with. Encoding, decoding and redaction run through the
 * companion ADAPTER. Instances are never modified: a change goes through newBuilder and build, or
 * through copy, and both keep the stored unknown bytes. The extra bytes take part in equals,
 * hashCode and encoding, but are left out of toString.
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

class ImageSharpnessFilterInfo(
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#FLOAT", label = WireField.Label.OMIT_IDENTITY, declaredName = "value", schemaIndex = 0)
    @JvmField
    val value_: Float = 0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ImageSharpnessFilterInfo, ImageSharpnessFilterInfo.Builder>(ADAPTER, unknownFields) {

    /**
     * The builder starts from this message's float and its unknown bytes, so building it unchanged
     * produces an equal message.
     */
    override fun newBuilder(): Builder = Builder().also {
        it.value_ = value_
        it.addUnknownFields(unknownFields)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ImageSharpnessFilterInfo) return false
        // The unknown fields are compared first. A difference there alone makes the messages
        // unequal, even if the floats match.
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

    fun copy(value_: Float = this.value_, unknownFields: ByteString = this.unknownFields): ImageSharpnessFilterInfo =
        ImageSharpnessFilterInfo(value_, unknownFields)

    class Builder : Message.Builder<ImageSharpnessFilterInfo, Builder>() {
        @JvmField
        var value_: Float = 0f

        // buildUnknownFields gathers whatever bytes were added through addUnknownFields, such as
        // those copied in by newBuilder.
        override fun build(): ImageSharpnessFilterInfo = ImageSharpnessFilterInfo(value_ = value_, unknownFields = buildUnknownFields())
    }

    override fun toString(): String {
        val result = ArrayList<String>()
        result += "value_=$value_"
        return result.joinToString(separator = ", ", prefix = "ImageSharpnessFilterInfo{", postfix = "}")
    }

    companion object {
        private const val serialVersionUID: Long = 0L

        @JvmField
        val ADAPTER: ProtoAdapter<ImageSharpnessFilterInfo> = object : ProtoAdapter<ImageSharpnessFilterInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            ImageSharpnessFilterInfo::class,
            "type.googleapis.com/insta360.cloud.message.ImageSharpnessFilterInfo",
            Syntax.PROTO_3,
            null,
            "ins_cloud_export_filter.proto"
        ) {
            override fun encodedSize(value: ImageSharpnessFilterInfo): Int {
                var size = value.unknownFields.size
                // The zero check mirrors the OMIT_IDENTITY label on the field: 0f is never
                // written, and a reader that sees no field 1 restores 0f. A nonzero float adds one
                // tag byte and four data bytes, for example 5 bytes in total when no unknown
                // fields exist.
                if (!value.value_.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.value_)
                return size
            }

            override fun encode(writer: ProtoWriter, value: ImageSharpnessFilterInfo) {
                // The field goes out first and the stored unknown bytes follow, so fields this
                // code does not model survive re-encoding.
                if (!value.value_.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.value_)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: ImageSharpnessFilterInfo) {
                // This writer produces output back to front, so the order is reversed here to
                // reach the same byte layout as the ProtoWriter overload.
                writer.writeBytes(value.unknownFields)
                if (!value.value_.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.value_)
            }

            override fun decode(reader: ProtoReader): ImageSharpnessFilterInfo {
                val token = reader.beginMessage()
                var value_ = 0f
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        // A repeated tag 1 overwrites the earlier value, so the last occurrence is
                        // kept.
                        1 -> value_ = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // endMessageAndGetUnknownFields hands back every field skipped through
                // readUnknownField. An empty message yields value_ 0f and no unknown bytes.
                return ImageSharpnessFilterInfo(value_ = value_, unknownFields = reader.endMessageAndGetUnknownFields(token))
            }

            // Keeps the value and drops only the unknown fields.
            override fun redact(value: ImageSharpnessFilterInfo): ImageSharpnessFilterInfo = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
