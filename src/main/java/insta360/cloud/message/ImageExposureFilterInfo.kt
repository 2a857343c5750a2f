/*
 * Wraps a single proto3 float, field tag 1, in an immutable Wire message that also keeps the raw
 * bytes of unknown tags. Its builder, copy and adapter all go through the primary constructor, so
 * every path yields the same two pieces of state. Serializing goes through ADAPTER, which writes
 * nothing for 0.0f and appends the unknown bytes, while decoding fills the value and collects
 * skipped tags.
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

/**
 * declaredName maps the Kotlin name value_ back to the schema name value, and OMIT_IDENTITY marks
 * 0.0f as the unwritten default.
 */
class ImageExposureFilterInfo(
    @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#FLOAT", declaredName = "value",
            label = WireField.Label.OMIT_IDENTITY, schemaIndex = 0)
    @JvmField
    val value_: Float = 0.0f,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ImageExposureFilterInfo, ImageExposureFilterInfo.ImageExposureFilterInfoBuilder>(ADAPTER, unknownFields) {

    public override fun newBuilder(): ImageExposureFilterInfoBuilder {
        val builder = ImageExposureFilterInfoBuilder()
        builder.value = value_
        builder.addUnknownFields(unknownFields)
        return builder
    }

    /**
     * Unknown-field bytes take part, so a decoded message with an extra tag is not equal to one
     * built with the same value.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ImageExposureFilterInfo) return false
        if (unknownFields != other.unknownFields) return false
        return value_ == other.value_
    }

    override fun hashCode(): Int {
        var result = hashCode
        if (result != 0) return result
        result = unknownFields.hashCode()
        result = result * 37 + value_.hashCode()
        hashCode = result
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += ("value_=$value_")
        return result.joinToString(prefix = "ImageExposureFilterInfo{", separator = ", ", postfix = "}")
    }

    /**
     * With no arguments this returns a new instance equal to this one; redact relies on it to
     * replace only the unknown fields.
     */
    fun copy(value_: Float = this.value_, unknownFields: ByteString = this.unknownFields): ImageExposureFilterInfo =
        ImageExposureFilterInfo(value_, unknownFields)

    /**
     * value starts at 0.0f, the same default the constructor and decode use; unknown fields gather
     * in the base Builder until build().
     */
    class ImageExposureFilterInfoBuilder : Message.Builder<ImageExposureFilterInfo, ImageExposureFilterInfoBuilder>() {
        @JvmField
        var value: Float = 0.0f

        override fun build(): ImageExposureFilterInfo {
            return ImageExposureFilterInfo(value, buildUnknownFields())
        }
    }

    companion object {
        /**
         * Handed to the Message constructor, so each instance serializes through it;
         * LENGTH_DELIMITED means a parent message embeds it as a length-prefixed blob.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<ImageExposureFilterInfo> = object : ProtoAdapter<ImageExposureFilterInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            ImageExposureFilterInfo::class,
            "type.googleapis.com/insta360.cloud.message.ImageExposureFilterInfo", Syntax.PROTO_3, null,
            "ins_cloud_export_filter.proto"
        ) {
            public override fun encodedSize(value: ImageExposureFilterInfo): Int {
                var size = value.unknownFields.size
                // equals() compares bit patterns, so -0.0f is still written
                if (!value.value_.equals(0f)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.value_)
                return size
            }

            public override fun encode(writer: ReverseProtoWriter, value: ImageExposureFilterInfo): Unit {
                writer.writeBytes(value.unknownFields)
                if (!value.value_.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.value_)
            }

            // Forward order: field 1, then the kept unknown bytes.
            public override fun encode(writer: ProtoWriter, value: ImageExposureFilterInfo): Unit {
                if (!value.value_.equals(0f)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.value_)
                writer.writeBytes(value.unknownFields)
            }

            public override fun decode(reader: ProtoReader): ImageExposureFilterInfo {
                var value = 0.0f
                val unknownFields = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> value = ProtoAdapter.FLOAT.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // endMessageAndGetUnknownFields closes what beginMessage opened and returns the
                // bytes of every tag sent to readUnknownField.
                return ImageExposureFilterInfo(
                    value_ = value,
                    unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
                )
            }

            public override fun redact(value: ImageExposureFilterInfo): ImageExposureFilterInfo = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Fixed serial version for the Java serialization that Message supports.
         */
        private const val serialVersionUID: Long = 0L
    }
}
